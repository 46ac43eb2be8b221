package zalnoto;

import kr.co.welbenia.lib.CodecUtil;

import java.util.Arrays;

/**
 * Text helpers for the CAT terminal packets and fixed-width text lines.
 */
public final class TextPadder {
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte FS = 0x1C;
    // STX + 2-byte message type come before field 1.
    private static final int HEADER_LENGTH = 3;

    private TextPadder() {
    }

    /** Left-pads value with padChar to length characters; a longer value is cut to length. */
    public static String pad(String value, String padChar, int length) {
        return CodecUtil.padTo(value, padChar, length);
    }

    /** text followed by fill repeated, exactly width characters. */
    public static String fillLine(String text, int width, String fill) {
        return CodecUtil.fillTo(text, fill, width);
    }

    /** data[offset..offset+length) as text in charset; out-of-range parts are cut, errors give "". */
    public static String decode(byte[] data, int offset, int length, String charset) {
        if (data == null || offset < 0 || length <= 0 || offset >= data.length) {
            return "";
        }
        try {
            return new String(data, offset, Math.min(length, data.length - offset), charset);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The bytes of field number index (1-based) of a CAT response: STX, message type (2), then
     * FS-separated fields up to ETX. A missing field gives an empty array.
     */
    public static byte[] field(byte[] data, int length, int index) {
        if (data == null || index < 1) {
            return new byte[0];
        }
        int end = Math.min(length, data.length);
        int pos = (end > 0 && data[0] == STX) ? HEADER_LENGTH : 0;
        int current = 1;
        int start = pos;
        for (; pos < end; pos++) {
            byte b = data[pos];
            if (b == FS || b == ETX) {
                if (current == index) {
                    return Arrays.copyOfRange(data, start, pos);
                }
                if (b == ETX) {
                    return new byte[0];
                }
                current++;
                start = pos + 1;
            }
        }
        if (current == index && start < end) {
            return Arrays.copyOfRange(data, start, end);
        }
        return new byte[0];
    }
}
