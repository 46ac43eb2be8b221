/*
 * Writes named text logs into an external log directory and prunes old ones. openLog keeps one
 * appending PrintWriter in static state, with the current name and path, and reopens only when the
 * name changes or the last open failed. getLogFile goes through openLog to return the current
 * file. deleteOldLogs, posted by deleteOldLogsAsync, runs at most once a day and deletes .txt
 * files whose names are not among the recent daily dates.
 */
package app.payment;

import kis.app.PrefsUtils;

import logging.Logger2;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class FileLogger {
  private static String currentName = "";
  private static String currentPath = "";
  /**
   * Set when creating or opening the file fails; it makes the next openLog for the same name try
   * again.
   */
  private static boolean fileError = false;
  private static PrintWriter writer = null;

  public static boolean logExists(Context context, String logName) {
    String logDir = getLogDir(context);
    // Builds the same path as openLog.
    String logPath = logDir + "/" + logName + ".txt";
    File file = new File(logPath);
    boolean result = file.exists();
    return result;
  }

  private static void deleteLogFile(Context context, String logName) {
    try {
      String logDir = getLogDir(context);
      String logPath = logDir + "/" + logName + ".txt";
      // The file is removed immediately.
      new File(logPath).delete();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void deleteOldLogsAsync(final Context context) {
    try {
      // A Handler made with no arguments uses the calling thread's Looper, so the deletion runs
      // later on this same thread; on a thread without a Looper the constructor throws and the
      // exception is only logged.
      Handler h = new Handler();
      h.post(() -> deleteOldLogs(context));
    } catch (Exception e) {
      Logger2.logException(e);
    }
  }

  public static File getLogFile(Context context, String logName) {
    openLog(context, logName);
    // Null or empty only while no openLog has reached the path assignment; a failed open still
    // leaves the path set.
    if ((currentPath == null) || (currentPath.length() < 1)) {
      return null;
    }
    return new File(currentPath);
  }

  private static String getLogDir(Context context) {
    String logDir;
    // From Android 10 (API 29) the app-specific Documents directory is used, with a longer
    // subpath; older versions write under the shared external storage root.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      logDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
          .getAbsolutePath() + "/" + "KIS";
      logDir = logDir + "/DALLARIO/log";
    } else {
      logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "KIS";
      logDir = logDir + "/log";
    }
    return logDir;
  }

  private static void deleteOldLogs(Context context) {
    long deleteLogDate = 14;
    DateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
    Calendar c = Calendar.getInstance();
    String preFix = "deleteLog";
    String postFix = format.format(new Date());
    String PREFS_NAME = preFix + postFix;

    // The flag key carries today's date, so pruning runs once a day; the flag is set only when the
    // scan ends without an exception.
    boolean isAlreadyDone = PrefsUtils.getBoolean2(context, PREFS_NAME, false);
    if (isAlreadyDone == false) {
      try {
        String logDir = getLogDir(context);
        File f = new File(logDir);
        if (f.exists()) {
          File files[] = f.listFiles();
          List<String> logList = new ArrayList<>();
          if (files != null) {
            for (int k = 0; k < files.length; k++) {
              logList.add(files[k].getName());
            }
            ArrayList<String> saveList = new ArrayList<String>();
            // n runs from 0 to 14, stepping the calendar back a day after the first pass, so today
            // and the 14 days before it (15 names) are kept when their files exist.
            for (int n = 0; n <= deleteLogDate; n++) {
              if (n > 0) {
                c.add(Calendar.DATE, -1);
              }
              String year = format.format(c.getTime());
              if (logExists(context, year)) {
                saveList.add(year);
              }
            }
            for (String item : logList) {
              boolean trash = true;
              for (String save_item : saveList) {
                String compare_item = save_item + ".txt";
                if (item.equals(compare_item)) {
                  trash = false;
                }
              }
              // Files without the .txt extension are never deleted.
              if (trash && item.endsWith(".txt")) {
                // deleteLogFile appends the extension itself
                deleteLogFile(context, item.substring(0, item.length() - ".txt".length()));
              }
            }
          }
        }
        PrefsUtils.putBoolean2(context, PREFS_NAME, true);
      } catch (Exception e) {
        Logger2.logException(e);
      }

      c.setTime(new Date());
    }
  }

  public static void openLog(final Context context, String logName) {
    if (currentName != null) {
      // Names match case-insensitively; with the same name and no earlier error, the open writer
      // is kept.
      if (currentName.equalsIgnoreCase(logName)) {
        if (fileError == false) {
          return;
        }
      }
    }

    // The old writer is flushed and then closed in finally, so it is closed even if flushing
    // throws.
    try {
      if (writer != null) {
        writer.flush();
      }
    } catch (Exception e2) {
      Logger2.logException(e2);
    } finally {
      try {
        if (writer != null) {
          writer.close();
        }
      } catch (Exception e2) {
        Logger2.logException(e2);
      }
    }
    writer = null;
    currentName = logName;

    String logDir = getLogDir(context);
    String logPath = logDir + "/" + currentName + ".txt";

    File logDirectory = new File(logDir);
    if (logDirectory.exists()) {
      // A plain file with the directory's name is removed so the directory can be created. mkdirs
      // also creates any missing parent directories.
      if (logDirectory.isFile()) {
        try {
          logDirectory.delete();
        } catch (Exception e) {
          Logger2.logException(e);
        }
      }
    }
    if (!logDirectory.exists()) {
      try {
        logDirectory.mkdirs();
      } catch (Exception e) {
        Logger2.logException(e);
      }
    }

    File file = new File(logPath);
    if (!file.exists()) {
      try {
        file.createNewFile();
      } catch (IOException e) {
        Logger2.logException(e);
        fileError = true;
      }
    }
    try {
      currentPath = logPath;
      // Append mode: reopening a name continues its file instead of truncating it.
      FileWriter fileWriter = new FileWriter(logPath, true);
      BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
      writer = new PrintWriter(bufferedWriter);
      fileError = false;
    } catch (Exception e) {
      Logger2.logException(e);
      fileError = true;
    }
  }
}
