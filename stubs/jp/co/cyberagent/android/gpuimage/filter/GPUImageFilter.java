// Stand-in for GPUImage 2.1.0's GPUImageFilter (see ../GPUImage.java): the plain filter, which
// passes the image through unchanged. Subclasses compute their shader on the CPU.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageFilter {

    public GPUImageFilter() {
    }

    /**
     * Stand-in only: one rendering pass on the CPU. {@code rgba} holds width * height pixels as
     * r, g, b, a floats in 0..1, row by row; the result uses the same layout.
     */
    public float[] applyOnCpu(float[] rgba, int width, int height) {
        return rgba;
    }

    /** A shader output as the framebuffer stores it: clamped to 0..1, rounded to 8 bits. */
    public static int toByte(float value) {
        if (!(value > 0f)) {
            return 0;
        }
        if (value >= 1f) {
            return 255;
        }
        return (int) (value * 255f + 0.5f);
    }

    /** The value read back from the 8-bit framebuffer by the next pass. */
    static float stored(float value) {
        return toByte(value) / 255f;
    }
}
