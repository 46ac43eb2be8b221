/*
 * Writes tagged messages to rotating text files in a directory on external storage through
 * java.util.logging, and mirrors each message to Logger2. The static block sets up a FileHandler
 * and a dedicated Logger once, at class load. log() formats each message and passes it to that
 * logger only if setup succeeded.
 */
package kis.app;

import android.os.Environment;

import logging.Logger2;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public abstract class FileLogger {
  private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss ", Locale.getDefault());
  private static final Date date = new Date();
  private static int timeOffset = -60;

  /**
   * Returns the current date as eight digits of year, month and day. The static block calls it
   * once, so the file name keeps the load-day date for the life of the process.
   */
  public static String todayFileName() {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
    return formatter.format(new Date());
  }

  private static final String logDir = Environment.getExternalStorageDirectory() + File.separator + "ACME";
  private static Logger logger;
  private static FileHandler fileHandler;

  static Boolean enabled = false;

  static {
    // This block must stay below logDir, timeFormat and date, because static initializers run in
    // textual order.
    try {
      File dir = new File(logDir);
      if (!dir.isDirectory()) {
        dir.mkdirs();
      }
      String logFileName = todayFileName() + "_%g.txt";
      // %g is the rotation generation: up to nine files of 10 MiB each, appended to rather than
      // truncated across restarts.
      fileHandler = new FileHandler(logDir + File.separator + logFileName, 1024 * 1024 * 10, 9, true);
      fileHandler.setFormatter(new Formatter() {
        @Override
        public String format(LogRecord record) {
          // Each line is prefixed with the time it is formatted, not the record's own timestamp.
          date.setTime(System.currentTimeMillis());
          return timeFormat.format(date) +
                  record.getMessage();
        }
      });
      fileHandler.setEncoding("utf-8");

      logger = Logger.getLogger(FileLogger.class.getName());
      logger.addHandler(fileHandler);
      logger.setLevel(Level.ALL);
      // With parent handlers off, records reach only the file, not the console.
      logger.setUseParentHandlers(false);
      Logger2.withTag("CLog").info("init success");
    } catch (IOException e) {
      e.printStackTrace();
      Logger2.withTag("CLog").info("init failure");
    }
  }

  public static void log(String tag, String message) {
    Logger logger = FileLogger.logger;
    // logger stays null when setup threw IOException; in that case only the Logger2 line is
    // written.
    if (logger != null) {
      logger.log(Level.INFO, String.format("D/%s: %s\n", tag, message));
    }
    Logger2.withTag("●" + tag).info(message);
  }
}
