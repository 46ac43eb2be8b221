/*
 * Declares the callbacks a card-reader session receives: a readiness query, start and cancel
 * commands, and transaction, card, PIN, signature, authorization, retry, timeout and completion
 * events, most carrying the PosPacket being processed.
 */
package app.card.session;

import app.data.PosPacket;

import android.content.Intent;

public interface CardReaderCallback {

    boolean isReady();

    void onCancelCommand(boolean immediate);

    void onStartCommand();

    void onTransactionStart(PosPacket packet);

    void onTransactionError(PosPacket packet, int reason);

    void onTransactionEnd(PosPacket packet);

    void onReaderInfo(ScreenListener listener);

    void onActivityResult(boolean success, Intent data);

    void onCardInserted(PosPacket packet);

    void onReset();

    void onCardRead(PosPacket packet);

    void onPinRequest(PosPacket packet);

    void onSignature(PosPacket packet);

    void onCardRemoved(PosPacket packet);

    void onDetach();

    void onAuthorized(PosPacket packet);

    void onRetry(PosPacket packet);

    void onTimeout(PosPacket packet);

    void onComplete(PosPacket packet);

    void onFailure(PosPacket packet);

    /**
     * Screen phases a reader can be in; CardReaderBase keeps the current one in its screenState
     * field.
     */
    enum ScreenState {
        SCR_INIT, SCR_CARD, SCR_CASHIC, SCR_DEFAULT
    }
}
