/*
 * Declares session hooks: five outcome methods receive the CatPacket and the CatTerminal it
 * concerns, setListener registers a ResultListener, and setReaderEnabled takes an on/off flag.
 */
package app.card.session;

import terminal.CatTerminal;
import zalnoto.CatPacket;

/**
 * Callbacks for payment requests sent to a CatTerminal.
 */
public interface PaymentCallbacks {
    void setReaderEnabled(boolean on);
    void onRequestAccepted(CatPacket packet, CatTerminal terminal);
    void onPaymentResult(CatPacket packet, CatTerminal terminal);
    void setListener(ResultListener resultListener);
    void onRequestFailed(CatPacket packet, CatTerminal terminal);
    void onTimeout(CatPacket packet, CatTerminal terminal);
    void onCancelled2(CatPacket packet, CatTerminal terminal);
}
