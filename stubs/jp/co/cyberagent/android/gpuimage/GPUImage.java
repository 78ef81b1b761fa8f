// Stand-in for GPUImage 2.1.0 (jp.co.cyberagent.android:gpuimage). The real one renders its filters
// with OpenGL ES 2.0 (EGL offscreen buffer and shaders), which the host lacks. This one has only the
// members the app calls and computes the same filters on the CPU: each filter pass works on
// 0..1 floats and is stored back as 8 bits per channel, like the GPU's RGBA framebuffer.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImage {

    private GPUImageFilter filter;

    /**
     * The context is ignored here, unlike GPUImage, which checks it for OpenGL ES 2.0 support.
     */
    public GPUImage(Context context) {
        filter = new GPUImageFilter();
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /** Returns a new mutable ARGB_8888 bitmap of the same size with the current filter applied. */
    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] colors = new int[width * height];
        bitmap.getPixels(colors, 0, width, 0, 0, width, height);

        float[] rgba = new float[colors.length * 4];
        for (int i = 0; i < colors.length; i++) {
            int c = colors[i];
            rgba[4 * i] = ((c >> 16) & 0xff) / 255f;
            rgba[4 * i + 1] = ((c >> 8) & 0xff) / 255f;
            rgba[4 * i + 2] = (c & 0xff) / 255f;
            rgba[4 * i + 3] = ((c >>> 24) & 0xff) / 255f;
        }

        rgba = filter.applyOnCpu(rgba, width, height);

        for (int i = 0; i < colors.length; i++) {
            colors[i] = (GPUImageFilter.toByte(rgba[4 * i + 3]) << 24)
                    | (GPUImageFilter.toByte(rgba[4 * i]) << 16)
                    | (GPUImageFilter.toByte(rgba[4 * i + 1]) << 8)
                    | GPUImageFilter.toByte(rgba[4 * i + 2]);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(colors, 0, width, 0, 0, width, height);
        return result;
    }
}
