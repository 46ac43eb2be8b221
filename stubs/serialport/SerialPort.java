// Stand-in for the USB serial library's device class as imported under serialport.* (felhr
// UsbSerial shape, not served): the serial.* port with state and error listeners.
package serialport;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import serial.UsbCdcEngine;

public class SerialPort extends serial.SerialPort {
    private volatile SerialListeners.StateListener stateListener;
    private volatile SerialListeners.ErrorListener errorListener;

    protected SerialPort(UsbCdcEngine engine) {
        super(engine);
        engine.setFailure(() -> {
            SerialListeners.ErrorListener e = errorListener;
            if (e != null) {
                e.onErrorChanged(true);
            }
            SerialListeners.StateListener s = stateListener;
            if (s != null) {
                s.onStateChanged(false);
            }
        });
    }

    /** A port for the device (CdcSerialPort for CDC-class devices), or null when no driver fits. */
    public static SerialPort create(UsbDevice device, UsbDeviceConnection connection) {
        UsbCdcEngine engine = UsbCdcEngine.find(device, connection);
        if (engine == null) {
            return null;
        }
        return engine.isCdc() ? new CdcSerialPort(engine) : new SerialPort(engine);
    }

    /** "vid:pid" in hex and the kind of driver. */
    public String getDeviceInfo(int vendorId, int productId) {
        return String.format("%04X:%04X %s", vendorId, productId, engine.isCdc() ? "CDC" : "bulk");
    }

    @Override
    public boolean open() {
        boolean ok = engine.open();
        SerialListeners.StateListener s = stateListener;
        if (ok && s != null) {
            s.onStateChanged(true);
        }
        return ok;
    }

    @Override
    public void close() {
        boolean wasOpen = engine.isOpen();
        engine.close();
        SerialListeners.StateListener s = stateListener;
        if (wasOpen && s != null) {
            s.onStateChanged(false);
        }
    }

    public void setDataListener(SerialListeners.DataListener listener) {
        engine.setReader(listener == null ? null : listener::onDataReceived);
    }

    public void setStateListener(SerialListeners.StateListener listener) {
        this.stateListener = listener;
    }

    public void setErrorListener(SerialListeners.ErrorListener listener) {
        this.errorListener = listener;
    }
}
