/*
 * Drives a USB serial sign pad for several request kinds. Each start method, and
 * onIntent/onResult, stores the SignPadSpec, sets the static signType and signCommand, locates a
 * matching USB device and calls startService. startService configures the UsbSignPadManager
 * singleton (chosen baud, 8 data bits, 1 stop bit, no parity, no flow control) and connects.
 * Connection events arrive on serialListener: onReady sends the command, and onSignData parses the
 * reply and, depending on signType, usually ends the session. stopService9 is the common exit: it
 * cleans up, then reports onSuccess when resultCode is 0 or onError with resultText otherwise.
 */
package app.card.session;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.CountDownTimer;

import java.util.Map;

import app.data.SignPadSpec;
import app.data.SignPadSpec.SignType;
import app.device.config.DeviceConfig;
import app.ui2.PaymentDialog;
import app.util.AppLog;
import app.util.DialogType;
import app.util.HexUtils;

import kr.co.welbenia.andagent.inapp.InAppActivity;
import kr.co.welbenia.andagent.scr.usbserial.SerialConfig;
import kr.co.welbenia.andagent.scr.usbserial.UsbSignPadManager;
import kr.co.welbenia.lib.Define;

public class UsbSignPad extends DialogHandler implements TerminalCallback
{
    /**
     * Starts at 57600. It is overwritten by the intent's "baudrate" extra or by the matched
     * DeviceConfig, and startService maps it to a SerialConfig rate.
     */
    private int baudRate;
    private SignPadSpec request;
    /**
     * Static, so the mode is shared by every instance. onSignData and stopService9 branch on it,
     * so it must be set before startService.
     */
    private static SignType signType;
    private SignPadListener callback;
    private final Context context;
    private UsbDevice device;
    private UsbSignPadManager serial;
    /**
     * Static command code that onReady reads once the link is up. The SIGN_SIGN ENQ branch
     * rewrites it to "CA".
     */
    private static String signCommand;
    /**
     * Created only for "E9" in onReady. It is cancelled by stopService9 and by the SIGN_SERIAL
     * reply path.
     */
    private CountDownTimer timeoutTimer;

    public UsbSignPad(Context context) {
        this.baudRate = 57600;
        this.context = context;
    }

    @Override
    public boolean isReady() {
        return DeviceConfig.isSignPadConnected(this.context);
    }

    /**
     * Returns the first attached device that DeviceConfig matches for type arguments 1 and 2, and
     * copies that config's baud rate. Returns null when isReady reports no sign pad or when
     * nothing matches.
     */
    private UsbDevice findUsbDevice() {
        final boolean ready = this.isReady();
        UsbDevice usbDevice = null;
        if (ready) {
            final DeviceConfig usbFinder = new DeviceConfig(this.context, 1, 2);
            // The iteration order of getDeviceList decides which device wins when several of them
            // match.
            for (final Map.Entry<String, UsbDevice> entry : ((UsbManager)this.context.getSystemService("usb")).getDeviceList().entrySet()) {
                final UsbDevice value = entry.getValue();
                if (usbFinder.matchesDeviceType(this.context, value, 1, 2)) {
                    usbDevice = value;
                    this.baudRate = usbFinder.baudRate;
                    break;
                }
            }
        }
        return usbDevice;
    }

    @Override
    public void abort() {
        // Stops the pad with ESC and drops the connection without going through stopService9, so
        // no success or error callback fires. Exceptions are swallowed.
        try {
            this.begin();
            if (this.serial != null) {
                this.serial.writeData(kr.co.welbenia.lib.Define.CMD_ESC);
                this.serial.setListener(null);
                this.serial.disconnect();
            }
        }
        catch (Exception ex) { }
    }

    @Override
    public void begin() {
        // Clears pending handler messages 6 and 0 before a stop or resend.
        if (this.serial != null && this.serial.handler != null) {
            this.serial.handler.removeMessages(6);
            this.serial.handler.removeMessages(0);
        }
    }

    @Override
    public void close() {
        try {
            AppLog.d(this.getLogTag(), "cancelSignPadCmd");
            // Marks the request cancelled with resultCode -1 and resultText "06", which
            // stopService9 then passes to callback.onError.
            this.request.resultCode = -1;
            this.request.resultText = "06";
            if (this.serial != null) {
                this.serial.writeData(Define.CMD_ESC);
                this.begin();
            }
            this.stopService9();
        }
        catch (Exception ex) {
            AppLog.d(this.getLogTag(), "cancelSignPadCmd Error: " + ex.getMessage());
        }
    }

    public String getLogTag() {
        return "USBSignPad";
    }

    /**
     * Resets the pad with ESC, waits 200 ms, optionally shows the status dialog, then writes the
     * built request with a timeout. Errors here are only logged.
     */
    private void sendCommand(final String signCommand) {
        try {
            AppLog.d(this.getLogTag(), "[ESC, ESC, ESC, ESC, ESC]");
            this.serial.writeData(Define.CMD_ESC);
            UsbSignPad.signCommand = signCommand;
            // The pause gives the pad time to handle ESC before the new request arrives.
            Thread.sleep(200L);
            this.request.commandId = signCommand;
            if (this.request.enabled) {
                this.showStatusDialog(this.context, this.request, this.serialCallback, signCommand);
            }
            // Command "21" uses DialogType.serialTimeout; every other command uses
            // InAppActivity.signTimeout.
            int timeout = ("21".equals(this.request.commandId)) ? DialogType.serialTimeout : InAppActivity.signTimeout;
            final byte[] buildRequest = this.request.buildRequest(this.context);
            AppLog.d(this.getLogTag(), "SendData: [" + HexUtils.toHexString(buildRequest) + "]");
            this.serial.writeDataWithTimeout(buildRequest, timeout);
        }
        catch (Exception ex) {
            AppLog.d(this.getLogTag(), "SendData Error Message: " + ex.getMessage());
        }
    }

    private void startService(final UsbDevice usbDevice) {
        AppLog.d(this.getLogTag(), "S startService");
        // Without a device, customer-info requests fall back to an on-screen input dialog, whose
        // submit ends the session through serialCallback. All other kinds fail with resultText
        // "PT".
        if (usbDevice == null) {
            if (UsbSignPad.signType == SignType.SIGN_CUSTINFO) {
                (this.dialog = new PaymentDialog(this.context, this.serialCallback, "고객정보 입력 중", this.request.counter)).setCancelText("취소");
                this.dialog.setInputHint("휴대폰 또는 사업자번호", true);
                this.dialog.showInputDialog();
            }
            else {
                this.request.resultText = "PT";
                this.stopService9();
            }
            return;
        }
        (this.serial = UsbSignPadManager.getInstance(this.context)).setListener(this.serialListener);
        final int baudRate = this.baudRate;
        // Unlisted rates fall back to 57600. For example, a config rate of 9600 selects
        // BUAD_RATE_9600, while 1200 would select 57600.
        if (baudRate == 2400) {
            this.serial.setBaudRate(SerialConfig.BaudRate.BUAD_RATE_2400);
        }
        else if (baudRate == 4800) {
            this.serial.setBaudRate(SerialConfig.BaudRate.BUAD_RATE_4800);
        }
        else if (baudRate == 9600) {
            this.serial.setBaudRate(SerialConfig.BaudRate.BUAD_RATE_9600);
        }
        else if (baudRate == 14400) {
            this.serial.setBaudRate(SerialConfig.BaudRate.BUAD_RATE_14400);
        }
        else if (baudRate == 19200) {
            this.serial.setBaudRate(SerialConfig.BaudRate.BUAD_RATE_19200);
        }
        else if (baudRate == 38400) {
            this.serial.setBaudRate(SerialConfig.BaudRate.BUAD_RATE_38400);
        }
        else if (baudRate == 115200) {
            this.serial.setBaudRate(SerialConfig.BaudRate.BUAD_RATE_115200);
        }
        else if (baudRate == 128000) {
            this.serial.setBaudRate(SerialConfig.BaudRate.BUAD_RATE_128000);
        }
        else if (baudRate == 256000) {
            this.serial.setBaudRate(SerialConfig.BaudRate.BUAD_RATE_256000);
        }
        else {
            this.serial.setBaudRate(SerialConfig.BaudRate.BUAD_RATE_57600);
        }
        this.serial.setDataBits(SerialConfig.DataBits.DATA_BITS_8);
        this.serial.setStopBits(SerialConfig.StopBits.STOP_BITS_1);
        this.serial.setParity(SerialConfig.Parity.PARITY_NONE);
        this.serial.setFlowControl(SerialConfig.FlowControl.FLOW_CONTROL_OFF);
        this.serial.setDevice(usbDevice);
        // The connection outcome is reported through serialListener. onReady is where the stored
        // signCommand is finally sent.
        this.serial.connect();
    }

    /**
     * Common exit: cancel the timer, clear handler messages, dismiss the dialog, send ESC, detach
     * the listener and disconnect, then report to the callback.
     */
    private void stopService9() {
        AppLog.d(this.getLogTag(), "S stopService() ........ " + "");
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
        }
        this.begin();
        if (this.dialog != null) {
            this.dialog.stopAndDismiss();
        }
        if (this.serial != null) {
            this.serial.writeDataWithTimeout(Define.CMD_ESC, 0);
            this.serial.setListener(null);
            this.serial.disconnect();
        }
        // device info is only recorded when a device was found
        if (UsbSignPad.signType == SignType.SIGN_SERIAL && this.device != null) {
            this.request.baudRate = this.baudRate;
            // Device identity is stored in the spec's fields: vendor id in sequenceNo, product id
            // in retryCount, and the serial number (empty when null) in statusText.
            this.request.sequenceNo = this.device.getVendorId();
            this.request.retryCount = this.device.getProductId();
            this.request.itemCount = 0;
            if (this.device.getSerialNumber() == null) {
                this.request.statusText = "";
            }
            else {
                this.request.statusText = this.device.getSerialNumber();
            }
        }
        if (this.callback != null) {
            // resultCode 0 reports the whole spec; any other value reports only resultText.
            if (this.request.resultCode == 0) {
                this.callback.onSuccess(this.request);
            }
            else {
                this.callback.onError(this.request.resultText);
            }
        }
    }

    /**
     * Serial query started from an Intent. It uses the "device" and "baudrate" extras, searches
     * for a device only when no device extra was given, and sends "CB".
     */
    @Override
    public void onIntent(Intent intent) {
        (this.request = new SignPadSpec()).reset();
        signType = SignType.SIGN_SERIAL;
        signCommand = "CB";
        this.device = (UsbDevice) intent.getParcelableExtra("device");
        this.baudRate = intent.getIntExtra("baudrate", 57600);
        if (this.device == null) {
            this.device = findUsbDevice();
        }
        this.startService(this.device);
    }

    @Override
    public void onResult(boolean isPrimary, Intent data) {
        AppLog.d(this.getLogTag(), "getSignPadSerial");
        (this.request = new SignPadSpec()).reset();
        signType = SignType.SIGN_SERIAL;
        signCommand = "E9";
        this.device = (UsbDevice) data.getParcelableExtra("device");
        this.baudRate = data.getIntExtra("baudrate", 57600);
        if (this.device == null) {
            this.device = findUsbDevice();
        }
        this.startService(this.device);
    }

    @Override
    public void startRead(SignPadSpec m) {
        this.request = m;
        signType = SignType.SIGN_ACCOUNT;
        signCommand = "D1";
        this.startService(this.device = findUsbDevice());
    }

    @Override
    public void startWrite(SignPadSpec m) {
        this.request = m;
        signType = SignType.SIGN_SIGN;
        signCommand = "E8";
        this.startService(this.device = findUsbDevice());
    }

    @Override
    public void startInfo(SignPadSpec m) {
        this.request = m;
        signType = SignType.SIGN_PIN;
        signCommand = "F6";
        this.startService(this.device = findUsbDevice());
    }

    @Override
    public void startNoCqInfo(SignPadSpec m) {
        this.request = m;
        signType = SignType.SIGN_SERIAL;
        signCommand = "21";
        if (this.device == null) {
            this.device = findUsbDevice();
        }
        this.startService(this.device);
    }

    @Override
    public void startSpecial(SignPadSpec m) {
        this.request = m;
        signType = SignType.SING_BARCODE;
        signCommand = "FE";
        this.startService(this.device = findUsbDevice());
    }

    @Override
    public void startStatus(SignPadSpec m) {

    }

    @Override
    public void startPrint(SignPadSpec m) {
        this.request = m;
        signType = SignType.SIGN_CUSTINFO;
        signCommand = "FA";
        this.startService(this.device = findUsbDevice());
    }

    @Override
    public void reset() {
        if (this.serial != null) {
            this.serial.writeData(new byte[]{0x06, 0x06, 0x06, 0x06, 0x06});
            try {
                this.stopService9();
                return;
            }
            catch (Exception ex) { }
        }
    }

    @Override
    public void onEvent(SignPadListener listener) {
        this.callback = listener;
    }

    /**
     * Dialog callbacks: cancel maps to close(). Submit stores the typed text in statusInfo with
     * resultCode 0 and ends the session, so onSuccess fires.
     */
    final PaymentDialog.Listener serialCallback = new PaymentDialog.Listener() {
        @Override
        public void onResult(int param1) {
            close();
        }
        @Override
        public void onSubmit(String p0) {
            if (serial != null) {
                serial.writeData(Define.CMD_ESC);
            }
            try {
                request.resultCode = 0;
                request.statusInfo = p0;
                stopService9();
            }
            catch (Exception ex) { }
        }
    };

    final UsbSignPadManager.SignPadListener serialListener = new UsbSignPadManager.SignPadListener() {
        @Override
        public void onPermissionGranted(final UsbDevice usbDevice) {
            AppLog.d(UsbSignPad.this.getLogTag(), "S UsbPermissionGranted");
            if (usbDevice != null) {
                AppLog.d(UsbSignPad.this.getLogTag(), "S [LAST] " + device.getDeviceName());
                AppLog.d(UsbSignPad.this.getLogTag(), "S [NEW] " + usbDevice.getDeviceName());
                if (!device.getDeviceName().equals(usbDevice.getDeviceName())) {
                    device = usbDevice;
                }
            }
        }

        @Override
        public void onReady() {
            AppLog.d(UsbSignPad.this.getLogTag(), "S UsbConnected");
            // signCommand is read here, after connection, so whichever start method ran last
            // decides the command.
            UsbSignPad.this.sendCommand(UsbSignPad.signCommand);
            // For E9 only, a 500 ms timer ends the session even if the pad never answers. Any
            // earlier stopService9 cancels it.
            if ("E9".equals(UsbSignPad.signCommand)) {
                timeoutTimer = new CountDownTimer(500L, 100L) {
                    public void onFinish() {
                        UsbSignPad.this.stopService9();
                    }
                    public void onTick(final long n) {
                    }
                }.start();
            }
        }

        @Override
        public void onDisconnected() {
            AppLog.d(UsbSignPad.this.getLogTag(), "S UsbDisconnected");
            UsbSignPad.this.stopService9();
        }

        @Override
        public void onNotSupported() {
            AppLog.d(UsbSignPad.this.getLogTag(), "S UsbNotSupported");
            UsbSignPad.this.stopService9();
        }

        @Override
        public void onPermissionDenied() {
            AppLog.d(UsbSignPad.this.getLogTag(), "S UsbPermissionNotGranted");
            UsbSignPad.this.stopService9();
        }

        @Override
        public void onNoUsb() {
            AppLog.d(UsbSignPad.this.getLogTag(), "S UsbNoUsb");
            UsbSignPad.this.stopService9();
        }

        @Override
        public void onNotWorking() {
            AppLog.d(UsbSignPad.this.getLogTag(), "S onUsbPathNotFound");
            // Unlike onDisconnected, onNotSupported, onPermissionDenied and onNoUsb, this path
            // sets its own resultText "TH". Those other paths report the request's existing
            // resultText.
            UsbSignPad.this.request.resultText = "TH";
            UsbSignPad.this.stopService9();
        }

        @Override
        public void onTimeout() {
            AppLog.d(UsbSignPad.this.getLogTag(), "S onTimeout()");
            // A send timeout is handled as a cancel, with resultCode -1 and resultText "06".
            close();
        }

        @Override
        public void onSignData(byte[] data, int length) {
            try {
                // An empty reply ends the session with resultText "SC" before any parsing.
                if (length <= 0) {
                    request.resultText = "SC";
                    stopService9();
                    return;
                }
                request.parseResponse(data);
                // After parsing, serial, customer-info, PIN, account and barcode requests all end
                // the session at once. Only SIGN_SIGN may continue.
                if (UsbSignPad.signType == SignType.SIGN_SERIAL) {
                    AppLog.d(UsbSignPad.this.getLogTag(), "onReceivedData SIGN_SERIAL");
                    try {
                        if (timeoutTimer != null) timeoutTimer.cancel();
                        UsbSignPad.this.stopService9();
                    }
                    catch (Exception ex12) {
                        AppLog.d(UsbSignPad.this.getLogTag(), "SIGN SERIAL Error: " + ex12.getMessage());
                    }
                    return;
                }
                if (UsbSignPad.signType == SignType.SIGN_CUSTINFO) {
                    AppLog.d(UsbSignPad.this.getLogTag(), "onReceivedData SIGN_CUSTINFO");
                    // Customer-info and PIN replies are answered with ESC before the session ends.
                    serial.writeData(Define.CMD_ESC);
                    try {
                        UsbSignPad.this.stopService9();
                    }
                    catch (Exception ex13) {
                        AppLog.d(UsbSignPad.this.getLogTag(), "SIGN CUSTINFO Error: " + ex13.getMessage());
                    }
                    return;
                }
                if (UsbSignPad.signType == SignType.SIGN_PIN) {
                    AppLog.d(UsbSignPad.this.getLogTag(), "onReceivedData SIGN_PIN");
                    UsbSignPad.this.serial.writeData(Define.CMD_ESC);
                    try {
                        UsbSignPad.this.stopService9();
                    }
                    catch (Exception ex14) {
                        AppLog.d(UsbSignPad.this.getLogTag(), "U SIGN PIN Error: " + ex14.getMessage());
                    }
                    return;
                }
                if (UsbSignPad.signType == SignType.SIGN_ACCOUNT) {
                    AppLog.d(UsbSignPad.this.getLogTag(), "onReceivedData SIGN_ACCOUNT");
                    // Account replies are acknowledged with five 0x06 bytes instead of ESC.
                    // Barcode replies do the same, using the sign timeout.
                    UsbSignPad.this.serial.writeData(new byte[]{0x06, 0x06, 0x06, 0x06, 0x06});
                    try {
                        UsbSignPad.this.stopService9();
                    }
                    catch (Exception ex15) {
                        AppLog.d(UsbSignPad.this.getLogTag(), "SIGN ACCOUNT Error: " + ex15.getMessage());
                    }
                    return;
                }
                if (UsbSignPad.signType == SignType.SING_BARCODE) {
                	AppLog.d(UsbSignPad.this.getLogTag(), "onReceivedData SIGN_BARCODE");
                	serial.writeDataWithTimeout(new byte[] {0x06,0x06,0x06,0x06,0x06}, InAppActivity.signTimeout);
                    try {
                        UsbSignPad.this.stopService9();
                    }
                    catch (Exception ex16) {}
					return;
				}
                // Signature mode dispatches on the reply's outCmdId. "C0"/"C1" hand points to
                // onSignResult and "04" signals onCancel, and neither ends the session. Unknown
                // ids are ignored.
                if (signType == SignType.SIGN_SIGN) {
                    String outCmdId = request.outCmdId;
					switch (outCmdId) {
                      case "C0":
                      case "C1":
                        // Points are delivered only when parsing left resultCode at 0. The
                        // connection stays open for further replies.
                        if (request.resultCode == 0) {
                          callback.onSignResult(request.points);
                        }
                        break;
                      case "04":
                        AppLog.d(UsbSignPad.this.getLogTag(), "onReceivedData SIGN_EOT");
                        callback.onCancel();
                        break;
                      case "05":
                        AppLog.d(UsbSignPad.this.getLogTag(), "4 onReceivedData SIGN_ENQ");
                        // ENQ rewrites the static command to "CA" and ends the session.
                        UsbSignPad.signCommand = "CA";
                        try {
                          UsbSignPad.this.stopService9();
                        } catch (Exception ex17) {
                          AppLog.d(UsbSignPad.this.getLogTag(), "SIGN ENQ Error: " + ex17.getMessage());
                        }
                        break;
                      case "CA":
                        AppLog.d(UsbSignPad.this.getLogTag(), "onReceivedData SIGN_CMDCA");
                        serial.writeData(Define.CMD_ESC);
                        UsbSignPad.this.stopService9();
                        break;
                    }
				}
            }
            catch (Exception ex11) { UsbSignPad.this.stopService9(); }
        }
    };
}
