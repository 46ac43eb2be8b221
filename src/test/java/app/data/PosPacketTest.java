package app.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.DialogType;

/** Card reader framing of PosPacket: the frames it builds and the replies it parses. */
@RunWith(RobolectricTestRunner.class)
public class PosPacketTest {

    private static byte xor(byte[] b, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) x ^= b[i];
        return x;
    }

    private static int bcd(byte b) {
        return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
    }

    /** Kiosk module (mode 1) requests: 02 00 01 [CMD [30]] 03 BCC, BCC = XOR of the bytes after STX. */
    @Test
    public void moduleRequestsCarryCommandAndBcc() {
        PosPacket p = new PosPacket();
        p.messageType = 0x41;
        assertArrayEquals(new byte[]{0x02, 0x00, 0x01, 0x41, 0x03, 0x43}, p.buildRequest());
        p.messageType = 0x4C;
        byte[] f = p.buildRequest();
        assertArrayEquals(new byte[]{0x02, 0x00, 0x01, 0x4C, 0x30, 0x03}, Arrays.copyOf(f, 6));
        assertEquals(xor(f, 1, 6), f[6]);
        // an unknown type sends no command byte at all
        p.messageType = 0x99;
        assertArrayEquals(new byte[]{0x02, 0x00, 0x01, 0x03, 0x02}, p.buildRequest());
    }

    /** Module replies (BCC framed): 0x4E carries a result code, 0x50 status bits; bad BCC or NAK is -1. */
    @Test
    public void moduleRepliesAreCheckedAndParsed() {
        PosPacket p = new PosPacket();
        byte[] ok = {0x02, 0x00, 0x03, 0x4E, '0', '0', 0};
        ok[6] = xor(ok, 1, 6);
        assertEquals(-1, p.parseResult(ok, ok.length));
        assertEquals("0", p.resultCode);
        assertEquals(3, p.dataLength);

        byte[] err = {0x02, 0x00, 0x03, 0x4E, '1', '2', 0};
        err[6] = xor(err, 1, 6);
        p.parseResult(err, err.length);
        assertEquals("12", p.resultCode);

        // a damaged frame is rejected and leaves the result alone
        err[4] = '9';
        assertEquals(-1, p.parseResult(err, err.length));
        assertEquals("12", p.resultCode);
        assertEquals(-1, p.parseResult(new byte[]{0x15, 0x00, 0x00}, 3));

        // 0x50: card present when the first status byte starts with 11 or has bit 4 set
        p.reset();
        byte[] status = {0x02, 0x00, 0x04, 0x50, (byte) 0xC0, 0x00, 0};
        status[6] = xor(status, 1, 6);
        assertEquals(0, p.parseResult(status, status.length));
        assertEquals("0", p.resultCode);
        p.reset();
        status[4] = 0x01;
        status[6] = xor(status, 1, 6);
        assertEquals(0, p.parseResult(status, status.length));
        assertEquals("", p.resultCode);
    }

    /** TTM module (mode 2): 02 CF 00 size deviceType LRC, and its LRC-checked reply. */
    @Test
    public void codePacketAndItsReply() {
        PosPacket p = new PosPacket();
        p.deviceType = "F1";
        byte[] f = p.buildCodePacket();
        assertArrayEquals(new byte[]{0x02, (byte) 0xCF, 0x00, 0x02, 'F', '1'}, Arrays.copyOf(f, 6));
        assertEquals(7, f.length);
        assertEquals(xor(f, 0, 6), f[6]);
        p.deviceType = "F30";
        assertEquals(0x03, p.buildCodePacket()[3]);

        p.deviceType = "F1";
        byte[] reply = {0x02, (byte) 0xCF, 0x00, 0x01, 0x07, 0};
        reply[5] = xor(reply, 0, 5);
        p.parseReply(reply, reply.length);
        assertEquals("07", p.resultCode);
        p.deviceType = "F2";
        reply[4] = '1';
        reply[5] = xor(reply, 0, 5);
        p.parseReply(reply, reply.length);
        assertEquals("1", p.cardStatusBits);
        // wrong LRC: nothing changes; another reply type: -1
        p.resultCode = "x";
        reply[5] ^= 0x01;
        p.parseReply(reply, reply.length);
        assertEquals("x", p.resultCode);
        byte[] other = {0x02, 0x31, 0x00, 0x00, 0};
        other[4] = xor(other, 0, 4);
        p.parseReply(other, other.length);
        assertEquals("-1", p.resultCode);
    }

    /**
     * Every reader command frame: STX CMD LEN(2, BCD) DATA LRC, where the BCD length equals the
     * data bytes really written and LRC is the XOR of all bytes before it.
     */
    @Test
    public void commandFramesDeclareTheirLengthAndEndInLrc() {
        int[][] types = {{0x31}, {0xA1}, {0xC6}, {0x6A}, {0x6B}, {0x6C}, {0x9C}, {0x6E}, {0x9E},
                {0xBD}, {0xC8}, {0xC9}, {0x80, 1}, {0x80, 2}, {0x80, 3}, {0x90, 2}, {0xA0, 1}, {0xA0, 2},
                {0xA0, 3}, {0x63}};
        for (int[] t : types) {
            PosPacket p = new PosPacket();
            p.messageType = t[0];
            p.deviceType = t.length > 1 ? "F" + t[1] : "1";
            p.terminalId = "T1234";
            p.transactionNo = "42";
            p.cardNumber = "9410";
            p.serialNo = "SN1";
            p.f1Key = "K1";
            p.f2Key = "K2";
            p.f3Key = "K3";
            p.payStatus = "0";
            p.subCode = "1";
            byte[] f = p.buildCommand();
            String name = String.format("%02X/%s", t[0], p.deviceType);
            assertEquals(name, 0x02, f[0]);
            assertEquals(name, t[0] == 0x63 ? (byte) 0x9C : (byte) t[0], f[1]);
            assertEquals(name, bcd(f[2]) * 100 + bcd(f[3]), f.length - 5);
            assertEquals(name, xor(f, 0, f.length - 1), f[f.length - 1]);
        }
        // 0x63 goes out as 0x9C whose last data byte says '6' unless deviceType is "5"
        PosPacket p = new PosPacket();
        p.messageType = 0x63;
        byte[] f = p.buildCommand();
        assertEquals('6', f[f.length - 2]);
        p.deviceType = "5";
        f = p.buildCommand();
        assertEquals('5', f[f.length - 2]);
        // fixed-width fields are padded and cut: terminal id takes exactly 10 bytes
        p = new PosPacket();
        p.messageType = 0x6A;
        p.terminalId = "ABCDEFGHIJKL";
        assertEquals("ABCDEFGHIJ", new String(p.buildCommand(), 5, 10, StandardCharsets.US_ASCII));
    }

    /** Frames outside the STX/LEN form: FE (sign-pad LRC), the bare stop request, and unsupported types. */
    @Test
    public void specialCommandFrames() {
        PosPacket p = new PosPacket();
        p.messageType = 0xFE;
        // LRC = XOR from byte 1 up to ETX, folded with ETX, OR 0x20
        assertArrayEquals(new byte[]{0x02, 0x00, 0x01, (byte) 0xFE, 0x31, 0x03, (byte) 0xED}, p.buildCommand());

        p.messageType = 0x21;
        assertEquals(DialogType.DEFAULT, p.groupCode);
        assertArrayEquals(new byte[]{0x21, 0x21}, p.buildCommand());
        assertEquals(DialogType.KEY_IN, p.groupCode);

        p.messageType = 0x55;
        assertNull(p.buildCommand());
    }

    private static byte[] reply(int cmd, byte[] data) {
        byte[] f = new byte[5 + data.length];
        f[0] = 0x02;
        f[1] = (byte) cmd;
        f[2] = (byte) (((data.length / 1000) % 10) << 4 | (data.length / 100) % 10);
        f[3] = (byte) (((data.length / 10) % 10) << 4 | data.length % 10);
        System.arraycopy(data, 0, f, 4, data.length);
        f[f.length - 1] = xor(f, 0, f.length - 1);
        return f;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** Reader replies: command in byte 1, BCD length in bytes 2-3, status in byte 4. */
    @Test
    public void readerRepliesAreParsedByCommand() {
        PosPacket p = new PosPacket();
        // device information: serial 10, key serial 16, name 12, version 4, installment 2
        p.parseResponse(reply(0x31, ascii("SER0000001KEY0000000000001READER NAME 0102" + "00")));
        assertEquals("0", p.resultCode);
        assertEquals(44, p.dataLength);
        assertEquals("SER0000001", p.itemName);
        assertEquals("KEY0000000000001", p.approvalNo);
        assertEquals("READER NAME", p.issuerCode);
        assertEquals("0102", p.cardKind);
        assertEquals("00", p.installment);
        // a device-information reply too short for its fields
        p.parseResponse(reply(0x31, ascii("SER")));
        assertEquals("31", p.resultCode);

        // key download answer F2: status 00, "F2", 8 + 32 bytes
        p.reset();
        byte[] a0 = ascii("?F2ABCDEFGH0123456789ABCDEF0123456789ABCDEF");
        a0[0] = 0x00;
        p.parseResponse(reply(0xA0, a0));
        assertEquals("0", p.resultCode);
        assertEquals("F2", p.responseType);
        assertEquals("ABCDEFGH", p.f2Value);
        assertEquals("0123456789ABCDEF0123456789ABCDEF", p.f2Extra);

        // a nonzero status is the result code and no field is read
        p.reset();
        a0[0] = 0x1A;
        p.parseResponse(reply(0xA0, a0));
        assertEquals("1A", p.resultCode);
        assertEquals("", p.responseType);

        // a stop request from the reader (21 21 ...) always succeeds, fields at fixed offsets
        byte[] stop = new byte[112];
        Arrays.fill(stop, (byte) ' ');
        stop[0] = 0x21;
        stop[1] = '1';
        System.arraycopy(ascii("1234567890123456"), 0, stop, 4, 16);
        p.parseResponse(stop);
        assertEquals("21", p.commandCode);
        assertEquals("0", p.resultCode);
        assertEquals(0x70, p.dataLength);
        assertEquals("1234567890123456", p.issuerCode);

        // file list: the device says 5 entries but the frame holds only 2 (12 + 23*i, 20 bytes each)
        p.reset();
        byte[] list = new byte[51];
        Arrays.fill(list, (byte) ' ');
        list[0] = 0x00;
        System.arraycopy(ascii("F105"), 0, list, 1, 4);
        System.arraycopy(ascii("FILE-ONE"), 0, list, 8, 8);
        System.arraycopy(ascii("FILE-TWO"), 0, list, 31, 8);
        p.parseResponse(reply(0x80, list));
        assertEquals(2, p.listSize);
        assertEquals("FILE-ONE", p.itemNames[0]);
        assertEquals("FILE-TWO", p.itemNames[1]);

        // page data: a declared length beyond the frame is cut at the frame's end
        p.reset();
        byte[] page = new byte[200];
        Arrays.fill(page, (byte) 'P');
        page[0] = 0x00;
        System.arraycopy(ascii("RCPT01"), 0, page, 170, 6);
        byte[] f = reply(0x6C, page);
        f[2] = (byte) 0x99;
        f[3] = (byte) 0x99;
        f[f.length - 1] = 'P';
        p.parseResponse(f);
        assertEquals(f.length - 5, p.pageDataA.length());
        assertEquals("RCPT01", p.receiptText);
    }
}
