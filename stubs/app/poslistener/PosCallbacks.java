// Stand-in for the POS terminal SDK's callback interfaces (vendor SDK, not served).
package app.poslistener;

public final class PosCallbacks {
    private PosCallbacks() {
    }

    /** Receives the bytes the POS terminal's built-in reader sends back. */
    public interface PosDataListener {
        void onDataReceived(byte[] data);
    }
}
