/*
 * Writes a byte array to a printer connector away from the main thread, through one shared
 * singleton. send wraps the blocking write in a Single that runs on the RxJava IO scheduler and
 * delivers to the Android main thread, where errors are logged through Logger2. Each send
 * overwrites the single subscription field.
 */
package welbenia.merchant;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import logging.Logger2;

import printer.PrinterConnector;

/**
 * 데이터 전송 담당 클래스
 */
@SuppressWarnings({"SpellCheckingInspection", "UnusedReturnValue", "ResultOfMethodCallIgnored"})
public class DataSender {

    private static final DataSender INSTANCE = new DataSender();

    private Disposable subscription;

    private DataSender() {
    }

    public static DataSender getInstance() {
        return INSTANCE;
    }

    // Returns an empty string only so the write can serve as a Callable feeding a Single; nothing
    // reads the value.
    private static String writeBytes(PrinterConnector connector, byte[] bytes) {
        connector.write(bytes);
        return "";
    }

    private void onSent(Object o) {
        if (subscription.isDisposed()) subscription.dispose();
    }

    private void onSendError(Throwable e) {
        Logger2.error(e);
        if (subscription.isDisposed()) subscription.dispose();
    }

    public void send(PrinterConnector connector, byte[] bytes) {
        subscription = Single
                .fromCallable(() -> writeBytes(connector, bytes))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> onSent(result),
                        error -> onSendError((Throwable) error)
                );
    }
}
