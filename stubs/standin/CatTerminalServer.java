// Stand-in for a CAT payment terminal on the network (a device; none is here). It listens on a
// local TCP port (the app's CatTerminal.terminalId / terminalNumber point at it, e.g. 127.0.0.1
// and 5000) and answers each request in the terminal framing the app uses (zalnoto.CatPacket /
// zalnoto.CatSocket), computed from the request:
//   request  STX, message type (2), FS-separated fields, ETX, LRC (XOR of the bytes after STX up
//            to ETX, OR 0x20)
//   answer   ACK x5, then STX, the request's message type, field 1 = the request's command,
//            fields 2.. = the request's fields in order, up to field 29, field 30 = "0000",
//            fields 31..38 empty, ETX, LRC
// A request whose LRC does not match is answered with NAK x5. The drawer-kick command
// (ESC @ ESC p ...) gets no answer. After an answer the terminal waits for the app's ACK/DLE x5.
// Run: java standin.CatTerminalServer [port]
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CatTerminalServer implements Runnable {
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte FS = 0x1C;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private static final byte ESC = 0x1B;
    private static final int REPLY_CODE_FIELD = 30;
    private static final int LAST_FIELD = 38;

    private final ServerSocket server;
    private volatile boolean running = true;

    public CatTerminalServer(int port) throws IOException {
        this.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
        new CatTerminalServer(port).run();
    }

    public void start() {
        Thread t = new Thread(this, "cat-terminal-standin");
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException {
        running = false;
        server.close();
    }

    @Override
    public void run() {
        while (running) {
            try (Socket s = server.accept()) {
                serve(s);
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void serve(Socket s) throws IOException {
        s.setSoTimeout(10000);
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (true) {
            int n = in.read(buf);
            if (n < 0) {
                return;
            }
            request.write(buf, 0, n);
            byte[] r = request.toByteArray();
            if (r.length >= 2 && r[0] == ESC) {
                return; // drawer kick: nothing to answer
            }
            int etx = indexOf(r, ETX);
            if (r[0] == STX && etx > 0 && r.length >= etx + 2) {
                out.write(answer(Arrays.copyOf(r, etx + 2)));
                out.flush();
                // the app closes with ACK or DLE x5
                try {
                    in.read(buf);
                } catch (IOException ignored) {
                }
                return;
            }
        }
    }

    /** The terminal's answer to one request frame. */
    public static byte[] answer(byte[] frame) {
        int etx = frame.length - 2;
        if (frame[0] != STX || frame[etx] != ETX || lrc(frame, etx) != frame[etx + 1]) {
            return new byte[]{NAK, NAK, NAK, NAK, NAK};
        }
        List<byte[]> fields = new ArrayList<>();
        int start = 3;
        for (int i = 3; i <= etx; i++) {
            if (frame[i] == FS || i == etx) {
                fields.add(Arrays.copyOfRange(frame, start, i));
                start = i + 1;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 5; i++) {
            out.write(ACK);
        }
        int frameStart = out.size();
        out.write(STX);
        out.write(frame[1]);
        out.write(frame[2]);
        for (int f = 1; f <= LAST_FIELD; f++) {
            byte[] value;
            if (f == REPLY_CODE_FIELD) {
                value = "0000".getBytes();
            } else if (f < REPLY_CODE_FIELD && f <= fields.size()) {
                value = fields.get(f - 1);
            } else {
                value = new byte[0];
            }
            out.write(value, 0, value.length);
            if (f < LAST_FIELD) {
                out.write(FS);
            }
        }
        out.write(ETX);
        byte[] body = out.toByteArray();
        byte[] reply = Arrays.copyOf(body, body.length + 1);
        reply[body.length] = lrc(Arrays.copyOfRange(body, frameStart, body.length), body.length - 1 - frameStart);
        return reply;
    }

    private static byte lrc(byte[] frame, int etxIndex) {
        byte x = 0;
        for (int i = 1; i <= etxIndex; i++) {
            x ^= frame[i];
        }
        return (byte) (x | 0x20);
    }

    private static int indexOf(byte[] data, byte b) {
        for (int i = 1; i < data.length; i++) {
            if (data[i] == b) {
                return i;
            }
        }
        return -1;
    }
}
