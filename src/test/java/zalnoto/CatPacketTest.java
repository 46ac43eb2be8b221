package zalnoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CatTerminalServer;

/**
 * CAT terminal framing of CatPacket: STX, message type (2), FS-separated fields, ETX, LRC (XOR of
 * the bytes after STX up to ETX, OR 0x20); answers parsed back into field1..field38.
 */
@RunWith(RobolectricTestRunner.class)
public class CatPacketTest {
    private static final byte FS = 0x1C;

    private static byte lrc(byte[] f, int etx) {
        byte x = 0;
        for (int i = 1; i <= etx; i++) x ^= f[i];
        return (byte) (x | 0x20);
    }

    private static int count(byte[] f, byte b) {
        int n = 0;
        for (byte x : f) if (x == b) n++;
        return n;
    }

    /** The terminal's answer after its 5 ACKs, as the socket hands it to parseResponse. */
    private static byte[] frameOf(byte[] answer) {
        assertArrayEquals(new byte[]{6, 6, 6, 6, 6}, Arrays.copyOf(answer, 5));
        return Arrays.copyOfRange(answer, 5, answer.length);
    }

    @Test
    public void approvalRequestIsAnsweredAndParsed() {
        CatPacket request = new CatPacket();
        request.command = "D1";
        request.segment02 = "00";
        request.segment03 = "1004";
        request.segment04 = "5000";
        request.segment05 = "00";
        request.segment22 = "END";
        byte[] buf = new byte[2048];
        int n = request.makeRequest(buf);
        byte[] frame = Arrays.copyOf(buf, n);

        assertEquals(0x02, frame[0]);
        assertEquals("A0D1", new String(frame, 1, 4));
        assertEquals(19, count(frame, FS)); // 20 fields: segment03+04 and segment14+15 share one
        assertEquals(0x03, frame[n - 2]);
        assertEquals(lrc(frame, n - 2), frame[n - 1]);

        byte[] answer = frameOf(CatTerminalServer.answer(frame));
        CatPacket reply = new CatPacket();
        reply.command = request.command;
        assertEquals(0, reply.parseResponse(answer, answer.length));
        assertEquals("A0", reply.header);
        assertEquals("D1", reply.field1);
        assertEquals("00", reply.field2);
        assertEquals("10045000", reply.field3);
        assertEquals("00", reply.field4);
        assertEquals("END", reply.field20);
        assertEquals("0000", reply.field30);
    }

    @Test
    public void fixedFramesAndReplyCodeRules() {
        CatPacket p = new CatPacket();
        byte[] buf = new byte[64];

        int n = p.makeCheckRequest(buf);
        assertEquals(26, n);
        assertArrayEquals(new byte[]{0x02, (byte) 0xCF, 0x20, FS, FS, FS, '0', '0', '0', '0'}, Arrays.copyOf(buf, 10));
        assertEquals(0x03, buf[n - 2]);
        assertEquals(lrc(buf, n - 2), buf[n - 1]);

        n = p.makeCatInfoRequest(buf);
        assertEquals(26, n);
        assertEquals("A0CQ", new String(buf, 1, 4));
        assertEquals(lrc(buf, n - 2), buf[n - 1]);

        n = p.makeInitRequest(buf);
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1B, 0x70, 0, 0, 0}, Arrays.copyOf(buf, n));

        // reply code (field 30): CQ always "0000", an empty one otherwise "9999"
        byte[] noCode = {0x02, 'A', '0', 'D', '1', FS, '0', 0x03, 0x20};
        p.command = "D1";
        assertEquals(0, p.parseResponse(noCode, noCode.length));
        assertEquals("D1", p.field1);
        assertEquals("9999", p.field30);
        p.command = "CQ";
        p.parseResponse(noCode, noCode.length);
        assertEquals("0000", p.field30);

        assertEquals(-5, p.parseResponse(new byte[0], 0));
        assertEquals(-5, p.parseResponse(null, 0));
    }

    @Test
    public void replyTextIsEucKrUnlessUtf8IsSet() throws Exception {
        String name = "가맹점";
        CatPacket p = new CatPacket();
        p.command = "D1";
        byte[] euc = reply(name.getBytes(Charset.forName("EUC-KR")));
        p.parseResponse(euc, euc.length);
        assertEquals(name, p.field2);

        p.charsetFlag = 1;
        byte[] utf = reply(name.getBytes("UTF-8"));
        p.parseResponse(utf, utf.length);
        assertEquals(name, p.field2);
    }

    private static byte[] reply(byte[] field2) {
        byte[] f = new byte[8 + field2.length];
        f[0] = 0x02;
        f[1] = 'A';
        f[2] = '0';
        f[3] = 'D';
        f[4] = '1';
        f[5] = FS;
        System.arraycopy(field2, 0, f, 6, field2.length);
        f[f.length - 2] = 0x03;
        f[f.length - 1] = lrc(f, f.length - 2);
        return f;
    }
}
