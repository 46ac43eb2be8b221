/*
 * Formats byte arrays as hex text for logging and reads a number back from hex-style text. Each
 * formatter masks bytes with 0xFF, so negative bytes print as two digits, e.g. -1 becomes FF.
 */
package app.ble;

public abstract class ByteUtils {
   protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

   public static String toHexString(byte[] bytes) {
      String result = "";

      for(int index = 0; index < bytes.length; ++index) {
         // Example: byte 0x3A gives digits '3' and 'A', appended as "0x3A "; the whole string is
         // rebuilt on each pass.
         char[] digits = new char[]{HEX_DIGITS[(bytes[index] & 255) >>> 4], HEX_DIGITS[bytes[index] & 15]};
         StringBuilder builder = new StringBuilder();
         builder.append(result);
         builder.append("0x");
         builder.append(new String(digits));
         builder.append(" ");
         result = builder.toString();
      }

      return result;
   }

   public static String toHexBytes(byte[] bytes) {
      StringBuilder builder = new StringBuilder();
      int length = bytes.length;

      for(int index = 0; index < length; ++index) {
         // Lowercase with no prefix, e.g. {10, -1} gives "0a ff ".
         String hex = String.format("%02x ", bytes[index] & 255);
         builder.append(hex);
      }

      return builder.toString();
   }

   public static String toHexCommaString(byte[] bytes) {
      String result = "";

      for(int index = 0; index < bytes.length; ++index) {
         char[] digits = new char[]{HEX_DIGITS[(bytes[index] & 255) >>> 4], HEX_DIGITS[bytes[index] & 15]};
         StringBuilder builder = new StringBuilder();
         builder.append(result);
         builder.append("0x");
         builder.append(new String(digits));
         builder.append(", ");
         result = builder.toString();
      }

      return result;
   }

   /**
    * Removes spaces, joins characters 2–3 and 6–7 and parses them as decimal, so "0x12 0x34" gives
    * 1234. Text under 8 characters once spaces are removed returns 0.
    */
   public static int parseHexField(String text) {
      text = text.replace(" ", "");
      int value = 0;
      if (text != null) {
         if (text.length() < 8) {
            return 0;
         }

         value = Integer.parseInt(text.substring(2, 4) + text.substring(6, 8));
      }

      return value;
   }
}
