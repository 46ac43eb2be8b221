package kr.co.welbenia.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * 전문 조립/해석에 쓰는 문자열·바이트 변환 도구.
 */
public final class CodecUtil {

    // 라이브러리가 저장하는 값(POS ID, 일련번호)의 preference 파일
    private static final String PREF_NAME = "welbenia_lib";
    private static final String KEY_SERIAL_INDEX = "serial_index";
    private static final String KEY_SERIAL_NUMBER = "serial_number_";
    private static final int SERIAL_MAX = 999999;

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private CodecUtil() {
    }

    // ------------------------------------------------------------------ 문자열

    /** buffer[offset..offset+length) 를 encoding 으로 읽는다. 버퍼 밖은 잘라내고, 읽을 수 없으면 "". */
    public static String readString(byte[] buffer, int offset, int length, String encoding) {
        if (buffer == null || offset < 0 || length <= 0 || offset >= buffer.length) {
            return "";
        }
        int n = Math.min(length, buffer.length - offset);
        try {
            return new String(buffer, offset, n, encoding);
        } catch (Exception e) {
            return "";
        }
    }

    /** 왼쪽을 padChar 로 채워 length 자리로 만든다 (숫자 필드). 길면 앞 length 자리. */
    public static String padTo(String value, String padChar, int length) {
        String s = value == null ? "" : value;
        if (s.length() >= length) {
            return s.substring(0, Math.max(length, 0));
        }
        String fill = repeat(padChar, length - s.length());
        return fill + s;
    }

    /** 오른쪽을 padChar 로 채워 length 자리로 만든다 (문자 필드). 길면 앞 length 자리. */
    public static String fillTo(String value, String padChar, int length) {
        String s = value == null ? "" : value;
        if (s.length() >= length) {
            return s.substring(0, Math.max(length, 0));
        }
        return s + repeat(padChar, length - s.length());
    }

    /** fillTo 와 같다 (VanClient 쪽 이름). */
    public static String pad(String value, String padChar, int length) {
        return fillTo(value, padChar, length);
    }

    /** value 의 start 부터 length 글자. 문자열 밖은 잘라낸다. */
    public static String slice(String value, int start, int length) {
        if (value == null || start < 0 || length <= 0 || start >= value.length()) {
            return "";
        }
        return value.substring(start, Math.min(value.length(), start + length));
    }

    /** slice 와 같다 (VanClient 쪽 이름). */
    public static String mid(String value, int start, int length) {
        return slice(value, start, length);
    }

    /**
     * 민감 문자열 정리. String 은 제자리에서 덮어쓸 수 없으므로 빈 문자열을 돌려주고,
     * 호출한 쪽이 원래 참조를 버린다.
     */
    public static String clear(String value) {
        return value == null ? null : "";
    }

    private static String repeat(String padChar, int count) {
        if (padChar == null || padChar.length() == 0 || count <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(count);
        while (sb.length() < count) {
            sb.append(padChar);
        }
        sb.setLength(count);
        return sb.toString();
    }

    // ------------------------------------------------------------------ 바이트

    /** buffer 앞 length 바이트를 value 로 채운다. */
    public static void fill(byte[] buffer, byte value, int length) {
        if (buffer == null || length <= 0) {
            return;
        }
        Arrays.fill(buffer, 0, Math.min(length, buffer.length), value);
    }

    /** fill 과 같다 (WelbeniaSpec 쪽 이름). */
    public static void fillBytes(byte[] buffer, byte value, int length) {
        fill(buffer, value, length);
    }

    /** 바이트를 대문자 16진 문자열로. */
    public static String toStringValue(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[i * 2] = HEX[(data[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[data[i] & 0x0F];
        }
        return new String(out);
    }

    /** 16진 문자열 키를 바이트로 (MAC 계산용). */
    public static byte[] encodeKey(String hex) {
        return hexToBytes(hex);
    }

    /** 16진 문자열 키를 바이트로 (복호화용). */
    public static byte[] decodeKey(String hex) {
        return hexToBytes(hex);
    }

    private static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        String s = hex.trim();
        int n = s.length() / 2;
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            int hi = Character.digit(s.charAt(i * 2), 16);
            int lo = Character.digit(s.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                // 16진이 아닌 키는 문자 코드를 그대로 쓴다.
                return s.getBytes();
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** 길이 필드: 10진 4자리 ASCII. */
    public static byte[] toLengthBytes(int length) {
        return String.format(Locale.US, "%04d", length).getBytes();
    }

    /** length 글자의 무작위 16진 문자열 (상호인증 난수). */
    public static String errorText(int length) {
        char[] out = new char[Math.max(length, 0)];
        for (int i = 0; i < out.length; i++) {
            out[i] = HEX[RANDOM.nextInt(16)];
        }
        return new String(out);
    }

    // ------------------------------------------------------------------ 시각 / 단말

    /** 현재 시각 yyyyMMddHHmmss (14자리). */
    public static String getDateTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /** 단말 고유값 (ANDROID_ID). */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** POS ID 암호값을 만들 때 앞에 붙이는 단말 정보. 검증(getDeviceId)과 같은 값이어야 한다. */
    public static String getDeviceInfo(Context context) {
        return getDeviceId(context);
    }

    // ------------------------------------------------------------------ 저장값

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getPreference(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void savePreference(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /** 현재 일련번호 묶음 번호. 읽을 수 없으면 -1. */
    public static int getSerialIndex(Context context) {
        try {
            return prefs(context).getInt(KEY_SERIAL_INDEX, 0);
        } catch (Exception e) {
            return -1;
        }
    }

    /** index 묶음의 다음 거래 일련번호 (1..999999 순환). 저장하지 못하면 -1. */
    public static int getSerialNumber(Context context, int index) {
        try {
            SharedPreferences p = prefs(context);
            String key = KEY_SERIAL_NUMBER + index;
            int next = p.getInt(key, 0) + 1;
            if (next > SERIAL_MAX) {
                next = 1;
            }
            if (!p.edit().putInt(key, next).commit()) {
                return -1;
            }
            return next;
        } catch (Exception e) {
            return -1;
        }
    }
}
