package app.cardreader;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.AppLog;

/**
 * Transaction trace of the payment engine (reader, server and CAT exchanges): one text file per
 * day under the app's files directory ("trace/yyyyMMdd.txt"), each line stamped with the time.
 * The line also goes to the debug log.
 */
public final class FileLogger {

    private static final String TAG = "FileLogger";
    private static final Object LOCK = new Object();

    private FileLogger() {
    }

    public static void log(Context context, String message) {
        AppLog.d(TAG, message);
        if (context == null) {
            return;
        }
        Date now = new Date();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(now);
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.KOREA).format(now);
        synchronized (LOCK) {
            File dir = new File(context.getFilesDir(), "trace");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            try (FileOutputStream out = new FileOutputStream(new File(dir, day + ".txt"), true)) {
                out.write((time + " " + message + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                AppLog.d(TAG, "write failed: " + e.getMessage());
            }
        }
    }
}
