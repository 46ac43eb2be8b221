/*
 * Thin wrappers that read and write single keys in one private SharedPreferences file, the same
 * file for every method. Writes use apply(), so the in-memory value changes at once and the disk
 * write happens asynchronously.
 */
package kis.app;

import android.content.Context;

public abstract class PrefsUtils {
  public static boolean getBoolean2(Context context, String str, boolean z) {
    return context.getSharedPreferences("ITRON", 0).getBoolean(str, z);
  }

  /**
   * A missing key reads as 0.0 here, and as 0 in getInt2. A key stored under a different type
   * throws ClassCastException.
   */
  public static float getFloat2(Context context, String str) {
    return context.getSharedPreferences("ITRON", 0).getFloat(str, 0.0f);
  }

  public static int getInt2(Context context, String str) {
    return context.getSharedPreferences("ITRON", 0).getInt(str, 0);
  }

  public static void putInt2(Context context, String str, int i) {
    context.getSharedPreferences("ITRON", 0).edit().putInt(str, i).apply();
  }

  public static String getString2(Context context, String str, String str2) {
    return context.getSharedPreferences("ITRON", 0).getString(str, str2);
  }

  public static void putBoolean2(Context context, String str, boolean z) {
    context.getSharedPreferences("ITRON", 0).edit().putBoolean(str, z).apply();
  }

  public static void putFloat2(Context context, String str, float f) {
    context.getSharedPreferences("ITRON", 0).edit().putFloat(str, f).apply();
  }

  public static void putString2(Context context, String str, String str2) {
    context.getSharedPreferences("ITRON", 0).edit().putString(str, str2).apply();
  }

  /**
   * Removes every key in the file, including keys written by other code.
   */
  public static void clearAll(Context context) {
    context.getSharedPreferences("ITRON", 0).edit().clear().apply();
  }
}
