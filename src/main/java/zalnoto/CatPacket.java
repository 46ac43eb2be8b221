/*
 * Holds one CAT request or response as public string fields and converts between those fields and
 * byte packets. makeRequest, makeCheckRequest and makeCatInfoRequest each write a frame into the
 * caller's buffer and return its length: STX, a two-byte message type, 0x1C-separated parts, ETX,
 * then an LRC byte computed over everything after STX. makeRequest takes its parts from command
 * and segment02–segment22, while the other two emit fixed content. makeInitRequest copies a fixed
 * unframed 7-byte sequence. parseResponse goes the other way, cutting a received frame into header
 * and numbered field strings through TextPadder; reset restores defaults and runs from the
 * constructor, so settings must be reapplied after any later reset.
 */
package zalnoto;

import app.util.AppLog;

import java.nio.charset.Charset;

public class CatPacket {
    /**
     * Filled by parseResponse by decoding lpData directly with arguments 1 and 2, not through a
     * field-number lookup like the fieldN values.
     */
    public String header;
    /**
     * Cleared by reset but never written into a frame; makeRequest starts the body with command,
     * and makeCheckRequest changes segment05 instead.
     */
    public String segment00;
    /**
     * Message code written first by makeRequest; parseResponse reads it but never sets it, so it
     * must be non-null and set by the caller before parsing.
     */
    public String command;
    public String segment02;
    public String segment03;
    public String segment04;
    public String segment05;
    public String segment06;
    public String segment07;
    public String segment08;
    public String segment09;
    public String segment10;
    public String segment11;
    public String segment12;
    public String segment13;
    public String segment14;
    public String segment15;
    public String segment16;
    public String segment17;
    public String segment18;
    public String segment19;
    public String segment20;
    public String segment21;
    public String segment22;
    /**
     * field1 to field38 hold parts decoded by parseResponse, each from the field number passed to
     * TextPadder.field; field10, field11 and field39 are not filled there and keep their previous
     * values.
     */
    public String field1;
    public String field2;
    public String field3;
    public String field4;
    public String field5;
    public String field6;
    public String field7;
    public String field8;
    public String field9;
    public String field10;
    public String field11;
    public String field12;
    public String field13;
    public String field14;
    public String field15;
    public String field16;
    public String field17;
    public String field18;
    public String field19;
    public String field20;
    public String field21;
    public String field22;
    public String field23;
    public String field24;
    public String field25;
    public String field26;
    public String field27;
    public String field28;
    public String field29;
    public String field30;
    public String field31;
    public String field32;
    public String field33;
    public String field34;
    public String field35;
    public String field36;
    public String field37;
    public String field38;
    public String field39;
    /**
     * A value of 1 selects UTF-8 for both makeRequest and parseResponse; any other value,
     * including the reset value 0, selects EUC-KR.
     */
    public int charsetFlag;
    public int baudRate;
    public int nullResponseMode;
    public String blankFieldValue;
    public int responseWaitCount;
    public int etxWaitCount;
    public String reserved;
    public int timeoutMs;

    // The device a CQ search reached: FindCATActivity fills these in and saves them as the CAT settings.
    public String readerInfo = "";
    /**
     * reset does not touch readerInfo or these connection fields, so they keep their values across
     * a reset.
     */
    public int connectType;
    public String ip;
    public String serialPortName;
    public String deviceName;
    public String serialNumber;
    public int vendorId;
    public int productId;


    /**
     * After reset the strings it assigns are empty rather than null; field11, field39 and the
     * connection strings are not assigned there and start null.
     */
    public CatPacket() {
        reset();
    }

    /*
     * 바이트 배열을 필드로 파싱 (lpData.length 기준, dataLen은 사용하지 않음)
     * @return 0 : 성공, -5 : 데이터 없음
     * */
    public int parseResponse(byte[] lpData, int dataLen) {
        // A null or zero-length array gives -5; otherwise the method returns 0 without further
        // validation of the frame.
        if (lpData == null || lpData.length == 0){
            return -5;
        }

        String charset = "euc-kr";
        if(charsetFlag == 1) {
            charset = "UTF-8";
        }
        int nlength = lpData.length;
        byte[] part;

        //Field(1~2)
        header = TextPadder.decode(lpData, 1, 2, charset);
        // Each field is located by its number within the full array, independently of the others,
        // so the order of the lookups below does not affect the result.
        part = TextPadder.field(lpData, nlength, 1);
        field1 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 2);
        field2 = TextPadder.decode(part, 0, part.length, charset);

        //Field(3~5)
        part = TextPadder.field(lpData, nlength, 3);
        field3 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 4);
        field4 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 5);
        field5 = TextPadder.decode(part, 0, part.length, charset);

        //Field(6~9)
        part = TextPadder.field(lpData, nlength, 6);
        field6 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 7);
        field7 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 8);
        field8 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 9);
        field9 = TextPadder.decode(part, 0, part.length, charset);

        //Field(12~14)
        part = TextPadder.field(lpData, nlength, 12);
        field12 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 13);
        field13 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 14);
        field14 = TextPadder.decode(part, 0, part.length, charset);

        //Field(15~18)
        part = TextPadder.field(lpData, nlength, 15);
        field15 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 16);
        field16 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 17);
        field17 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 18);
        field18 = TextPadder.decode(part, 0, part.length, charset);

        //Field(19~21)
        part = TextPadder.field(lpData, nlength, 19);
        field19 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 20);
        field20 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 21);
        field21 = TextPadder.decode(part, 0, part.length, charset);

        //Field(22~26)
        part = TextPadder.field(lpData, nlength, 22);
        field22 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 23);
        field23 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 24);
        field24 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 25);
        field25 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 26);
        field26 = TextPadder.decode(part, 0, part.length, charset);

        //Field(27)
        part = TextPadder.field(lpData, nlength, 27);
        field27 = TextPadder.decode(part, 0, part.length, charset);

        // Fields 31–35, then 28–30, 38, 36 and 37 are read in this order; because each lookup is
        // independent, adding a field needs only its own field/decode pair placed anywhere here.
        part = TextPadder.field(lpData, nlength, 31);
        field31 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 32);
        field32 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 33);
        field33 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 34);
        field34 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 35);
        field35 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 28);
        field28 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 29);
        field29 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 30);
        field30 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 38);
        field38 = TextPadder.decode(part, 0, part.length, charset);
        part = TextPadder.field(lpData, nlength, 36);
        field36 = TextPadder.decode(part, 0, part.length, charset);

        part = TextPadder.field(lpData, nlength, 37);
        field37 = TextPadder.decode(part, 0, part.length, charset);

        // For a CQ exchange field30 is forced to "0000" whatever the data held; otherwise an empty
        // part 30 becomes "9999" and a non-empty one is kept, e.g. command "D1" with an empty part
        // 30 yields "9999".
        if (command.equals("CQ")){
            field30 = "0000";
        } else {
            if (field30.length() == 0){
                field30 = "9999";
            }
        }

        return 0;
    }

    /**
     * Clears every segment and parsed field to an empty string and restores the link settings to
     * their defaults. charsetFlag returns to 0, so a UTF-8 caller must set it again after each
     * reset and before building or parsing.
     */
    public void reset(){
        this.segment00 = "";
        this.command = "";
        this.segment02 = "";
        this.segment03 = "";
        this.segment04 = "";
        this.segment05 = "";
        this.segment06 = "";
        this.segment07 = "";
        this.segment08 = "";
        this.segment09 = "";
        this.segment10 = "";
        this.segment11 = "";
        this.segment12 = "";
        this.segment13 = "";
        this.segment14 = "";
        this.segment15 = "";
        this.segment16 = "";
        this.segment17 = "";
        this.segment18 = "";
        this.segment19 = "";
        this.segment20 = "";
        this.segment21 = "";
        this.segment22 = "";
        this.charsetFlag = 0;               //캐릭셋 1:UTF8, 0:EUC(기본)

        this.header = "";
        this.field1 = "";
        this.field2 = "";
        this.field3 = "";
        this.field4 = "";
        this.field5 = "";
        this.field6 = "";
        this.field7 = "";
        this.field8 = "";
        this.field9 = "";
        this.field10 = "";
        this.field12 = "";
        this.field13 = "";
        this.field14 = "";
        this.field15 = "";
        this.field16 = "";
        this.field17 = "";
        this.field18 = "";
        this.field19 = "";
        this.field20 = "";
        this.field21 = "";
        this.field22 = "";
        this.field23 = "";
        this.field24 = "";
        this.field25 = "";
        this.field26 = "";
        this.field27 = "";

        this.field31 = "";
        this.field32 = "";
        this.field33 = "";
        this.field34 = "";
        this.field35 = "";
        this.field28 = "";
        this.field29 = "";
        this.field30 = "";
        this.field38 = "";

        this.field36 = "";

        this.field37 = "";
        this.baudRate = 57600;            //전송속도 default 57600
        this.nullResponseMode = 0;          //응답데이터 Null일 때 기본값('0': Null, '1': '0000')
        this.blankFieldValue = "";          //공백필드에 넣을 밸류 직접입력 ("0", "F" ...)
        this.responseWaitCount = 0;         //응답대기시간 카운트
        this.etxWaitCount = 0;              //패킷종료코드(ETX)까지 수신하기 위한 시간 카운트
        this.reserved = "";
        this.timeoutMs = 5000;              //Default Timeout 5000ms
    }

    /**
     * Writes a fixed 26-byte frame into lpbuf and returns 26: STX, message type, three separators,
     * the four characters "0000", fourteen separators, ETX and the LRC. lpbuf must hold at least
     * 26 bytes. segment05 is left as "00", which a later makeRequest would send.
     */
    public int makeCheckRequest(byte[] lpbuf) {
        AppLog.d(getClass().getSimpleName(), "makeCatCheckReqSpec[No CQ]");
        int index = 0;
        final int SPLIT = 0x1c;
        byte[] loText = new byte[26];

        // STX
        loText[index++] = 0x02;

        //Message Type(2)
        loText[index++] = (byte)0xCF;
        loText[index++] = (byte)0x20;

        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;

        // The copy length is taken from segment05 while the source is the literal "00", so both
        // are two bytes; the two '0' bytes that follow make four digits inside one part.
        segment05 = "00";
        System.arraycopy("00".getBytes(), 0, loText, index, segment05.getBytes().length);
        index += segment05.getBytes().length;
        loText[index++] = '0';
        loText[index++] = '0';

        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;

        //ETX
        loText[index++] = 0x03;
        //LRC - 초기화
        loText[index++] = 0x20;

        //LRC 계산 (STX 제외)
        byte[] checksum = {0};
        // The loop starts after STX and includes the 0x20 placeholder just written. XOR with the
        // placeholder only flips bit 0x20, which the OR below forces on, so the result is the XOR
        // of the message type through ETX with bit 0x20 set; e.g. a running XOR of 0x05 becomes
        // 0x25, then stays 0x25.
        for (int i = 1; i < index; i++) {
            checksum[0] ^= loText[i];
        }

        checksum[0] |= 0x20;

        // index-1 is the placeholder's slot, so the checksum replaces it and the frame length
        // stays 26.
        loText[index - 1] = checksum[0];
        System.arraycopy(loText, 0, lpbuf, 0, index);

        return index;
    }

    /**
     * Copies a fixed 7-byte sequence into lpbuf with no STX/ETX framing or LRC and returns 7;
     * lpbuf must hold at least 7 bytes.
     */
    public int makeInitRequest(byte[] lpbuf) {
        byte[] buf = new byte[]{0x1B, 0x40, 0x1B, 0x70, 0x00, 0x00, 0x00};
        System.arraycopy(buf, 0, lpbuf, 0, buf.length);
        return buf.length;
    }

    /**
     * Builds the CQ query: STX, message type, "CQ", nineteen separators, ETX and LRC, returning 26
     * bytes out of a 27-byte scratch array. The bytes equal what makeRequest produces for command
     * "CQ" with every segment empty.
     */
    public int makeCatInfoRequest(byte[] lpbuf) {
        AppLog.d(getClass().getSimpleName(), "makeCatInfo[CQ]");

        int index = 0;
        final int SPLIT = 0x1C;
        byte[] loText = new byte[27];

        // STX
        loText[index++] = 0x02;

        //Message Type(2)
        loText[index++] = (byte)0x41;
        loText[index++] = (byte)0x30;

        //Field 1 Message 코드(CQ)
        System.arraycopy("CQ".getBytes(), 0, loText, index, "CQ".getBytes().length);
        index += "CQ".getBytes().length;

        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;
        loText[index++] = (byte)SPLIT;

        //ETX
        loText[index++] = 0x03;
        //LRC - 초기화
        loText[index++] = 0x20;

        //LRC 계산 (STX 제외)
        byte[] checksum = {0};
        for (int i = 1; i < index; i++) {
            checksum[0] ^= loText[i];
        }

        // Same LRC rule as the check request: the XOR covers the placeholder, then bit 0x20 is
        // forced on.
        loText[index - 1] = (byte) (checksum[0] | 0x20);

        System.arraycopy(loText, 0, lpbuf, 0, index);

        return index;
    }

    /**
     * Serialises command and segment02–segment22 into lpReqSpec and returns the frame length. Each
     * value is encoded in the charset chosen by charsetFlag, so non-ASCII text takes more bytes
     * than characters. The frame must fit the 2048-byte scratch array, and lpReqSpec must hold the
     * returned length, or arraycopy throws. Example: command "CQ" with all segments empty gives 1
     * + 2 + 2 + 19 separators + ETX + LRC = 26 bytes.
     */
    public int makeRequest(byte[] lpReqSpec){
        final char STX = 0x02;
        final int ETX = 0x03;
        final char LRC= 0x20;
        final char SPLIT = 0x1C;
        byte[] loText = new byte[2048];
        byte[] lrc = new byte[1];
        int index = 0;
        Charset cs = Charset.forName(charsetFlag == 1 ? "UTF-8" : "euc-kr");

        //STX
        loText[index++] = STX;

        //Message Type(2)
        loText[index++] = (byte)0x41;
        loText[index++] = (byte)0x30;

        //Field 1 Message 코드
        System.arraycopy(this.command.getBytes(cs), 0, loText, index, this.command.getBytes(cs).length);
        index += this.command.getBytes(cs).length;
        loText[index++] = (byte)SPLIT;

        System.arraycopy(this.segment02.getBytes(cs), 0, loText, index, this.segment02.getBytes(cs).length);
        index += this.segment02.getBytes(cs).length;
        loText[index++] = (byte)SPLIT;

        //segment03, segment04 사이에는 구분자 없음
        System.arraycopy(this.segment03.getBytes(cs), 0, loText, index, this.segment03.getBytes(cs).length);
        index += this.segment03.getBytes(cs).length;

        System.arraycopy(this.segment04.getBytes(cs), 0, loText, index, this.segment04.getBytes(cs).length);
        index += this.segment04.getBytes(cs).length;
        loText[index++] = (byte)SPLIT;

        System.arraycopy(this.segment05.getBytes(cs), 0, loText, index, this.segment05.getBytes(cs).length);
        index += this.segment05.getBytes(cs).length;
        loText[index++] = (byte)SPLIT;

        System.arraycopy(this.segment06.getBytes(cs), 0, loText, index, this.segment06.getBytes(cs).length);
        index += this.segment06.getBytes(cs).length;
        loText[index++] = (byte)SPLIT;

        System.arraycopy(this.segment07.getBytes(cs), 0, loText, index, this.segment07.getBytes(cs).length);
        index += this.segment07.getBytes(cs).length;
        loText[index++] = (byte)SPLIT;

        System.arraycopy(this.segment08.getBytes(cs), 0, loText, index, this.segment08.getBytes(cs).length);
        index += this.segment08.getBytes(cs).length;
        loText[index++] = (byte)SPLIT;

        System.arraycopy(this.segment09.getBytes(cs), 0, loText, index, this.segment09.getBytes(cs).length);
        index += this.segment09.getBytes(cs).length;
        loText[index++] = (byte)SPLIT;

        System.arraycopy(this.segment10.getBytes(cs), 0, loText, index, this.segment10.getBytes(cs).length);
        index += this.segment10.getBytes(cs).length;
        loText[index++] = (byte)SPLIT;

        System.arraycopy(this.segment11.getBytes(cs), 0, loText, index, this.segment11.getBytes(cs).length);
        index += this.segment11.getBytes(cs).length;
        loText[index++] = (byte)SPLIT;

        System.arraycopy(this.segment12.getBytes(cs), 0, loText, index, this.segment12.getBytes(cs).length);
        index += this.segment12.getBytes(cs).length;
        loText[index++] = (byte)SPLIT;

        System.arraycopy(this.segment13.getBytes(cs), 0, loText, index, this.segment13.getBytes(cs).length);
        index += this.segment13.getBytes(cs).length;
        loText[index++] = (byte)SPLIT;

        //segment14, segment15 사이에는 구분자 없음
        System.arraycopy(this.segment14.getBytes(cs), 0, loText, index, this.segment14.getBytes(cs).length);
        index += this.segment14.getBytes(cs).length;

        System.arraycopy(this.segment15.getBytes(cs), 0, loText, index, this.segment15.getBytes(cs).length);
        index += this.segment15.getBytes(cs).length;
        loText[index++] = (byte)SPLIT;

        System.arraycopy(this.segment16.getBytes(cs), 0, loText, index, this.segment16.getBytes(cs).length);
        index += this.segment16.getBytes(cs).length;
        loText[index++] = (byte)SPLIT;

        System.arraycopy(this.segment17.getBytes(cs), 0, loText, index, this.segment17.getBytes(cs).length);
        index += this.segment17.getBytes(cs).length;
        loText[index++] = (byte)SPLIT;

        System.arraycopy(this.segment18.getBytes(cs), 0, loText, index, this.segment18.getBytes(cs).length);
        index += this.segment18.getBytes(cs).length;
        loText[index++] = (byte)SPLIT;

        System.arraycopy(this.segment19.getBytes(cs), 0, loText, index, this.segment19.getBytes(cs).length);
        index += this.segment19.getBytes(cs).length;
        loText[index++] = (byte)SPLIT;

        System.arraycopy(this.segment20.getBytes(cs), 0, loText, index, this.segment20.getBytes(cs).length);
        index += this.segment20.getBytes(cs).length;
        loText[index++] = (byte)SPLIT;

        System.arraycopy(this.segment21.getBytes(cs), 0, loText, index, this.segment21.getBytes(cs).length);
        index += this.segment21.getBytes(cs).length;
        loText[index++] = (byte)SPLIT;

        System.arraycopy(this.segment22.getBytes(cs), 0, loText, index, this.segment22.getBytes(cs).length);
        index += this.segment22.getBytes(cs).length;

        // ETX_POS marks where ETX goes; the LRC slot at ETX_POS+1 is the same as index-1 once the
        // placeholder is written.
        int ETX_POS = index;
        loText[index++] = (byte)ETX;

        //LRC - 초기화
        loText[index++] = (byte)LRC;

        //LRC 계산 (STX 제외)
        for (int i = 1; i < index; i++) {
            lrc[0] ^= loText[i];
        }
        lrc[0] = (byte)(0x20 | lrc[0]);

        loText[ETX_POS + 1] = lrc[0];

        System.arraycopy(loText, 0, lpReqSpec, 0, index);

        return index;
    }
}
