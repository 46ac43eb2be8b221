package welbenia.merchant;

import async.AsyncCall;
import background.Background;
import mainthread.MainThread;
import subscription.Subscription;

import logging.Logger2;

import printer.PrinterConnector;

/**
 * 데이터 전송 담당 클래스
 */
@SuppressWarnings({"SpellCheckingInspection", "UnusedReturnValue", "ResultOfMethodCallIgnored"})
public class DataSender {

    private static final DataSender INSTANCE = new DataSender();

    // Only the latest send is kept.
    private Subscription subscription;

    private DataSender() {
    }

    public static DataSender getInstance() {
        return INSTANCE;
    }

    // The empty string only gives the async call a value; the write itself has no result to pass
    // on.
    private static String writeBytes(PrinterConnector connector, byte[] bytes) {
        connector.write(bytes);
        return "";
    }

    // The result is ignored; cancelling releases the finished call.
    private void onSent(Object o) {
        subscription.cancel();
    }

    private void onSendError(Throwable e) {
        Logger2.error(e);
        if (subscription.isCancelled()) subscription.cancel();
    }

    public void send(PrinterConnector connector, byte[] bytes) {
        subscription = AsyncCall
                .fromCallable(() -> writeBytes(connector, bytes))
                .runOn(Background.scheduler())
                .deliverOn(MainThread.scheduler())
                .subscribe(
                        result -> onSent(result),
                        error -> onSendError((Throwable) error)
                );
    }
}
