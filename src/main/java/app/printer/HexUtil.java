/*
 * Static helpers for hex text and an XOR checksum, the bundle keys used in handler messages, fixed
 * control byte arrays, and instance methods that build short printer commands from a prefix byte,
 * a command letter and an optional parameter byte.
 */
package app.printer;

public class HexUtil {

    // Bundle keys used in handler messages
    public static String deviceNameKey = "device_name";
    public static String toastKey = "toast";

    public static String defaultText = "";

    public static int printMode = 1;

    public static final byte[] eotCommand = { 4 };
    public static final byte[] nakCommand = { 21 };

    public static final byte[] crlf = {0x0D, 0x0A};

    public static String toHexRange(int start, int end, byte[] arrayList)
    {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();

        // returns buffer to string in hex form
        if (start >= end) {
            return null;
        }
        char[] hexChars = new char[(end - start + 1) * 2];
        int v;
        int bufferPos = 0;
        for ( int j = start; j < end; j++ ) {
            v = arrayList[j] & 0xFF;
            hexChars[bufferPos * 2] = hexArray[v >>> 4];
            hexChars[bufferPos * 2 + 1] = hexArray[v & 0x0F];
            bufferPos++;
        }
        return new String( hexChars);
    }

    /**
     * XOR of the first length bytes; a length of 0 gives 0, and XOR over a frame is how
     * validateFrame checks its last byte.
     */
    public static byte xorChecksum(byte[] data, int length) {
        byte xorVal = 0x00;
        for (int i = 0 ; i < length; i++) {
            xorVal ^= data[i];
        }
        return xorVal;
    }

    /**
     * The char is cast to a byte, keeping only its low 8 bits; the same holds for the int in
     * threeByteCommand.
     */
    private byte[] twoByteCommand(byte first, char second) {
        byte[] result = new byte[2];
        result[0] = first;
        result[1] = (byte) second;
        return result;
    }
    private byte[] threeByteCommand(byte first, char second, int third) {
        byte[] result = new byte[3];
        result[0] = first;
        result[1] = (byte) second;
        result[2] = (byte) third;
        return result;
    }

    /**
     * Each byte becomes two hex digits and a space, e.g. {0x1B, 0x61} gives "1B 61 ".
     */
    public static String toHexString(byte[] arrayList, int bytes)
    {


        StringBuilder sb = new StringBuilder();

        int bufferPos = 0;
        while (bufferPos < bytes) {
            sb.append(String.format("%02X ", arrayList[bufferPos] & 0xFF));
            bufferPos++;
        }

        // returns buffer to string in hex form
        return sb.toString();
    }

    // ESC M n
    public byte[] selectFont(int fontStyle) {
        return threeByteCommand((byte) 0x1B, 'M', fontStyle);
    }

    // ESC a n
    public byte[] setJustification(int alignable) {
        return threeByteCommand((byte) 0x1B, 'a',
                alignable);
    }

    // FS m
    public byte[] getResetCommand() {
        return twoByteCommand((byte) 0x1C, 'm');
    }


    // GS ! n
    public byte[] setCharSize(int characterSize) {

        return threeByteCommand((byte) 0x1D, '!',
                characterSize);
    }



    /*
    * GS v 0 raster image command followed by the image data
    * */
    public byte[] buildRasterCommand(int mValue, int xL, int xH, int yL, int yH, byte[] imageData) {
        int bufferPos = 0;
        byte[] combinedData = new byte[imageData.length + 8];
        combinedData[bufferPos] = 0x1D;
        combinedData[bufferPos+1] = 'v';
        combinedData[bufferPos+2] = '0';
        combinedData[bufferPos+3] = (byte) mValue;
        combinedData[bufferPos+4] = (byte) xL;
        combinedData[bufferPos+5] = (byte) xH;
        combinedData[bufferPos+6] = (byte) yL;
        combinedData[bufferPos+7] = (byte) yH;
        System.arraycopy(imageData, 0,
                combinedData, 8, imageData.length);
        return combinedData;
    }

}
