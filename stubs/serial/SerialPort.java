// Stand-in for the USB serial library's device class (felhr UsbSerial shape, not served): the
// members the app calls, backed by the CDC-ACM driver in UsbCdcEngine.
package serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class SerialPort {
    protected final UsbCdcEngine engine;

    protected SerialPort(UsbCdcEngine engine) {
        this.engine = engine;
    }

    /** A port for the device, or null when no driver fits it. */
    public static SerialPort create(UsbDevice device, UsbDeviceConnection connection) {
        UsbCdcEngine engine = UsbCdcEngine.find(device, connection);
        return engine == null ? null : new SerialPort(engine);
    }

    public boolean open() {
        return engine.open();
    }

    public void close() {
        engine.close();
    }

    public int write(byte[] data) {
        return engine.write(data);
    }

    public void setBaudRate(int baudRate) {
        engine.setBaudRate(baudRate);
    }

    public void setDataBits(int dataBits) {
        engine.setDataBits(dataBits);
    }

    public void setStopBits(int stopBits) {
        engine.setStopBits(stopBits);
    }

    public void setParity(int parity) {
        engine.setParity(parity);
    }

    public void setFlowControl(int flowControl) {
        engine.setFlowControl(flowControl);
    }

    public void setDataListener(SerialDataListener listener) {
        engine.setReader(listener == null ? null : listener::onDataReceived);
    }
}
