package app.imaging;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Converts a bitmap to black and white dots by luminance: a pixel darker than the threshold (and
 * not transparent) becomes a black dot.
 */
public class MonochromeConverter implements ImageConverter {
    private static final int THRESHOLD = 128;
    private int width;

    @Override
    public int[][] convert(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        width = w;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[][] dots = new int[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = pixels[y * w + x];
                int lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                dots[y][x] = (Color.alpha(c) >= 128 && lum < THRESHOLD) ? 1 : 0;
            }
        }
        return dots;
    }

    @Override
    public int getWidth() {
        return width;
    }
}
