/*
 * Receives reply bytes from the printer on the main thread.
 */
package app.ble;

public interface PrintCallback {
   void onData(byte[] data);
}
