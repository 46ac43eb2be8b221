/*
 * Wraps android.util.Log with a fixed tag and the caller's location. Every method returns without
 * logging unless the private `enabled` flag is true; it starts false and nothing in this class
 * sets it.
 */
package kis.app;

import android.util.Log;

import logging.Logger2;

public abstract class DebugLog {
  static String tag = "ACMEMOBILE";

  private static boolean enabled = false;

  public static void debug(String message) {
    if (enabled) {
      // Index 0 of a fresh stack trace is debug itself, so index 1 is the method that called it.
      StackTraceElement ste = (new Throwable()).getStackTrace()[1];
      Log.d(tag, message);
      Log.d(tag, "at " + ste.toString());
    }
  }

  public static void logTagged(String logTag, String message) {
    if (enabled) {
      try {
        Log.d(logTag, message);
      } catch (Exception e) {
        Logger2.logException(e);
      }
    }
  }

  public static void logStack(String logTag, String message, boolean traceCaller) {
    if (enabled) {
      Log.d(logTag, message);
      if (traceCaller) {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        // Frames 1 and 2 are the caller and the caller's caller.
        Log.d(logTag, "at  " + stackTrace[1]);
        Log.d(logTag, "at  " + stackTrace[2]);
      }
    }
  }

  public static void error(String message) {
    if (enabled) {
      StackTraceElement ste = (new Throwable()).getStackTrace()[1];
      Log.e(tag, message);
      Log.e(tag, "at " + ste.toString());
    }
  }

  /**
   * Logs the caller location before the formatted message, the reverse of error(). A format that
   * does not match args throws from String.format.
   */
  public static void errorFormat(String format, Object... args) {
    if (enabled) {
      StackTraceElement ste = (new Throwable()).getStackTrace()[1];
      Log.e(tag, "at " + ste.toString());
      Log.e(tag, String.format(format, args));
    }
  }

}
