package app.imaging;

/**
 * Packs a dot grid into ESC/POS raster bytes (GS v 0 data): each row is width/8 bytes rounded up,
 * most significant bit first, 1 = black. The size bytes for the command header are kept:
 * xL/xH = bytes per row, yL/yH = rows.
 */
public class RasterEncoder {
    private int xLow;
    private int xHigh;
    private int yLow;
    private int yHigh;

    public byte[] encode(int[][] dots, int width) {
        int rows = dots == null ? 0 : dots.length;
        int bytesPerRow = (Math.max(width, 0) + 7) / 8;
        xLow = bytesPerRow & 0xFF;
        xHigh = (bytesPerRow >> 8) & 0xFF;
        yLow = rows & 0xFF;
        yHigh = (rows >> 8) & 0xFF;
        byte[] out = new byte[bytesPerRow * rows];
        for (int y = 0; y < rows; y++) {
            int[] row = dots[y];
            for (int x = 0; x < width && x < row.length; x++) {
                if (row[x] != 0) {
                    out[y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return out;
    }

    public int getXLow() {
        return xLow;
    }

    public int getXHigh() {
        return xHigh;
    }

    public int getYLow() {
        return yLow;
    }

    public int getYHigh() {
        return yHigh;
    }
}
