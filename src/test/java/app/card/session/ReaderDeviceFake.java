package app.card.session;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.welbenia.lib.DesHelper;

/**
 * Test-side card reader: takes the bytes the app writes and answers each request frame in the
 * reader framing (ACK, then STX CMD LEN(2, BCD) DATA LRC, LRC = XOR of every byte before it).
 * Device information (0x31) reports this reader's identity; key exchange (0xA0) answers F1 and F2
 * with the reader's own random values and checks the F3 key against the chain the reader computes
 * from its key serial, both app keys and both reader values (status 00 when it matches, 0x45 when
 * not); integrity (0xA1) answers status 00. A silent reader answers nothing.
 */
class ReaderDeviceFake implements ShadowFakeUsbConnection.Peer {
    static final String SERIAL = "RD00000001";
    static final String KEY_SERIAL = "RDK0000000000001";
    static final String NAME = "RD-FAKE";

    final boolean silent;
    /** The key serial the reader derives F3 from (a reader whose key differs from the one it reports rejects F3). */
    String keySerial = KEY_SERIAL;
    /** Every frame received, as command byte (0xA0 frames as "A0F1".."A0F3"), EOT as "04". */
    final List<String> received = new ArrayList<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private String appKey1 = "", appKey2 = "";
    private final String readerValue1 = "R1R1R1R1", readerValue2 = "R2R2R2R2";

    ReaderDeviceFake(boolean silent) {
        this.silent = silent;
    }

    synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** Bytes from the app; returns the chunks the reader sends back. */
    @Override
    public synchronized List<byte[]> write(byte[] bytes) {
        List<byte[]> out = new ArrayList<>();
        pending.write(bytes, 0, bytes.length);
        byte[] buf = pending.toByteArray();
        int pos = 0;
        while (pos < buf.length) {
            if (buf[pos] != 0x02) {
                received.add(String.format("%02X", buf[pos]));
                pos++;
                continue;
            }
            if (buf.length - pos < 5) break;
            int len = bcd(buf[pos + 2]) * 100 + bcd(buf[pos + 3]);
            if (buf.length - pos < len + 5) break;
            byte[] frame = Arrays.copyOfRange(buf, pos, pos + len + 5);
            pos += len + 5;
            byte[] reply = answer(frame);
            if (!silent && reply != null) {
                out.add(new byte[]{0x06});
                out.add(reply);
            }
        }
        pending.reset();
        pending.write(buf, pos, buf.length - pos);
        return out;
    }

    private byte[] answer(byte[] frame) {
        int cmd = frame[1] & 0xFF;
        String data = new String(frame, 4, frame.length - 5, StandardCharsets.ISO_8859_1);
        switch (cmd) {
            case 0x31:
                received.add("31");
                return frame(cmd, pad(SERIAL, 10) + pad(KEY_SERIAL, 16) + pad(NAME, 12) + "0100" + "02");
            case 0xA0: {
                String type = data.substring(0, 2);
                received.add("A0" + type);
                if (type.equals("F1")) {
                    appKey1 = data.substring(2, 10);
                    return frame(cmd, "\0F1" + readerValue1);
                } else if (type.equals("F2")) {
                    appKey2 = data.substring(2, 10);
                    return frame(cmd, "\0F2" + readerValue2 + pad("", 32));
                }
                String expected = expectedF3();
                return frame(cmd, (data.substring(2).trim().equals(expected) ? "\0" : "\u0045") + "F3" + "0");
            }
            default:
                received.add(String.format("%02X", cmd));
                return frame(cmd, "\0");
        }
    }

    private String expectedF3() {
        byte[] a = new byte[32], b = new byte[32], c = new byte[32];
        DesHelper.decryptBlockC(keySerial.getBytes(), appKey1.getBytes(), readerValue1.getBytes(), a);
        DesHelper.decryptBlockB(a, appKey2.getBytes(), readerValue2.getBytes(), b);
        DesHelper.decryptBlockA(b, appKey2.getBytes(), readerValue2.getBytes(), c);
        return new String(c).trim();
    }

    static byte[] frame(int cmd, String data) {
        byte[] d = data.getBytes(StandardCharsets.ISO_8859_1);
        byte[] f = new byte[d.length + 5];
        f[0] = 0x02;
        f[1] = (byte) cmd;
        f[2] = (byte) toBcd(d.length / 100);
        f[3] = (byte) toBcd(d.length % 100);
        System.arraycopy(d, 0, f, 4, d.length);
        byte lrc = 0;
        for (int i = 0; i < f.length - 1; i++) lrc ^= f[i];
        f[f.length - 1] = lrc;
        return f;
    }

    private static String pad(String s, int n) {
        StringBuilder b = new StringBuilder(s);
        while (b.length() < n) b.append(' ');
        return b.toString();
    }

    private static int bcd(byte b) {
        return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
    }

    private static int toBcd(int v) {
        return ((v / 10) << 4) | (v % 10);
    }
}
