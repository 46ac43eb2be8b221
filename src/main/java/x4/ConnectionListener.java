package x4;

/**
 * Listener of bluetooth.BluetoothConnector: state changes (0 connected, -2 disconnected, with a
 * text) and the bytes received from the device.
 */
public interface ConnectionListener {
    void onStateChanged(int state, String message);

    void onDataReceived(byte[] data);
}
