package com.dallario.activity;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bluetooth card reader at the far end of Robolectric's RFCOMM socket, for the screens' card
 * reads. Frames are STX CMD LEN DATA LRC (LEN two BCD bytes, LRC the XOR of the bytes before it);
 * the app's ACK/EOT bytes are skipped. It answers the card read (0x6C) with ACK and a 0x6C frame
 * whose terminal id is the one the request carried, or with the status byte set in failStatus.
 */
final class BtReaderStandIn {
    /** Card info: 2nd char M = swiped, 4th char C = UnionPay. */
    volatile String cardInfo = "IC0V";
    /** When not 0, the card read is answered with this status only. */
    volatile int failStatus = 0;
    /** Each frame received, as "CMD:payload" (command in hex). */
    final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private final InputStream fromApp;
    private final OutputStream toApp;
    private volatile boolean running = true;

    BtReaderStandIn(BluetoothSocket socket) {
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        Thread thread = new Thread(this::serve, "bt-reader-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    void close() {
        running = false;
        try {
            toApp.close();
        } catch (Exception ignored) {
        }
    }

    String last(String cmd) {
        String last = null;
        for (String frame : new ArrayList<>(received)) {
            if (frame.startsWith(cmd + ":")) {
                last = frame.substring(cmd.length() + 1);
            }
        }
        return last;
    }

    private void serve() {
        try {
            while (running) {
                int b = read();
                if (b != 0x02) {
                    continue;
                }
                int cmd = read();
                int hi = read();
                int lo = read();
                int len = Integer.parseInt(String.format("%02X%02X", hi, lo));
                byte[] data = new byte[len];
                for (int i = 0; i < len; i++) {
                    data[i] = (byte) read();
                }
                read(); // LRC
                String text = new String(data);
                received.add(String.format("%02X:", cmd) + text);
                if (cmd == 0x6C) {
                    byte[] reply = failStatus != 0 ? new byte[]{(byte) failStatus} : cardRead(text);
                    byte[] frame = frame(cmd, reply);
                    byte[] out = new byte[frame.length + 1];
                    out[0] = 6;
                    System.arraycopy(frame, 0, out, 1, frame.length);
                    toApp.write(out);
                    toApp.flush();
                }
            }
        } catch (Exception ignored) {
            // socket gone
        }
    }

    private byte[] cardRead(String request) {
        String tid = request.substring(28, 38);
        StringBuilder blank = new StringBuilder();
        while (blank.length() < 96) {
            blank.append(' ');
        }
        String chip = "9F2608A1B2C3D4E5F60718";
        String rest = cardInfo + "0" + "00" + blank + "SESSKEY1" + tid + "TOKEN-0000000000000A" + "CAT"
                + "AUTHDATA        " + "261231" + "ISS" + "457973";
        if (cardInfo.charAt(1) != 'M') {
            rest += String.format("%04d", chip.length()) + chip;
        }
        byte[] body = rest.getBytes();
        byte[] data = new byte[body.length + 1];
        System.arraycopy(body, 0, data, 1, body.length);
        return data;
    }

    private static byte[] frame(int cmd, byte[] data) {
        String len = String.format("%04d", data.length);
        byte[] out = new byte[data.length + 5];
        out[0] = 2;
        out[1] = (byte) cmd;
        out[2] = (byte) Integer.parseInt(len.substring(0, 2), 16);
        out[3] = (byte) Integer.parseInt(len.substring(2), 16);
        System.arraycopy(data, 0, out, 4, data.length);
        byte lrc = 0;
        for (int i = 0; i < out.length - 1; i++) {
            lrc ^= out[i];
        }
        out[out.length - 1] = lrc;
        return out;
    }

    private int read() throws Exception {
        while (fromApp.available() < 1) {
            if (!running) {
                throw new IllegalStateException("closed");
            }
            Thread.sleep(2);
        }
        return fromApp.read();
    }
}
