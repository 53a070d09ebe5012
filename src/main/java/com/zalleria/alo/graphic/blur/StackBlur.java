package com.zalleria.alo.graphic.blur;

import android.graphics.Bitmap;

/**
 * Stack blur: each pixel becomes the weighted mean of its neighbours within the radius, weighted
 * by a triangle (the centre weighs radius + 1, the farthest neighbours 1). It runs once along the
 * rows and once along the columns, with running sums so the cost does not grow with the radius.
 * Pixels past the edge repeat the edge pixel. All four ARGB channels are blurred.
 */
public class StackBlur {

    /**
     * Blurs a copy of the source, scaled to factor.width x factor.height. The source is left as
     * it is.
     *
     * @return A new bitmap holding the blurred image.
     */
    public Bitmap perform(Bitmap source, BlurFactor factor) {
        int width = factor.width;
        int height = factor.height;
        Bitmap scaled = source;
        if (source.getWidth() != width || source.getHeight() != height) {
            scaled = Bitmap.createScaledBitmap(source, width, height, true);
        }

        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        if (scaled != source) {
            scaled.recycle();
        }

        int radius = factor.radius;
        if (radius > 0) {
            int[] line = new int[Math.max(width, height)];
            int[] out = new int[line.length];
            for (int y = 0; y < height; y++) {
                System.arraycopy(pixels, y * width, line, 0, width);
                blurLine(line, out, width, radius);
                System.arraycopy(out, 0, pixels, y * width, width);
            }
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    line[y] = pixels[y * width + x];
                }
                blurLine(line, out, height, radius);
                for (int y = 0; y < height; y++) {
                    pixels[y * width + x] = out[y];
                }
            }
        }

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Blurs the first n pixels of in into out.
     */
    private static void blurLine(int[] in, int[] out, int n, int radius) {
        int divisor = (radius + 1) * (radius + 1);
        int last = n - 1;
        for (int shift = 0; shift <= 24; shift += 8) {
            // sum: the weighted sum at x. outSum: pixels x - radius .. x (their weight drops when
            // x moves on). inSum: pixels x + 1 .. x + radius (their weight grows).
            int first = (in[0] >>> shift) & 0xff;
            int sum = first * (radius + 1) * (radius + 2) / 2;
            int outSum = first * (radius + 1);
            int inSum = 0;
            for (int k = 1; k <= radius; k++) {
                int v = (in[Math.min(k, last)] >>> shift) & 0xff;
                sum += v * (radius + 1 - k);
                inSum += v;
            }
            for (int x = 0; x < n; x++) {
                int value = sum / divisor;
                if (shift == 0) {
                    out[x] = value;
                } else {
                    out[x] |= value << shift;
                }
                int entering = (in[Math.min(x + radius + 1, last)] >>> shift) & 0xff;
                int next = (in[Math.min(x + 1, last)] >>> shift) & 0xff;
                int leaving = (in[Math.max(x - radius, 0)] >>> shift) & 0xff;
                sum += inSum + entering - outSum;
                outSum += next - leaving;
                inSum += entering - next;
            }
        }
    }
}
