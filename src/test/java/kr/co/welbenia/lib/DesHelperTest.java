package kr.co.welbenia.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reader mutual authentication blocks: the reader encrypts a 16-byte value with the shared key and
 * sends it as two 8-byte halves in a crossed order; DesHelper.decryptBlockC/B/A put the halves back
 * and decrypt, giving the value as 32 hex characters, which is the key of the next step.
 */
@RunWith(RobolectricTestRunner.class)
public class DesHelperTest {
    private final CipherHelper cipher = new CipherHelper();

    /** What the reader sends: key-encrypted value, one 8-byte block at a time. */
    private byte[] encrypt(byte[] key, byte[] value) {
        byte[] out = new byte[16];
        for (int b = 0; b < 16; b += 8) {
            byte[] block = new byte[8];
            assertEquals(8, cipher.computeBlock(key, Arrays.copyOfRange(value, b, b + 8), 8, block));
            System.arraycopy(block, 0, out, b, 8);
        }
        return out;
    }

    private static byte[] cut(byte[] c, int... from) {
        byte[] half = new byte[8];
        System.arraycopy(c, from[0], half, 0, 4);
        System.arraycopy(c, from[1], half, 4, 4);
        return half;
    }

    private static byte[] hex(String s) {
        return CodecUtil.decodeKey(s);
    }

    @Test
    public void mutualAuthenticationChainRecoversEachValue() {
        byte[] dikn = "SIK0000000000001".getBytes(StandardCharsets.US_ASCII);
        String msk = "00112233445566778899AABBCCDDEEFF";
        String ask = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";
        String f3 = "A1B2C3D4E5F60718293A4B5C6D7E8F90";
        byte[] out1 = new byte[32], out2 = new byte[32], out3 = new byte[32];

        // C: key used as is; layout second[0..4] first[4..8] first[0..4] second[4..8]
        byte[] fromReader = encrypt(dikn, hex(msk));
        assertEquals(32, DesHelper.decryptBlockC(dikn, cut(fromReader, 8, 4), cut(fromReader, 0, 12), out1));
        assertEquals(msk, new String(out1, StandardCharsets.US_ASCII));

        // B: key is C's hex result; layout second[0..4] first[4..8] second[4..8] first[0..4]
        byte[] c = encrypt(hex(msk), hex(ask));
        assertEquals(32, DesHelper.decryptBlockB(out1, cut(c, 12, 4), cut(c, 0, 8), out2));
        assertEquals(ask, new String(out2, StandardCharsets.US_ASCII));

        // A: key is B's hex result; layout first[0..4] second[4..8] first[4..8] second[0..4]
        c = encrypt(hex(ask), hex(f3));
        assertEquals(32, DesHelper.decryptBlockA(out2, cut(c, 0, 8), cut(c, 12, 4), out3));
        assertEquals(f3, new String(out3, StandardCharsets.US_ASCII));

        // another reader key gives another value, which the caller's compare then rejects
        byte[] wrong = new byte[32];
        DesHelper.decryptBlockC("SIK0000000000002".getBytes(StandardCharsets.US_ASCII),
                cut(fromReader, 8, 4), cut(fromReader, 0, 12), wrong);
        assertNotEquals(msk, new String(wrong, StandardCharsets.US_ASCII));
    }

    @Test
    public void macIsTheLastBlockOfTheChainedEncryption() {
        String key = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";
        String data = "31323334353637383930414243444546";
        byte[] mac = new byte[8];
        assertEquals(16, DesHelper.computeMac(key.getBytes(), data.getBytes(), mac));

        byte[] d = hex(data);
        byte[] first = new byte[8];
        cipher.computeBlock(hex(key), Arrays.copyOf(d, 8), 8, first);
        byte[] chained = new byte[8];
        for (int i = 0; i < 8; i++) chained[i] = (byte) (first[i] ^ d[8 + i]);
        byte[] last = new byte[8];
        cipher.computeBlock(hex(key), chained, 8, last);
        assertArrayEquals(last, mac);

        byte[] other = new byte[8];
        DesHelper.computeMac(key.getBytes(), "31323334353637383930414243444547".getBytes(), other);
        assertNotEquals(Arrays.toString(mac), Arrays.toString(other));
    }
}
