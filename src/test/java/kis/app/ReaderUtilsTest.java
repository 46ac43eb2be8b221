package kis.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reader framing of the payment manager (app.payment.CardReaderManager). */
@RunWith(RobolectricTestRunner.class)
public class ReaderUtilsTest {

    @Test
    public void batteryCheckRequestAndAnswerFrames() {
        // The request as requestBatteryLevel builds it: STX, CMD 39, LEN 0000 (decimal digits), LRC.
        String body = "02" + "39" + ReaderUtils.formatLength("");
        assertEquals("02390000", body);
        assertEquals("3B", ReaderUtils.lrcOfHex(body));
        assertArrayEquals(new byte[]{0x02, 0x39, 0x00, 0x00, 0x3B}, ReaderUtils.hexToBytes(body + "3b"));

        // The answer after the ACK: voltage "3.7", LRC 12.
        byte[] answer = {0x06, 0x02, 0x39, 0x00, 0x03, 0x33, 0x2E, 0x37, 0x12};
        assertEquals(Arrays.asList("06", "02390003332E3712"), ReaderUtils.parsePackets(answer));

        // A wrong LRC keeps only what came before; a length that is no decimal number gives null.
        answer[8] = 0x13;
        assertEquals(Arrays.asList("06"), ReaderUtils.parsePackets(answer));
        assertNull(ReaderUtils.parsePackets(new byte[]{0x02, 0x39, 0x00, 0x0A, 0x33, 0x2E, 0x37}));
    }

    @Test
    public void bluetoothNamesThatCountAsReaders() {
        assertTrue(ReaderUtils.isSupportedDevice(0, "KISBTR-1234"));
        assertTrue(ReaderUtils.isSupportedDevice(0, "C1IT_0001"));
        assertFalse(ReaderUtils.isSupportedDevice(0, "Galaxy Buds"));
        // Type 1: an SPP device only for the listed models.
        assertTrue(ReaderUtils.isSupportedDevice(1, "SPP-R210"));
        assertFalse(ReaderUtils.isSupportedDevice(1, "SPP-R300"));
        assertTrue(ReaderUtils.isSupportedDevice(1, "KIS-BTPR01"));
        assertFalse(ReaderUtils.isSupportedDevice(1, "KISBTR-1234"));
        assertFalse(ReaderUtils.isSupportedDevice(2, "KISBTR-1234"));
    }
}
