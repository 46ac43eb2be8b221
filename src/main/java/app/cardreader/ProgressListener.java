/*
 * Declares the callbacks a card-reader flow reports through: text events that each carry an
 * endCancel flag, a final completion with reply code and message, discovered device info, raw
 * typed data, and lifecycle signals.
 */
package app.cardreader;

import device.DiscoveredDevice;

public interface ProgressListener {

    void onFailed(boolean endCancel, String msg);
    void onNotice(boolean endCancel, String msg);
    void onResult(boolean endCancel, String msg);
    void onReply(boolean endCancel, String msg);
    void onWarning(boolean endCancel, String msg);
    void onCompleted(boolean success, boolean manualEntry, String replyCode, String replyMessage);

    void onCardInfo(DiscoveredDevice result);
    void onData(int type, byte[] raw);
    void onReset();
    void onDone();
    void onStart();
}
