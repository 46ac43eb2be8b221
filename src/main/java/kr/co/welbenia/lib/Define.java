/*
 * Holds the library's shared constants: the version string, encoding selectors, packet and
 * signature kinds, framing control characters with their field lengths, protocol and encryption
 * mode selectors, and transaction codes. The values are plain static finals with no behaviour of
 * their own. The network workers compare the selected protocol with SPEC_TYPE_SIMPLEPAYMENT to
 * lengthen the reply wait, and with SPEC_TYPE_NACF3_MOBILE to run an ACK exchange. Callers switch
 * on these numbers and send the codes as text, so changing a value changes what goes on the wire.
 */
package kr.co.welbenia.lib;

///////////////////////////////////////////////////////////////////////////////////////////////////
// 밴서버 접속 프로토콜
///////////////////////////////////////////////////////////////////////////////////////////////////
public class Define
{
    /**
     * The version is kept as a String, so any ordering comparison is lexical: for example "1.16"
     * sorts before "1.2".
     */
    public static final String WELBENIA_LIB_VERSION = "1.16";

    // EUC-KR 인코딩 여부
    public static final int ENCODE_TYPE_EUCKR = 0;
    // UTF-8 인코딩 여부
    public static final int ENCODE_TYPE_UTF8 = 1;

    // 전문 구분자
    public static final String PACKET_TYPE_RQ = "RQ";
    /**
     * Both packet kind markers are two characters long, so a field of fixed width holds either
     * one.
     */
    public static final String PACKET_TYPE_RR = "RR";

    // 서명 구분
    public static final int SIGN_TYPE_NOSIGN = 0;
    /**
     * Signature kinds are consecutive ints starting at 0, so they work as switch labels; a new
     * kind should take the next free number.
     */
    public static final int SIGN_TYPE_NOCVM = 1;
    public static final int SIGN_TYPE_CRYPT = 2;
    public static final int SIGN_TYPE_BITMAP = 3;
    public static final int SIGN_TYPE_FILEPATH = 4;

    // 전문 기본문자
    public final static char ACK = 0x06;
    /**
     * Each framing character has a matching length constant, so offsets can be summed from named
     * parts: STX_LEN + DATA_SIZE_LEN + CMD_LEN = 1 + 2 + 1 = 4.
     */
    public final static int ACK_LEN = 1;
    public final static char STX = 0x02;
    public final static int STX_LEN = 1;
    public final static char ETX = 0x03;
    public final static int ETX_LEN = 1;
    public final static int LRC_LEN = 1;
    public final static int DATA_SIZE_LEN = 2;
    public final static int CMD_LEN = 1;

    /**
     * These control characters are declared as char, so they need a (byte) cast before going into
     * a byte buffer, as the plain worker does with ACK.
     */
    public final static char NUL = 0x00;
    public final static char EOT = 0x04;
    public final static char ENQ = 0x05;
    public final static char NAK = 0x15;
    public final static char CR = 0x0D;
    public final static char FS = 0x1C;
    /**
     * The plain worker expects ESC as the first byte of the server's answer to its five-byte ACK
     * run in the mobile protocol.
     */
    public final static char ESC = 0x1B;
    public final static char DC4 = 0x14;

    // 프로토콜 구분자
    public final static int SPEC_TYPE_NACF3 = 0;
    /**
     * Protocol selectors run from 0 to 16 with no gaps; the plain worker checks for this value to
     * send the ACK run and wait for the ESC reply.
     */
    public final static int SPEC_TYPE_NACF3_MOBILE = 1;
    public final static int SPEC_TYPE_POSDOWN = 2;
    public final static int SPEC_TYPE_NACF3_VANKEY = 3;
    public final static int SPEC_TYPE_NACF3_HOSPITAL = 4;
    public final static int SPEC_TYPE_KAKAOPAY = 5;
    public final static int SPEC_TYPE_BYPASS = 6;
    public final static int SPEC_TYPE_CASHIC = 7;
    /**
     * In the plain worker this value raises the socket read timeout to 45000 ms and the polling
     * limit to 450 ticks; every other protocol gets 20000 ms and 200 ticks.
     */
    public final static int SPEC_TYPE_SIMPLEPAYMENT = 8;
    public final static int SPEC_TYPE_POSDOWN_MVI = 9;
    public final static int SPEC_TYPE_REQ_POSID = 10;
    public final static int SPEC_TYPE_DEVICE_CHECK = 11;
    public final static int SPEC_TYPE_CHECK_CARD_VALIDITY = 12;
    public final static int SPEC_TYPE_DCC_CHECK = 13;
    public final static int SPEC_TYPE_DCC_LOCALIZATION_AUTH = 14;
    public final static int SPEC_TYPE_DCC_COUNTRY_AUTH = 15;
    public final static int SPEC_TYPE_CJ = 16;

    /**
     * DLE is declared as a byte, unlike the characters above, so it can be placed in a byte array
     * without a cast.
     */
    public final static byte DLE = (byte) 0x10;
    /**
     * Five-byte runs of ESC and DLE; the ESC bytes have the same value, 0x1B, as the ESC char
     * above.
     */
    public final static byte[] CMD_ESC = new byte[]{0x1B, 0x1B, 0x1B, 0x1B, 0x1B};
    public final static byte[] CMD_DLE = new byte[]{0x10, 0x10, 0x10, 0x10, 0x10};

    /**
     * Encryption modes are numbered 0 to 3 separately from the SPEC_TYPE values, so
     * SPEC_CRYPT_SEED and SPEC_TYPE_NACF3_MOBILE are both 1 and must not be confused.
     */
    public static final int SPEC_CRYPT_NORMAL = 0;
    public static final int SPEC_CRYPT_SEED = 1;
    public static final int SPEC_CRYPT_TLS12 = 2;
    public static final int SPEC_CRYPT_TLS12_MVI = 3;

    // 전문 업무 구분
    public static final String TRAN_TYPE_NACF3_CREDIT_ATUH = "D1";
    /**
     * These codes are two characters long, but the CASHIC codes below are six, so a field sized
     * for one kind cannot hold the other.
     */
    public static final String TRAN_TYPE_NACF3_CREDIT_VOID = "D2";
    public static final String TRAN_TYPE_NACF3_CASH_ATUH = "H1";
    public static final String TRAN_TYPE_NACF3_CASH_VOID = "H2";
    public static final String TRAN_TYPE_NACF3_CASH_NETVOID = "H4";
    public static final String TRAN_TYPE_NACF3_ZEROPAY_ATUH = "ZP";
    public static final String TRAN_TYPE_NACF3_ZEROPAY_VOID = "ZR";
    public static final String TRAN_TYPE_NACF3_ZEROPAY_CHECK = "ZQ";
    public static final String TRAN_TYPE_NACF3_SSGPAY_ATUH = "S1";
    public static final String TRAN_TYPE_NACF3_SSGPAY_VOID = "S2";
    public static final String TRAN_TYPE_NACF3_MEMBER_SKTATUH = "S3";
    public static final String TRAN_TYPE_NACF3_MEMBER_SKTVOID = "S4";
    public static final String TRAN_TYPE_NACF3_MEMBER_LGTAUTH = "G3";
    public static final String TRAN_TYPE_NACF3_MEMBER_LGTVOID = "G4";
    public static final String TRAN_TYPE_NACF3_MEMBER_CHECK = "GQ";
    public static final String TRAN_TYPE_NACF3_POINT_ATUH = "M3";
    public static final String TRAN_TYPE_NACF3_POINT_VOID = "M4";
    public static final String TRAN_TYPE_NACF3_POINT_CHECK = "MQ";
    public static final String TRAN_TYPE_NACF3_POINT_SAVE = "MS";
    public static final String TRAN_TYPE_NACF3_POINT_SAVECAN = "MR";
    public static final String TRAN_TYPE_NACF3_TOKEN_AUTH = "D8";
    public static final String TRAN_TYPE_NACF3_TOKEN_VOID = "D9";
    public static final String TRAN_TYPE_NACF3_TOKEN_REG = "TQ";
    public static final String TRAN_TYPE_NACF3_KEYDOWN = "KD";
    public static final String TRAN_TYPE_CASHIC_ATUH = "400000";
    public static final String TRAN_TYPE_CASHIC_VOID = "410000";
    public static final String TRAN_TYPE_CASHIC_CHECK = "500000";
    /**
     * The VANKEY void codes H7 and D7 differ from the plain void codes H2 and D2 only in their
     * second character.
     */
    public static final String TRAN_TYPE_NACF3_CASH_VOID_VANKEY = "H7";
    public static final String TRAN_TYPE_NACF3_CREDIT_VOID_VANKEY = "D7";
    public static final String TRAN_TYPE_NACF3_CREDIT_NETVOID = "R2";
    public static final String TRAN_TYPE_DEVICE_CHECK = "VE";
    public static final String TRAN_TYPE_CHECK_CARD_VALIDITY = "EQ";
    public static final String TRAN_TYPE_DCC_CHECK = "DF";
    public static final String TRAN_TYPE_DCC_LOCALIZATION_AUTH = "DB";
    public static final String TRAN_TYPE_DCC_COUNTRY_AUTH = "DJ";
}
