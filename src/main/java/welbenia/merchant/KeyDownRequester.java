/*
 * Runs a VanClient exchange for a client and spec the caller has prepared, on a background thread,
 * and reports a result code on the Android main thread. On success the handler parses the response
 * into the spec when the code is 0; any thrown error reaches the callback as 9999. The singleton
 * keeps only the latest subscription.
 */
package welbenia.merchant;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import kr.co.welbenia.lib.WelbeniaSpec;
import kr.co.welbenia.lib.VanClient;

import logging.Logger2;

/**
 * Requester for key down
 */
@SuppressWarnings({"SpellCheckingInspection", "UnusedReturnValue", "ResultOfMethodCallIgnored"})
public class KeyDownRequester {

    private static final KeyDownRequester INSTANCE = new KeyDownRequester();
    private Disposable subscription;

    private KeyDownRequester() {
    }

    public static KeyDownRequester getInstance() {
        return INSTANCE;
    }

    public interface KeyDownCallback {
        void onKeyDown(int resultCode, VanClient client, WelbeniaSpec spec);
    }

    private void handleKeyDown(WelbeniaSpec spec, VanClient client, KeyDownCallback callback, Integer resultCode) {
        Logger2.log("requestKeyDown");
        // The response is parsed into spec only on 0, and the parse result becomes the code; other
        // codes reach the callback with spec untouched.
        if (resultCode == 0) resultCode = spec.GetResSpec(client.responseData, client.responseLength);
        callback.onKeyDown(resultCode, client, spec);
        if (subscription != null && subscription.isDisposed()) subscription = null;
    }

    private void handleKeyDownError(KeyDownCallback callback, VanClient client, WelbeniaSpec spec, Throwable e) {
        // Errors thrown by execute become the fixed code 9999, and the same client and spec are
        // passed back to the caller.
        callback.onKeyDown(9999, client, spec);
        if (subscription != null && subscription.isDisposed()) subscription = null;
    }

    // The caller fills client and spec before calling; both success and error results reach the
    // callback on the main thread.
    public void requestKeyDown(VanClient client, WelbeniaSpec spec, KeyDownCallback callback) {
        subscription = Single
                .fromCallable(client::execute)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> handleKeyDown(spec, client, callback, (Integer) result),
                        error -> handleKeyDownError(callback, client, spec, (Throwable) error)
                );
    }
}
