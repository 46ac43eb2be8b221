// Stand-in for the USB serial library (felhr UsbSerial's shape, imported here as serial.* and
// serialport.*; not served). This is its working core: a USB CDC-ACM driver on the platform USB
// host API. It claims the device's data interface (bulk IN/OUT; and the control interface when
// there is one), sets the line coding with the CDC SET_LINE_CODING request, reads the bulk IN
// endpoint on a thread of its own and hands every chunk to the reader, and writes with bulk OUT
// transfers. Devices without a bulk IN/OUT pair are not supported (create returns null).
package serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;

public final class UsbCdcEngine {
    /** Receives the bytes read from the device. */
    public interface Reader {
        void onBytes(byte[] data);
    }

    /** Told when the read loop ends because the device stopped answering. */
    public interface Failure {
        void onFailure();
    }

    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int REQTYPE_HOST_TO_INTERFACE = 0x21;
    private static final int TIMEOUT_MS = 1000;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private final UsbInterface controlInterface;
    private final UsbInterface dataInterface;
    private final UsbEndpoint in;
    private final UsbEndpoint out;

    private int baudRate = 9600;
    private int dataBits = 8;
    private int stopBits = 1;   // 1, 2, or 3 = 1.5
    private int parity = 0;     // 0 none, 1 odd, 2 even, 3 mark, 4 space
    private int flowControl = 0;

    private volatile boolean opened;
    private Thread readThread;
    private volatile Reader reader;
    private volatile Failure failure;

    private UsbCdcEngine(UsbDevice device, UsbDeviceConnection connection, UsbInterface control,
                         UsbInterface data, UsbEndpoint in, UsbEndpoint out) {
        this.device = device;
        this.connection = connection;
        this.controlInterface = control;
        this.dataInterface = data;
        this.in = in;
        this.out = out;
    }

    /** An engine for the device, or null when it has no bulk IN/OUT interface. */
    public static UsbCdcEngine find(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null) {
            return null;
        }
        UsbInterface control = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                control = intf;
            }
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint bulkIn = null;
            UsbEndpoint bulkOut = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    bulkIn = ep;
                } else {
                    bulkOut = ep;
                }
            }
            if (bulkIn != null && bulkOut != null) {
                return new UsbCdcEngine(device, connection, control, intf, bulkIn, bulkOut);
            }
        }
        return null;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public boolean isCdc() {
        return dataInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA;
    }

    public synchronized boolean open() {
        if (opened) {
            return true;
        }
        if (controlInterface != null && !connection.claimInterface(controlInterface, true)) {
            return false;
        }
        if (!connection.claimInterface(dataInterface, true)) {
            return false;
        }
        opened = true;
        applyLineCoding();
        applyControlLines();
        readThread = new Thread(this::readLoop, "usb-serial-read");
        readThread.start();
        return true;
    }

    public synchronized void close() {
        opened = false;
        if (controlInterface != null) {
            connection.releaseInterface(controlInterface);
        }
        connection.releaseInterface(dataInterface);
        connection.close();
        readThread = null;
    }

    public boolean isOpen() {
        return opened;
    }

    public int write(byte[] data) {
        if (!opened || data == null) {
            return -1;
        }
        int sent = 0;
        int packet = Math.max(out.getMaxPacketSize(), 1);
        while (sent < data.length) {
            int len = Math.min(packet, data.length - sent);
            byte[] chunk = Arrays.copyOfRange(data, sent, sent + len);
            int n = connection.bulkTransfer(out, chunk, len, TIMEOUT_MS);
            if (n < 0) {
                return sent == 0 ? -1 : sent;
            }
            sent += n;
        }
        return sent;
    }

    public void setReader(Reader reader) {
        this.reader = reader;
    }

    public void setFailure(Failure failure) {
        this.failure = failure;
    }

    public synchronized void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        applyLineCoding();
    }

    public synchronized void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        applyLineCoding();
    }

    public synchronized void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        applyLineCoding();
    }

    public synchronized void setParity(int parity) {
        this.parity = parity;
        applyLineCoding();
    }

    public synchronized void setFlowControl(int flowControl) {
        this.flowControl = flowControl;
        applyControlLines();
    }

    private void applyLineCoding() {
        if (!opened || controlInterface == null) {
            return;
        }
        // CDC line coding: dwDTERate (LE), bCharFormat (0 = 1, 1 = 1.5, 2 = 2 stop bits),
        // bParityType (0 none, 1 odd, 2 even, 3 mark, 4 space), bDataBits.
        int charFormat = stopBits == 2 ? 2 : (stopBits == 3 ? 1 : 0);
        byte[] coding = {
                (byte) (baudRate & 0xFF), (byte) ((baudRate >> 8) & 0xFF),
                (byte) ((baudRate >> 16) & 0xFF), (byte) ((baudRate >> 24) & 0xFF),
                (byte) charFormat, (byte) parity, (byte) dataBits
        };
        connection.controlTransfer(REQTYPE_HOST_TO_INTERFACE, SET_LINE_CODING, 0,
                controlInterface.getId(), coding, coding.length, TIMEOUT_MS);
    }

    private void applyControlLines() {
        if (!opened || controlInterface == null) {
            return;
        }
        // DTR always on; RTS on unless hardware flow control leaves it to the line.
        int value = 0x01 | (flowControl == 1 ? 0 : 0x02);
        connection.controlTransfer(REQTYPE_HOST_TO_INTERFACE, SET_CONTROL_LINE_STATE, value,
                controlInterface.getId(), null, 0, TIMEOUT_MS);
    }

    private void readLoop() {
        byte[] buffer = new byte[Math.max(in.getMaxPacketSize(), 64) * 4];
        int errors = 0;
        while (opened) {
            int n = connection.bulkTransfer(in, buffer, buffer.length, 200);
            if (n > 0) {
                errors = 0;
                Reader r = reader;
                if (r != null) {
                    r.onBytes(Arrays.copyOf(buffer, n));
                }
            } else if (n < 0) {
                // -1 is also returned for a plain timeout; only a long run of failures while
                // the device is gone ends the loop.
                if (++errors > 50 && !deviceAttached()) {
                    Failure f = failure;
                    if (f != null) {
                        f.onFailure();
                    }
                    break;
                }
            }
        }
    }

    private boolean deviceAttached() {
        return connection.getFileDescriptor() >= 0;
    }
}
