/*
 * Static helpers that pass a 16-byte input through CipherHelper and return the result through an
 * array the caller supplies. computeMac turns the key and data text into bytes with
 * CodecUtil.encodeKey and keeps bytes 8 to 15 of the result. The three decryptBlock variants each
 * interleave four-byte quarters of two input blocks in their own order. They process that input
 * and copy 32 bytes of CodecUtil's text form of the 16-byte output. Every call creates its own
 * CipherHelper, so calls share no state.
 */
package kr.co.welbenia.lib;

public abstract class DesHelper {

    public DesHelper() {
    }

    // 결과 블록의 뒤 8바이트를 outValue에 복사하고, 처리 결과 크기를 돌려준다.
    public static int computeMac(byte[] key, byte[] data, byte[] outValue) {
        // key and data become Strings with the platform default charset before encodeKey, so
        // non-ASCII bytes depend on that charset; outValue must have room for at least 8 bytes.
        CipherHelper cipher = new CipherHelper();
        int size = 0;

        byte encryptedKey[] = CodecUtil.encodeKey(new String(key));
        byte encryptedData[] = CodecUtil.encodeKey(new String(data));
        byte pszMac[] = new byte[17];
        // computeBlock is told to process 16 bytes, and its output goes into a 17-byte buffer,
        // which leaves one spare byte.
        size = cipher.computeBlock(encryptedKey, encryptedData, 16, pszMac);
        System.arraycopy(pszMac, 8, outValue, 0, 8);
        return size;
    }

    // 성공 시 32바이트 결과를 outValue에 복사하고 32, 실패 시 -1을 돌려준다.
    public static int decryptBlockA(byte[] key, byte[] first, byte[] second, byte[] outValue) {
        CipherHelper cipher = new CipherHelper();
        int rtnCode = 0;

        // The buffers are 17 bytes, but only 16 are used; zero-filling them first keeps unused
        // positions at 0. first and second must each hold at least 8 bytes.
        byte pszDecodeKey[] = new byte[17];
        byte pszDecodeReserved[] = new byte[17];
        CodecUtil.fill(pszDecodeKey, (byte) 0, 17);
        CodecUtil.fill(pszDecodeReserved, (byte) 0, 17);

        // 두 블록의 앞/뒤 4바이트를 교차 배치하여 16바이트 입력을 만든다.
        System.arraycopy(first, 0, pszDecodeKey, 0, 4);
        // In variant A the input order is first[0..3], second[4..7], first[4..7], second[0..3].
        System.arraycopy(second, 4, pszDecodeKey, 4, 4);
        System.arraycopy(first, 4, pszDecodeKey, 8, 4);
        System.arraycopy(second, 0, pszDecodeKey, 12, 4);
        // In variants A and B the key text goes through CodecUtil.decodeKey; decryptBlockC passes
        // key on as raw bytes.
        byte encryptedKey[] = CodecUtil.decodeKey(new String(key));

        int decryptedKeySize = cipher.processBlock(encryptedKey, pszDecodeKey, 16, pszDecodeReserved);
        // Only a processed size of exactly 16 is accepted. The text from toStringValue is copied
        // for 32 bytes, so outValue needs 32 bytes, and text shorter than 32 makes arraycopy
        // throw.
        if (decryptedKeySize == 16) {
            byte[] encoded = CodecUtil.toStringValue(pszDecodeReserved).getBytes();
            rtnCode = 32;
            System.arraycopy(encoded, 0, outValue, 0, 32);
        } else
            rtnCode = -1;

        return rtnCode;
    }

    /**
     * Same steps as decryptBlockA with the roles of the blocks swapped: the input is second[0..3],
     * first[4..7], second[4..7], first[0..3]. A and B on the same arrays therefore process
     * different inputs.
     */
    public static int decryptBlockB(byte[] key, byte[] first, byte[] second, byte[] outValue) {
        CipherHelper cipher = new CipherHelper();
        int rtnCode = 0;

        byte pszDecodeKey[] = new byte[17];
        byte pszDecodeReserved[] = new byte[17];
        CodecUtil.fill(pszDecodeKey, (byte) 0, 17);
        CodecUtil.fill(pszDecodeReserved, (byte) 0, 17);

        // 두 블록의 앞/뒤 4바이트를 교차 배치하여 16바이트 입력을 만든다.
        System.arraycopy(second, 0, pszDecodeKey, 0, 4);
        System.arraycopy(first, 4, pszDecodeKey, 4, 4);
        System.arraycopy(second, 4, pszDecodeKey, 8, 4);
        System.arraycopy(first, 0, pszDecodeKey, 12, 4);
        byte encryptedKey[] = CodecUtil.decodeKey(new String(key));

        int decryptedKeySize = cipher.processBlock(encryptedKey, pszDecodeKey, 16, pszDecodeReserved);
        if (decryptedKeySize == 16) {
            byte[] encoded = CodecUtil.toStringValue(pszDecodeReserved).getBytes();
            rtnCode = 32;
            System.arraycopy(encoded, 0, outValue, 0, 32);
        } else
            rtnCode = -1;

        return rtnCode;
    }

    // 키를 변환하지 않고 그대로 사용한다.
    public static int decryptBlockC(byte[] key, byte[] first, byte[] second, byte[] outValue) {
        CipherHelper cipher = new CipherHelper();
        int rtnCode = 0;

        byte pszDecodeKey[] = new byte[17];
        byte pszDecodeReserved[] = new byte[17];
        CodecUtil.fill(pszDecodeKey, (byte) 0, 17);
        CodecUtil.fill(pszDecodeReserved, (byte) 0, 17);

        // 두 블록의 앞/뒤 4바이트를 교차 배치하여 16바이트 입력을 만든다.
        System.arraycopy(second, 0, pszDecodeKey, 0, 4);
        // In variant C the input order is second[0..3], first[4..7], first[0..3], second[4..7], a
        // third order distinct from A and B.
        System.arraycopy(first, 4, pszDecodeKey, 4, 4);
        System.arraycopy(first, 0, pszDecodeKey, 8, 4);
        System.arraycopy(second, 4, pszDecodeKey, 12, 4);

        int decryptedKeySize = cipher.processBlock(key, pszDecodeKey, 16, pszDecodeReserved);
        if (decryptedKeySize == 16) {
            byte[] encoded = CodecUtil.toStringValue(pszDecodeReserved).getBytes();
            rtnCode = 32;
            System.arraycopy(encoded, 0, outValue, 0, 32);
        } else
            rtnCode = -1;

        return rtnCode;
    }

    /**
     * Turns a numeric result code into text through CodecUtil.errorText.
     */
    public static String describeError(final int errorCode) {
        return CodecUtil.errorText(errorCode);
    }

}
