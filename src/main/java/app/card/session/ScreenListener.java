/*
 * ReaderFlowController's finishScreen calls onSuccess with the packet or onError with a code.
 */
package app.card.session;

import app.data.PosPacket;

public interface ScreenListener {
    void onSuccess(PosPacket result);
    void onError(String errCode);
    void onPartialResult(PosPacket result, String message);
}
