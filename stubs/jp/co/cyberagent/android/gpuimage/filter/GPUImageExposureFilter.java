// Stand-in for GPUImage 2.1.0's GPUImageExposureFilter (see ../GPUImage.java), on the CPU:
// rgb' = rgb * 2^exposure, alpha kept.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageExposureFilter extends GPUImageFilter {

    private final float exposure;

    public GPUImageExposureFilter(float exposure) {
        this.exposure = exposure;
    }

    @Override
    public float[] applyOnCpu(float[] rgba, int width, int height) {
        float factor = (float) Math.pow(2.0, exposure);
        float[] out = new float[rgba.length];
        for (int i = 0; i < rgba.length; i += 4) {
            out[i] = rgba[i] * factor;
            out[i + 1] = rgba[i + 1] * factor;
            out[i + 2] = rgba[i + 2] * factor;
            out[i + 3] = rgba[i + 3];
        }
        return out;
    }
}
