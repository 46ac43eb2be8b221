package app.util;

import android.util.Log;

import kr.co.welbenia.andagent.app.KisAgentApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The agent's log: every line goes to logcat and into a buffer that is appended to the day's file
 * (yyyyMMdd.log) under KisAgentApplication.backupLogPath when it fills up or on flush().
 */
public final class AppLog {
    private static final int BUFFER_LIMIT = 8 * 1024;
    private static final StringBuilder buffer = new StringBuilder();

    private AppLog() {
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void g(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void write(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg + '\n' + Log.getStackTraceString(t));
    }

    /** A line of a reader session; check is true while the session runs an integrity check. */
    public static void f(String tag, boolean check, String msg) {
        write(Log.DEBUG, tag, check ? "[CHECK] " + msg : msg);
    }

    public static void log(String tag, boolean check, String msg) {
        f(tag, check, msg);
    }

    private static void write(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
        synchronized (buffer) {
            buffer.append(new SimpleDateFormat("HH:mm:ss.SSS ", Locale.US).format(new Date()))
                    .append(tag).append(": ").append(msg).append("\r\n");
            if (buffer.length() >= BUFFER_LIMIT) {
                flush();
            }
        }
    }

    /** Appends what is buffered to today's file; the buffer is kept when no log folder is set up. */
    public static void flush() {
        synchronized (buffer) {
            String dir = KisAgentApplication.backupLogPath;
            if (dir == null || buffer.length() == 0) {
                return;
            }
            File folder = new File(dir);
            folder.mkdirs();
            String name = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log";
            try (Writer writer = new FileWriter(new File(folder, name), true)) {
                writer.write(buffer.toString());
                buffer.setLength(0);
            } catch (IOException e) {
                Log.e("AppLog", "log file not written", e);
            }
        }
    }
}
