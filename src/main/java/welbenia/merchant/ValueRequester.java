package welbenia.merchant;

import async.AsyncCall;
import background.Background;
import mainthread.MainThread;
import subscription.Subscription;

import printer.PrinterConnector;

/**
 * Requester for Numeric Value
 */
@SuppressWarnings({"SpellCheckingInspection", "UnusedReturnValue", "ResultOfMethodCallIgnored"})
public class ValueRequester {

    private static final ValueRequester INSTANCE = new ValueRequester();
    // Holds only the latest request; each new request replaces it.
    private Subscription subscription;

    private ValueRequester() {
    }

    public static ValueRequester getInstance() {
        return INSTANCE;
    }

    public interface ValueCallback {
        void onResult(int value);
    }

    private static Integer fetchValue(PrinterConnector connector, String tag) {
        return connector.requestValue(tag);
    }

    // Runs on the main thread. A null value fails unboxing, and a callback that throws is called
    // once more, so the callback then receives -1.
    private void deliver(ValueCallback callback, Integer value) {
        try {
            callback.onResult(value);
        } catch (Exception ignored) {
            callback.onResult(-1);
        }
        // Cancelled after delivery, whichever path was taken.
        subscription.cancel();
    }

    public void request(PrinterConnector connector, String tag, ValueCallback callback) {
        subscription = AsyncCall
                .fromCallable(() -> fetchValue(connector, tag))
                .runOn(Background.scheduler())
                .deliverOn(MainThread.scheduler())
                .subscribe(result -> deliver(callback, (Integer) result));
    }
}
