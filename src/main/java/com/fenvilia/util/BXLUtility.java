package com.fenvilia.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Utility class for data conversion and saving data file.
 *
 */
public final class BXLUtility {

    /**
     * Compare the specified <code>byte</code> arrays for equality.
     */
    public static boolean equals(byte[] a, byte[] a2, int length) {
        // Only the first length bytes are compared. The same reference, including two nulls,
        // counts as equal, and an array shorter than length is never equal. A length of 0 makes
        // any two non-null arrays equal.
        boolean result = true;
        if (a == a2) return true;
        if (a == null || a2 == null) return false;
        if (a.length < length || a2.length < length) return false;

        for (int aIndex = 0; aIndex < length; aIndex++) {
            if (a[aIndex] != a2[aIndex]){
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Compare the specified <code>byte</code> arrays for equality.
     */
    public static boolean equals(byte[] a, byte[] a2) {
        // The same reference, including two nulls, counts as equal. Otherwise the lengths must
        // match before any byte is compared.
        boolean result = true;
        if (a == a2) return true;
        if (a == null || a2 == null) return false;
        if (a.length != a2.length) return false;

        for (int aIndex = 0; aIndex < a.length; aIndex++) {
            if (a[aIndex] != a2[aIndex]){
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Returns the index of the specified byte in the specified byte array, or -1 if not found.
     */
    public static int linearSearch(byte[] a, byte key) {
        return linearSearch(a, 0, a.length, key);
    }

    /**
     * Returns the index of the specified byte in the specified byte array, or -1 if not found.
     */
    public static int linearSearch(byte[] a, int fromIndex, int toIndex, byte key) {
        if (a.length < 0) throw new IllegalArgumentException();
        if (fromIndex < 0 || toIndex > a.length) throw new ArrayIndexOutOfBoundsException();
        // A fromIndex above toIndex is not rejected; the loop runs zero times and -1 comes back.
        int index = -1;

        for (index = fromIndex; index < toIndex; index++) {
            if (a[index] == key) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Returns the index of the specified byte array in the specified byte array, or ~actual search position if not found.
     */
    public static int linearSearch(byte[] a, byte[] key) {
        return linearSearch(a, 0, a.length, key);
    }

    /**
     * Returns the index of the specified byte array in the specified byte array, or ~actual search position if not found.
     */
    public static int linearSearch(byte[] a, int fromIndex, int toIndex, byte[] key) {
        // Bounds are checked before the scan. No match returns ~toIndex, so toIndex 10 gives -11;
        // any negative result means not found.
        checkBinarySearchBounds(fromIndex, toIndex, a.length);
        int index = -1;

        for (index = fromIndex; index < toIndex; index++) {
            // A window running past a.length is skipped, since copyOfRange would pad it with
            // zeros instead of throwing.
            if (index + key.length <= a.length && Arrays.equals(copyOfRange(a, index, index + key.length), key)) return index;
        }

        return ~index;
    }

    /**
     * Checks that {@code fromIndex} and {@code toIndex} are in the range and throws an exception if they aren't.
     * @throws ArrayIndexOutOfBoundsException if {@code fromIndex < 0 || toIndex > length()}.
     * @throws IllegalArgumentException if {@code fromIndex > toIndex}.
     */
    private static void checkBinarySearchBounds(int fromIndex, int toIndex, int length) {
        // The ordering check runs first, so an inverted range throws IllegalArgumentException even
        // when it is also out of bounds.
        if (fromIndex > toIndex) throw new IllegalArgumentException();
        if (fromIndex < 0 || toIndex > length) throw new ArrayIndexOutOfBoundsException();
    }

    /**
     * Copies the specified range of the specified byte array into a new byte array.
     */
    public static byte[] copyOfRange(byte[] original, int start, int end) {
        if (start > end) throw new IllegalArgumentException();
        int originalLength = original.length;
        if (start < 0 || start > originalLength) throw new ArrayIndexOutOfBoundsException();

        // end may exceed the array, and the part past the source is left as zeros. A length of 4
        // with start 2 and end 6 gives 4 bytes, the last two zero. A start equal to the length
        // yields an all-zero array.
        int resultLength = end - start;
        int copyLength = Math.min(resultLength, originalLength - start);
        byte[] result = new byte[resultLength];
        System.arraycopy(original, start, result, 0, copyLength);

        return result;
    }

    /**
     * Converts string value that contains 2 hex digit number separated by blank into byte array.
     */
    public static byte[] stringToBytes(String value) {
        // Capacity is half the string length, which fits two-digit tokens with single separators:
        // "0A 1B" (5 chars) gives 2 slots. Leading whitespace yields an empty first token, which
        // parseInt rejects.
        ByteBuffer byteBuffer = ByteBuffer.allocate(value.length() / 2);
        String[] list = value.split("\\s+");

        for (String temp : list) {
            byteBuffer.put((byte) Integer.parseInt(temp, 16));
        }

        // Only the filled part of the buffer is returned.
        return copyOfRange(byteBuffer.array(), 0, byteBuffer.position());
    }

    /**
     * Converts byte array value to string that contains 2 hex digit number separated by blank.
     */
    public static String toHexString(byte[] bytes) {
        // null maps to null, and an empty array gives an empty string.
        if (bytes == null) return null;

        StringBuffer stringBuffer = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff stops sign extension, so (byte) -1 becomes "ff", not "ffffffff".
            // Digits come out lower-case.
            String temp = Integer.toHexString(0xff & bytes[i]);

            if (temp.length() == 1) {
                stringBuffer.append("0");
            }

            stringBuffer.append(temp);

            if (i < bytes.length - 1) {
                stringBuffer.append(" ");
            }
        }

        return stringBuffer.toString();
    }

    /**
     * Converts string value to byte array value that has a hex value corresponding to the string value.
     * String value contains the corresponding value in hexadecimal, 2 per byte-matched.
     */
    public static byte[] hexStringToByteArray(String s) {
        // The length must be even and every char a hex digit: "0aFF" gives {0x0A, (byte) 0xFF}. An
        // odd length throws on the last charAt(i + 1).
        int length = s.length();
        byte[] data = new byte[length / 2];

        for (int i = 0; i < length; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }

        return data;
    }

    /**
     * Writes data to a file.
     */
    public static void saveBinary( byte[] data ) {
        // The file name is fixed, and an existing file is appended to, so successive calls
        // accumulate in one file.
        String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bxl_sdk" + ".bin";
        File file = new File(fileName);
        boolean boolean_append_file = file.exists();

        // An IOException is dropped, so callers cannot tell whether the write happened.
        try {
            FileOutputStream out = new FileOutputStream(file, boolean_append_file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {

        }
    }

    /**
     * Writes data to a file.
     */
    public static void saveBinary( String data ) {
        // The timestamp gives each call its own file. data must follow the stringToBytes format.
        String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bxl_sdk" + System.currentTimeMillis() + ".bin";
        File file = new File(fileName);
        boolean boolean_append_file = file.exists();

        try {
            FileOutputStream out = new FileOutputStream(file, boolean_append_file);
            try {
                out.write(BXLUtility.stringToBytes(data));
            } finally {
                out.close();
            }
        } catch (IOException e) {

        }
    }

    public static void saveIPforDebug( byte[] data ) {
        // The file is overwritten each time, unlike saveBinary(byte[]), which appends.
        String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bxl_sdk_ip" + ".bin";
        File file = new File(fileName);

        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {

        }
    }
}
