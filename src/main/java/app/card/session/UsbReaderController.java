/*
 * Ties the AbstractUsbReader steps to the serial port's main channel: start, firmware load, write,
 * stop, cancel and handler cleanup all use the main-device calls. The base constructor gets fixed
 * arguments false and 0, and device matching uses a mode-0 DeviceConfig. Its dialog listener turns
 * a user cancel or a completed dialog into onCancelCommand once no card read, PIN read or auth
 * step is pending.
 */
package app.card.session;

import android.content.Context;

import kr.co.welbenia.andagent.inapp.InAppActivity;

import app.device.config.DeviceConfig;
import app.device.config.ReaderConfig;
import app.device.config.FileReadBuffer;
import app.ui2.PaymentDialog;
import app.util.AppLog;
import app.util.HexUtils;

/**
 * USB 리더 컨트롤러
 */
public class UsbReaderController extends AbstractUsbReader {
    /**
     * Set true by the dialog listener on every result other than -1.
     */
    private boolean ackReceived;

    @Override
    public String getLogTag() {
        return "USBReader";
    }

    @Override
    public void startReading() {
        AppLog.d(getLogTag(), "start " + usbDevice);
        // The device is bound to the main channel before the service starts, and the service is
        // given the current dismissed flag.
        this.serialPort.setMainDevice(this.usbDevice);
        this.serialPort.startMainService(this.dismissed);
    }

    @Override
    public void onFirmwareLoad(FileReadBuffer info) {
        // The loaded config is applied before the device is set and the service started, so it
        // takes effect at this start.
        this.serialPort.setConfig(info);
        this.serialPort.setMainDevice(this.usbDevice);
        this.serialPort.startMainService(this.dismissed);
    }

    @Override
    public void onDisconnectStop() {

    }

    @Override
    public void onCancelCommand(boolean cancelled) {
        // Cancel does nothing while a card read, PIN read or auth flag is still set.
        if (!pendingCardRead && !pendingPinRead && !pendingAuth) {
            AppLog.f(getLogTag(), this.dismissed,
                    "0 cancelDeviceCmd(" + (cancelled ? "T" : "F") + ") .... ");
            try {
                onDetach();
                // After a timeout cancel, the single byte 0x18 is sent, the reader is reset and
                // the flag is cleared, so the next cancel sends 0x04 instead. Both writes use
                // delay -2.
                if (CardReaderBase.cancelOnTimeout) {
                    byte[] send = new byte[]{0x18};
                    AppLog.f(getLogTag(), this.dismissed,
                            this.readerId + " Send [" + HexUtils.toHexString(send) + "]");

                    if (this.serialPort != null) {
                        this.serialPort.writeMainData(send, -2);
                    }

                    this.serialReader.reset();
                    CardReaderBase.cancelOnTimeout = false;
                } else {
                    byte[] send = new byte[]{0x04};
                    AppLog.f(getLogTag(), this.dismissed,
                            this.readerId + " Send [" + HexUtils.toHexString(send) + "]");
                    if (this.serialPort != null) {
                        this.serialPort.writeMainData(send, -2);
                    }
                }

                // Stops the service only after the cancel byte has been written; any exception is
                // printed and ends the cancel.
                this.stopServiceWith(cancelled);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStartCommand() {
        // Clears handler messages 0 and 3 before a command, while onDetach clears only 3.
        if (this.serialPort != null && this.serialPort.readerHandler != null) {
            this.serialPort.readerHandler.removeMessages(0);
            this.serialPort.readerHandler.removeMessages(3);
        }
    }

    @Override
    public void onStoppedHook() {
        AppLog.d(getLogTag(), "stop");
        if (this.serialPort != null) {
            final String TAG_UNBIND = "ServiceConnection Unbinding..";
            final String TAG_UNBOUND = "ServiceConnection unbound.";
            AppLog.d(getLogTag(), TAG_UNBIND);
            this.serialPort.stopMainConnection();
            AppLog.d(getLogTag(), TAG_UNBOUND);
        }
    }

    @Override
    public void writeBytes(byte[] bytes, int delay) {
        this.serialPort.writeMainData(bytes, delay);
    }

    @Override
    public void onDetach() {
        if (this.serialPort != null && this.serialPort.readerHandler != null) {
            this.serialPort.readerHandler.removeMessages(3);
        }
    }

    public UsbReaderController(Context context, int mode, boolean isR1) {
        // Passes false and 0 to the base constructor for this main-channel reader.
        super(context, false, 0, mode, isR1);
    }

    @Override
    public PaymentDialog.Listener createDialogListener() {
        return new PaymentDialog.Listener() {
            @Override
            public void onSubmit(String inputText) {
            }

            @Override
            public void onResult(int dialogType) {
                AppLog.f(getLogTag(), dismissed,
                        readerId + " type : " + dialogType);
                // For a -1 result, the transaction is marked "ED" and the pending flags are
                // cleared so that onCancelCommand passes its guard. In primary mode,
                // sendChecked(69) is sent before the cancel.
                if (dialogType == -1) {
                    transaction.resultCode = "ED";
                    clearPendingFlags();

                    if (isPrimaryMode()) {
                        sendChecked(69);
                    }

                    onCancelCommand(false);
                } else
                {
                    AppLog.f(getLogTag(), dismissed,
                            "checkACKRecv() : " + hasPendingFlags());
                    ackReceived = true;
                    // Only the card-read flag is cleared here, and the session returns if it is
                    // dismissed or another flag is still pending.
                    pendingCardRead = false;
                    if (dismissed || hasPendingFlags()) {
                        return;
                    }

                    // The reader stays open only when the in-app pay flag is set and the mode-1
                    // ReaderConfig reader type is an any-mode code; otherwise it is cancelled.
                    if (!InAppActivity.isPay || !isAnyModeCode((new ReaderConfig(context,
                            1))
                            .readerType)) {
                        onCancelCommand(false);
                    }
                }
            }
        };
    }

    @Override
    public DeviceConfig createUsbFinder(Context context) {
        // Matches devices with a mode-0 config.
        return new DeviceConfig(context, 0);
    }

    public UsbReaderController(Context context, int mode) {
        this(context, mode, false);
    }
}
