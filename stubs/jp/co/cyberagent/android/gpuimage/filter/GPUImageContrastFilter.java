// Stand-in for GPUImage 2.1.0's GPUImageContrastFilter (see ../GPUImage.java), on the CPU:
// rgb' = (rgb - 0.5) * contrast + 0.5, alpha kept.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageContrastFilter extends GPUImageFilter {

    private final float contrast;

    public GPUImageContrastFilter(float contrast) {
        this.contrast = contrast;
    }

    @Override
    public float[] applyOnCpu(float[] rgba, int width, int height) {
        float[] out = new float[rgba.length];
        for (int i = 0; i < rgba.length; i += 4) {
            out[i] = (rgba[i] - 0.5f) * contrast + 0.5f;
            out[i + 1] = (rgba[i + 1] - 0.5f) * contrast + 0.5f;
            out[i + 2] = (rgba[i + 2] - 0.5f) * contrast + 0.5f;
            out[i + 3] = rgba[i + 3];
        }
        return out;
    }
}
