/*
 * Callback contract for connection state, raw received bytes and name/value info events.
 */
package bluetooth;

public interface BluetoothCallback {


    /**
     * 蓝牙连接成功
     */
    void onConnected();
    void onDataReceived(byte[] bytes);
    void onDisconnected();

    void onInfo(DataPair dataPair);
}
