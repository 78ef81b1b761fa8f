// Stand-in for GPUImage 2.1.0's GPUImageSobelEdgeDetectionFilter (see ../GPUImage.java), on the CPU.
// Like the real filter group, two passes: grayscale (luminance 0.2125 R + 0.7154 G + 0.0721 B,
// alpha kept), then the 3x3 Sobel gradient magnitude of that luminance, one texel apart, edges
// clamped, written to r, g and b with alpha 1.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageSobelEdgeDetectionFilter extends GPUImageFilter {

    public GPUImageSobelEdgeDetectionFilter() {
    }

    @Override
    public float[] applyOnCpu(float[] rgba, int width, int height) {
        float[] gray = new float[width * height];
        for (int i = 0; i < gray.length; i++) {
            gray[i] = stored(0.2125f * rgba[4 * i] + 0.7154f * rgba[4 * i + 1] + 0.0721f * rgba[4 * i + 2]);
        }

        float[] out = new float[rgba.length];
        for (int y = 0; y < height; y++) {
            int top = Math.max(y - 1, 0) * width;
            int row = y * width;
            int bottom = Math.min(y + 1, height - 1) * width;
            for (int x = 0; x < width; x++) {
                int left = Math.max(x - 1, 0);
                int right = Math.min(x + 1, width - 1);
                float topLeft = gray[top + left];
                float topCenter = gray[top + x];
                float topRight = gray[top + right];
                float leftCenter = gray[row + left];
                float rightCenter = gray[row + right];
                float bottomLeft = gray[bottom + left];
                float bottomCenter = gray[bottom + x];
                float bottomRight = gray[bottom + right];
                float h = -topLeft - 2f * topCenter - topRight + bottomLeft + 2f * bottomCenter + bottomRight;
                float v = -bottomLeft - 2f * leftCenter - topLeft + bottomRight + 2f * rightCenter + topRight;
                // The magnitude can exceed 1 and is left unclamped in this stub, while the real
                // filter's 8-bit render target caps it at 1.
                float mag = (float) Math.sqrt(h * h + v * v);
                int i = 4 * (row + x);
                out[i] = mag;
                out[i + 1] = mag;
                out[i + 2] = mag;
                out[i + 3] = 1f;
            }
        }
        return out;
    }
}
