/*
 * Holds the inputs and the decoded reply fields for one exchange with a serial sign pad, and
 * converts between them and raw frames. A caller sets commandId and the inputs that command uses,
 * then sends the bytes from buildRequest. Each reply goes to parseResponse, which fills the output
 * fields for its command id and sets resultCode to 0 for the reply types it handles. reset
 * restores the request and reply fields, the stroke flag first and a fresh points list, so outputs
 * left from an earlier reply are not read as current. Signature points build up in points across
 * successive parseResponse calls.
 */
package app.data;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import app.util.AppLog;
import kis.app.PrefsUtils;

import kr.co.welbenia.andagent.scr.util.Util;

public class SignPadSpec {

    public enum SignType {
        SIGN_SERIAL,
        SIGN_SIGN,
        SIGN_CUSTINFO,
        SIGN_PIN,
        SIGN_ACCOUNT,
        SING_BARCODE
    }

    public int mode;
    public String commandId;
    public int counter;
    public String terminalId;
    public boolean signOn = true;
    public String userName;
    public String fullCardNumber;
    public int itemTotal;
    public String[] items;
    public String remark;

    /**
     * Per-axis multipliers applied to each raw pad coordinate before a signature point is stored;
     * reset replaces it with a new ScalePoint.
     */
    public ScalePoint scale;
    public boolean active;

    public int resultCode;
    public int responseLength;
    public String resultText;
    public String extraInfo;
    public String outCmdId;
    public String infoCode;
    public String statusInfo;
    public String amountField;
    public String cardSeq;
    /**
     * Signature points decoded so far. parseResponse resumes from its size, so its count must
     * equal the number of 8-byte point packets already consumed from the reply buffer passed in.
     */
    public ArrayList<ScalePoint> points;
    public String statusField;
    /**
     * Receives the CA reply payload. Its 4096-byte capacity caps how much is copied, and
     * bufferLength gives the filled part.
     */
    public byte[] buffer;
    public int bufferLength;

    public int baudRate;
    public String deviceInfo;
    public int deviceStatus;
    public int deviceMode;
    public String deviceText;
    public int stepCount;
    public boolean opened;

    public String responseCode;
    public String responseFlag;
    public String deviceSerial;
    public String deviceCode;
    public String dateText;
    public String merchantName;
    public String responseMessage;

    public byte[] signImage;
    public int signImageLength;

    /**
     * Calling reset gives a new instance the same starting values as a reused one.
     */
    public SignPadSpec() {
        points = new ArrayList<>();
        reset();
    }

    public void reset() {
        commandId = "";
        counter = 0;
        terminalId = "";
        signOn = true;
        userName = "";
        fullCardNumber = "";
        itemTotal = 0;
        items = null;
        remark = "";

        scale = new ScalePoint();
        active = true;

        // 999 and "99" mark that no handled reply has arrived yet; parseResponse overwrites them
        // only when the reply's command id matches one of its cases.
        resultCode = 999;
        responseLength = 0;
        resultText = "99";
        extraInfo = "";
        outCmdId = "";
        infoCode = "";
        statusInfo = "";
        amountField = "";
        cardSeq = "";
        points = new ArrayList<>();
        statusField = "";
        buffer = new byte[4096];
        bufferLength = 0;
        baudRate = 57600;
        stepCount = 0;
        opened = false;
        deviceInfo = "";
        deviceStatus = 0;
        deviceMode = 0;
        deviceText = "";
        responseCode = "";
        responseFlag = "";
        deviceSerial = "";
        deviceCode = "";
        dateText = "";
        merchantName = "";
        responseMessage = "";
        signImage = new byte[16384];
        signImageLength = 0;
        // The next signature point after a reset starts a new stroke.
        first = true;
    }

    /**
     * Frames commandId as STX, two length bytes (high, then low), the command byte, the body, ETX
     * and a checksum; the 21 and CB cases return early with their own layouts. An unlisted
     * commandId leaves pos at 1, which gives a three-byte frame of STX, ETX and checksum. The
     * 2048-byte scratch array bounds the frame size.
     */
    public byte[] buildRequest(Context context) {
        int nBufferSize = 2048;
        byte[] pSendBuffer = new byte[nBufferSize];
        pSendBuffer[0] = 0x02;
        int pos = 1;

        switch (commandId) {
            // Acknowledgement: the two 0x21 bytes are returned as they are, with no STX, length,
            // ETX or checksum.
            case "21":
                pSendBuffer[0] = 0x21;
                pSendBuffer[1] = 0x21;

                byte[] ack = new byte[2];
                System.arraycopy(pSendBuffer, 0, ack, 0, 2);
                return ack;
            case "D1":
                pSendBuffer[1] = 0;
                pSendBuffer[2] = 0;
                pSendBuffer[3] = (byte) 0xD1;
                pSendBuffer[4] = 0x1C;
                pos = 5;

                // The item count is left-padded with '0' to two characters and follows the
                // separator at offset 4.
                String sItemTotal = String.format(Locale.KOREA, "", itemTotal);
                sItemTotal = Util.leftPad(sItemTotal, "0", 2);
                System.arraycopy(sItemTotal.getBytes(), 0, pSendBuffer, pos, sItemTotal.length());
                pos += sItemTotal.length();

                // Each item is preceded by a 0x1C separator and copied in the platform default
                // charset. items must hold at least itemTotal entries, and a null items array
                // fails once itemTotal is above zero.
                for (int i = 0; i < itemTotal; i++) {
                    pSendBuffer[pos++] = 0x1C;
                    byte[] item = items[i].getBytes();
                    System.arraycopy(item, 0, pSendBuffer, pos, item.length);
                    pos += item.length;
                }

                // The length counts the body bytes after the command byte, excluding ETX and
                // checksum. With pos 300 the length is 296, which gives high byte 1 and low byte
                // 296 - 256 = 40. The 2048-byte buffer keeps the high byte at 7 or less, so
                // reading it back as a signed byte is exact.
                pSendBuffer[1] = (byte) ((pos - 4) / 256);
                pSendBuffer[2] = (byte) ((pos - 4) - (pSendBuffer[1] * 256));
                break;
            // Query with an empty body and length 0.
            case "E9":
                pSendBuffer[1] = 0;
                pSendBuffer[2] = 0;
                pSendBuffer[3] = (byte) 0xE9;
                pos = 4;
                break;
            case "F6":
                pSendBuffer[1] = 0;
                // The fixed length 0x2B = 43 matches the body only when every piece comes out at
                // its nominal size: flag 1 + name 16 + separator 1 + card field 16 + separator 1 +
                // terminal id 8.
                pSendBuffer[2] = 0x2B;
                pSendBuffer[3] = (byte) 0xF6;

                if (signOn) pSendBuffer[4] = '1';
                else pSendBuffer[4] = '0';

                String sUserName = Util.rightPad(userName, " ", 16);
                System.arraycopy(sUserName.getBytes(), 0, pSendBuffer, 5, sUserName.length());
                pos = 5 + sUserName.length();

                pSendBuffer[pos++] = 0x1C;
                // The card field is "0000" plus the slice that Util.s_subString returns; the
                // 43-byte length assumes that slice is 12 characters.
                String sLast4 = Util.s_subString(fullCardNumber, fullCardNumber.length() - 13, 12);
                sLast4 = "0000" + sLast4;
                System.arraycopy(sLast4.getBytes(), 0, pSendBuffer, pos, sLast4.length());
                pos += sLast4.length();

                pSendBuffer[pos++] = 0x1C;
                String sTerminalId = Util.leftPad(terminalId, " ", 8);
                System.arraycopy(sTerminalId.getBytes(), 0, pSendBuffer, pos, sTerminalId.length());
                pos += sTerminalId.length();
                break;
            // CB uses a different frame: command at byte 1, length 0x0002 in bytes 2 and 3, body
            // '0' '5', then a Util.Cal_LRC checksum over the first six bytes and no ETX. The seven
            // bytes are returned directly.
            case "CB":
                pSendBuffer[1] = (byte) 0xCB;
                pSendBuffer[2] = 0x00;
                pSendBuffer[3] = 0x02;
                pSendBuffer[4] = '0';
                pSendBuffer[5] = '5';
                pSendBuffer[6] = (byte) Util.Cal_LRC(pSendBuffer, 6);

                byte[] sms = new byte[7];
                System.arraycopy(pSendBuffer, 0, sms, 0, 7);
                return sms;
            case "E8":
                pSendBuffer[1] = 0;

                // The use_signpad_msg preference picks both the declared length (0x9D instead of
                // 0x5C) and the command byte (0xEA instead of 0xE8). It is read again below to
                // decide whether the four message lines are appended, so both reads must agree for
                // the header to match the body.
                if (PrefsUtils.getBoolean2(context, "use_signpad_msg", false)) {
                    pSendBuffer[2] = (byte) 0x9D;
                    pSendBuffer[3] = (byte) 0xEA;
                } else {
                    pSendBuffer[2] = (byte) 0x5C;
                    pSendBuffer[3] = (byte) 0xE8;
                }

                pSendBuffer[4] = 0x1C;
                String sIgnore = "";
                System.arraycopy(sIgnore.getBytes(), 0, pSendBuffer, 5, 20);
                // The 20-byte field fills offsets 5 through 24, so the next separator lands at 25.
                pos = 25;

                pSendBuffer[pos++] = 0x1C;
                // The terminal id appears twice: here it is space-padded to 8, and in the next
                // field it is zero-padded to 8.
                String sTerminalId_1 = Util.leftPad(terminalId, " ", 8);
                System.arraycopy(sTerminalId_1.getBytes(), 0, pSendBuffer, pos, sTerminalId_1.length());
                pos += sTerminalId_1.length();

                pSendBuffer[pos++] = 0x1C;
                sIgnore = "";
                sTerminalId_1 = Util.leftPad(terminalId, "0", 8);
                sIgnore = sIgnore + sTerminalId_1 + "";
                System.arraycopy(sIgnore.getBytes(), 0, pSendBuffer, pos, sIgnore.length());
                pos += sIgnore.length();

                if (PrefsUtils.getBoolean2(context, "use_signpad_msg", false)) {
                    try {
                        // Each message preference is space-padded and 16 bytes are copied from it,
                        // so the four lines add 64 bytes. If encoding throws, the exception is
                        // only printed and the frame is closed after the lines already written.
                        sTerminalId_1 = Util.rightPad(PrefsUtils.getString2(context, "signpad_msg1", ""), " ", 16);
                        System.arraycopy(sTerminalId_1.getBytes(""), 0, pSendBuffer, pos, 16);
                        pos += 16;
                        sTerminalId_1 = Util.rightPad(PrefsUtils.getString2(context, "signpad_msg2", ""), " ", 16);
                        System.arraycopy(sTerminalId_1.getBytes(""), 0, pSendBuffer, pos, 16);
                        pos += 16;
                        sTerminalId_1 = Util.rightPad(PrefsUtils.getString2(context, "signpad_msg3", ""), " ", 16);
                        System.arraycopy(sTerminalId_1.getBytes(""), 0, pSendBuffer, pos, 16);
                        pos += 16;
                        sTerminalId_1 = Util.rightPad(PrefsUtils.getString2(context, "signpad_msg4", ""), " ", 16);
                        System.arraycopy(sTerminalId_1.getBytes(""), 0, pSendBuffer, pos, 16);
                        pos += 16;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "FE":
                pSendBuffer[1] = 0;
                pSendBuffer[2] = 0x01;
                pSendBuffer[3] = (byte) 0xFE;
                pSendBuffer[4] = '1';
                pos = 5;
                break;
            case "FA":
                pSendBuffer[1] = 0;
                pSendBuffer[2] = 0;
                pSendBuffer[3] = (byte) 0xFA;
                pos = 4;
                break;
        }

        //ETX
        pSendBuffer[pos++] = 0x03;

        // Util.Cal_LRC_SignPad takes the buffer and the count pos, which by now includes STX and
        // the ETX just written; its result becomes the last byte.
        byte lrc_buf = 0;
        lrc_buf = Util.Cal_LRC_SignPad(pSendBuffer, pos);
        pSendBuffer[pos++] = lrc_buf;

        // Trims the scratch array down to the bytes actually framed.
        byte[] sms = new byte[pos];
        System.arraycopy(pSendBuffer, 0, sms, 0, pos);
        return sms;
    }

    /**
     * Whether the next accepted signature point starts a new stroke. It persists across
     * parseResponse calls and is set back to true by a framing break, by a non-matching command
     * id, or by reset.
     */
    private boolean first;

    /**
     * Decodes one reply into the fields for its command id and always returns 0, so callers learn
     * the outcome from resultCode and resultText, which keep their reset values when no case
     * matches. A reply that does not start with 0x21 must be at least four bytes long. Bytes 1 and
     * 2 are read as a big-endian length through hex text, so 0x01 0x2C becomes 012C, which is 300.
     * Byte 3 supplies the command id.
     */
    public int parseResponse(byte[] pResBuffer) {
        byte[] lengthBuf = new byte[2];
        String temp;

        if (pResBuffer[0] == 0x21) {
            // A reply led by 0x21 has no length field, so the whole array length is used.
            responseLength = pResBuffer.length;
            outCmdId = String.format("", pResBuffer[0]);
        } else {
            System.arraycopy(pResBuffer, 1, lengthBuf, 0, 2);
            String lengthHex = Util.bytesToHex(lengthBuf);
            responseLength = Integer.parseInt(lengthHex, 16);
            outCmdId = String.format("", pResBuffer[3]);
        }

        AppLog.d("SignPadSpec", "outCmdId: " + outCmdId);
        switch (outCmdId) {
            case "21":
                resultCode = 0;
                resultText = "00";
                // Fixed-position fields of the 0x21 reply: byte 1, bytes 2-3, then a contiguous
                // run from offset 4 of 16, 4, 6, 20 and 61 bytes that ends at offset 111. Changing
                // one width shifts every later field.
                responseCode = Util.SlicceFieldFix(pResBuffer, 1, 1);
                responseFlag = Util.SlicceFieldFix(pResBuffer, 2, 2);
                deviceSerial = Util.SlicceFieldFix(pResBuffer, 4, 16);
                deviceCode = Util.SlicceFieldFix(pResBuffer, 20, 4);
                dateText = Util.SlicceFieldFix(pResBuffer, 24, 6);
                merchantName = Util.SlicceFieldFix(pResBuffer, 30, 20);
                responseMessage = Util.SlicceFieldFix(pResBuffer, 50, 61);
                break;
            case "F7":
                resultCode = 0;
                resultText = "00";
                amountField = Util.SlicceField(pResBuffer, 4, responseLength);
                break;
            case "E9":
                resultCode = 0;
                resultText = "00";
                infoCode = Util.SlicceField(pResBuffer, 4, 2);
                break;
            case "C0":
            case "C1":
                // Point packets are 8 bytes, with STX at +0, ETX at +6, and the x and y bytes at
                // +4 and +5. The +1 lets a trailing 7-byte packet be read: a 31-byte array gives
                // count 4, and the packet at offset 24 is accepted because 24 + 6 = 30 < 31.
                int count = (pResBuffer.length / 8) + 1;
                // Starting at points.size() skips packets already stored, so the buffer passed in
                // must also contain the earlier packets, in order.
                for (int i = points.size(); i < count; i++) {
                    int off = i * 8;
                    if (off + 6 >= pResBuffer.length) {
                        break;
                    }
                    // A packet without STX and ETX in place ends the scan, and the next accepted
                    // point begins a new stroke.
                    if (pResBuffer[off] != 0x02 || pResBuffer[off + 6] != 0x03) {
                        first = true;
                        break;
                    }

                    // resultCode becomes 0 only once a valid packet is found; a reply with none
                    // leaves the earlier values.
                    resultCode = 0;
                    resultText = "00";

                    int x = Integer.parseInt(String.format("", pResBuffer[off + 4]), 16);
                    int y = Integer.parseInt(String.format("", pResBuffer[off + 5]), 16);

                    temp = "";
                    // When the id matches the comparison text, the first point of a run is added
                    // with false as the third argument and later points with true. Otherwise every
                    // point is added with false and first is reset. Coordinates are multiplied by
                    // scale in both branches.
                    if (outCmdId.equals(temp)) {
                        if (first) {
                            points.add(new ScalePoint(x * scale.x, y * scale.y, false));
                            first = false;
                        } else {
                            points.add(new ScalePoint(x * scale.x, y * scale.y, true));
                        }
                    } else {
                        first = true;
                        points.add(new ScalePoint(x * scale.x, y * scale.y, false));
                    }
                }
                break;
            case "CA":
                resultCode = 0;
                resultText = "00";
                statusField = Util.SlicceField(pResBuffer, 4, 1);
                // The copy length is clamped to the declared payload after the five-byte prefix,
                // to the bytes actually present after offset 5, and to the 4096-byte buffer, then
                // floored at 0. With responseLength 100 and a 60-byte array it is min(95, 55,
                // 4096) = 55.
                int copyLength = Math.min(responseLength - 5, Math.min(pResBuffer.length - 5, buffer.length));
                if (copyLength < 0) {
                    copyLength = 0;
                }
                System.arraycopy(pResBuffer, 5, buffer, 0, copyLength);
                bufferLength = copyLength;
                break;
            case "D2":
                resultCode = 0;
                resultText = "00";
                cardSeq = Util.SlicceField(pResBuffer, 5, responseLength - 1);
                break;
            case "FE":
                resultCode = 0;
                resultText = "0";
                versionInfo = Util.SlicceFieldFix(pResBuffer, 5, responseLength);
                break;
            case "05":
                resultCode = 0;
                resultText = "00";
                break;
            case "FA":
                resultCode = 0;
                resultText = "00";
                statusInfo = Util.SlicceField(pResBuffer, 4, responseLength);
                break;
        }
        return 0;
    }

    /**
     * Set only by an FE reply, and reset leaves it as it is, so it keeps the last reported value.
     */
    public String versionInfo;

    /** Show the sign pad status dialog while the request runs. */
    public boolean enabled;
    /** Wait for the pad, in seconds. */
    public int timeoutMs;
    public String amount;
    /** Found pad: serial device name, USB vendor id, product id, serial number, connect type. */
    public String terminalNo;
    public int sequenceNo;
    public int retryCount;
    public String statusText;
    public int itemCount;
}
