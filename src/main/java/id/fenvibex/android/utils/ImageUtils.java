/*
 * Blurs a bitmap with repeated box blurs on packed ARGB ints. Each blurRows call averages along
 * rows and writes its output transposed, so a second call with the dimensions swapped blurs the
 * original columns and transposes the image back.
 */
package id.fenvibex.android.utils;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageUtils {

    /**
     * A blurred copy of the bitmap: two box blur passes each way, radius in pixels.
     */
    public static Bitmap blurBitmap(Bitmap bitmap, Context context, float radius) {
        // A mutable copy is needed for setPixels, and it leaves the caller's bitmap untouched.
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = out.getWidth();
        int h = out.getHeight();
        // Any radius below 0.5 still blurs with a 1-pixel window on each side.
        int r = Math.max(1, Math.round(radius));
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        out.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < 2; i++) {
            blurRows(pixels, tmp, w, h, r);
            // tmp holds the image transposed, h by w, so passing h as the row length blurs the
            // original columns and writes the result back into pixels as w by h.
            blurRows(tmp, pixels, h, w, r);
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Blurs each row of in (w by h) and writes it transposed into out (h by w).
     */
    private static void blurRows(int[] in, int[] out, int w, int h, int r) {
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int[] sum = new int[4];
            // Primes the window for x = 0 with 2r+1 samples, clamping negative positions to the
            // first pixel.
            for (int i = -r; i <= r; i++) {
                add(sum, in[row + Math.min(Math.max(i, 0), w - 1)], 1);
            }
            for (int x = 0; x < w; x++) {
                // Each channel is averaged separately; for example, r = 2 gives div 5, and a red
                // sum of 500 becomes 100.
                out[x * h + y] = (sum[0] / div) << 24 | (sum[1] / div) << 16 | (sum[2] / div) << 8 | sum[3] / div;
                // Slides the window: the pixel at x+r+1 enters and the one at x-r leaves, both
                // clamped at the row ends so the window always holds div samples.
                add(sum, in[row + Math.min(x + r + 1, w - 1)], 1);
                add(sum, in[row + Math.max(x - r, 0)], -1);
            }
        }
    }

    private static void add(int[] sum, int pixel, int sign) {
        // The unsigned shift keeps an alpha of 255 from sign-extending into a negative sum.
        sum[0] += sign * (pixel >>> 24);
        sum[1] += sign * (pixel >> 16 & 0xff);
        sum[2] += sign * (pixel >> 8 & 0xff);
        sum[3] += sign * (pixel & 0xff);
    }
}
