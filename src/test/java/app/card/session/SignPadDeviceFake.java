package app.card.session;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Test-side sign pad behind a USB port, in the pad framing SignPadSpec builds and parses:
 * STX, LEN (2 bytes, binary), CMD, DATA (LEN bytes), ETX, LRC (XOR of CMD..DATA and ETX, OR 0x20).
 * A signature request (E8, or EA with messages) is acknowledged and answered with one C1 point
 * frame (02 00 02 C1 X Y 03 LRC) and then 05, the end of signing. ESC (1B x5) and ACK (06 x5)
 * chunks are noted, not answered.
 */
class SignPadDeviceFake implements ShadowFakeUsbConnection.Peer {
    /** What the pad received: "ESC", "ACK", or the command of each frame in hex. */
    private final List<String> received = new ArrayList<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    @Override
    public synchronized List<byte[]> write(byte[] bytes) {
        List<byte[]> out = new ArrayList<>();
        if (pending.size() == 0 && bytes.length > 0 && (bytes[0] == 0x1B || bytes[0] == 0x06)) {
            received.add(bytes[0] == 0x1B ? "ESC" : "ACK");
            return out;
        }
        pending.write(bytes, 0, bytes.length);
        byte[] buf = pending.toByteArray();
        if (buf.length < 4) return out;
        int len = ((buf[1] & 0xFF) << 8) | (buf[2] & 0xFF);
        if (buf.length < len + 6) return out;
        pending.reset();
        int cmd = buf[3] & 0xFF;
        received.add(String.format("%02X", cmd));
        if (cmd == 0xE8 || cmd == 0xEA) {
            out.add(new byte[]{0x06});
            out.add(frame(0xC1, new byte[]{0x12, 0x34}));
            out.add(frame(0x05, new byte[0]));
        }
        return out;
    }

    static byte[] frame(int cmd, byte[] data) {
        byte[] f = new byte[data.length + 6];
        f[0] = 0x02;
        f[1] = (byte) (data.length >> 8);
        f[2] = (byte) data.length;
        f[3] = (byte) cmd;
        System.arraycopy(data, 0, f, 4, data.length);
        f[f.length - 2] = 0x03;
        byte lrc = 0;
        for (int i = 1; i < f.length - 1; i++) lrc ^= f[i];
        f[f.length - 1] = (byte) (lrc | 0x20);
        return f;
    }
}
