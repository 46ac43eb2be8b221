/*
 * Runs a printer write off the main thread: execute wraps sendPayload in an RxJava Single
 * subscribed on the io scheduler and delivers the outcome to onSuccess or onFailure on the Android
 * main thread. The single shared instance stores only the latest subscription, so each execute
 * call replaces the Disposable that both callbacks check.
 */
package app.cardreader;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import printer.PrinterConnector;
import logging.Logger2;

public class AsyncRunner {

    private static final AsyncRunner instance = new AsyncRunner();
    private Disposable subscription;

    private AsyncRunner(){
    }

    public static AsyncRunner getInstance() {
        return instance;
    }

    private static String sendPayload(PrinterConnector connector, byte[] data) {
        connector.write(data);
        // A non-null value must be returned, because RxJava 3 treats a null from fromCallable as
        // an error; the write's own outcome is not passed on.
        return "";
    }

    private void onSuccess(Object data) {
        if(subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    private void onFailure(Throwable err){
        Logger2.error(err);

        if(subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    // 데이터를 비동기로 전송하고, 끝나면 구독을 정리한다
    public void execute(PrinterConnector connector, byte[] data) {

        AsyncRunner runner = this;

        subscription = Single.fromCallable(

                () -> sendPayload(connector, data)

        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> runner.onSuccess(result),
                        err -> runner.onFailure((Throwable) err)
                );
    }
}
