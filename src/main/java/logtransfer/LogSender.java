package logtransfer;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.AppLog;
import kr.co.welbenia.andagent.app.KisAgentApplication;
import kr.co.welbenia.andagent.scr.util.Util;

/**
 * Uploads the system log files (the day files AppLog writes under KisAgentApplication.backupLogPath)
 * to the log server. The server is the TMS host of the settings ("TMS"/"ServerIp") on the port
 * "TMS"/"LogServerPort"; each file goes as one HTTP POST to /log?name=&lt;file name&gt;.
 * send() blocks, so callers run it off the main thread. Progress is reported in steps that add up
 * to 100, then onDone gets the message to show.
 */
public class LogSender {

    public interface Listener {
        void onDone(String message);

        void onProgress(int progress);
    }

    private static final int DEFAULT_PORT = 8080;
    private static final int TIMEOUT_MS = 10000;

    private LogSender() {
    }

    public static void send(Activity activity, Listener listener) {
        // What is still buffered in memory goes to today's file first.
        AppLog.flush();

        String host = Util.getSharedData_String(activity, "TMS", "ServerIp");
        int port = Util.getSharedData_Int(activity, "TMS", "LogServerPort");
        if (port <= 0) {
            port = DEFAULT_PORT;
        }
        if (host == null || host.trim().isEmpty()) {
            finish(activity, listener, "로그 서버가 설정되어 있지 않습니다.");
            return;
        }

        List<File> files = new ArrayList<>();
        File dir = KisAgentApplication.backupLogPath != null ? new File(KisAgentApplication.backupLogPath) : null;
        File[] found = dir != null ? dir.listFiles((d, name) -> name.endsWith(".log")) : null;
        if (found != null) {
            files.addAll(Arrays.asList(found));
        }
        if (files.isEmpty()) {
            finish(activity, listener, "전송할 로그가 없습니다.");
            return;
        }

        int sent = 0;
        int reported = 0;
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            try {
                upload(host.trim(), port, file);
                sent++;
            } catch (Exception e) {
                AppLog.d("LogSender", "upload failed " + file.getName() + ": " + e);
            }
            int total = (i + 1) * 100 / files.size();
            listener.onProgress(total - reported);
            reported = total;
        }

        if (sent == files.size()) {
            finish(activity, listener, "로그 전송 완료 (" + sent + "개)");
        } else {
            finish(activity, listener, "로그 전송 실패 (" + sent + "/" + files.size() + ")");
        }
    }

    private static void upload(String host, int port, File file) throws Exception {
        URL url = new URL("http", host, port, "/log?name=" + URLEncoder.encode(file.getName(), "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            connection.setFixedLengthStreamingMode(file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("HTTP " + code);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The listener shows a toast and closes the dialog, so it is called on the UI thread. */
    private static void finish(Activity activity, Listener listener, String message) {
        activity.runOnUiThread(() -> listener.onDone(message));
    }
}
