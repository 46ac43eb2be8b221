package app.ble;

/**
 * Result of BluetoothPrinterManager.open: true when the BLE link came up, false when it failed,
 * timed out or was lost.
 */
public interface ConnectionCallback {
    void onConnectionResult(boolean connected);
}
