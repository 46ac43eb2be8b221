/*
 * Asks a printer connector for a numeric value, named by a tag, on an IO thread and hands the
 * integer to a ValueCallback on the main thread. Success and error both go through deliver, and
 * each handler then disposes its own subscription.
 */
package welbenia.merchant;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import printer.PrinterConnector;

/**
 * Requester for Numeric Value
 */
@SuppressWarnings({"SpellCheckingInspection", "UnusedReturnValue", "ResultOfMethodCallIgnored"})
public class ValueRequester {

    private static final ValueRequester INSTANCE = new ValueRequester();
    private Disposable subscription;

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

    // A null value fails when it is unboxed to int, so the catch reports -1; the error path relies
    // on this by passing null. If the callback itself throws, it is called a second time with -1.
    private void deliver(ValueCallback callback, Integer value) {
        try {
            callback.onResult(value);
        } catch (Exception ignored) {
            callback.onResult(-1);
        }
    }

    public void request(PrinterConnector connector, String tag, ValueCallback callback) {
        Disposable[] own = new Disposable[1];
        own[0] = Single
                .fromCallable(() -> fetchValue(connector, tag))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    deliver(callback, (Integer) result);
                    own[0].dispose();
                }, error -> {
                    deliver(callback, null);
                    own[0].dispose();
                });
        subscription = own[0];
    }
}
