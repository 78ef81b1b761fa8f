/*
 * Shows a live preview on a surface for a camera that another object opens and closes. Registering
 * itself as the holder's callback ties the preview to the surface's life: the preview starts when
 * the surface is created, restarts at a fitted size on each change, and stops when the surface is
 * destroyed, through release, which also detaches the callback and the camera.
 */
package com.evnoro.news.horoscope;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * Camera preview surface over an already opened camera: the preview starts once the surface
 * exists, at the supported size closest to the surface's aspect ratio.
 */
public class CameraPreview1 extends SurfaceView implements SurfaceHolder.Callback {

    public enum LayoutMode {
        FitToParent
    }

    private Camera camera;

    public CameraPreview1(Context context, Camera camera, LayoutMode mode) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The preview display must be set before startPreview, or no frames reach the surface.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            // The preview size can only change while the preview is stopped, so it is stopped
            // first and restarted after setParameters.
            camera.stopPreview();
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = getPreviewSize(parameters);
            parameters.setPreviewSize(size.width, size.height);
            camera.setParameters(parameters);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

    // Stops the preview; the camera itself is released by its owner
    public void release() {
        // A second call, such as surfaceDestroyed after an explicit release, returns here.
        if (camera == null)
            return;
        try {
            camera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
        getHolder().removeCallback(this);
        camera = null;
    }

    // Supported preview size closest to the surface's (landscape) aspect ratio
    public Camera.Size getPreviewSize(Camera.Parameters parameters) {
        Camera.Size best = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || getWidth() == 0 || getHeight() == 0)
            return best;
        // Ratio of the long side to the short one, so a portrait 1080x1920 surface gives about
        // 1.78 and matches landscape sizes such as 1920x1080.
        float ratio = (float) Math.max(getWidth(), getHeight()) / Math.min(getWidth(), getHeight());
        for (Camera.Size size : sizes) {
            if (best == null || Math.abs((float) size.width / size.height - ratio) < Math.abs((float) best.width / best.height - ratio))
                best = size;
        }
        return best;
    }
}
