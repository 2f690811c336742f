// Stand-in for the support RenderScript library (android.support.v8.renderscript.ScriptIntrinsicBlur):
// a Gaussian blur of each ARGB channel, in plain Java, with the intrinsic's weights (sigma =
// 0.4 * radius + 0.6) and edges clamped.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private Allocation input;
    private float radius = 5f;

    private ScriptIntrinsicBlur() {
    }

    /**
     * The context and element are ignored in this stub, so any element gives the same ARGB blur,
     * unlike the library, which rejects elements other than U8 and U8_4.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setInput(Allocation in) {
        input = in;
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        this.radius = radius;
    }

    public void forEach(Allocation out) {
        int w = input.type.x, h = input.type.y;
        int r = (int) Math.ceil(radius);
        double sigma = 0.4 * radius + 0.6;
        double[] weights = new double[2 * r + 1];
        double sum = 0;
        for (int i = -r; i <= r; i++) sum += weights[i + r] = Math.exp(-(i * i) / (2 * sigma * sigma));
        for (int i = 0; i < weights.length; i++) weights[i] /= sum;
        int[] pass = new int[w * h];
        blur(input.pixels, pass, w, h, weights, r, true);
        blur(pass, out.pixels, w, h, weights, r, false);
    }

    private static void blur(int[] src, int[] dst, int w, int h, double[] weights, int r, boolean horizontal) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double a = 0, red = 0, g = 0, b = 0;
                for (int i = -r; i <= r; i++) {
                    int sx = horizontal ? Math.min(w - 1, Math.max(0, x + i)) : x;
                    int sy = horizontal ? y : Math.min(h - 1, Math.max(0, y + i));
                    int p = src[sy * w + sx];
                    double k = weights[i + r];
                    a += k * (p >>> 24);
                    red += k * ((p >> 16) & 0xFF);
                    g += k * ((p >> 8) & 0xFF);
                    b += k * (p & 0xFF);
                }
                dst[y * w + x] = ((int) (a + 0.5) << 24) | ((int) (red + 0.5) << 16) | ((int) (g + 0.5) << 8) | (int) (b + 0.5);
            }
        }
    }

    public void destroy() {
        input = null;
    }
}
