// Stand-in for the POS terminal SDK's built-in card reader device (vendor SDK and terminal
// hardware, not available). It answers each request frame in the reader's framing, computed from
// the request: first an ACK (06), then
//   STX(02) CMD LEN-HI LEN-LO DATA... LRC
// with the length as two BCD bytes (decimal digits, 0x01 0x23 = 123) and LRC the XOR of all the
// bytes before it, STX included (as PosPacket and the reader frame parsers check it). For the
// device-information command 0x31 DATA is this device's identity (serial 10, key serial 16, reader
// name 12, version 4); for any other command DATA is status 00 followed by
// the request's own data. Requests in the short form 02 00 01 CMD ... 03 BCC are answered with an
// empty status 00 frame for CMD.
package app.posdevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.poslistener.PosCallbacks;

public class PosDevice {
    private static final byte STX = 0x02;
    private static final byte ACK = 0x06;
    private static final int CMD_DEVICE_INFO = 0x31;

    // Identity of this stand-in device (reported by command 0x31).
    private static final String SERIAL = "SI00000001";
    private static final String KEY_SERIAL = "SIK0000000000001";
    private static final String NAME = "POS-STANDIN ";
    private static final String VERSION = "0100";

    private boolean opened;

    public synchronized void open() {
        opened = true;
    }

    public synchronized void close() {
        opened = false;
    }

    public synchronized boolean isOpen() {
        return opened;
    }

    /** Sends a request; the answer goes to listener on a thread of its own (none when listener is null). */
    public void send(byte[] request, PosCallbacks.PosDataListener listener) {
        if (!isOpen()) {
            throw new IllegalStateException("POS device is not open");
        }
        if (listener == null || request == null || request.length < 2 || request[0] != STX) {
            return;
        }
        final byte[] reply = answer(request);
        new Thread(() -> {
            listener.onDataReceived(new byte[]{ACK});
            listener.onDataReceived(reply);
        }, "pos-device").start();
    }

    static byte[] answer(byte[] request) {
        int cmd;
        byte[] data;
        if (request.length >= 4 && request[1] == 0x00 && request[2] == 0x01) {
            // short form: 02 00 01 CMD [30] 03 BCC
            cmd = request[3] & 0xFF;
            data = new byte[]{0x00};
        } else {
            cmd = request[1] & 0xFF;
            int len = request.length >= 4 ? bcd(request[2]) * 100 + bcd(request[3]) : 0;
            int end = Math.min(request.length, 4 + len);
            byte[] reqData = request.length > 4 ? Arrays.copyOfRange(request, 4, Math.max(4, end)) : new byte[0];
            if (cmd == CMD_DEVICE_INFO) {
                data = (SERIAL + KEY_SERIAL + NAME + VERSION).getBytes(StandardCharsets.US_ASCII);
            } else {
                data = new byte[reqData.length + 1];
                data[0] = 0x00;
                System.arraycopy(reqData, 0, data, 1, reqData.length);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        out.write(cmd);
        out.write(toBcd(data.length / 100));
        out.write(toBcd(data.length % 100));
        out.write(data, 0, data.length);
        byte[] frame = out.toByteArray();
        int lrc = 0;
        for (int i = 0; i < frame.length; i++) {
            lrc ^= frame[i] & 0xFF;
        }
        byte[] withLrc = Arrays.copyOf(frame, frame.length + 1);
        withLrc[frame.length] = (byte) lrc;
        return withLrc;
    }

    private static int bcd(byte b) {
        return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
    }

    private static int toBcd(int v) {
        return ((v / 10) << 4) | (v % 10);
    }
}
