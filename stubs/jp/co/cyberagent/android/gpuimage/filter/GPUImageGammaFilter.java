// Stand-in for GPUImage 2.1.0's GPUImageGammaFilter (see ../GPUImage.java), on the CPU:
// rgb' = pow(rgb, gamma), alpha kept.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageGammaFilter extends GPUImageFilter {

    private final float gamma;

    public GPUImageGammaFilter(float gamma) {
        this.gamma = gamma;
    }

    @Override
    public float[] applyOnCpu(float[] rgba, int width, int height) {
        float[] out = new float[rgba.length];
        for (int i = 0; i < rgba.length; i += 4) {
            out[i] = (float) Math.pow(rgba[i], gamma);
            out[i + 1] = (float) Math.pow(rgba[i + 1], gamma);
            out[i + 2] = (float) Math.pow(rgba[i + 2], gamma);
            out[i + 3] = rgba[i + 3];
        }
        return out;
    }
}
