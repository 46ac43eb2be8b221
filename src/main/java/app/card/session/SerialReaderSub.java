/*
 * Runs a card reader session on serial port slot 1. It uses the sub read thread, writeSub2 and
 * subReadHandler. openDevice and sendFirmware open the port, log waiting bytes, start the thread
 * and call continueSequence. onStartCommand and onDetach clear queued handler messages, and
 * onSessionEnd stops the thread and closes the port. The dialog listener either cancels with
 * result code ED or records an acknowledgement. onCancelCommand always writes the same one-byte
 * frame and may also eject.
 */
package app.card.session;

import android.content.Context;

import java.util.Arrays;

import kr.co.welbenia.andagent.inapp.InAppActivity;

import app.util.AppLog;
import app.util.HexUtils;

import app.device.config.DeviceConfig;
import app.device.config.FileReadBuffer;
import app.device.config.ReaderConfig;

import app.ui2.PaymentDialog;

public class SerialReaderSub extends AbstractReaderSession {

    /**
     * Becomes true on the first dialog result other than -1. While false, a cancel in secondary
     * mode also sends an eject.
     */
    private boolean ackReceived;

    public SerialReaderSub(Context context, int baudRate) {
        this(context, baudRate, false);
    }

    public SerialReaderSub(Context context, int baudRate, boolean readerLoop) {


        // The 1 passed to the base session matches the slot used by setPortConfig(1, ...) and
        // openPort1.
        super(context, false, 1, baudRate, readerLoop);

    }

    @Override
    public void onServiceStopped() {

    }

    @Override
    public DeviceConfig readSettings(Context context) {
        return new DeviceConfig(context, 0, 1);
    }

    @Override
    public void openDevice() {

        cardService.setPortConfig(1, deviceName, baudRate);

        // When openPort1 fails, neither the sub read thread nor continueSequence runs.
        if (!cardService.openPort1(dismissed)) {
            return;
        }

        // Reads once before the thread starts and logs whatever is returned. Any exception is
        // ignored because this step only drains the port.
        try {
            byte[] dummy = cardService.readBytes(cardService.serialPort1);
            if (dummy != null && dummy.length > 0) {
                AppLog.f(getLogTag(), dismissed, cardService.serialPort1.getPath() + " Dummy - " + Arrays.toString(dummy));
            }
        } catch (Exception ignore) {
        }

        // The thread is started ahead of continueSequence so the reply to the next command is
        // read.
        cardService.startSubReadThread();

        continueSequence();
    }

    @Override
    public void sendFirmware(FileReadBuffer fileBuffer) {
        // fileBuffer is set as the listener before the port opens, and the rest matches
        // openDevice.
        cardService.setPortConfig(1, deviceName, baudRate);
        cardService.setListener(fileBuffer);


        if (!cardService.openPort1(dismissed)) {
            return;
        }

        try {
            byte[] dummy = cardService.readBytes(cardService.serialPort1);
            if (dummy != null && dummy.length > 0) {
                AppLog.f(getLogTag(), dismissed, cardService.serialPort1.getPath() + " Dummy - " + Arrays.toString(dummy));
            }
        } catch (Exception ignore) {
        }

        cardService.startSubReadThread();

        continueSequence();
    }

    @Override
    public void onCancelCommand(boolean canceled) {

        // The cancel is ignored while pendingCardRead, pendingPinRead or pendingAuth is set.
        if (pendingCardRead || pendingPinRead || pendingAuth) {
            return;
        }

        AppLog.f(getLogTag(), dismissed, "1 cancelDeviceCmd(" + (canceled ? "T" : "F") + ") .... " + "");

        try {
            onDetach();

            // Unlike the other slots, this session has no cancelOnTimeout branch, so every cancel
            // writes the same frame.
            byte[] buffer = new byte[]{4};
            AppLog.f(getLogTag(), dismissed, readerId + " Send [" + HexUtils.toHexString(buffer) + "]");

            if (cardService != null) {
                cardService.writeSub2(buffer, -2);
            }

            // An eject is also sent only in secondary mode and only if no acknowledgement has
            // arrived yet.
            if (!ackReceived && isSecondaryMode()) {
                sendEjectCommand();
            }

            // An exception earlier in the block is printed and swallowed, and stopWithResult is
            // then skipped.
            stopWithResult(canceled);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStartCommand() {
        // Removes messages 1 and 4 from subReadHandler before a new command. onDetach removes only
        // message 4.
        if (cardService != null && cardService.subReadHandler != null) {
            cardService.subReadHandler.removeMessages(1);
            cardService.subReadHandler.removeMessages(4);
        }
    }

    @Override
    public void onSessionEnd() {

        if (cardService != null) {
            cardService.stopSerialReadThreadSub();
            cardService.closePort1();
        }
    }

    @Override
    public void writeBytes(byte[] package6, int timeout) {

        cardService.writeSub2(package6, timeout);

    }

    @Override
    public void onDetach() {
        if (cardService != null && cardService.subReadHandler != null) {
            cardService.subReadHandler.removeMessages(4);
        }
    }

    @Override
    public PaymentDialog.Listener createDialogListener() {
        return new PaymentDialog.Listener() {
            @Override
            public void onSubmit(String statusInfo) {

            }

            @Override
            public void onResult(int type) {

                AppLog.f(getLogTag(), dismissed, readerId + " type : " + type);

                // Result -1 sets ED and clears the pending flags so the cancel can pass its guard.
                // In primary mode it also sends sendTitCommand(69) first.
                if (type == -1) {

                    transaction.resultCode = "ED";
                    clearPendingFlags();

                    if (isPrimaryMode()) {
                        sendTitCommand(69);
                    }

                    onCancelCommand(false);

                } else {

                    AppLog.f(getLogTag(), dismissed, "checkACKRecv() : " + hasPendingFlags());

                    // Any other result sets ackReceived and clears only pendingPinRead.
                    ackReceived = true;

                    pendingPinRead = false;

                    if (!dismissed && !hasPendingFlags()) {

                        // During an in-app payment, a matching ReaderConfig type keeps the session
                        // open. Otherwise it cancels.
                        if (InAppActivity.isPay && isAnyModeCode(new ReaderConfig(context).readerType)) {

                        } else {
                            onCancelCommand(false);
                        }
                    }
                }

            }
        };
    }

    @Override
    public String getLogTag() {
        return "SerialReaderSub";
    }
}
