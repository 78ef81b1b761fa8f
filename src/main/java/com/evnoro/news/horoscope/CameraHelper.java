/*
 * Static checks of whether a Camera offers auto focus or an "on" flash mode. Both read the
 * camera's Parameters and answer false when the camera is null, when the shared static switch is
 * set, or when reading the parameters throws.
 */
package com.evnoro.news.horoscope;

import android.content.Context;
import android.hardware.Camera;

import com.evnoro.news.util.ErrorReporter;

import java.util.List;

public class CameraHelper {

    /**
     * Process-wide switch shared by both checks; while it is true they return false without
     * touching the camera at all.
     */
    private static boolean disabled = false;

    public static boolean supportsAutoFocus(Camera camera, Context context) {
        if (camera == null || disabled) {
            return false;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // A null focus-mode list counts as no auto focus rather than an error.
            return focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
        } catch (Exception e) {
            // Failures are reported and swallowed, so callers only ever see false for a camera
            // whose parameters cannot be read.
            e.printStackTrace();
            ErrorReporter.report(e, context, false);
        }
        return false;
    }

    public static boolean supportsFlash(Camera camera, Context context) {
        if (camera == null || disabled) {
            return false;
        }

        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes == null) {
                return false;
            }

            // Only FLASH_MODE_ON counts, so a camera that lists just torch or auto flash gives
            // false.
            for (String flashMode : flashModes) {
                if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, context, false);
        }

        return false;
    }

    public static boolean isDisabled() {
        return disabled;
    }

    public static void setDisabled(boolean disabled) {
        CameraHelper.disabled = disabled;
    }
}
