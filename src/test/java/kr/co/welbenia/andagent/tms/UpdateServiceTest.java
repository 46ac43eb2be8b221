package kr.co.welbenia.andagent.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.welbenia.andagent.scr.util.Util;

/**
 * The update check the boot receiver starts (action "Start"), pointed by the TMS ServerIp /
 * ServerPort settings at a local update server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** One version-check exchange: reads the request, answers with fileIndex and result code. */
    private static ServerSocket updateServer(String fileIndex, String resultCode) throws Exception {
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try (Socket client = server.accept()) {
                InputStream in = client.getInputStream();
                in.read(new byte[8192]);
                StringBuilder reply = new StringBuilder();
                reply.append('\u0002').append("VC").append("0001").append("AP")
                        .append(fileIndex).append(resultCode).append("N").append("0100");
                while (reply.length() < 432) reply.append(' ');
                OutputStream out = client.getOutputStream();
                out.write(reply.toString().getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(500);
            } catch (Exception ignored) {
            }
        }, "update-server").start();
        return server;
    }

    private String check(int port) throws Exception {
        Util.setSharedData(app, "TMS", "ServerIp", "127.0.0.1");
        Util.setSharedData(app, "TMS", "ServerPort", port);
        Robolectric.buildService(UpdateService.class, new Intent(app, UpdateService.class).setAction("Start"))
                .create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification shown = shadowOf(manager).getNotification(44);
            if (shown != null && shown.extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                assertEquals("업데이트 체크", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
                return String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void startChecksTheVersionAtTheConfiguredServer() throws Exception {
        try (ServerSocket server = updateServer("000000", "0000")) {
            assertEquals("최신 버전입니다.", check(server.getLocalPort()));
        }
    }

    @Test
    public void refusedCheckAndUnreachableServer() throws Exception {
        try (ServerSocket server = updateServer("000000", "0001")) {
            assertEquals("버전 체크 실패 : 0001", check(server.getLocalPort()));
        }
        app.getSystemService(NotificationManager.class).cancelAll();
        String text;
        try (Socket held = new Socket()) { // bound but not listening: connections are refused
            held.bind(new InetSocketAddress("127.0.0.1", 0));
            text = check(held.getLocalPort());
        }
        assertNotNull(text);
        assertEquals("통신 실패 : SOCK_CONNECT_FAIL", text);
    }
}
