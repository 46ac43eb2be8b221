package app.packet;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kr.co.welbenia.lib.CodecUtil;

/**
 * Field reader/writer for the fixed-width update-server packets (version check, certification,
 * file blocks).
 */
public final class ByteReader {
    // Text fields of the update server are Korean (EUC-KR).
    private static final String CHARSET = "EUC-KR";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteReader() {
    }

    /** buffer[offset..offset+length) as text; parts outside the buffer are cut. */
    public static String readString(byte[] buffer, int offset, int length) {
        if (buffer == null || offset < 0 || length <= 0 || offset >= buffer.length) {
            return "";
        }
        int n = Math.min(length, buffer.length - offset);
        try {
            return new String(buffer, offset, n, CHARSET);
        } catch (Exception e) {
            return new String(buffer, offset, n, StandardCharsets.US_ASCII);
        }
    }

    /** A decimal ASCII number field; spaces are ignored, anything else not a number gives 0. */
    public static int readInt(byte[] buffer, int offset, int length) {
        String s = readString(buffer, offset, length).trim();
        try {
            return s.length() == 0 ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The length field of a packet (decimal ASCII). */
    public static int readNumber(byte[] buffer, int offset, int length) {
        return readInt(buffer, offset, length);
    }

    /** A copy of buffer[offset..offset+length); parts outside the buffer are cut. */
    public static byte[] readBytes(byte[] buffer, int offset, int length) {
        if (buffer == null || offset < 0 || length <= 0 || offset >= buffer.length) {
            return new byte[0];
        }
        return Arrays.copyOfRange(buffer, offset, Math.min(buffer.length, offset + length));
    }

    /** value followed by pad, length characters; a longer value is cut. */
    public static String padRight(String value, String pad, int length) {
        return CodecUtil.fillTo(value, pad, length);
    }

    /** pad followed by value, length characters; a longer value is cut. */
    public static String padLeft(String value, String pad, int length) {
        return CodecUtil.padTo(value, pad, length);
    }

    /** value[begin..end), cut to the string. */
    public static String substringRange(String value, int begin, int end) {
        if (value == null) {
            return "";
        }
        int b = Math.max(0, Math.min(begin, value.length()));
        int e = Math.max(b, Math.min(end, value.length()));
        return value.substring(b, e);
    }

    /** value from begin to its end. */
    public static String substringFrom(String value, int begin) {
        if (value == null) {
            return "";
        }
        return value.substring(Math.max(0, Math.min(begin, value.length())));
    }

    /** Current time yyyyMMddHHmmss. */
    public static String getDateTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /**
     * Authentication value of data[0..length): HMAC-SHA256 with key (plain SHA-256 for an empty
     * key) over the key index and the data, as 32 upper-case hex characters.
     */
    public static String encode(String key, int keyIndex, String data, int length) {
        try {
            byte[] in = substringRange(data, 0, length).getBytes(StandardCharsets.US_ASCII);
            byte[] index = String.valueOf(keyIndex).getBytes(StandardCharsets.US_ASCII);
            byte[] digest;
            if (key == null || key.length() == 0) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(index);
                digest = md.digest(in);
            } else {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
                mac.update(index);
                digest = mac.doFinal(in);
            }
            char[] out = new char[32];
            for (int i = 0; i < 16; i++) {
                out[i * 2] = HEX[(digest[i] >> 4) & 0x0F];
                out[i * 2 + 1] = HEX[digest[i] & 0x0F];
            }
            return new String(out);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Checksum of buffer[0..length): XOR of the bytes, written as two upper-case hex characters
     * to out[0], out[1].
     */
    public static void computeChecksum(byte[] buffer, int length, byte[] out) {
        int x = 0;
        int n = Math.min(length, buffer.length);
        for (int i = 0; i < n; i++) {
            x ^= buffer[i] & 0xFF;
        }
        out[0] = (byte) HEX[(x >> 4) & 0x0F];
        out[1] = (byte) HEX[x & 0x0F];
    }
}
