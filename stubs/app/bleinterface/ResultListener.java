// Stand-in for the BLE printer/reader SDK's result listener (vendor SDK, not served): link state
// (0 disconnected, 1 connecting, 2 connected) and bytes notified by the device.
package app.bleinterface;

public interface ResultListener {
    void onStateChanged(int state);

    void onBytesReceived(byte[] data);
}
