package app.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sign pad framing of SignPadSpec: 02 LEN_H LEN_L CMD DATA 03 LRC, LRC = XOR of the bytes after STX
 * up to ETX, OR 0x20. Parts of this class rest on emptied string literals; the tests state what
 * they really give.
 */
@RunWith(RobolectricTestRunner.class)
public class SignPadSpecTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static byte padLrc(byte[] f) {
        byte x = 0;
        for (int i = 1; i < f.length - 1; i++) x ^= f[i];
        return (byte) (x | 0x20);
    }

    private byte[] build(SignPadSpec spec, String command) {
        spec.commandId = command;
        return spec.buildRequest(context);
    }

    @Test
    public void padRequestFrames() {
        SignPadSpec spec = new SignPadSpec();
        assertArrayEquals(new byte[]{0x02, 0x00, 0x00, (byte) 0xE9, 0x03, (byte) 0xEA}, build(spec, "E9"));
        assertArrayEquals(new byte[]{0x02, 0x00, 0x00, (byte) 0xFA, 0x03, (byte) 0xF9}, build(spec, "FA"));
        assertArrayEquals(new byte[]{0x02, 0x00, 0x01, (byte) 0xFE, '1', 0x03, (byte) 0xED}, build(spec, "FE"));
        assertArrayEquals(new byte[]{0x21, 0x21}, build(spec, "21"));
        // CB probe: plain XOR of all six bytes, STX included
        byte[] cb = build(spec, "CB");
        assertArrayEquals(new byte[]{0x02, (byte) 0xCB, 0x00, 0x02, '0', '5'}, Arrays.copyOf(cb, 6));
        assertEquals((byte) (0x02 ^ 0xCB ^ 0x02 ^ '0' ^ '5'), cb[6]);

        // PIN entry: sign flag, name (16), FS, "0000" + 12 card digits, FS, terminal id (8)
        spec.signOn = true;
        spec.userName = "KIM";
        spec.fullCardNumber = "1234567890123456";
        spec.terminalId = "1001";
        byte[] f6 = build(spec, "F6");
        assertEquals(49, f6.length);
        assertEquals(0x2B, f6[2]);
        assertEquals(f6.length - 6, f6[2]);
        assertEquals((byte) 0xF6, f6[3]);
        assertEquals("1KIM             \u001C0000456789012345\u001C    1001",
                new String(f6, 4, 43, StandardCharsets.US_ASCII));
        assertEquals(0x03, f6[47]);
        assertEquals(padLrc(f6), f6[48]);
    }

    @Test
    public void emptiedLiteralsDecideAccountListSignatureAndReplies() {
        SignPadSpec spec = new SignPadSpec();
        // The item count is formatted with an emptied format string, so it is always "00".
        spec.itemTotal = 2;
        spec.items = new String[]{"BANK A", "BANK B"};
        byte[] d1 = build(spec, "D1");
        assertEquals((byte) 0xD1, d1[3]);
        assertEquals("\u001C00\u001CBANK A\u001CBANK B", new String(d1, 4, 17, StandardCharsets.US_ASCII));
        assertEquals(17, d1[2]);
        assertEquals(0x03, d1[21]);
        assertEquals(23, d1.length);
        // A Korean account name goes whole, byte for byte, and counts in the frame length.
        spec.items = new String[]{"BANK A", "국민은행"};
        byte[] named = build(spec, "D1");
        int nameBytes = "국민은행".getBytes().length;
        assertEquals("\u001C00\u001CBANK A\u001C국민은행", new String(named, 4, 11 + nameBytes));
        assertEquals(11 + nameBytes, named[2]);

        // The signature request copies 20 bytes out of an emptied literal and ends in an exception.
        try {
            build(spec, "E8");
            fail("E8 built a frame");
        } catch (ArrayIndexOutOfBoundsException expected) {
            // the request is never sent
        }

        // Replies: the command id is formatted with an emptied format string, so it is always ""
        // and no reply is recognised: result 999, fields untouched.
        byte[] e9 = {0x02, 0x00, 0x02, (byte) 0xE9, '0', '1', 0x03, 0};
        e9[7] = padLrc(e9);
        assertEquals(0, spec.parseResponse(e9));
        assertEquals("", spec.outCmdId);
        assertEquals(2, spec.responseLength);
        assertEquals(999, spec.resultCode);
        assertEquals("", spec.infoCode);
    }
}
