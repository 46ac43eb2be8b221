package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reader-frame helpers the card reader (app.cardreader.CardReader) runs every received buffer through. */
@RunWith(RobolectricTestRunner.class)
public class HexUtilsTest {

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    // STX 02, CMD 31, LEN 00 10 (ten body bytes: the length is read as decimal digits), body "0123456789", LRC 22
    private static final int[] FRAME_1 = {0x02, 0x31, 0x00, 0x10,
            0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x22};
    // STX 02, CMD A0, LEN 00 01, body 55, LRC F6
    private static final int[] FRAME_2 = {0x02, 0xA0, 0x00, 0x01, 0x55, 0xF6};

    private static int[] join(int[]... parts) {
        int n = 0;
        for (int[] p : parts) {
            n += p.length;
        }
        int[] out = new int[n];
        int i = 0;
        for (int[] p : parts) {
            System.arraycopy(p, 0, out, i, p.length);
            i += p.length;
        }
        return out;
    }

    @Test
    public void parseFramesSplitsAckAndLrcCheckedFrames() {
        // ACK, then two frames that arrived stuck together: each frame comes back as its hex with the LRC.
        Vector<String> frames = HexUtils.parseFrames(bytes(join(new int[]{0x06}, FRAME_1, FRAME_2)));
        assertEquals(Arrays.asList("06", "023100103031323334353637383922", "02A0000155F6"), frames);

        // A lone ACK at the end of the buffer is a frame of its own.
        assertEquals(Arrays.asList("06"), HexUtils.parseFrames(bytes(0x06)));
    }

    @Test
    public void parseFramesStopsOrFailsOnBadInput() {
        // Wrong LRC: the frames before it are kept, the bad one and everything after are dropped.
        int[] badLrc = FRAME_1.clone();
        badLrc[badLrc.length - 1] = 0x23;
        assertEquals(Arrays.asList("06"), HexUtils.parseFrames(bytes(join(new int[]{0x06}, badLrc, FRAME_2))));

        // Fewer than six bytes cannot hold a frame: nothing is returned.
        assertEquals(0, HexUtils.parseFrames(bytes(0x02, 0x31, 0x00, 0x01, 0x55)).size());

        // A command the reader never answers with is not taken as a frame.
        assertEquals(0, HexUtils.parseFrames(bytes(0x02, 0x99, 0x00, 0x01, 0x55, 0xCF)).size());

        // A length that is not decimal digits (0x1A) or a body cut short ends in null, which the reader
        // reports as a failed card read.
        assertNull(HexUtils.parseFrames(bytes(0x02, 0x31, 0x00, 0x1A, 0x00, 0x00)));
        assertNull(HexUtils.parseFrames(bytes(0x02, 0x31, 0x00, 0x09, 0x41, 0x42, 0x43)));
    }

    @Test
    public void lrcAndHexConversions() {
        // LRC: XOR of every byte, e.g. of STX, CMD, LEN and body of FRAME_2.
        assertEquals((byte) 0xF6, HexUtils.xorChecksum(bytes(0x02, 0xA0, 0x00, 0x01, 0x55)));
        assertEquals(0, HexUtils.xorChecksum(new byte[0]));
        assertEquals("03", HexUtils.checksumHex("0102"));
        assertEquals((byte) 0x61, HexUtils.xorChecksumLowerCase(bytes(0x41)));

        // Upper-case two digits a byte, negative bytes without sign; null gives the text "null".
        assertEquals("00FF7F80", HexUtils.toHexString(bytes(0x00, 0xFF, 0x7F, 0x80)));
        assertEquals("null", HexUtils.toHexString(null));
        // Upper or lower case and surrounding blanks decode; an odd last digit is dropped.
        assertArrayEquals(bytes(0x0A, 0xFF), HexUtils.fromHexString(" 0aFF1 "));
        assertArrayEquals(new byte[0], HexUtils.fromHexString("  "));

        // Even digit counts, upper case.
        assertEquals("05", HexUtils.intToHex(5));
        assertEquals("FF", HexUtils.intToHex(255));
        assertEquals("012C", HexUtils.intToHex(300));
        assertEquals("1000", HexUtils.intToHex(4096));

        // Two length bytes are read as four decimal digits.
        assertEquals(123, HexUtils.bytesToInt((byte) 0x01, (byte) 0x23));
        assertEquals("0005", HexUtils.formatLength("ABCDE"));
        assertEquals("0000", HexUtils.formatLength(null));
    }
}
