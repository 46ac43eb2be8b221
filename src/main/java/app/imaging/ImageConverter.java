package app.imaging;

import android.graphics.Bitmap;

/**
 * Turns a bitmap into a grid of dots for a raster printer: result[y][x] is 1 for a black dot and
 * 0 for white, or null when there is nothing to print.
 */
public interface ImageConverter {
    int[][] convert(Bitmap bitmap);

    /** Width in dots of the last converted image. */
    int getWidth();
}
