package com.evnoro.news.horoscope;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the device camera (the host has none): a Robolectric shadow of
 * android.hardware.Camera whose takePicture hands the JPEG callback the bytes of the file named
 * by the system property camera.picture; autofocus succeeds at once. Use with @Config(shadows = PictureCamera.class).
 */
@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {

    @RealObject private Camera camera;

    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        callback.onAutoFocus(true, camera);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        byte[] data;
        try {
            // The file is read before any callback runs, so an unset camera.picture property or an
            // unreadable file throws here without calling shutter or jpeg.
            data = Files.readAllBytes(Paths.get(System.getProperty("camera.picture")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (shutter != null)
            shutter.onShutter();
        // The raw callback is never called, and jpeg is called at once on the caller's thread, so
        // jpeg must not be null.
        jpeg.onPictureTaken(data, camera);
    }
}
