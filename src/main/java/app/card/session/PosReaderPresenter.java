/*
 * Fills in the AbstractPosReader hooks. A command start drops pending messages 0 and 3 from
 * kisPos.readHandler, and detach drops only message 3. It also supplies a dialog listener that
 * clears pending flags and decides whether the dialog result cancels the running command.
 */
package app.card.session;

import android.content.Context;

import kr.co.welbenia.andagent.inapp.InAppActivity;

import app.util.AppLog;

import app.device.config.ReaderConfig;

import app.ui2.PaymentDialog;

/**
 * Concrete card reader presenter.
 */
public class PosReaderPresenter extends AbstractPosReader {
    @Override
    public void onStopped() {
    }

    public PosReaderPresenter(Context context) {
        super(context);
    }

    @Override
    public void onStartCommand() {
        // The null checks let this run before kisPos or its handler exists.
        if (kisPos != null && kisPos.readHandler != null) {
            kisPos.readHandler.removeMessages(0);
            kisPos.readHandler.removeMessages(3);
        }
    }

    @Override
    public void onDetach() {
        if (kisPos != null && kisPos.readHandler != null) {
            kisPos.readHandler.removeMessages(3);
        }
    }

    @Override
    public PaymentDialog.Listener createDialogListener() {
        return new PaymentDialog.Listener() {
            @Override
            public void onSubmit(String value) {
                // no-op
            }

            @Override
            public void onResult(int resultCode) {
                AppLog.log(getLogTag(), dismissed, "P type : " + resultCode);
                clearPendingFlags();
                // -1 always cancels. Any other code cancels only if not already dismissed, and not
                // when InAppActivity.isPay is set and the configured reader type passes
                // isAnyModeCode.
                final boolean isCancel = (resultCode == -1);
                if (isCancel) {
                    onCancelCommand(false);
                } else {
                    boolean isPos = isAnyModeCode(new ReaderConfig(context, 1).readerType);
                    if (!dismissed && !(InAppActivity.isPay && isPos)) {
                        onCancelCommand(false);
                    }
                }
            }
        };
    }

    @Override
    public String getLogTag() {
        return "PosReader";
    }
}
