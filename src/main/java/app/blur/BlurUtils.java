package app.blur;

import android.graphics.Bitmap;

/**
 * A box blur over the pixel array. The image is shrunk first, which makes the blur cheaper and
 * wider, and scaled back to its size at the end.
 */
public class BlurUtils {
    /**
     * Sides and radius shrink by this factor: a 1080x1920 image with radius 25 is blurred at
     * 270x480 with radius 6.
     */
    private static final int SCALE = 4;

    public static Bitmap blur(Bitmap source, int radius) {
        // At least 1, so tiny images and radii below SCALE still give a valid bitmap and window.
        int w = Math.max(1, source.getWidth() / SCALE);
        int h = Math.max(1, source.getHeight() / SCALE);
        int r = Math.max(1, radius / SCALE);
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        int[] pixels = new int[w * h];
        int[] transposed = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pass blurs rows and writes them as columns, so two passes blur both directions.
        blurRows(pixels, transposed, w, h, r);
        blurRows(transposed, pixels, h, w, r);
        Bitmap blurred = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        return Bitmap.createScaledBitmap(blurred, source.getWidth(), source.getHeight(), true);
    }

    /**
     * A running sum over a window of 2r+1 pixels per row; edge pixels repeat past the ends.
     */
    private static void blurRows(int[] in, int[] out, int w, int h, int r) {
        // Sums are divided by the full window, with clamped samples counted again: r=6 averages 13
        // samples even at the edges.
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0;
            int red = 0;
            int green = 0;
            int blue = 0;
            for (int i = -r; i <= r; i++) {
                // The index is clamped, so window positions before x=0 reuse pixel 0.
                int c = in[row + Math.min(Math.max(i, 0), w - 1)];
                // >>> keeps alpha unsigned. The other channels shift with >> and mask with 0xff.
                a += c >>> 24;
                red += (c >> 16) & 0xff;
                green += (c >> 8) & 0xff;
                blue += c & 0xff;
            }
            for (int x = 0; x < w; x++) {
                // The output is transposed: pixel (x, y) of a w-wide row lands at index x*h+y.
                out[x * h + y] = (a / div) << 24 | (red / div) << 16 | (green / div) << 8 | blue / div;
                // Slides the window one step right by adding pixel x+r+1 and dropping x-r, both
                // clamped to the row.
                int add = in[row + Math.min(x + r + 1, w - 1)];
                int remove = in[row + Math.max(x - r, 0)];
                a += (add >>> 24) - (remove >>> 24);
                red += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
                green += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
                blue += (add & 0xff) - (remove & 0xff);
            }
        }
    }
}
