/*
 * Ties the AbstractUsbReader steps to the serial port's multi channel, using the multi-device
 * start, write and stop calls and multi-handler message codes 2 and 5. The base constructor gets
 * fixed arguments false and 2, and device matching uses a DeviceConfig built with 1 and 2. Its
 * dialog listener cancels on -1 without the checked send used by the main-channel reader. On other
 * results it clears the auth flag and checks both reader configs before deciding whether to
 * cancel.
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
 * Multi USB 리더 컨트롤러
 */
public class UsbReaderMultiController extends AbstractUsbReader {
    @Override
    public String getLogTag() {
        return "USBReaderMulti";
    }

    @Override
    public void startReading() {
        // The device is bound to the multi channel before the service starts, and the service is
        // given the current dismissed flag.
        serialPort.setMultiDevice(usbDevice);
        serialPort.startMultiService(dismissed);
    }

    @Override
    public void onFirmwareLoad(FileReadBuffer info) {
        // The loaded config is applied before the device is set and the multi service started.
        this.serialPort.setConfig(info);
        this.serialPort.setMultiDevice(this.usbDevice);
        this.serialPort.startMultiService(this.dismissed);
    }

    @Override
    public void onDisconnectStop() {

    }

    @Override
    public void onCancelCommand(boolean cancelled) {
        // Cancel does nothing while a card read, PIN read or auth flag is still set.
        if (!pendingCardRead && !pendingPinRead && !pendingAuth) {
            AppLog.f(getLogTag(), this.dismissed,
                    "2 cancelDeviceCmd(" + (cancelled ? "T" : "F") + ") .... ");
            try {
                onDetach();
                // After a timeout cancel, 0x18 is written on the multi channel, the reader is
                // reset and the flag is cleared, so the next cancel sends 0x04. Both writes use
                // delay -2.
                if (CardReaderBase.cancelOnTimeout) {
                    byte[] send = new byte[]{0x18};
                    AppLog.f(getLogTag(), this.dismissed,
                            this.readerId + " Send [" + HexUtils.toHexString(send) + "]");

                    if (this.serialPort != null) {
                        this.serialPort.writeMultiData(send, -2);
                    }

                    this.serialReader.reset();
                    CardReaderBase.cancelOnTimeout = false;
                } else {
                    byte[] send = new byte[]{0x04};
                    AppLog.f(getLogTag(), this.dismissed,
                            this.readerId + " Send [" + HexUtils.toHexString(send) + "]");
                    if (this.serialPort != null) {
                        this.serialPort.writeMultiData(send, -2);
                    }
                }

                // Stops the service after the cancel byte; exceptions are printed and end the
                // cancel.
                this.stopServiceWith(cancelled);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStartCommand() {
        // Clears multi-handler messages 2 and 5 before a command, while onDetach clears only 5.
        if (this.serialPort != null && this.serialPort.multiHandler != null) {
            this.serialPort.multiHandler.removeMessages(2);
            this.serialPort.multiHandler.removeMessages(5);
        }
    }

    @Override
    public void onStoppedHook() {
        AppLog.d(getLogTag(), "stop");
        if (serialPort != null) {
            final String TAG_UNBIND = "ServiceConnection Unbinding..";
            final String TAG_UNBOUND = "ServiceConnection unbound.";
            AppLog.d(getLogTag(), TAG_UNBIND);
            serialPort.stopMultiConnection();
            AppLog.d(getLogTag(), TAG_UNBOUND);
        }
    }

    @Override
    public void writeBytes(byte[] bytes, int delay) {
        this.serialPort.writeMultiData(bytes, delay);
    }

    @Override
    public void onDetach() {
        if (this.serialPort != null && this.serialPort.multiHandler != null) {
            this.serialPort.multiHandler.removeMessages(5);
        }
    }

    public UsbReaderMultiController(Context context, int mode) {
        this(context, mode, false);
    }

    public UsbReaderMultiController(Context context, int mode, boolean isR1) {
        // Passes false and 2 to the base constructor for this multi-channel reader.
        super(context, false, 2, mode, isR1);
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
                // Marks the transaction "ED" and clears every pending flag so the cancel guard
                // passes; unlike the main-channel reader, nothing is sent first.
                if (dialogType == -1) {
                    transaction.resultCode = "ED";
                    clearPendingFlags();
                    onCancelCommand(false);
                } else
                {
                    AppLog.f(getLogTag(), dismissed,
                            "checkACKRecv() : " + hasPendingFlags());
                    // Both the default and the mode-1 reader configs are read, because either one
                    // being an any-mode type keeps the reader open during an in-app payment.
                    ReaderConfig singleConfig = new ReaderConfig(context);
                    boolean isSingleSource = isAnyModeCode(singleConfig.readerType);

                    ReaderConfig multiConfig = new ReaderConfig(context, 1);
                    boolean isMultiSource = isAnyModeCode(multiConfig.readerType);

                    // Only the auth flag is cleared here. The session returns early if it is
                    // dismissed or a card or PIN read is still pending.
                    pendingAuth = false;

                    if (dismissed || hasPendingFlags()) {
                        return;
                    }

                    // For example, with the in-app pay flag off, it cancels whatever the reader
                    // types are.
                    if (!InAppActivity.isPay || !(isSingleSource || isMultiSource)) {
                        onCancelCommand(false);
                    }
                }
            }
        };
    }

    @Override
    public DeviceConfig createUsbFinder(Context context) {
        // Matches devices with a config built from 1 and 2.
        return new DeviceConfig(context, 1, 2);
    }
}
