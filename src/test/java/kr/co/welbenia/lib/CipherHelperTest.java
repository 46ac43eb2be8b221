package kr.co.welbenia.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Message encryption of CipherHelper: SEED (merchant key) round trip, pass-through protocols, error codes. */
@RunWith(RobolectricTestRunner.class)
public class CipherHelperTest {
    private final CipherHelper cipher = new CipherHelper();

    @Test
    public void seedMessagesRoundTripWithTheMerchantKey() {
        byte[] message = "D1 0000 1004 5000 승인".getBytes(StandardCharsets.UTF_8);
        byte[] sent = new byte[256];
        int n = cipher.encrypt(Define.SPEC_CRYPT_SEED, "123456", message, message.length, 0, sent);
        assertEquals(0, n % 16);
        assertNotEquals(Arrays.toString(message), Arrays.toString(Arrays.copyOf(sent, message.length)));

        byte[] back = new byte[256];
        assertEquals(message.length, cipher.decrypt(Define.SPEC_CRYPT_SEED, "123456", sent, n, back));
        assertArrayEquals(message, Arrays.copyOf(back, message.length));

        // another merchant key does not decrypt it; a cut message is a decrypt error too
        assertEquals(-15, cipher.decrypt(Define.SPEC_CRYPT_SEED, "654321", sent, n, back));
        assertEquals(-15, cipher.decrypt(Define.SPEC_CRYPT_SEED, "123456", sent, n - 1, back));
    }

    @Test
    public void otherProtocolsPassTheMessageAndBadInputHasItsCode() {
        byte[] message = "PLAIN".getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[16];
        for (int protocol : new int[]{Define.SPEC_CRYPT_NORMAL, Define.SPEC_CRYPT_TLS12, Define.SPEC_CRYPT_TLS12_MVI}) {
            assertEquals(5, cipher.encrypt(protocol, "", message, 5, 0, out));
            assertArrayEquals(message, Arrays.copyOf(out, 5));
            assertEquals(5, cipher.decrypt(protocol, "", message, 5, out));
        }
        assertEquals(-1, cipher.encrypt(4, "k", message, 5, 0, out));
        assertEquals(-1, cipher.decrypt(-1, "k", message, 5, out));
        assertEquals(-2, cipher.encrypt(Define.SPEC_CRYPT_SEED, "k", message, 6, 0, out));
        assertEquals(-2, cipher.encrypt(Define.SPEC_CRYPT_SEED, null, message, 5, 0, out));
        assertEquals(-16, cipher.decrypt(Define.SPEC_CRYPT_SEED, "k", message, 0, out));
        assertEquals(-14, cipher.decrypt(Define.SPEC_CRYPT_SEED, null, new byte[16], 16, out));
    }
}
