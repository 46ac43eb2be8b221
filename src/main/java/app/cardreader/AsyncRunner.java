package app.cardreader;

import app.printer.PrinterConnector;
import h5.b_2;
import logging.Logger2;

/**
 * A singleton. Only the latest execute() subscription is kept in the field, and both callbacks act
 * on that field.
 */
public class AsyncRunner {

    private static final AsyncRunner instance = new AsyncRunner();
    private b_2 subscription;

    private AsyncRunner(){
    }

    public static AsyncRunner getInstance() {
        return instance;
    }

    /**
     * The return value only marks completion; onSuccess ignores it.
     */
    private static String sendPayload(PrinterConnector connector, byte[] data) {
        connector.write(data);
        return "";
    }

    private void onSuccess(Object data) {
        subscription.h();
    }

    private void onFailure(Throwable err){
        Logger2.error(err);

        if(subscription.l()) {
            subscription.h();
        }
    }

    // 데이터를 비동기로 전송하고, 끝나면 구독을 정리한다
    public void execute(PrinterConnector connector, byte[] data) {

        AsyncRunner runner = this;

        subscription = g5.b_2.c(

                () -> sendPayload(connector, data)

        )
                .j(s5.a_2.a())
                .d(f5.b_2.e())
                .g(
                        result -> runner.onSuccess(result),
                        err -> runner.onFailure((Throwable) err)
                );
    }
}
