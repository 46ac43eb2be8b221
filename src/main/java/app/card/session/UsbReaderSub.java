/*
 * Runs the secondary USB card-reader channel. It points the shared serialPort at this reader's
 * usbDevice, starts the sub service and writes through writeSubData. Cancelling sends a single
 * 0x04 byte, may eject in secondary mode, then stops the service. The dialog listener cancels at
 * once when the result is -1, with result code "ED". Any other result is recorded as an
 * acknowledgement, which can keep the session open during in-app payment.
 */
package app.card.session;

import android.content.Context;

import app.device.config.DeviceConfig;
import app.device.config.FileReadBuffer;
import app.device.config.ReaderConfig;
import app.ui2.PaymentDialog;
import app.util.AppLog;
import app.util.HexUtils;

import kr.co.welbenia.andagent.inapp.InAppActivity;

public class UsbReaderSub extends AbstractUsbReader {

    /**
     * Set by any non-cancel dialog result. While it is still false in secondary mode,
     * onCancelCommand also sends an eject after the 0x04 byte.
     */
    private boolean ackReceived;

    public UsbReaderSub(Context context, int readerId) {
        this(context, readerId, false);
    }

    public UsbReaderSub(Context context, int readerId, boolean isKi2) {
        super(context, false, 1, readerId, isKi2);
    }

    @Override
    public DeviceConfig createUsbFinder(Context ctx) {
        return new DeviceConfig(ctx, 0, 1);
    }

    @Override
    public void startReading() {
        serialPort.setSubDevice(this.usbDevice);
        serialPort.startSubService(this.dismissed);
    }

    @Override
    public void onCancelCommand(boolean b) {
        // Cancel is ignored while a card read, PIN read or auth is pending. A caller that must
        // cancel has to clear those flags first, as the dialog's -1 path does.
        if (CardReaderBase.pendingCardRead || CardReaderBase.pendingPinRead || CardReaderBase.pendingAuth) return;
        AppLog.f(getLogTag(), dismissed, "1 cancelDeviceCmd(" + (b ? "T" : "F") + ") .... " + "");
        try {
            onDetach();
            byte[] bytes = new byte[]{0x04};
            AppLog.f(getLogTag(), dismissed, readerId + " Send [" + HexUtils.toHexString(bytes) + "]");
            if (serialPort != null) {
                // The single 0x04 byte is written with flag -2 before any eject is attempted.
                serialPort.writeSubData(bytes, -2);
            }
            if (!this.ackReceived && this.isSecondaryMode()) {
                sendEject();
            }
            this.stopServiceWith(b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFirmwareLoad(FileReadBuffer buffer) {
        serialPort.setConfig(buffer);
        serialPort.setSubDevice(this.usbDevice);
        serialPort.startSubService(this.dismissed);
    }

    @Override
    public void onStartCommand() {
        if (serialPort != null && serialPort.subReaderHandler != null) {
            serialPort.subReaderHandler.removeMessages(1);
            serialPort.subReaderHandler.removeMessages(4);
        }
    }

    @Override
    public void onDisconnectStop() {
    }

    @Override
    public void onStoppedHook() {
        if (serialPort != null) {
            AppLog.d(getLogTag(), "ServiceConnection Unbinding..");
            serialPort.stopSubConnection();
            AppLog.d(getLogTag(), "ServiceConnection unbound.");
        }
    }

    @Override
    public void writeBytes(byte[] data, int flag) {
        serialPort.writeSubData(data, flag);
    }

    @Override
    public void onDetach() {
        if (serialPort != null && serialPort.subReaderHandler != null) {
            serialPort.subReaderHandler.removeMessages(4);
        }
    }

    @Override
    public String getLogTag() {
        return "USBReaderSub";
    }

    @Override
    public PaymentDialog.Listener createDialogListener() {
        return new PaymentDialog.Listener() {
            @Override
            public void onSubmit(String value) { }

            @Override
            public void onResult(int param1) {
                AppLog.f(getLogTag(), dismissed, readerId + " type : " + param1);
                // Result -1 means the dialog was cancelled. The flags are cleared before
                // onCancelCommand so that its pending-flag guard does not swallow this cancel.
                if (param1 == -1) {
                    transaction.resultCode = "ED";
                    CardReaderBase.clearPendingFlags();
                    if (isPrimaryMode()) {
                        sendChecked(0x45);
                    }
                    onCancelCommand(false);
                    return;
                }

                AppLog.f(getLogTag(), dismissed, "checkACKRecv() : " + CardReaderBase.hasPendingFlags());

                ackReceived = true;
                CardReaderBase.pendingPinRead = false;
                // Any other result counts as an ack. The session is left alone if it was already
                // dismissed or another pending flag is still set.
                if(dismissed || CardReaderBase.hasPendingFlags()){
                    return;
                }

                // During in-app payment, a reader type that matches any mode code keeps the reader
                // open instead of cancelling it.
                if(InAppActivity.isPay){
                    ReaderConfig cfg = new ReaderConfig(context);
                    if (isAnyModeCode(cfg.readerType)) {
                        return;
                    }
                }

                onCancelCommand(false);
            }
        };
    }
}
