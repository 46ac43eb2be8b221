/*
 * Runs a card reader session on serial port slot 2. It uses the multi read thread, writeMulti2 and
 * multiReadHandler. openDevice and sendFirmware open the port, log waiting bytes, start the thread
 * and then call continueSequence. onStartCommand and onDetach clear queued handler messages, and
 * onSessionEnd stops the thread and closes the port. The dialog listener either cancels with
 * result code ED or clears pendingAuth. onCancelCommand writes a one-byte frame and ends through
 * stopWithResult.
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

public class SerialReaderMulti extends AbstractReaderSession {

    public SerialReaderMulti(Context context, int baudRate) {
        this(context, baudRate, false);
    }

    /**
     * The 2 passed to the base session matches the slot used by setPortConfig(2, ...) and
     * openPort2.
     */
    public SerialReaderMulti(Context context, int baudRate, boolean readerLoop) {

        super(context, false, 2, baudRate, readerLoop);

    }

    @Override
    public void onServiceStopped() {
    }

    @Override
    public DeviceConfig readSettings(Context context) {
        // Settings come from DeviceConfig with arguments 1 and 2. The second of these matches this
        // session's port slot.
        return new DeviceConfig(context, 1, 2);
    }

    @Override
    public void openDevice() {

        cardService.setPortConfig(2, deviceName, baudRate);

        // If openPort2 fails, the method returns without starting the multi read thread or calling
        // continueSequence.
        if (!cardService.openPort2(dismissed)) {
            return;
        }

        // A single read before the thread starts pulls leftover bytes into the log. Failures are
        // ignored because this read only drains the port.
        try {
            byte[] dummy1 = cardService.readBytes(cardService.serialPort2);
            if (dummy1 != null && dummy1.length > 0) {
                AppLog.f(getLogTag(), dismissed, cardService.serialPort2.getPath() + " Dummy - " + Arrays.toString(dummy1));
            }
        } catch (Exception ignore) {
        }

        // The thread is started before continueSequence so replies to the next command have a
        // reader.
        cardService.startMultiReadThread();

        continueSequence();
    }

    /**
     * Takes the same open path as openDevice, but registers fileBuffer as the listener before the
     * port is opened.
     */
    @Override
    public void sendFirmware(FileReadBuffer fileBuffer) {

        cardService.setPortConfig(2, deviceName, baudRate);
        cardService.setListener(fileBuffer);


        if (!cardService.openPort2(dismissed)) {
            return;
        }

        try {
            byte[] dummy1 = cardService.readBytes(cardService.serialPort2);
            if (dummy1 != null && dummy1.length > 0) {
                AppLog.f(getLogTag(), dismissed, cardService.serialPort2.getPath() + " Dummy - " + Arrays.toString(dummy1));
            }
        } catch (Exception ignore) {
        }

        cardService.startMultiReadThread();

        continueSequence();

    }

    @Override
    public void onCancelCommand(boolean canceled) {

        // The cancel is skipped while pendingCardRead, pendingPinRead or pendingAuth is set. The
        // -1 dialog result clears them before calling here.
        if (pendingCardRead || pendingPinRead || pendingAuth) {
            return;
        }

        AppLog.f(getLogTag(), dismissed, "2 cancelDeviceCmd(" + (canceled ? "T" : "F") + ") .... " + "");

        try {
            // onDetach removes queued message 5 from multiReadHandler before either frame is
            // written.
            onDetach();

            // cancelOnTimeout selects a one-byte frame of 24 followed by serialReader.reset().
            // The flag is reset, so the next cancel sends 4.
            if (cancelOnTimeout) {

                byte[] buffer = new byte[]{24};
                AppLog.f(getLogTag(), dismissed, readerId + " Send [" + HexUtils.toHexString(buffer) + "]");

                if (cardService != null) {
                    cardService.writeMulti2(buffer, -2);
                }

                serialReader.reset();

                cancelOnTimeout = false;

            } else {

                byte[] buffer = new byte[]{4};
                AppLog.f(getLogTag(), dismissed, readerId + " Send [" + HexUtils.toHexString(buffer) + "]");

                if (cardService != null) {
                    cardService.writeMulti2(buffer, -2);
                }

            }

            // Both branches reach stopWithResult. An exception in the block is printed and
            // swallowed, and stopWithResult is then skipped.
            stopWithResult(canceled);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStartCommand() {
        // Before each command, messages 2 and 5 are removed from multiReadHandler so that nothing
        // queued earlier is handled after the new command starts.
        if (cardService != null && cardService.multiReadHandler != null) {
            cardService.multiReadHandler.removeMessages(2);
            cardService.multiReadHandler.removeMessages(5);
        }
    }

    @Override
    public void onSessionEnd() {

        // Stops the multi read thread first and only then closes port 2.
        if (cardService != null) {
            cardService.stopSerialReadThreadMulti();
            cardService.closePort2();
        }
    }

    @Override
    public void writeBytes(byte[] package6, int timeout) {

        cardService.writeMulti2(package6, timeout);

    }

    @Override
    public void onDetach() {
        if (cardService != null && cardService.multiReadHandler != null) {
            cardService.multiReadHandler.removeMessages(5);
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

                // Result -1 sets ED and clears all pending flags so that onCancelCommand is not
                // blocked by its own guard. Then it cancels.
                if (type == -1) {

                    transaction.resultCode = "ED";
                    clearPendingFlags();

                    onCancelCommand(false);

                } else {

                    AppLog.f(getLogTag(), dismissed, "checkACKRecv() : " + hasPendingFlags());

                    // Two configs are checked, the default ReaderConfig and index 1. If either
                    // type matches isAnyModeCode, the session stays open during an in-app payment.
                    boolean isNFCSecondaryNaba = isAnyModeCode(new ReaderConfig(context).readerType);
                    boolean isK7SPSecondaryNaba = isAnyModeCode(new ReaderConfig(context, 1).readerType);

                    // Any result other than -1 clears only pendingAuth, so a pending card read or
                    // PIN read still blocks the cancel below.
                    pendingAuth = false;

                    // The cancel runs only when the session is not dismissed, no flag is pending,
                    // and the in-app payment exception does not apply.
                    if (!dismissed && !hasPendingFlags()) {

                        if (InAppActivity.isPay && (isNFCSecondaryNaba || isK7SPSecondaryNaba)) {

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
        return "SerialReaderMulti";
    }
}
