// Stand-in for the Bright library (com.tordelor.bright.lib, not served; only its R is in the tree):
// tells whether a bitmap is bright by measuring its mean perceived luminance.
package com.tordelor.bright.lib;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class Bright {

    private Bright() {
    }

    /**
     * @param step the sampling step in pixels: every step-th pixel of every step-th row is
     *             measured (1 measures them all).
     */
    public static Luminance setup(int step) {
        return new Luminance(Math.max(1, step));
    }

    public static final class Luminance {
        private final int mStep;

        Luminance(int step) {
            mStep = step;
        }

        /**
         * True when the mean perceived luminance (0.299 R + 0.587 G + 0.114 B, over the sampled
         * pixels, alpha-weighted against black) is above half of the full scale.
         */
        public boolean isBright(Bitmap bitmap) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] row = new int[width];
            double sum = 0;
            long count = 0;
            for (int y = 0; y < height; y += mStep) {
                bitmap.getPixels(row, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x += mStep) {
                    int c = row[x];
                    double alpha = Color.alpha(c) / 255.0;
                    sum += alpha * (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c));
                    count++;
                }
            }
            return count > 0 && sum / count > 127.5;
        }
    }
}
