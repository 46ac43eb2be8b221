package app.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Receipt printing (ESC/POS) over the shared Bluetooth SPP link to a printer. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPrinterTest {
    private static final String PRINTER = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void disconnect() {
        new BluetoothLink(app).disconnect(PRINTER);
    }

    /** Bytes the printer has received so far. */
    private static byte[] drain(InputStream sink, int expected) throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 3000;
        while (got.size() < expected && System.currentTimeMillis() < end) {
            if (sink.available() > 0) got.write(sink.read());
            else SystemClock.sleep(10);
        }
        return got.toByteArray();
    }

    @Test
    public void textIsPrintedOnTheConnectedPrinter() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER);
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        InputStream sink = shadowOf(socket).getOutputStreamSink();

        new BluetoothLink(app).connect(PRINTER, 1, new Handler(Looper.getMainLooper()));
        // a real wait: the link connects on its own thread, and SystemClock.sleep only moves
        // Robolectric's clock
        for (int i = 0; i < 300 && BluetoothLink.getState() != BluetoothLink.STATE_CONNECTED; i++) {
            Thread.sleep(10);
        }
        assertEquals(BluetoothLink.STATE_CONNECTED, BluetoothLink.getState());

        ReceiptPrinter receipt = new ReceiptPrinter(app);
        // centred, font 0, size 0x11, bold + single underline
        assertTrue(receipt.printText((byte) 0, (byte) 0x11, (byte) 1, 0x01 | 0x02, "합계 1004", true));
        byte[] text = "합계 1004".getBytes("ksc5601");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[]{0x1B, 'a', 1, 0x1B, 'M', 0, 0x1D, '!', 0x11,
                0x1B, 'E', 1, 0x1B, '-', '1', 0x1D, 'B', 0});
        expected.write(text);
        expected.write(new byte[]{0x1B, 'a', 48, 0x0D, 0x0A});
        assertArrayEquals(expected.toByteArray(), drain(sink, expected.size()));

        assertTrue(receipt.feedLines(2));
        assertTrue(receipt.sendSpecialCommand());
        assertArrayEquals(new byte[]{0x0D, 0x0A, 0x0D, 0x0A, 0x1C, 'm'}, drain(sink, 6));
    }

    @Test
    public void nothingIsPrintedWithoutAConnection() {
        ReceiptPrinter receipt = new ReceiptPrinter(app);
        assertEquals(BluetoothLink.STATE_NONE, BluetoothLink.getState());
        assertFalse(receipt.printText((byte) 0, (byte) 0, (byte) 0, 0, "X", false));
        assertFalse(receipt.feedLines(1));
        assertFalse(receipt.sendSpecialCommand());
    }
}
