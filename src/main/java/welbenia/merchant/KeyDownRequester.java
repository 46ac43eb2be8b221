package welbenia.merchant;

import async.AsyncCall;
import background.Background;
import mainthread.MainThread;
import subscription.Subscription;

import kr.co.welbenia.lib.WelbeniaSpec;
import kr.co.welbenia.lib.a_2;

import logging.Logger2;

/**
 * Requester for key down
 */
@SuppressWarnings({"SpellCheckingInspection", "UnusedReturnValue", "ResultOfMethodCallIgnored"})
public class KeyDownRequester {

    private static final KeyDownRequester INSTANCE = new KeyDownRequester();
    private Subscription subscription;

    private KeyDownRequester() {
    }

    public static KeyDownRequester getInstance() {
        return INSTANCE;
    }

    public interface KeyDownCallback {
        void onKeyDown(int resultCode, a_2 client, WelbeniaSpec spec);
    }

    private void handleKeyDown(WelbeniaSpec spec, a_2 client, KeyDownCallback callback, Integer resultCode) {
        Logger2.log("requestKeyDown");
        // The response is parsed into spec only on 0; other codes reach the callback with spec
        // untouched.
        if (resultCode == 0) spec.GetResSpec(client.h, client.i);
        callback.onKeyDown(resultCode, client, spec);
        subscription.cancel();
    }

    private void handleKeyDownError(KeyDownCallback callback, a_2 client, WelbeniaSpec spec, Throwable e) {
        // 9999 reports an exception from the background call through the same callback signature.
        callback.onKeyDown(9999, client, spec);
        subscription.cancel();
    }

    public void requestKeyDown(a_2 client, WelbeniaSpec spec, KeyDownCallback callback) {
        // client::f runs on a background thread; the result and error handlers both run on the
        // main thread.
        subscription = AsyncCall
                .fromCallable(client::f)
                .runOn(Background.scheduler())
                .deliverOn(MainThread.scheduler())
                .subscribe(
                        result -> handleKeyDown(spec, client, callback, (Integer) result),
                        error -> handleKeyDownError(callback, client, spec, (Throwable) error)
                );
    }
}
