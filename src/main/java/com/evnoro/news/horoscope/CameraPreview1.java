package com.evnoro.news.horoscope;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

/**
 * Camera preview surface. Plain for now: it shows no preview yet.
 */
public class CameraPreview1 extends SurfaceView {

    public enum LayoutMode {
        FitToParent
    }

    public CameraPreview1(Context context, Camera camera, LayoutMode mode) {
        super(context);
    }

    public void release() {
    }

    public Camera.Size getPreviewSize(Camera.Parameters parameters) {
        return null;
    }
}
