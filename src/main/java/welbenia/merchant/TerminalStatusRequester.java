/*
 * Sends a VanClient request the caller has prepared, away from the main thread, and reports the
 * outcome to a StatusCallback on the main thread. On a 0 result the response is parsed into the
 * spec and the parse code replaces the result; thrown errors are logged and reported as 9999.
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
 * Terminal Status를 요청하는 역할 담당
 */
@SuppressWarnings({"SpellCheckingInspection", "UnusedReturnValue", "ResultOfMethodCallIgnored"})
public class TerminalStatusRequester {

    private static final TerminalStatusRequester INSTANCE = new TerminalStatusRequester();

    private Disposable subscription;

    private TerminalStatusRequester() {
    }

    public static TerminalStatusRequester getInstance() {
        return INSTANCE;
    }

    public interface StatusCallback {
        void onResult(int resultCode, VanClient client, WelbeniaSpec spec);
    }

    // The callback receives the same client and spec, so when the code it gets is 0 it can read
    // the parsed outputs from spec.
    private void handleResult(WelbeniaSpec spec, VanClient client, StatusCallback callback, Integer resultCode) {
        if (resultCode == 0) resultCode = spec.GetResSpec(client.responseData, client.responseLength);
        Logger2.log("resultCode : %s", resultCode);
        callback.onResult(resultCode, client, spec);
    }

    private void handleError(StatusCallback callback, VanClient client, WelbeniaSpec spec, Throwable e) {
        Logger2.error(e);
        callback.onResult(9999, client, spec);
    }

    public void requestStatus(VanClient client, WelbeniaSpec spec, StatusCallback callback) {
        // The send runs on a background thread; the handlers run on the main thread, and each
        // cancels its own subscription.
        final Disposable[] current = new Disposable[1];
        // The new disposable goes into both the local array and the shared field; the handlers
        // dispose through the array, so a later requestStatus call that overwrites the field
        // cannot make an earlier handler dispose the wrong subscription.
        current[0] = subscription = Single
                .fromCallable(client::execute)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            handleResult(spec, client, callback, (Integer) result);
                            current[0].dispose();
                        },
                        error -> {
                            handleError(callback, client, spec, (Throwable) error);
                            current[0].dispose();
                        }
                );
    }
}
