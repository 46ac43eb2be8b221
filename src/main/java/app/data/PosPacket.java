/*
 * Holds the state of one exchange with a card reader or signature pad and converts it to and from
 * byte frames. Callers fill the public fields, set messageType, and call buildRequest,
 * buildCodePacket or buildCommand to get a framed request. The reply bytes then go to parseResult,
 * parseReply or parseResponse, which write codes and fields back into the same object. Most
 * request frames start with STX and end with a BCC or LRC byte that Util computes over everything
 * before it, and parseResult and parseReply check replies the same way. reset, which the
 * constructor also runs, returns most fields to empty values so one instance can be reused between
 * transactions.
 */
package app.data;

import kr.co.welbenia.andagent.scr.util.Util;

import app.util.DialogType;
import app.util.HexUtils;

public class PosPacket {
    /**  데이터 정상 응답값 */
    public String resultCode;
    /** 응답 데이터 길이 */
    public int dataLength;
    /** 전송 및 응답 여부 판단 */
    public boolean ready = false;
    /**
     * Set by parseResponse to the reply's command byte as two uppercase hex digits, e.g. byte 0x6C
     * gives "6C", and then used to choose which fields to parse.
     */
    public String commandCode;

    /**
     * Filled by parseResponse: for 0x90 from six bytes at offset 171, and for page replies from a
     * slice of pageDataA or pageDataB.
     */
    public String receiptText;
    /** E-SIGN 포스/단말기 종류 */
    public String deviceType;
    /** E-SIGN F1 Key */
    public String f1Key;
    /** E-SIGN F2 Key */
    public String f2Key;
    /** E-SIGN F3 Key */
    public String f3Key;
    public int timeout;
    /**
     * dateCode, timeText, dateText, issuerCode, itemName and infoText are cut from fixed offsets
     * of a 0x21 reply; issuerCode and itemName are also reused by the 0x31 and 0x6A replies.
     */
    public String dateCode, timeText, dateText, issuerCode, itemName, infoText;
    /**
     * listSize is the file count of an 0x80 F1 reply after it is clamped to what the buffer holds,
     * so it equals itemNames.length afterwards.
     */
    public int listSize, version;
    public boolean enabled;
    public String tag;
    public String bankName;
    public String responseType;
    /**
     * Raw byte at offset 4 of a C6 reply, copied without interpretation; reset does not clear it.
     */
    public byte statusByte;
    /**
     * Command byte that selects the frame layout in buildRequest and buildCommand; 0x63 goes out
     * on the wire as 0x9C, and 0xFE switches the checksum to the sign-pad LRC.
     */
    public int messageType;
    /**
     * Written into requests as two digits padded with '0' on the left; reset sets
     * DialogType.DEFAULT and building a 0x21 frame sets DialogType.KEY_IN.
     */
    public int groupCode;
    /**
     * Names from an 0x80 F1 reply; null after reset until such a reply is parsed.
     */
    public String itemNames[];
    public String terminalId;
    public String templateData;
    public String transactionNo;
    public String sessionKey;
    public int counter;
    /**
     * In an 0x90 F2 request, the value "0" sends ASCII '0' and any other value sends '1'.
     */
    public String payStatus;

    public String serialNo;
    /**
     * Left-padded with '0' to 16 characters for the 0x80 F1 request.
     */
    public String cardNumber;
    /**
     * One character of the 0x80 F3 request; reset leaves it unchanged, so it keeps whatever value
     * it had before.
     */
    public String subCode;
    /**
     * f1Value, f2Value, f2Extra and f3Value come from an A0 key download reply, chosen by the
     * two-character type at offset 5.
     */
    public String f1Value, f2Value, f2Extra, f3Value;
    public String a1Value;
    /**
     * Bit strings from Util.byteToBinaryString of bytes 4 and 5 of a 0x50 result frame; parseReply
     * also stores a single character in cardStatusBits for F2 devices, and reset clears neither.
     */
    public String cardStatusBits, cardStatusBitsB;

    /**
     * Fields cut from a 6A reply at offsets 5, 41 and 47.
     */
    public String fileName, fileDate, fileData;

    /**
     * Raw page contents of 6C/9C replies (A) and 6E/93/9E replies (B); reset fills and then
     * empties them.
     */
    public String pageDataA, pageDataB;
    public int pageIndex, pageSize, count;

    /**
     * Filled from an 0x80 reply whose type is neither F1 nor F2: 16, 3, 132 and 30 characters from
     * offset 7 onward.
     */
    public String amountText, taxText, detailText, extraDetail;
    public String approvalNo;
    public String installment;
    public String memoText;
    /**
     * Single digit from an 0x80 F2 reply, parsed with Integer.parseInt, which throws
     * NumberFormatException on a non-digit.
     */
    public int option;
    public String cardKind;

    public String sequenceNo;
    /**
     * Padded with spaces to 64 characters for 0x6E/0x9E requests.
     */
    public String messageBody;
    /**
     * extraText holds the body of an FE reply, taken from offset 5 for up to dataLength bytes.
     */
    public String resultText, extraText;
    /**
     * One character at offset 5 of a C9 reply.
     */
    public String flag;
    /** Serial number of the reader's USB device, compared by DeviceConfig with the attached device. */
    public String uniqueKey;
    /** Transaction code of the payment the request belongs to (PaymentHelper). */
    public String tranCode;
    /** Reader mode of the request: 0 plain, 1 TIT module, 2 TTM module. */
    public int readerType;

    /**
     * Keeps the first six digits when exactly six are given and the first eight otherwise, then
     * appends a fixed mask; e.g. "123456" gives "1234-56**-****-****" and "1234567890123456" gives
     * "1234-5678-****-****". Null and empty input are returned as is, while lengths 1 to 5 and 7
     * make substring throw StringIndexOutOfBoundsException.
     */
    public static String maskCardNumber(String cardNumber) {
        if (cardNumber == null || cardNumber.isEmpty()) return cardNumber;

        if (cardNumber.length() == 6) {
            return cardNumber.substring(0, 4) + "-" + cardNumber.substring(4, 6) + "**-****-****";
        } else {
            return cardNumber.substring(0, 4) + "-" + cardNumber.substring(4, 8) + "-****-****";
        }
    }

    /**
     * Runs reset, so every String field it covers starts as "" rather than null and ready starts
     * true.
     */
    public PosPacket() {
        reset();
    }

    /**
     * Clears request and reply fields to 0, "" or defaults, and sets ready to true last. Fields it
     * does not touch, such as cardStatusBits, subCode, memoText, flag, statusByte, counter,
     * uniqueKey, tranCode and readerType, keep their previous values when the object is reused.
     */
    public void reset() {
        this.messageType = 0;
        this.deviceType = "";
        this.f1Key = "";
        this.f2Key = "";
        this.f3Key = "";
        this.terminalId = "";
        this.templateData = "";
        this.groupCode = DialogType.DEFAULT;
        this.transactionNo = "";
        this.sessionKey = "";
        this.payStatus = "";
        this.messageBody = "";
        this.enabled = true;
        this.cardNumber = "";
        this.serialNo = "";
        this.commandCode = "";
        this.dataLength = 0;
        this.itemName = "";
        this.approvalNo = "";
        this.issuerCode = "";
        this.cardKind = "";
        this.installment = "";
        this.resultCode = "";
        this.responseType = "";
        this.f1Value = "";
        this.f2Value = "";
        this.f2Extra = "";
        this.f3Value = "";
        this.a1Value = "";
        this.fileName = "";
        this.fileDate = "";
        this.fileData = "";
        this.receiptText = "";
        this.extraText = "";
        // 남아 있는 페이지 데이터를 덮어쓴 뒤 비움
        if (this.pageDataA == null) this.pageDataA = "";
        else if (this.pageDataA.length() > 0) {
            // Each padded string has the old length, so the stored value is replaced by an
            // equal-length run of '0' and then of 'F' before being set to ""; a null page becomes
            // "", so both pages are non-null afterwards.
            this.pageDataA = Util.rightPad("", "0", this.pageDataA.length());
            this.pageDataA = Util.rightPad("", "F", this.pageDataA.length());
            Util.rightPad("", "0", this.pageDataA.length());
            this.pageDataA = "";
        } else this.pageDataA = "";
        if (this.pageDataB == null) this.pageDataB = "";
        else if (this.pageDataB.length() > 0) {
            this.pageDataB = Util.rightPad("", "0", this.pageDataB.length());
            this.pageDataB = Util.rightPad("", "F", this.pageDataB.length());
            Util.rightPad("", "0", this.pageDataB.length());
            this.pageDataB = "";
        } else this.pageDataB = "";
        this.count = 0;
        this.sequenceNo = "";
        this.pageIndex = 0;
        this.pageSize = 0;
        this.resultText = "";
        this.tag = "";
        this.timeout = 0;
        this.version = 0;
        this.bankName = "";
        this.listSize = 0;
        // Unlike the String fields, itemNames goes back to null.
        this.itemNames = null;
        this.option = 0;
        this.amountText = "";
        this.taxText = "";
        this.detailText = "";
        this.extraDetail = "";
        this.dateText = "";
        this.timeText = "";
        this.dateCode = "";
        this.infoText = "";
        this.ready = true;
    }

    /**
     * 단말기 제어 요청 패킷 생성
     * @return 생성된 요청 패킷
     */
    public byte[] buildRequest() {
        // Frames a short control request as STX, 0x00, 0x01, the command byte, an optional 0x30
        // byte, ETX and BCC. For 0x41 the result is 02 00 01 41 03 plus BCC, six bytes. 0x4C and
        // 0x44 add 0x30 for seven bytes, and any other messageType yields only STX, the two header
        // bytes, ETX and BCC.
        byte[] buf = new byte[2048];
        int offset = 0;
        buf[offset++] = 0x02; // STX
        buf[offset++] = 0x00; // 패킷호스트 정보
        buf[offset++] = 0x01; // 패침로컬정보

        switch (messageType) {

            case 0x41:
            case 0x56:
            case 0x4D:
            case 0x52:
            case 0x53:
            case 0x43:
            case 0x45:
                buf[offset++] = (byte) messageType;
            break;

            case 0x4C:
            case 0x44:
                buf[offset++] = (byte) messageType;
                // Only these two commands carry a data byte.
                buf[offset++] = 0x30;
            break;

            default:
            break;
        }

        // For 0x41, ETX lands at index 4 and offset becomes 5, so Cal_BCC receives length 6, which
        // includes the BCC slot that is still zero in the fresh buffer.
        buf[offset++] =  0x03; //ETX
        // BCC 자리까지 포함한 길이로 계산
        buf[offset] =  Util.Cal_BCC(buf, offset + 1); //BCC

        //요청 버퍼 생성
        byte[] ret = new byte[offset + 1];
        // Copies exactly offset + 1 bytes, so the unused tail of the 2048-byte buffer is not sent.
        System.arraycopy(buf, 0, ret, 0, offset + 1);
        return ret;
    }

    /**
     * 장치 종류 전송 패킷 생성
     * @return 생성된 패킷
     */
    public byte[] buildCodePacket() {
        // Frames deviceType as STX, 0xCF, 0x00, a length byte, the type's bytes and an LRC over
        // all preceding bytes. For "F1" the frame is 02 CF 00 02 'F' '1' LRC, seven bytes in all.
        int pos = 0; // 버퍼 위치
        byte[] buf = new byte[2048]; // 패킷 전체를 담을 버퍼 준비

        buf[0] = 0x02; // STX
        buf[1] = (byte) 0xCF; // 요청 데이터
        buf[2] = 0x00; // 패킷호스트 정보
        // Deive type 길이
        int deviceLen = deviceType.length();
        // The length byte is 0x02 for a two-character type and 0x03 for any other length.
        if(deviceLen == 2)
            buf[3] = 0x02;
        else
            buf[3] = 0x03; // 데이터 크기

        // Copies deviceLen bytes of the encoded type starting at index 4, right after the length
        // byte.
        System.arraycopy(deviceType.getBytes(), 0, buf, 4, deviceLen);
        pos  += (deviceLen+4);

        // pos now equals 4 + deviceLen, so the LRC covers STX through the last type byte and is
        // stored at that index.
        byte lrc = Util.Cal_LRC(buf, pos);

        buf[pos++] = lrc; // LRC
        byte[] ret = new byte[pos];
        System.arraycopy(buf, 0, ret, 0, pos);
        return ret;
    }

    /**
     * 거래요청 패킷 생성
     * @return 생성된 거래 요청 패킷
     */
    public byte[] buildCommand() {
        // Builds a transaction request for messageType as STX, the command byte, two length bytes,
        // a fixed-width payload and an LRC over everything before it. The length bytes hold the
        // payload byte count written as decimal digits in hex nibbles: 0x9C carries 2+14+12+10+1 =
        // 39 bytes and writes 0x00 0x39, and 0x6B carries 1+296+3 = 300 and writes 0x03 0x00.
        // Returns null for unsupported types and a bare two-byte frame for 0x21.
        int pos = 0; // 버퍼 위치
        byte[] buf = new byte[2048]; // 패킷 전체를 담을 버퍼 준비
        byte[] buf2 = new byte[1024];
        buf[pos++] = 0x02; // STX

        switch(messageType){
            // These commands carry no payload, so the frame is STX, the command, 00 00 and the
            // LRC: five bytes.
            case 0x31:
            case 0xA1:
            case 0xC6: {
                // 1byte 단말 명령어
                buf[pos++] = (byte) messageType;
                buf[pos++] = 0x00; // 데이터 길이.
                buf[pos++] = 0x00; // 데이터 길이.
            }
            break;

            // The payload is one device byte, '1' when deviceType is "1" and '2' otherwise,
            // followed by terminalId padded with spaces to 10 characters; that makes 11 bytes,
            // hence 0x00 0x11.
            case 0x6A: {
                buf[pos++] = (byte) messageType;
                buf[pos++] = 0x00; // 데이터 길이.
                buf[pos++] = 0x11;
                if(this.deviceType.equals("1")){
                    buf[pos++] = 0x31;
                }else{
                    buf[pos++] = 0x32;
                }

                // Only the first 10 bytes of the padded terminalId are copied, so a longer id is
                // truncated.
                System.arraycopy(Util.rightPad(terminalId, " ", 10).getBytes(), 0, buf, pos, 10);
                pos += 10;
            }
            break;

            // The payload is a device byte, templateData padded to 296 bytes and the literal
            // "TPL", 300 bytes in total.
            case 0x6B: {
                buf[pos++] = (byte) messageType;
                buf[pos++] = 0x03; // 데이터 길이.
                buf[pos++] = 0x00; // 데이터 길이.
                if(this.deviceType.equals("1")){
                    buf[pos++] = 0x31;
                }else{
                    buf[pos++] = 0x32;
                }

                //서명 전송 템플릿 296byte
                System.arraycopy(Util.rightPad(templateData, " ", 296).getBytes(), 0, buf, pos, 296);
                pos += 296;

                //3byte
                System.arraycopy(Util.rightPad("TPL", " ", 3).getBytes(), 0, buf, pos, 3);
                pos += 3;
            }
            break;

            // Uses the same 39-byte layout as 0x9C (group code, timestamp, transaction number and
            // terminal id), but the last byte is '5' when deviceType is "5" and '6' otherwise.
            case 0x63: {
                // 요청 명령 0x63은 0x9C 명령으로 전송
                buf[pos++] = (byte) 0x9C;
                buf[pos++] = 0x00; // 데이터 길이.
                buf[pos++] = 0x39; // 데이터 길이.

                //Group Code 2byte
                System.arraycopy(Util.leftPad(this.groupCode, "0", 2).getBytes(), 0, buf, pos, 2);
                pos += 2;

                //날짜, 시간 14byte
                System.arraycopy(Util.rightPad(Util.GetTime_YYYYMMDDhhmmss(), "0",
                                14).getBytes(),
                        0, buf, pos, 14);
                pos += 14;

                //거래일련번호
                System.arraycopy(Util.leftPad(transactionNo, "0",
                                12).getBytes(),
                        0, buf, pos, 12);
                pos += 12;

                System.arraycopy(Util.rightPad(terminalId, " ", 10).getBytes(),
                        0, buf, pos, 10);
                pos += 10;

                if(this.deviceType.equals("5")){
                    buf[pos++] = 0x35;
                }else {
                    buf[pos++] = 0x36;
                }

            }
            break;

            // The command byte is sent unchanged, and the last byte is '0' only when deviceType is
            // "0" and '1' otherwise.
            case 0x6C:
            case 0x9C: {
                buf[pos++] = (byte) messageType;
                buf[pos++] = 0x00; // 데이터 길이.
                buf[pos++] = 0x39; // 데이터 길이.

                //Group Code 2byte
                System.arraycopy(Util.leftPad(this.groupCode, "0", 2).getBytes(), 0, buf, pos, 2);
                pos += 2;

                //날짜, 시간 14byte
                System.arraycopy(Util.rightPad(Util.GetTime_YYYYMMDDhhmmss(), "0", 14).getBytes(), 0, buf, pos, 14);
                pos += 14;

                //거래일련번호
                System.arraycopy(Util.leftPad(transactionNo, "0", 12).getBytes(), 0, buf, pos, 12);
                pos += 12;

                System.arraycopy(Util.rightPad(terminalId, " ", 10).getBytes(), 0, buf, pos, 10);
                pos += 10;

                if(this.deviceType.equals("0")){
                    buf[pos++] = 0x30;
                }else {
                    buf[pos++] = 0x31;
                }

            }
            break;
            // The payload is the two-digit group code and messageBody padded to 64 characters, 66
            // bytes, written as 0x00 0x66.
            case 0x6E:
            case 0x9E: {
                buf[pos++] = (byte) messageType;
                buf[pos++] = 0x00; // 데이터 길이.
                buf[pos++] = 0x66; // 데이터 길이.

                //Group Code 2byte
                System.arraycopy(Util.leftPad(this.groupCode, "0",
                        2).getBytes(),
                        0, buf, pos, 2);
                pos += 2;

                System.arraycopy(Util.rightPad(messageBody, " ",
                                64).getBytes(),
                        0, buf, pos, 64);
                pos += 64;
            }
            break;

            // The payload is only the two-digit group code.
            case 0xBD:
            case 0xC8: {
                buf[pos++] = (byte) messageType;
                buf[pos++] = 0x00; // 데이터 길이.
                buf[pos++] = 0x02; // 데이터 길이.
                //Group Code 2byte
                System.arraycopy(Util.leftPad(this.groupCode, "0", 2).getBytes(), 0, buf, pos, 2);
                pos += 2;
            }
            break;

            // The payload is the group code followed by a fixed 0x30 byte, three bytes in all.
            case 0xC9: {
                buf[pos++] = (byte) messageType;
                buf[pos++] = 0x00; // 데이터 길이.
                buf[pos++] = 0x03; // 데이터 길이.

                //Group Code 2byte
                System.arraycopy(Util.leftPad(this.groupCode, "0", 2).getBytes(), 0, buf, pos, 2);
                pos += 2;

                buf[pos++] = 0x30;
            }
            break;

            // Unlike the other commands, the bytes after STX are 00 01, the FE byte, 0x31 and an
            // ETX, and the checksum below uses Util.Cal_LRC_SignPad instead of Cal_LRC.
            case 0xFE: {
                buf[pos++] = 0x00;
                buf[pos++] = 0x01;
                buf[pos++] = (byte) messageType;
                buf[pos++] = 0x31;
                buf[pos++] = 0x03; //ETX
            }
            break;
            // The sub-layout depends on deviceType: "F1" sends the group code, the card number and
            // "KI" (22 bytes); "F2" sends serialNo left-padded with '0' (18 bytes); any other
            // value takes the F3 layout (20 bytes).
            case 0x80: {

                if (deviceType.equals("F1")) {
                    buf[pos++] = (byte) messageType;
                    buf[pos++] = 0x00; // 데이터 길이.
                    buf[pos++] = 0x22; // 데이터 길이.

                    //Fix Data 2byte : F1 고정값
                    System.arraycopy("F1".getBytes(), 0, buf, pos, 2);
                    pos += 2;

                    //Group Code 2byte
                    System.arraycopy(Util.leftPad(this.groupCode,  "0", 2).getBytes(),  0,  buf,  pos,  2);
                    pos += 2;
                    // 카드번호 16byte
                    System.arraycopy(Util.leftPad(cardNumber, "0", 16).getBytes(), 0, buf, pos, 16);
                    pos += 16;

                    System.arraycopy("KI".getBytes(), 0, buf, pos, 2);
                    pos += 2;
                } else if (deviceType.equals("F2")) {
                    buf[pos++] = (byte) messageType;
                    buf[pos++] = 0x00; // 데이터 길이.
                    buf[pos++] = 0x18; // 데이터 길이.

                    //Fix Data 2byte : F2 고정값
                    System.arraycopy("F2".getBytes(), 0,  buf, pos, 2);
                    pos += 2;

                    // 16byte
                    System.arraycopy(Util.leftPad(serialNo,
                                    "0", 16).getBytes(),
                            0, buf, pos, 16);
                    pos += 16;

                } else {
                    buf[pos++] = (byte) messageType;
                    buf[pos++] = 0x00; // 데이터 길이.
                    buf[pos++] = 0x20; // 데이터 길이.

                    //Fix Data 2byte : F3 고정값
                    System.arraycopy("F3".getBytes(), 0, buf, pos, 2);
                    pos += 2;

                    // F3 layout: subCode as one character, then '1' when deviceType is "1" and '0'
                    // otherwise, then serialNo left-padded with spaces rather than zeros to 16
                    // characters.
                    System.arraycopy(Util.leftPad(subCode, "0", 1).getBytes(), 0, buf, pos, 1);
                    pos += 1;

                    if (this.deviceType.equals("1"))
                        buf[pos++] = 0x31;
                    else
                        buf[pos++] = 0x30;

                    // 16byte
                    System.arraycopy(Util.leftPad(serialNo,
                                    " ", 16).getBytes(),
                            0, buf, pos, 16);
                    pos += 16;

                }
            }
            break;
            // Only deviceType "F2" writes a payload; for any other type nothing follows STX, and
            // the method returns STX plus its LRC, two bytes.
            case 0x90: {

                if(this.deviceType.equals("F2"))
                {
                    buf[pos++] = (byte) messageType;
                    buf[pos++] = 0x00; // 데이터 길이.
                    buf[pos++] = 0x41; // 데이터 길이.

                    //Fix Data 2byte : F2 고정값
                    System.arraycopy("F2".getBytes(), 0, buf, pos, 2);
                    pos += 2;

                    //Group Code 2byte
                    System.arraycopy(Util.leftPad(this.groupCode, "0", 2).getBytes(), 0, buf, pos, 2);
                    pos += 2;

                    //날짜, 시간 14byte
                    System.arraycopy(Util.rightPad(Util.GetTime_YYYYMMDDhhmmss(), "0",14).getBytes(),   0,  buf,  pos,  14);
                    pos += 14;

                    //  거래 관리번호  12byte
                    System.arraycopy(Util.leftPad(transactionNo, "0", 12).getBytes(),   0,  buf,  pos,  12);
                    pos += 12;

                    // 10byte
                    System.arraycopy(Util.rightPad(terminalId, " ",10).getBytes(),   0,  buf,  pos,  10);
                    pos += 10;

                    // 1byte
                    if(payStatus.equals("0"))
                        buf[pos++] = 0x30;
                    else
                        buf[pos++] = 0x31;
                }
            }
            break;
            // Each key type writes an 'F' marker, its digit and then the key: F1 and F2 send 8 key
            // bytes (10-byte payload, 0x10), and F3 sends 32 (0x34). An unknown deviceType leaves
            // only STX before the LRC.
            case 0xA0: { //키 다운로드(F1 / F2 / F3)
                switch (deviceType) {
                    case "F1":
                        buf[pos++] = (byte) messageType;
                        buf[pos++] = 0x00; //데이터 길이
                        buf[pos++] = 0x10; //데이터 길이
                        buf[pos++] = 0x46; //Fix
                        buf[pos++] = 0x31;
                        Util.MemSet(buf2, (byte) 0, 1024);
                        // The key is padded to 10 characters, but only its first 8 bytes are
                        // copied.
                        System.arraycopy(Util.rightPad(f1Key, " ", 10).getBytes(), 0, buf, pos, 8);
                        pos += 8;
                    break;

                    case "F2":
                        buf[pos++] = (byte) messageType;
                        buf[pos++] = 0x00; // 데이터 길이.
                        buf[pos++] = 0x10; // 데이터 길이.
                        buf[pos++] = 0x46;
                        buf[pos++] = 0x32;
                        Util.MemSet(buf2, (byte) 0, 1024);
                        System.arraycopy(Util.rightPad(f2Key, " ", 8).getBytes(), 0, buf,  pos,  8);
                        pos += 8;
					break;

                    case "F3":
                        buf[pos++] = (byte) messageType;
                        buf[pos++] = 0x00; // 데이터 길이.
                        buf[pos++] = 0x34; // 데이터 길이.
                        buf[pos++] = 0x46;
                        buf[pos++] = 0x33;
                        Util.MemSet(buf2, (byte) 0, 1024);
                        System.arraycopy(Util.rightPad(f3Key, " ", 32).getBytes(), 0, buf,  pos, 32);
                        pos += 32;
                        break;
                }
            }
            break;

            // Overwrites STX with two 0x21 bytes and returns them directly, skipping the LRC and
            // the buffer clearing; it also sets groupCode to DialogType.KEY_IN, which later
            // requests will send.
            case 0x21: {
                buf[0] = 0x21;
                buf[1] = 0x21;
                byte[] ret = new byte[2];
                System.arraycopy(buf, 0, ret, 0, 2);
                this.groupCode = DialogType.KEY_IN; //키인
                return ret;
            }

            // Unsupported command bytes return null, so callers must check for null before
            // sending.
            default:
                return null;
        }

        //LRC 계산
        byte lrc;
        if (messageType == 0xFE) {
            lrc = Util.Cal_LRC_SignPad(buf, pos);
        } else {
            lrc = Util.Cal_LRC(buf, pos);
        }

        // The LRC goes at pos, after every byte it covers, and pos then counts the full frame
        // length.
        buf[pos++] = lrc; // LRC
        byte[] ret = new byte[pos];
        System.arraycopy(buf, 0, ret, 0, pos);
        // Zeroes the 2048-byte working buffer after the frame has been copied into the separate
        // returned array.
        Util.MemSet(buf, (byte) 0, 2048);
        return ret;
    }

    /**
     * Parses a reply to buildRequest and returns 0 only for an 0x50 status frame with a valid BCC;
     * every other frame returns -1. Callers must also read resultCode: an 0x50 frame returns 0
     * even when the status bits leave resultCode unset, and an 0x4E frame returns -1 while still
     * reporting its code.
     */
    public int parseResult(byte[] buf, int length){
        // dataLength is read from bytes 1 and 2 before the frame type is known, so it is set even
        // for frames that are later rejected.
        dataLength = Util.bytesToInt(buf, 1,2);
        switch (buf[0]){
            case 0x02: { // 정상적인 명신 수신
                // The BCC covers every byte except the last, which holds the expected value; a
                // mismatch returns -1 and leaves resultCode unchanged.
                if (Util.Cal_BCC(buf, length - 1) != buf[length - 1])
                    return -1;
                int i = 0;

                // Byte 3 is the response type, the same position the command byte has in
                // buildRequest frames.
                switch (buf[3]){
                    case 0x50:
                        this.cardStatusBits = Util.byteToBinaryString(buf[4]);

                        String A = this.cardStatusBits;
                        this.cardStatusBitsB = Util.byteToBinaryString(buf[5]);
                        String ASub = this.cardStatusBitsB;

                        // resultCode becomes "0" when the first status string begins with "11" and
                        // position 5 of the second is '0' or '1', or when position 3 of the first
                        // is '1'; otherwise resultCode keeps its previous value.
                        if((A.startsWith("11") && (ASub.charAt(5) == '1' || ASub.charAt(5) == '0')) ||
                                A.charAt(3) == '1') {
                            resultCode = "0";
                        }
                    break;

                    case 0x4E:
                        // Two ASCII bytes form the response code; "00" is turned into "0" so
                        // success matches the other parsers, but the method still returns -1.
                        byte[] byResponseCode = { buf[4], buf[5] }; // 응답코드 2byte
                        resultCode = new String(byResponseCode);

                        if(resultCode.equals("00"))
                            resultCode = "0";

                        i = -1;
                    break;

                    default:
                       resultCode = "-1";
                       i = -1;
                    break;
                }

                return i;
            }
            // NAK (0x15) and any unknown leading byte count as failures and leave resultCode
            // untouched.
            case 0x15:
                return -1;
            default:
                return -1;
        }

    }

    /**
     * Parses the reply to buildCodePacket. It sets dataLength from bytes 2 and 3 first, then
     * processes only frames that start with STX and whose LRC over all bytes but the last matches
     * the last byte; a failed check returns silently with the other fields unchanged.
     */
    public void parseReply(byte[] buf, int length) {
            dataLength = Util.bytesToInt(buf, 2, 2);

            switch (buf[0]){
                case 0x02: {
                    if (Util.Cal_LRC(buf, length - 1) != buf[length - 1])
                        return;

                    switch (buf[1]){

                        // For an F1 device, a nonzero byte 4 becomes resultCode in hex (0x1A gives
                        // "1A") and zero leaves resultCode as it was; for F2, the byte is stored
                        // as a single character in cardStatusBits.
                        case (byte)0xCF : {

                            if("F1".equals(deviceType)) {
                                if(buf[4] !=0 ){
                                    resultCode = String.format("%02X",buf[4]);
                                }
                            }else if("F2".equals(deviceType)){
                                    cardStatusBits = String.valueOf((char) buf[4]);
                                }
                            }
                            break;
                        // Any command byte other than 0xCF marks the reply as failed with "-1".
                        default:
                            resultCode = "-1";
                        break;
                    }

                }
                break;
                // A 0x21 frame is accepted without any change.
                case 0x21:
                    break;
            }
    }

    /**
     * Parses a reply to buildCommand in three steps: it identifies the command and length, reads
     * the status byte, then cuts command-specific fields at fixed offsets, using buf.length as the
     * reply size.
     */
    public void parseResponse(byte[] buf) {
         // A sign-pad reply is recognised by 0xFE at index 3, matching the 00 01 FE layout built
         // for that command, and its length comes from bytes 1 and 2.
         if(buf[3] == (byte)0xFE){
             this.commandCode =String.format("%02X",buf[3]);
             this.dataLength = Util.bytesToInt(buf, 1, 2);
         }else{
             // A stop request starting with 0x21 has no length field, so dataLength is fixed at
             // 0x70 (112).
             if(buf[0] == 0x21){ //정지 요청
                 this.commandCode =String.format("%02X",buf[0]);
                 this.dataLength = 0x70;
             }else{  //커맨드 응답
                 // Regular replies carry the command at index 1 and a two-byte length at indexes 2
                 // and 3, as in the requests.
                 this.commandCode = String.format("%02X",buf[1]);
                 this.dataLength = HexUtils.bytesToInt(buf[2],buf[3]);
             }
        }

        // Commands 31, FE and C6 have no status byte and always get resultCode "0". For the
        // others, a nonzero byte 4 becomes resultCode in hex (0x05 gives "05") and parsing stops
        // before any field is read; a 0x21 reply is always treated as success.
        if(!commandCode.equals("31") && !commandCode.equals("FE") && !commandCode.equals("C6")) {
            if(buf[4] ==0 || buf[0]==0x21)
                resultCode = "0";
            else {
                    resultCode = String.format("%02X",buf[4]);
                    return;
            }
        }else  resultCode = "0";


        switch (commandCode){

            case "31":
                     // A card reply needs at least 46 bytes for the four fields ending at offset
                     // 46; a shorter one sets resultCode to "31" and leaves the fields unchanged.
                     // The installment needs bytes 46 and 47, hence the check for more than 47.
                     if(buf.length < 46){
                         resultCode = "31";
                     } else {
                         resultCode = "0";
                         itemName = Util.SlicceField(buf, 4, 10);
                         approvalNo = Util.SlicceField(buf, 14, 16);
                         issuerCode = Util.SlicceField(buf, 30, 12);
                         cardKind = Util.SlicceField(buf, 42, 4);

                         if(buf.length> 47)
                         installment = Util.SlicceField(buf, 46, 2);
                    }
            break;
            // The stop reply is cut into seven fixed-width fields that cover bytes 1 to 110.
            case "21":
                timeText = Util.SlicceFieldFix(buf, 1, 1);
                dateCode = Util.SlicceFieldFix(buf, 2, 2);
                issuerCode = Util.SlicceFieldFix(buf, 4, 16);
                installment = Util.SlicceFieldFix(buf, 20, 4);
                dateText = Util.SlicceFieldFix(buf, 24, 6);
                itemName = Util.SlicceFieldFix(buf, 30, 20);
                infoText = Util.SlicceFieldFix(buf, 50, 61);
            break;
            // Only the six bytes at offset 171 are kept from a 0x90 reply.
            case "90":
                receiptText = Util.SlicceFieldFix(buf, 171, 6);
                break;
            case "C6": //현재 IC 장착 상태(C6)
                statusByte = buf[4];
            break;

            // The two characters at offset 5 select which key values are read; an unknown type
            // only updates responseType.
            case "A0":
                    responseType = Util.SlicceField(buf, 5, 2);
                    switch (responseType) {
                        case "F1":
                        f1Value = Util.SlicceField(buf, 7, 8);
                        break;

                        case "F2": //F2
                        f2Value = Util.SlicceField(buf, 7, 8);
                        f2Extra = Util.SlicceField(buf, 15, 32);
                        break;

                        case "F3": //F3
                        f3Value = Util.SlicceField(buf, 7, 1);
                        break;

                        default:
                        break;
                    }
            break;

            case "80": //파일 리스트
                responseType =Util.SlicceFieldFix(buf, 5, 2);
                if (responseType.equals("F1")) {
                    // The count comes from two digits at offset 7, and Integer.parseInt throws
                    // NumberFormatException if they are not digits.
                    listSize = Integer.parseInt(Util.SlicceFieldFix(buf, 7, 2));
                    // Item i occupies 20 bytes starting at 12 + 23*i, so it ends at 32 + 23*i, and
                    // the buffer holds floor((length - 32) / 23) + 1 items. For example, 78 bytes
                    // give 3 items ending at 32, 55 and 78, and fewer than 32 bytes give none.
                    int maxItems = buf.length < 32 ? 0 : (buf.length - 32) / 23 + 1;
                    // Clamping to 0..maxItems keeps a large count from reading past the buffer and
                    // a negative count from sizing a negative array.
                    listSize = Math.max(0, Math.min(listSize, maxItems));
                    itemNames = new String[listSize];
                    for (int i = 0; i < listSize; i++ ) {
                        itemNames[i] = Util.SlicceFieldFix(buf, 12 + (i*23), 20);
                    }
                } else if(responseType.equals("F2")) {
                    option = Integer.parseInt(Util.SlicceFieldFix(buf, 7, 1));
                } else {
                    amountText = Util.SlicceFieldFix(buf, 7, 16);
                    taxText = Util.SlicceFieldFix(buf, 23, 3);
                    detailText = Util.SlicceFieldFix(buf, 26, 132);
                    extraDetail = Util.SlicceFieldFix(buf, 158, 30);
                }
            break;
            case "C9":
                flag =Util.SlicceField(buf, 5, 1);
            break;

            case "A1":
                a1Value =Util.SlicceField(buf, 5, 1);
            break;

            case "6A":
                fileName =Util.SlicceField(buf, 5, 10);
                itemName =Util.SlicceField(buf, 15, 10);
                approvalNo =Util.SlicceField(buf, 25, 16);
                fileDate =Util.SlicceField(buf, 41, 6);
                fileData =Util.SlicceField(buf, 47, 32);
            break;

            // Page replies store dataLength bytes from offset 5, limited to what the buffer holds,
            // then take the receipt text from a fixed position inside that page: 169 for 6C, 166
            // for 6E and 93, 175 for 9C and 172 for 9E, six or eight characters long.
            case "6C":
                pageDataA = Util.SlicceFieldFix(buf, 5, fieldLength(buf, 5, dataLength));
                receiptText = Util.s_subString(pageDataA, 169, 6);
            break;
            case "6E":
            case "93":
                pageDataB = Util.SlicceFieldFix(buf, 5, fieldLength(buf, 5, dataLength));
                receiptText = Util.s_subString(pageDataB, 166, 6);
            break;
            case "9C":
                pageDataA = Util.SlicceFieldFix(buf, 5, fieldLength(buf, 5, dataLength));
                receiptText = Util.s_subString(pageDataA, 175, 8);
            break;
            case "9E":
                pageDataB = Util.SlicceFieldFix(buf, 5, fieldLength(buf, 5, dataLength));
                receiptText = Util.s_subString(pageDataB, 172, 8);
            break;
            case "FE":
                // Byte 4 is read and discarded; the FE body starts at offset 5.
                Util.SlicceFieldFix(buf, 4, 1);  //사용안함.
                extraText = Util.SlicceFieldFix(buf, 5, fieldLength(buf, 5, dataLength));
            break;
            // BD replies keep 40 characters from offset 5 as memoText.
            case "BD":
                memoText = Util.SlicceFieldFix(buf, 5, 40);
            break;
        }
    }

    /**
     * Returns how many of the requested bytes exist after offset, never negative: with a 100-byte
     * buffer, offset 5 and length 200 it returns 95, and with length -3 it returns 0.
     */
    private static int fieldLength(byte[] buf, int offset, int length) {
        return Math.max(0, Math.min(length, buf.length - offset));
    }
}
