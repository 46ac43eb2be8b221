package app.payment;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kr.co.welbenia.lib.DesHelper;

/**
 * Test-side Bluetooth card reader at the far end of Robolectric's RFCOMM socket. It reads what the
 * app writes (frames STX CMD LEN DATA LRC, LEN as two BCD bytes, LRC the XOR of all bytes before
 * it; the app's own ACK 0x06 and EOT 0x04 bytes are skipped) and answers each frame with ACK and a
 * frame of the same command whose data is computed from the request.
 */
class SppReaderFake {
    final String serial = "S123456789";
    final String dikn = "DIKN000000000001";
    final String model = "KIS-BTR2000 ";
    final String version = "1.05";
    final String deviceId = "DEVID00001";
    String battery = "085";
    /** Card answer of 0x6C: card info (2nd char M = swiped, 4th char C = UnionPay), BIN, chip data. */
    String cardInfo = "IC0V";
    String cardBin = "457973";
    String chip = "9F2608A1B2C3D4E5F60718";
    /** Replaces the data (status byte first) answered to one command. */
    final Map<Integer, Function<byte[], byte[]>> answers = new HashMap<>();
    /** Each received frame as "CMD:payload" (command in hex, payload as text), each EOT as "EOT:". */
    final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private final InputStream fromApp;
    private final OutputStream toApp;
    private final Thread thread;
    private volatile boolean running = true;
    private final SecureRandom random = new SecureRandom();
    private byte[] msk = new byte[32];
    private byte[] ask = new byte[32];
    private byte[] rndP2 = new byte[8];
    private byte[] rndR2 = new byte[8];

    SppReaderFake(BluetoothSocket socket) {
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        thread = new Thread(this::serve, "spp-reader-fake");
        thread.setDaemon(true);
        thread.start();
    }

    /** Switches the reader off: the app's end of the socket reads end of stream. */
    void close() {
        running = false;
        try {
            thread.join(2000);
            toApp.close();
        } catch (Exception ignored) {
        }
    }

    private void serve() {
        try {
            while (running) {
                if (fromApp.available() < 1) {
                    Thread.sleep(5);
                    continue;
                }
                int b = fromApp.read();
                if (b == 0x04) {
                    received.add("EOT:"); // the app stops the running command
                }
                if (b != 0x02) {
                    continue; // ACK / EOT from the app
                }
                int cmd = readByte();
                int hi = readByte();
                int lo = readByte();
                int len = Integer.parseInt(String.format("%02X%02X", hi, lo));
                byte[] data = new byte[len];
                for (int i = 0; i < len; i++) {
                    data[i] = (byte) readByte();
                }
                int lrc = readByte();
                byte[] head = {2, (byte) cmd, (byte) hi, (byte) lo};
                if ((byte) lrc != (byte) (xor(head) ^ xor(data))) {
                    toApp.write(0x15); // NAK
                    continue;
                }
                received.add(String.format("%02X:", cmd) + new String(data));
                Function<byte[], byte[]> answer = answers.get(cmd);
                byte[] reply = answer != null ? answer.apply(data) : reply(cmd, data);
                if (reply != null) {
                    toApp.write(concat(new byte[]{6}, frame(cmd, reply)));
                    toApp.flush();
                }
            }
        } catch (Exception ignored) {
            // socket gone
        }
    }

    private int readByte() throws IOException, InterruptedException {
        while (fromApp.available() < 1) {
            Thread.sleep(2);
        }
        return fromApp.read();
    }

    static byte[] frame(int cmd, byte[] data) {
        String len = String.format("%04d", data.length);
        byte[] head = {2, (byte) cmd, (byte) Integer.parseInt(len.substring(0, 2), 16),
                (byte) Integer.parseInt(len.substring(2), 16)};
        byte[] body = concat(head, data);
        return concat(body, new byte[]{xor(body)});
    }

    private static byte xor(byte[] bytes) {
        byte x = 0;
        for (byte b : bytes) {
            x ^= b;
        }
        return x;
    }

    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        int at = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, at, p.length);
            at += p.length;
        }
        return out;
    }

    static byte[] ok(String text) {
        return concat(new byte[]{0}, text.getBytes());
    }

    private String hex(int chars) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chars; i++) {
            sb.append("0123456789ABCDEF".charAt(random.nextInt(16)));
        }
        return sb.toString();
    }

    /** The reader's own answer (data, status byte first) to a frame, or null for none. */
    byte[] reply(int cmd, byte[] data) {
        try {
            return answer(cmd, data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] answer(int cmd, byte[] data) throws Exception {
        String text = new String(data);
        switch (cmd) {
            case 0x31: // system info: serial, DIK index, model, version
                return (serial + dikn + model + version).getBytes();
            case 0x39: // battery level, three digits
                return battery.getBytes();
            case 0xA0:
                return mutualAuth(text);
            case 0xA1: // integrity check passed
                return new byte[]{0};
            case 0x6A: // key sync: TID as asked, device id, DIK index, PMK index, random
                return ok(text.substring(1, 11) + deviceId + dikn + "      " + hex(32));
            case 0x6B: // key injected
            case 0x6D: // EMV closed
                return new byte[]{0};
            case 0x6C: { // card read: the TID is the one the app sent
                String tid = text.substring(28, 38);
                String rest = cardInfo + "0" + "00" + pad("", 96) + "SESSKEY1" + tid + "TOKEN-0000000000000A"
                        + "CAT" + pad("AUTHDATA", 16) + "261231" + "ISS" + cardBin;
                if (cardInfo.charAt(1) != 'M') {
                    rest += String.format("%04d", chip.length()) + chip;
                }
                return ok(rest);
            }
            default:
                return null;
        }
    }

    /** Reader side of the three-step mutual authentication keyed by the DIK index. */
    private byte[] mutualAuth(String text) throws Exception {
        String step = text.substring(0, 2);
        if (step.equals("F1")) {
            byte[] rndP1 = text.substring(2, 10).getBytes();
            byte[] rndR1 = hex(8).getBytes();
            DesHelper.decryptBlockC(dikn.getBytes(), rndP1, rndR1, msk);
            return ok("F1" + new String(rndR1));
        }
        if (step.equals("F2")) {
            rndP2 = text.substring(2, 10).getBytes();
            rndR2 = hex(8).getBytes();
            DesHelper.decryptBlockB(msk, rndP2, rndR2, ask);
            // 16 bytes whose 3DES-CBC (IV 0) second block under ASK is RND_P2, sent as hex text
            byte[] x1 = hexBytes(hex(16));
            byte[] c1 = des(Cipher.ENCRYPT_MODE, x1);
            byte[] x2 = des(Cipher.DECRYPT_MODE, rndP2);
            for (int i = 0; i < 8; i++) {
                x2[i] ^= c1[i];
            }
            return ok("F2" + new String(rndR2) + toHex(x1) + toHex(x2));
        }
        byte[] expected = new byte[32];
        DesHelper.decryptBlockA(ask, rndP2, rndR2, expected);
        boolean same = Arrays.equals(expected, text.substring(2).getBytes());
        return ok("F3" + (same ? "0" : "1"));
    }

    private byte[] des(int mode, byte[] block) throws Exception {
        byte[] k16 = hexBytes(new String(ask));
        byte[] k24 = concat(k16, Arrays.copyOf(k16, 8));
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(k24, "DESede"));
        return cipher.doFinal(block);
    }

    private static byte[] hexBytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    static String pad(String s, int n) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < n) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
