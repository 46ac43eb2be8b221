package app.card.session;

import zalnoto.ZalnoToTerminal;
import zalnoto.CatPacket;

/**
 * Callbacks for payment requests sent to a ZalnoToTerminal.
 */
public interface PaymentCallbacks {
    void setReaderEnabled(boolean on);
    void onRequestAccepted(CatPacket packet, ZalnoToTerminal terminal);
    void onPaymentResult(CatPacket packet, ZalnoToTerminal terminal);
    void setListener(ResultListener resultListener);
    void onRequestFailed(CatPacket packet, ZalnoToTerminal terminal);
    void onTimeout(CatPacket packet, ZalnoToTerminal terminal);
    void onCancelled2(CatPacket packet, ZalnoToTerminal terminal);
}
