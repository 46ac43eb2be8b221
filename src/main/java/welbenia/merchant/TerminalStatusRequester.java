package welbenia.merchant;

import async.AsyncCall;
import background.Background;
import mainthread.MainThread;
import subscription.Subscription;

import kr.co.welbenia.lib.WelbeniaSpec;
import kr.co.welbenia.lib.a_2;

import logging.Logger2;

/**
 * Terminal Status를 요청하는 역할 담당
 */
@SuppressWarnings({"SpellCheckingInspection", "UnusedReturnValue", "ResultOfMethodCallIgnored"})
public class TerminalStatusRequester {

    private static final TerminalStatusRequester INSTANCE = new TerminalStatusRequester();

    // Holds only the latest request.
    private Subscription subscription;

    private TerminalStatusRequester() {
    }

    public static TerminalStatusRequester getInstance() {
        return INSTANCE;
    }

    public interface StatusCallback {
        void onResult(int resultCode, a_2 client, WelbeniaSpec spec);
    }

    private void handleResult(WelbeniaSpec spec, a_2 client, StatusCallback callback, Integer resultCode) {
        // On 0 the response is parsed, and its code replaces the send result, so the callback sees
        // the parse outcome.
        if (resultCode == 0) resultCode = spec.GetResSpec(client.h, client.i);
        Logger2.log("resultCode : %s", resultCode);
        callback.onResult(resultCode, client, spec);
        subscription.cancel();
    }

    private void handleError(StatusCallback callback, a_2 client, WelbeniaSpec spec, Throwable e) {
        Logger2.error(e);
        // Any exception is logged and reported as 9999 with the caller's client and spec.
        callback.onResult(9999, client, spec);
        subscription.cancel();
    }

    public void requestStatus(a_2 client, WelbeniaSpec spec, StatusCallback callback) {
        // The send runs on a background thread; the handlers run on the main thread, and each
        // cancels the subscription.
        subscription = AsyncCall
                .fromCallable(client::f)
                .runOn(Background.scheduler())
                .deliverOn(MainThread.scheduler())
                .subscribe(
                        result -> handleResult(spec, client, callback, (Integer) result),
                        error -> handleError(callback, client, spec, (Throwable) error)
                );
    }
}
