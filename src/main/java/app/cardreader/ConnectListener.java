/*
 * Countdown listener for the card prompt; both its timeout and cancel handlers are empty.
 */
package app.cardreader;

class ConnectListener implements ImmersiveModeHelper.CountdownListener {
    final CardReader cardReader;
    ConnectListener(CardReader cardReader) {
        this.cardReader = cardReader;
    }
    @Override public void onTimeout() {

    }

    @Override
    public void onCancel() {

    }
}
