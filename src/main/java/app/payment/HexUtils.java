/*
 * Static helpers for fixed-width text fields and byte arrays: padding or cutting strings to a
 * length, copying and filling byte ranges, and converting between bytes and uppercase hex text.
 */
package app.payment;

public abstract class HexUtils {
  protected static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

  /**
   * Pads with trailing spaces, or keeps the first n characters: padRight("AB", 4) gives "AB  " and
   * padRight("ABCDE", 3) gives "ABC".
   */
  public static String padRight(String s, int n) {
    String out = "";
    int count = n - s.length();
    if (count > 0) {
      out = out + s;
      for (int k = 0; k < count; k++) {
        out = out + " ";
      }
    } else {
      StringBuffer sb = new StringBuffer(s);
      sb.setLength(n);
      out = sb.toString();
    }
    return out;
  }

  /**
   * Pads with leading zeros, so padLeft("42", 5) gives "00042"; a longer string still loses its
   * right-hand characters.
   */
  public static String padLeft(String s, int n) {
    String out = "";
    int count = n - s.length();
    if (count > 0) {
      for (int k = 0; k < count; k++) {
        out = out + "0";
      }
      out = out + s;
    } else {
      StringBuffer sb = new StringBuffer(s);
      sb.setLength(n);
      out = sb.toString();
    }
    return out;
  }

  public static void copyBytes(byte[] t, byte[] s, int n_bytes) {
    int k;
    for (k = 0; k < n_bytes; k++)
      t[k] = s[k];
  }

  public static void copyRange(byte[] t, int t_index, byte[] s, int s_index, int count) {
    int k;
    for (k = 0; k < count; k++)
      t[t_index + k] = s[s_index + k];
  }

  public static void fillBytes(byte[] t, byte pattern, int n_bytes) {
    int k;
    for (k = 0; k < n_bytes; k++)
      t[k] = pattern;
  }

  public static String toHexString(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      // Masking with 0xFF turns -1 into 255, printed as "FF".
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexDigits[v >>> 4];
      hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
    }
    return new String(hexChars);
  }

  /**
   * Reads two characters per byte, so "0A1F" gives 10 and 31; an odd length makes the last
   * substring run past the end and throw.
   */
  public static byte[] fromHexString(String hexString) {
    String[] hStrings = new String[hexString.length() / 2];
    byte[] bytes = new byte[hexString.length() / 2];
    int p = 0;
    for (int k = 0; k < hexString.length(); k += 2) {
      hStrings[p] = hexString.substring(k, k + 2);
      bytes[p] = (byte) Integer.parseInt(hStrings[p], 16);
      p++;
    }
    return bytes;
  }
}
