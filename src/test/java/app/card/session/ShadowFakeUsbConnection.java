package app.card.session;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Test-side USB connection to a device model ({@link #peer}): bulk OUT transfers go to the device,
 * bulk IN transfers return what it sent back (Robolectric's own shadow sends both directions to one
 * outgoing pipe, so it cannot carry a device's answers).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowFakeUsbConnection extends ShadowUsbDeviceConnection {
    /** A device behind the USB port: takes the bytes the app writes, returns the chunks it answers. */
    interface Peer {
        List<byte[]> write(byte[] bytes);
    }

    static volatile Peer peer;
    private static final LinkedBlockingQueue<byte[]> fromDevice = new LinkedBlockingQueue<>();

    static void attach(Peer device) {
        fromDevice.clear();
        peer = device;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            try {
                byte[] chunk = fromDevice.poll(timeout, TimeUnit.MILLISECONDS);
                if (chunk == null) return 0;
                int n = Math.min(chunk.length, length);
                System.arraycopy(chunk, 0, buffer, offset, n);
                return n;
            } catch (InterruptedException e) {
                return -1;
            }
        }
        Peer device = peer;
        if (device != null) {
            fromDevice.addAll(device.write(Arrays.copyOfRange(buffer, offset, offset + length)));
        }
        return length;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
