/*
 * Builds strings of one repeated character.
 */
package kis.app;

import java.util.Arrays;

public abstract class StringUtils {

  /**
   * Zero or negative times gives an empty string; repeatChar(3, 'x') gives "xxx".
   */
  public static String repeatChar(int times, char c) {
    if (times > 0) {
      char[] charArray = new char[times];
      Arrays.fill(charArray, c);
      return new String(charArray);
    }
    return "";
  }

  public static void fillMarkers(String data) {
    int length = data.length();
    repeatChar(length, (char) 0x46); // F
    repeatChar(length, (char) 0x45); // E
    repeatChar(length, (char) 0x4F); // O
  }
}
