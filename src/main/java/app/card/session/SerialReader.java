/*
 * Runs a card reader session on serial port slot 0. openDevice sets up and opens the port, logs
 * any bytes already waiting, starts the read thread and then calls continueSequence. writeBytes
 * sends frames through write2. onStartCommand and onDetach clear queued readHandler messages, and
 * onSessionEnd stops the thread and closes the port. The dialog listener either cancels with
 * result code ED or records an acknowledgement, and onCancelCommand sends a one-byte frame and
 * then ends the session through stopWithResult.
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

public class SerialReader extends AbstractReaderSession {

    /**
     * Set when the dialog reports any result other than -1. While it is still false, a cancel in
     * secondary mode also ejects. Nothing in this class sets it back to false.
     */
    private boolean ackReceived;

    public SerialReader(Context context, int baudRate) {
        this(context, baudRate, false);
    }

    /**
     * The 0 passed to the base session is the same slot number used by setPortConfig and openPort0
     * below.
     */
    public SerialReader(Context context, int baudRate, boolean readerLoop) {

        super(context, false, 0, baudRate, readerLoop);

    }

    @Override
    public void onServiceStopped() {

    }

    @Override
    public DeviceConfig readSettings(Context context) {
        return new DeviceConfig(context, 0);
    }

    @Override
    public void openDevice() {

        cardService.setPortConfig(0, deviceName, baudRate);

        // If the port fails to open, the method returns before the read thread starts or
        // continueSequence runs, so the session does not move on from here.
        if (!cardService.openPort0(dismissed)) {
            return;
        }

        // One read runs before the read thread starts, and anything it returns is logged.
        // Exceptions are swallowed because this read only drains leftovers.
        try {
            byte[] dummy = cardService.readBytes(cardService.serialPort0);
            if (dummy != null && dummy.length > 0) {
                AppLog.f(getLogTag(), dismissed, cardService.serialPort0.getPath() + " Dummy - " + Arrays.toString(dummy));
            }
        } catch (Exception ignore) {
        }

        // The read thread starts before continueSequence so it is already listening when the
        // sequence sends its next command.
        cardService.startReadThread();

        continueSequence();
    }

    /**
     * Follows the same open path as openDevice, except that fileBuffer is registered with
     * setListener before the port is opened.
     */
    @Override
    public void sendFirmware(FileReadBuffer fileBuffer) {

        cardService.setPortConfig(0, deviceName, baudRate);
        cardService.setListener(fileBuffer);


        if (!cardService.openPort0(dismissed)) {
            return;
        }

        try {
            byte[] dummy = cardService.readBytes(cardService.serialPort0);
            if (dummy != null && dummy.length > 0) {
                AppLog.f(getLogTag(), dismissed, cardService.serialPort0.getPath() + " Dummy - " + Arrays.toString(dummy));
            }
        } catch (Exception ignore) {
        }

        cardService.startReadThread();

        continueSequence();

    }

    @Override
    public void onCancelCommand(boolean canceled) {

        // A cancel is ignored while pendingCardRead, pendingPinRead or pendingAuth is set. The
        // dialog listener clears these flags first when it needs the cancel to go through.
        if (pendingCardRead || pendingPinRead || pendingAuth) {
            return;
        }

        AppLog.f(getLogTag(), dismissed, "0 cancelDeviceCmd(" + (canceled ? "T" : "F") + ") .... " + "");

        try {
            // onDetach removes any queued message 3 from readHandler before a cancel frame is
            // written.
            onDetach();

            // cancelOnTimeout selects a one-byte frame of 24 followed by serialReader.reset().
            // The flag is reset, so later cancels send 4 instead.
            if (cancelOnTimeout) {

                byte[] buffer = new byte[]{24};
                AppLog.f(getLogTag(), dismissed, readerId + " Send [" + HexUtils.toHexString(buffer) + "]");

                if (cardService != null) {
                    cardService.write2(buffer, -2);
                }

                serialReader.reset();

                cancelOnTimeout = false;

            } else {

                byte[] buffer = new byte[]{4};
                AppLog.f(getLogTag(), dismissed, readerId + " Send [" + HexUtils.toHexString(buffer) + "]");

                if (cardService != null) {
                    cardService.write2(buffer, -2);
                }

                // In secondary mode, a cancel that comes before any acknowledgement also sends an
                // eject. Once onResult has set ackReceived, the eject is skipped.
                if (!ackReceived && isSecondaryMode()) {
                    sendEjectCommand();
                }
            }

            // Both branches end here. An exception anywhere in the block is printed and swallowed,
            // and then stopWithResult is skipped.
            stopWithResult(canceled);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStartCommand() {

        // Removes messages 0 and 3 from readHandler before a new command, so nothing queued for an
        // earlier command is handled afterwards. onDetach removes only message 3.
        if (cardService != null && cardService.readHandler != null) {
            cardService.readHandler.removeMessages(0);
            cardService.readHandler.removeMessages(3);
        }
    }

    @Override
    public void onSessionEnd() {

        if (cardService != null) {
            // The read thread is stopped before the port it reads from is closed.
            cardService.stopSerialReadThread();
            cardService.closePort0();
        }
    }

    @Override
    public void writeBytes(byte[] package6, int timeout) {

        cardService.write2(package6, timeout);

    }

    @Override
    public void onDetach() {
        if (cardService != null && cardService.readHandler != null) {
            cardService.readHandler.removeMessages(3);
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

                // Result -1 ends the transaction. It sets ED and clears all pending flags so that
                // onCancelCommand's guard does not block it. In primary mode, sendTitCommand(69)
                // is sent before the cancel.
                if (type == -1) {

                    transaction.resultCode = "ED";
                    clearPendingFlags();

                    if (isPrimaryMode()) {
                        sendTitCommand(69);
                    }
                    onCancelCommand(false);

                } else {

                    AppLog.f(getLogTag(), dismissed, "checkACKRecv() : " + hasPendingFlags());

                    // Any other result counts as an acknowledgement. Only pendingCardRead is
                    // cleared, so a pending PIN read or pendingAuth still keeps the session open.
                    ackReceived = true;

                    pendingCardRead = false;

                    if (!dismissed && !hasPendingFlags()) {

                        // During an in-app payment, if the type from ReaderConfig(context, 1)
                        // matches isAnyModeCode, nothing is done and the session stays open.
                        // Otherwise it cancels.
                        if (InAppActivity.isPay && isAnyModeCode(new ReaderConfig(context, 1).readerType)) {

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
        return "SerialReader";
    }
}
