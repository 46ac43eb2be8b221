// Stand-in for the USB serial library's read callback (felhr UsbSerial shape, not served).
package serial;

public interface SerialDataListener {
    void onDataReceived(byte[] data);
}
