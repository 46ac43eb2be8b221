// Stand-in for the USB serial library's listener interfaces (felhr UsbSerial shape, not served).
package serialport;

public final class SerialListeners {
    private SerialListeners() {
    }

    public interface DataListener {
        void onDataReceived(byte[] data);
    }

    /** Connection state: true when the port is open and working. */
    public interface StateListener {
        void onStateChanged(boolean connected);
    }

    /** true when the port ran into an error (the device stopped answering). */
    public interface ErrorListener {
        void onErrorChanged(boolean error);
    }
}
