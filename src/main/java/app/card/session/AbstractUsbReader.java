/*
 * Runs one USB card-reader session for a payment packet. Each public entry point stores the packet
 * in the shared transaction field, picks a screen state and a starting command code in errorCode,
 * finds the matching USB device and opens the serial port. When the port reports ready,
 * onUsbConnected sends the first request according to mode and starts an ACK timer. The
 * UsbCallback inner class then parses each reply and either sends the next command or ends the
 * session. stopServiceInternal is the common exit: it detaches the callback, cancels the timer and
 * reports success, an error or a partial result to the registered ScreenListener, based on
 * resultCode and screen state.
 */
package app.card.session;

import static app.card.session.CardReaderCallback.ScreenState.SCR_CARD;
import static app.card.session.CardReaderCallback.ScreenState.SCR_CASHIC;
import static app.card.session.CardReaderCallback.ScreenState.SCR_DEFAULT;
import static app.card.session.CardReaderCallback.ScreenState.SCR_INIT;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import io.realm.Realm;

import java.util.Map;
import java.util.Objects;

import app.data.PosPacket;
import app.util.AppLog;
import app.util.HexUtils;
import kis.app.PrefsUtils;
import app.device.config.DeviceConfig;
import app.device.config.FileReadBuffer;
import app.device.config.ReaderConfig;

import kr.co.welbenia.andagent.app.KisAgentApplication;
import kr.co.welbenia.andagent.app.activity.BaseActivity;
import kr.co.welbenia.andagent.scr.service.UnitService;
import kr.co.welbenia.andagent.scr.usbserial.SerialConfig;
import kr.co.welbenia.andagent.scr.usbserial.UsbManager2;
import kr.co.welbenia.andagent.scr.util.Util;
import kr.co.welbenia.lib.DesHelper;

public abstract class AbstractUsbReader extends CardReaderBase {

    /**
     * Obtained in startService, or in onFailure for "FB" packets. stopServiceInternal only tears
     * down and reports while this is non-null.
     */
    protected UsbManager2 serialPort;
    /**
     * Set by detectUsbDevice, by the "device" extra in onActivityResult, or by
     * onPermissionGranted. Its name, vendor and product ids and serial number are copied into the
     * packet when an init session succeeds.
     */
    protected UsbDevice usbDevice;
    /**
     * Created by startAckTimer. Cancelled on a reply to command 49, and cancelled and cleared by
     * stopServiceInternal.
     */
    private CountDownTimer ackTimer;

    /**
     * Only copies the arguments into the inherited session fields. Nothing is opened until an
     * entry point calls startService.
     */
    public AbstractUsbReader(Context context, boolean dismissed, int readerId, int mode, boolean running) {
        this.context = context;
        this.dismissed = dismissed;
        this.readerId = readerId;
        this.mode = mode;
        this.running = running;
    }

    /**
     * Picks the first attached device that the subclass's DeviceConfig accepts for this readerId
     * and takes its baud rate from that config. If the device's path differs from the configured
     * one, the new path is saved under "DeviceName" in a preference file chosen by readerId: 0
     * gives Reader, 1 gives SubReader, anything else MultiPad. Each non-matching device seen
     * before a match sets usbDevice to null, so a list without a match leaves it null. An empty
     * list leaves the previous value.
     */
    private void detectUsbDevice() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        DeviceConfig config = createUsbFinder(context);
        for (Map.Entry<String, UsbDevice> entry : usbManager.getDeviceList().entrySet()) {
            UsbDevice device = entry.getValue();
            if (config.matchesDeviceType(context, device, 0, readerId)) {
                AppLog.d(getLogTag(), "UsbDevice List: " + device.getDeviceName());
                AppLog.d(getLogTag(), "connectedData Device path: " + config.deviceName);
                if (!config.deviceName.equals(device.getDeviceName())) {
                    String prefName = "MultiPad";
                    if (readerId == 0) {
                        prefName = "Reader";
                    } else if (readerId == 1) {
                        prefName = "SubReader";
                    }
                    // Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
                    SharedPreferences.Editor editor = Realm.getApplicationContext().getSharedPreferences(prefName, 0).edit();
                    editor.putString("DeviceName", device.getDeviceName());
                    editor.apply();
                }
                usbDevice = device;
                baudRate = config.baudRate;
                break;
            } else {
                AppLog.d(getLogTag(), "connectedData Device path: " + config.deviceName + ", getList Path: " + device.getDeviceName());
                usbDevice = null;
            }
        }
    }

    private void sendCommand(int command, boolean showDialog) {
        try {
            // errorCode records the command just sent, because onData routes the reply by this
            // value and not by the reply's content.
            errorCode = command;
            transaction.messageType = command;
            transaction.version = mode;
            if (transaction.enabled && showDialog) {
                showReaderDialog(transaction, command);
            }
            // In card state, command 83 restarts the exchange as F1 with a new key from
            // Util.getRandomNumber(8).
            if (screenState == SCR_CARD && command == 83) {
                transaction.deviceType = "F1";
                transaction.f1Key = Util.getRandomNumber(8);
            }
            byte[] data = transaction.buildRequest();
            // Consecutive 83 sends are logged only once. The flag is set after the first one and
            // cleared by any other command, so the 200 ms 83 polling in handleCardResponse does
            // not repeat the log line.
            if (errorCode == 83) {
                if (!exitRequested) {
                    AppLog.d(getLogTag(), readerId + " TIT Send " + (char) errorCode + "(0x" + HexUtils.intToHex(errorCode) + ") [" + HexUtils.toHexString(data) + "]");
                }
                exitRequested = true;
            } else {
                AppLog.d(getLogTag(), readerId + " TIT Send " + (char) errorCode + "(0x" + HexUtils.intToHex(errorCode) + ") [" + HexUtils.toHexString(data) + "]");
                exitRequested = false;
            }
            writeBytes(data, transaction.groupCode);
        } catch (Exception ex) {
            stopService2();
        }
    }

    private void sendTtmDefault() {
        sendTtm(true);
    }

    /**
     * Sends command 207 as a staged code packet. In card state deviceType moves one step per call.
     * For example, starting from "0", the first call sends F1. The next call sees "F1" and sends
     * F2. A call after that sees "F2" and sends F30 if fallbackAllowed is set, otherwise F2 again.
     */
    private void sendTtm(boolean showDialog) {
        try {
            errorCode = 207;
            transaction.messageType = 207;
            transaction.version = mode;
            if (transaction.enabled && showDialog) {
                showReaderDialog(transaction, 207);
            }
            if (screenState == SCR_CARD) {
                // First TTM step sends F1; later ones F2, or F30 (eject) when allowed
                if (transaction.deviceType.equals("0")) {
                    transaction.deviceType = "F1";
                } else if (!transaction.deviceType.equals("F1") && fallbackAllowed) {
                    transaction.deviceType = "F30";
                } else {
                    transaction.deviceType = "F2";
                }
            }
            byte[] data = transaction.buildCodePacket();
            // Repeated F2 sends are logged once, the same way as repeated 83 sends in sendCommand.
            // Other stages are logged every time and leave exitRequested unchanged.
            if (transaction.deviceType.equals("F2")) {
                if (!exitRequested) {
                    AppLog.d(getLogTag(), readerId + " TTM Send 0x" + HexUtils.intToHex(errorCode) + " \"" + "F2" + "\" [" + HexUtils.toHexString(data) + "]");
                }
                exitRequested = true;
            } else {
                AppLog.d(getLogTag(), readerId + " TTM Send 0x" + HexUtils.intToHex(errorCode) + " \"" + transaction.deviceType + "\" [" + HexUtils.toHexString(data) + "]");
            }
            writeBytes(data, transaction.groupCode);
        } catch (Exception ex) {
            stopService2();
        }
    }

    private void startService() {
        AppLog.f(getLogTag(), dismissed, readerId + " startService");
        // Init sessions open the port in serial mode 0; every other state uses the current mode.
        int serialMode = screenState == SCR_INIT ? 0 : mode;
        try {
            serialPort = UsbManager2.getInstance(context, serialMode);
            // The port is configured as 8 data bits, 1 stop bit, no parity and no flow control, at
            // the baud rate found by detectUsbDevice or passed to onActivityResult.
            serialPort.setServiceCallbacks(readerId, SerialConfig.baudRateOf(baudRate),
                    SerialConfig.DataBits.DATA_BITS_8, SerialConfig.StopBits.STOP_BITS_1,
                    SerialConfig.Parity.PARITY_NONE, SerialConfig.FlowControl.FLOW_CONTROL_OFF);
            serialPort.setCallback(new UsbCallback(), readerId);
        } catch (Exception ex) {
            AppLog.d(getLogTag(), "startService Exception: " + ex.getMessage());
        }
        // cancelOnTimeout is set by onTransactionEnd. In that case the subclass loads the firmware
        // buffer instead of starting a normal read.
        if (cancelOnTimeout) onFirmwareLoad(serialReader);
        else startReading();
    }

    /**
     * Called when the port reports ready. In modes 1 and 2 the real request is parked in dataBits
     * while the reader is first prepared, with command 65 in mode 1 and TTM 207 in mode 2. The
     * card and fallback handlers later resend dataBits after switching to mode 0. Any other mode
     * sends errorCode directly.
     */
    protected void onUsbConnected() {
        switch (mode) {
            case 2:
                dataBits = errorCode;
                sendTtmDefault();
                break;
            case 1:
                dataBits = errorCode;
                sendChecked(65);
                break;
            default:
                sendRequest(errorCode);
                break;
        }
        // The timer runs for 1000 ms and checks every 200 ms. If this reader's ACK flag is not set
        // by then, the session is cancelled.
        startAckTimer(1000, 200);
    }

    protected void sendRequest(int command) {
        try {
            // resultCode is cleared before each send. That lets stopServiceInternal treat an empty
            // value as a request that got no reply.
            transaction.resultCode = "";
            errorCode = command;
            transaction.messageType = command;
            if (transaction.enabled && !running) {
                showReaderDialogInternal(transaction, command, dismissed);
            }
            // During init, commands 241 and 242 go out as message type 160 with stage F1 or F2 and
            // a new random key. Command 243 goes out as stage F3 with the derived key. Other init
            // commands, such as 49 and 161, are sent unchanged.
            if (screenState == SCR_INIT) {
                switch (command) {
                    case 241:
                        errorCode = 241;
                        transaction.messageType = 160;
                        transaction.deviceType = "F1";
                        transaction.f1Key = Util.getRandomNumber(8);
                        transaction.buildCommand();
                        break;
                    case 242:
                        errorCode = 242;
                        transaction.messageType = 160;
                        transaction.deviceType = "F2";
                        transaction.f2Key = Util.getRandomNumber(8);
                        transaction.buildCommand();
                        break;
                    case 243:
                        // Derive the F3 response from the reader serial and both random exchanges
                        errorCode = 243;
                        byte[] decryptA = new byte[32];
                        byte[] decryptB = new byte[32];
                        byte[] decryptF3 = new byte[32];
                        byte[] secretKeyC = transaction.f1Key.getBytes();
                        byte[] secretKeyA = transaction.f2Key.getBytes();
                        byte[] tempValueB = transaction.f1Value.getBytes();
                        byte[] tempValueC = transaction.f2Value.getBytes();
                        // Three DesHelper steps feed into each other through 32-byte buffers. The
                        // first combines approvalNo with f1Key and the reader's f1Value. The
                        // second combines that result with f2Key and f2Value. The third applies
                        // the same two inputs again, and the trimmed string becomes f3Key.
                        DesHelper.decryptBlockC(transaction.approvalNo.getBytes(), secretKeyC, tempValueB, decryptA);
                        DesHelper.decryptBlockB(decryptA, secretKeyA, tempValueC, decryptB);
                        DesHelper.decryptBlockA(decryptB, secretKeyA, tempValueC, decryptF3);
                        transaction.messageType = 160;
                        transaction.deviceType = "F3";
                        transaction.f3Key = (new String(decryptF3)).trim();
                        transaction.buildCommand();
                        break;
                }
            }
            // The packet is rebuilt here for every state, and this build is the one that is
            // written.
            byte[] data = transaction.buildCommand();
            AppLog.f(getLogTag(), dismissed, readerId + " Send 0x" + HexUtils.intToHex(errorCode) + " [" + HexUtils.toHexString(data) + "]");
            writeBytes(data, transaction.groupCode);
        } catch (Exception ex) {
            ex.printStackTrace();
            stopService2();
        }
    }

    /**
     * Same as sendCommand, but the reader dialog is shown when the packet is enabled.
     */
    protected void sendChecked(int command) {
        sendCommand(command, true);
    }

    /**
     * Forces stage F30 of command 207 without touching errorCode, so any reply is routed by
     * whatever command was sent before.
     */
    protected void sendEject() {
        try {
            transaction.messageType = 207;
            transaction.version = mode;
            transaction.deviceType = "F30";
            byte[] data = transaction.buildCodePacket();
            AppLog.d(getLogTag(), readerId + " TTM Eject 0x" + HexUtils.intToHex(207) + " \"" + transaction.deviceType + "\" [" + HexUtils.toHexString(data) + "]");
            writeBytes(data, transaction.groupCode);
        } catch (Exception ex) {
            stopService2();
        }
    }

    /**
     * readerId 0, 1 and 2 each check their own connection or mode setting. Any other id is
     * reported as not ready.
     */
    @Override
    public boolean isReady() {
        switch (readerId) {
            case 0:
                return DeviceConfig.isDeviceConnected(context);
            case 1:
                return DeviceConfig.isSubDeviceConnected(context);
            case 2:
                return DeviceConfig.isSignPadMode(context);
            default:
                return false;
        }
    }

    // Stops on its own once the reader's ACK flag is set; otherwise ends the session when it runs out
    public void startAckTimer(int totalTimeMs, int intervalMs) {
        AppLog.d(getLogTag(), "[" + (readerId == 0 ? "READER" : readerId == 1 ? "SUB READER" : "MULTI PAD") + "] ACK Timer Start");
        // Each tick checks only the ACK flag that belongs to this readerId. onFinish runs only if
        // no tick found it set before the total time ran out.
        ackTimer = new CountDownTimer(totalTimeMs, intervalMs) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (readerId == 0 && pendingCardRead) {
                    AppLog.d(getLogTag(), "[READER] ACK Received.. Timer Stopped");
                    ackTimer.cancel();
                } else if (readerId == 1 && pendingPinRead) {
                    AppLog.d(getLogTag(), "[SUB READER] ACK Received.. Timer Stopped");
                    ackTimer.cancel();
                } else if (readerId == 2 && pendingAuth) {
                    AppLog.d(getLogTag(), "[MULTI PAD] ACK Received.. Timer Stopped");
                    ackTimer.cancel();
                }
            }

            @Override
            public void onFinish() {
                AppLog.d(getLogTag(), "[" + (readerId == 0 ? "READER" : readerId == 1 ? "SUB READER" : "MULTI PAD") + "] No ACK Received.. Timer Finished");
                AppLog.d(getLogTag(), "[READER ACK]: " + pendingCardRead);
                AppLog.d(getLogTag(), "[SUB READER ACK]: " + pendingPinRead);
                AppLog.d(getLogTag(), "[MULTI PAD ACK]: " + pendingAuth);
                // resultCode becomes "SC" only when none of the three flags is set. The session is
                // then cancelled with the dismissed setting as given.
                if (!pendingCardRead && !pendingPinRead && !pendingAuth) {
                    transaction.resultCode = "SC";
                }
                onCancelCommand(dismissed);
            }
        };
        ackTimer.start();
    }

    /**
     * Starts a card-state session whose first command is the packet's own message type.
     */
    @Override
    public void onTransactionStart(PosPacket packet) {
        AppLog.d(getLogTag(), "getEncryptCardNo");
        transaction = packet;
        screenState = SCR_CARD;
        errorCode = transaction.messageType;
        detectUsbDevice();
        startService();
    }

    @Override
    public void onTransactionError(PosPacket packet, int command) {
        transaction = packet;
        screenState = SCR_DEFAULT;
        errorCode = command;
        detectUsbDevice();
        startService();
    }

    /**
     * Full stop with no reason text. This is the ending used by most error and completion paths.
     */
    protected void stopService2() {
        stopServiceInternal(false, "");
    }

    /**
     * Starts a firmware transfer. The file path is kisPath + dateCode + installment left-padded
     * with "0" to 6 characters + ".bin". For example, dateCode "AB" and installment "12" give
     * kisPath + "AB000012.bin". errorCode 200 is the command, and cancelOnTimeout makes
     * startService hand the file to onFirmwareLoad.
     */
    @Override
    public void onTransactionEnd(PosPacket packet) {
        transaction = packet;
        screenState = SCR_DEFAULT;
        errorCode = 200;
        cancelOnTimeout = true;
        AppLog.d(getLogTag(), "outModelGubun: " + packet.dateCode);
        AppLog.d(getLogTag(), "outFWVersion: " + Util.leftPad(packet.installment, "0", 6));
        String filePath = KisAgentApplication.kisPath + packet.dateCode + Util.leftPad(packet.installment, "0", 6) + ".bin";
        AppLog.d(getLogTag(), "filename: " + filePath);
        if (!"".equals(filePath)) {
            try {
                // An earlier buffer is reset before a new one is opened with the packet's counter.
                if (serialReader != null) {
                    serialReader.reset();
                }
                serialReader = FileReadBuffer.open(filePath, packet.counter);
            } catch (Exception ex) {
                AppLog.d(getLogTag(), "FileInputStream error: " + ex);
                stopService2();
                return;
            }
            detectUsbDevice();
            startService();
        } else {
            packet.resultCode = "";
            AppLog.d(getLogTag(), "No File Exist");
            stopService2();
        }
    }

    /**
     * With dismissOnly set, the port is detached and flags are cleared, but onDisconnectStop and
     * the listener report are skipped.
     */
    protected void stopServiceWith(boolean dismissOnly) {
        stopServiceInternal(dismissOnly, "");
    }

    @Override
    protected void finalize() {
        readerInfo = null;
    }

    /**
     * The listener that receives onSuccess, onError and onPartialResult from stopServiceInternal
     * and from the init handshake.
     */
    @Override
    public void onReaderInfo(ScreenListener listener) {
        this.readerInfo = listener;
    }

    protected void stopServiceInternal(boolean dismissOnly, String reason) {
        // The reason, when non-empty, is appended after a row of dots.
        AppLog.f(getLogTag(), dismissed, readerId + " stopService(" + (dismissOnly ? "T" : "F") + ")" + (!"".equals(reason) ? "........" + reason : reason));
        // The reader is stopped first, so onStoppedHook runs even when no port was ever opened.
        stopReader();
        if (serialPort != null) {
            clearPendingFlags();
            transaction.count = 0;
            // Detaching the callback here keeps bytes that arrive late from reaching the handlers
            // of an ended session.
            serialPort.setCallback(null, readerId);
            if (ackTimer != null) {
                ackTimer.cancel();
                ackTimer = null;
            }
            if (!dismissOnly) {
                onDisconnectStop();
            }
            if (readerInfo != null && !dismissOnly) {
                transaction.counter = readerId;
                if (transaction.enabled) {
                    // "0" means success. In init state the port settings and the device identity
                    // are copied into the packet before it is reported.
                    if (Objects.equals(transaction.resultCode, "0")) {
                        if (screenState == SCR_INIT) {
                            transaction.timeout = baudRate;
                            transaction.version = mode;
                            if (usbDevice != null) {
                                transaction.sequenceNo = usbDevice.getDeviceName();
                                transaction.pageIndex = usbDevice.getVendorId();
                                transaction.pageSize = usbDevice.getProductId();
                                transaction.uniqueKey = usbDevice.getSerialNumber();
                            }
                            transaction.count = 0;
                        }
                        // For message type 106 with deviceType "1", characters from index 14 of
                        // approvalNo equal to "20" report "FE" instead of success. For example, a
                        // 14-character prefix followed by "20" gives "FE". approvalNo shorter than
                        // 14 characters would make substring throw.
                        if (transaction.messageType == 106 && "1".equals(transaction.deviceType) && transaction.approvalNo.substring(14).equals("20")) {
                            readerInfo.onError("FE");
                        } else {
                            readerInfo.onSuccess(transaction);
                        }
                    } else if (Objects.equals(transaction.resultCode, "")) {
                        // sendRequest clears resultCode, so an empty value here means no reply set
                        // it. These message types, and 207 sent as F30, report "ED". 99 also
                        // reports "ED", 69 sends 65 to the reader first, and any other type
                        // reports "FF".
                        if (transaction.messageType != 108 && transaction.messageType != 156 && transaction.messageType != 110 && transaction.messageType != 158 && transaction.messageType != 254 && transaction.messageType != 242 && transaction.messageType != 83 && (transaction.messageType != 207 || !"F30".equals(transaction.deviceType))) {
                            if (transaction.messageType == 99) {
                                readerInfo.onError("ED");
                            } else if (transaction.messageType == 69) {
                                cardInserted = false;
                                sendChecked(65);
                                readerInfo.onError("FF");
                            } else {
                                readerInfo.onError("FF");
                            }
                        } else {
                            readerInfo.onError("ED");
                        }
                    } else {
                        // Any other reader code is passed to the listener unchanged.
                        readerInfo.onError(transaction.resultCode);
                    }
                } else if (screenState == SCR_INIT) {
                    transaction.timeout = baudRate;
                    transaction.version = mode;
                    if (usbDevice != null) {
                        transaction.sequenceNo = usbDevice.getDeviceName();
                        transaction.pageIndex = usbDevice.getVendorId();
                        transaction.pageSize = usbDevice.getProductId();
                        transaction.uniqueKey = usbDevice.getSerialNumber();
                    }
                    transaction.count = 0;
                    if (Objects.equals(transaction.resultCode, "0")) {
                        readerInfo.onSuccess(transaction);
                    } else {
                        readerInfo.onError("FF");
                    }
                } else {
                    // Disabled packets outside init return a partial result. sessionKey is copied
                    // to commandCode first, so onRetry's "C9" reaches the listener this way.
                    transaction.commandCode = transaction.sessionKey;
                    readerInfo.onPartialResult(transaction, transaction.resultCode);
                }
            }
            // Only sessions started with dismissed set clear the shared BaseActivity.isChecking
            // flag.
            if (dismissed) {
                BaseActivity.isChecking = false;
            }
        } else {
            AppLog.d(getLogTag(), "mManager is NULL");
        }
    }

    /**
     * Starts the init handshake with a fresh packet and command 49. The baud rate comes from the
     * "baudrate" extra, defaulting to 115200. A "device" extra is used as is, and the device list
     * is scanned only when it is absent.
     */
    @Override
    public void onActivityResult(boolean enabled, Intent data) {
        transaction = new PosPacket();
        transaction.enabled = enabled;
        transaction.version = mode;
        screenState = SCR_INIT;
        errorCode = 49;
        baudRate = data.getIntExtra("baudrate", 115200);
        UsbDevice device = data.getParcelableExtra("device");
        if (device == null) detectUsbDevice();
        else usbDevice = device;
        startService();
    }

    @Override
    public void onCardInserted(PosPacket packet) {
        transaction = packet;
        screenState = SCR_DEFAULT;
        // Command 198 in default state, so any parsed reply ends the session.
        errorCode = 198;
        detectUsbDevice();
        startService();
    }

    /**
     * Marks an active packet with "CD" and cancels without dismissing. The shared
     * UnitService.processing flag is cleared whether or not a packet exists.
     */
    @Override
    public void onReset() {
        AppLog.d(getLogTag(), "cancelUnit()");
        clearPendingFlags();
        UnitService.processing = false;
        if (transaction != null) {
            transaction.resultCode = "CD";
        }
        onCancelCommand(false);
    }

    @Override
    public void onCardRead(PosPacket packet) {
        transaction = packet;
        screenState = SCR_CARD;
        // Command 254 in card state. 254 is one of the types that stopServiceInternal reports as
        // "ED" when no reply arrived.
        errorCode = 254;
        detectUsbDevice();
        startService();
    }

    @Override
    public void onPinRequest(PosPacket packet) {
        transaction = packet;
        screenState = SCR_CARD;
        // Command 144 in card state.
        errorCode = 144;
        detectUsbDevice();
        startService();
    }

    @Override
    public void onSignature(PosPacket packet) {
        transaction = packet;
        screenState = SCR_DEFAULT;
        // Command 33 in default state.
        errorCode = 33;
        detectUsbDevice();
        startService();
    }

    @Override
    public void onCardRemoved(PosPacket packet) {
        transaction = packet;
        // Command 128 in the cash state, which onData and handleCardResponse end on the first
        // parsed reply, as they do in default state.
        screenState = SCR_CASHIC;
        errorCode = 128;
        detectUsbDevice();
        startService();
    }

    @Override
    public void onAuthorized(PosPacket packet) {
        transaction = packet;
        screenState = SCR_CARD;
        // Command 99 in card state. A "CF" reply to it can be resent as fallback command 158.
        errorCode = 99;
        detectUsbDevice();
        startService();
    }

    @Override
    public void onRetry(PosPacket packet) {
        transaction = packet;
        screenState = SCR_DEFAULT;
        errorCode = 201;
        // sessionKey "C9" is set on the caller's packet before the session starts.
        packet.sessionKey = "C9";
        detectUsbDevice();
        startService();
    }

    @Override
    public void onTimeout(PosPacket packet) {
        transaction = packet;
        screenState = SCR_CARD;
        // Command 189 in card state.
        errorCode = 189;
        detectUsbDevice();
        startService();
    }

    @Override
    public void onComplete(PosPacket packet) {
        transaction = packet;
        screenState = SCR_DEFAULT;
        // Default state with the packet's own message type as the command.
        errorCode = packet.messageType;
        detectUsbDevice();
        startService();
    }

    @Override
    public void onFailure(PosPacket packet) {
        AppLog.d(getLogTag(), "getFallbackCardNo");
        transaction = packet;
        screenState = SCR_CARD;
        errorCode = packet.messageType;
        detectUsbDevice();
        // For a "FB" payStatus the port instance is reused without new port settings or callback
        // registration, and the first request is sent at once. screenState was just set to card
        // state, so serialMode is always mode here.
        if ("FB".equals(packet.payStatus)) {
            int serialMode = screenState == SCR_INIT ? 0 : mode;
            serialPort = UsbManager2.getInstance(context, serialMode);
            onUsbConnected();
        } else {
            startService();
        }
    }

    @Override
    public void stopReader() {
        // The base stop runs before the subclass hook.
        super.stopReader();
        onStoppedHook();
    }

    /**
     * Supplies the matching rule, stored path and baud rate that detectUsbDevice uses.
     */
    public abstract DeviceConfig createUsbFinder(Context context);

    /**
     * Called by startService instead of startReading while cancelOnTimeout is set.
     */
    public abstract void onFirmwareLoad(FileReadBuffer reader);

    /**
     * Every outgoing packet in this class is written here, with transaction.groupCode as the
     * second argument.
     */
    public abstract void writeBytes(byte[] data, int offset);

    public abstract void startReading();

    /**
     * Called only on a full stop, not when dismissOnly is set.
     */
    public abstract void onDisconnectStop();

    /**
     * Called after every stopReader, including at the start of stopServiceInternal.
     */
    public abstract void onStoppedHook();

    /**
     * Receives serial events for one session. Every handler either sends the next request or ends
     * the session through stopService2 or onCancelCommand.
     */
    private class UsbCallback implements UsbManager2.UsbEventListener {

        /**
         * Resends the command in errorCode. It is posted with a 200 ms delay after a "CD" reply
         * for an enabled packet.
         */
        private void retryRequest() {
            sendRequest(errorCode);
        }

        /**
         * Same resend, used for the disabled-packet "CD" case.
         */
        private void retryRequestAfterAck() {
            sendRequest(errorCode);
        }

        /**
         * Polls with command 83 without a dialog. Repeats are logged once because of
         * exitRequested.
         */
        private void sendTtmFirst() {
            sendCommand(83, false);
        }

        /**
         * Sends the next TTM stage without a dialog. After an F1 reply this moves the stage to F2.
         */
        private void retryTtmSend() {
            sendTtm(false);
        }

        /**
         * Repeats TTM after an F2 reply that did not allow fallback. The stage becomes F30 only if
         * fallbackAllowed is already set.
         */
        private void retryTtmSendAlt() {
            sendTtm(false);
        }

        @Override
        public void onData(byte[] buffer, int size) {
            try {
                // During a firmware transfer any reply completes it. The buffer is zeroed, the
                // file reader is closed and success "0" is reported.
                if (cancelOnTimeout) {
                    onDetach();
                    Util.MemSet(buffer, (byte) 0, size);
                    transaction.resultCode = "0";
                    cancelOnTimeout = false;
                    serialReader.close();
                    stopService2();
                    return;
                }
                onDetach();
                // The hex dump is cut to size*2 characters, two per received byte, so stale bytes
                // beyond size are not logged.
                AppLog.f(getLogTag(), dismissed, (readerId + " Recv 0x" + HexUtils.intToHex(errorCode) + " [" + HexUtils.toHexString(buffer).substring(0, size * 2) + "]"));
                // In primary mode, replies to 65, 83, 82 and 69 belong to the card preparation
                // state machine. In secondary mode a reply to 207 belongs to the TTM sequence. In
                // both cases the generic parsing below is skipped.
                if (isPrimaryMode()) {
                    if (errorCode == 65 || errorCode == 83 || errorCode == 82 || errorCode == 69) {
                        handleCardResponse(buffer, size);
                        return;
                    }
                }
                if (isSecondaryMode()) {
                    if (errorCode == 207) {
                        handleFallbackResponse(buffer, size);
                        return;
                    }
                }
                // An empty reply, or one whose first byte is 27, falls through to the full stop at
                // the end.
                if (size > 0 && buffer[0] != 27) {
                    transaction.parseResponse(buffer);
                    Util.MemSet(buffer, (byte) 0, size);
                    if (transaction.enabled) {
                        switch (screenState) {
                            case SCR_DEFAULT:
                            case SCR_CASHIC:
                                stopService2();
                                return;
                            case SCR_INIT:
                                handleInitCommand();
                                return;
                            case SCR_CARD:
                                transaction.counter = readerId;
                                // A "CF" reply to 108, 156 or 99 ends the session if the
                                // use_fallback setting is off (default on) or the session key is
                                // "IC". Otherwise it is resent as fallback command 110 for 108,
                                // and 158 for the other two.
                                if ((errorCode == 108 || errorCode == 156 || errorCode == 99) && transaction.resultCode.equals("CF")) {
                                    if (!PrefsUtils.getBoolean2(context, "use_fallback", true)) {
                                        stopService2();
                                        return;
                                    }
                                    if (transaction.sessionKey.equals("IC")) {
                                        stopService2();
                                        return;
                                    }
                                    sendRequest(errorCode == 108 ? 110 : 158);
                                    return;
                                }
                                // The reply's version becomes the serial mode for the following
                                // requests.
                                mode = transaction.version;
                                serialPort.setSerialMode(mode);

                                // Outside "IC" sessions, primary mode goes on to command 69 and
                                // secondary mode to the TTM sequence. Both eventually resend
                                // dataBits.
                                if (!transaction.sessionKey.equals("IC") && isPrimaryMode()) {
                                    sendChecked(69);
                                    return;
                                }
                                if (!transaction.sessionKey.equals("IC") && isSecondaryMode()) {
                                    sendTtmDefault();
                                    return;
                                }
                                if (transaction.resultCode.equals("CD")) {
                                    new Handler(Looper.getMainLooper()).postDelayed(this::retryRequest, 200L);
                                    return;
                                }
                                stopService2();
                                return;
                        }
                        return;
                    }
                    // For disabled packets, the default and cash states end through onCancelCommand
                    // rather than stopService2.
                    switch (screenState) {
                        case SCR_DEFAULT:
                        case SCR_CASHIC:
                            onCancelCommand(false);
                            return;
                        case SCR_INIT:
                            handleInitCommand();
                            return;
                        case SCR_CARD:
                            transaction.counter = readerId;
                            // For disabled packets, a "CF" reply in an "FB" session reports a
                            // partial "FB" result and leaves the port open. Other "CF" replies
                            // cancel.
                            if ((errorCode == 108 || errorCode == 156 || errorCode == 99)) {
                                if (transaction.resultCode.equals("CF")) {
                                    if (transaction.sessionKey.equals("FB")) {
                                        readerInfo.onPartialResult(transaction, "FB");
                                    } else {
                                        onCancelCommand(false);
                                    }
                                } else {
                                    mode = transaction.version;
                                    serialPort.setSerialMode(mode);
                                    if (transaction.resultCode.equals("CD")) {
                                        new Handler(Looper.getMainLooper()).postDelayed(this::retryRequestAfterAck, 200L);
                                        return;
                                    }
                                    stopService2();
                                    return;
                                }
                            } else {
                                // Replies to fallback commands 110 and 158 end the session.
                                if ((errorCode == 110 || errorCode == 158)) {
                                    stopService2();
                                    return;
                                }
                                mode = transaction.version;
                                serialPort.setSerialMode(mode);
                                if (isPrimaryMode()) {
                                    sendChecked(69);
                                    return;
                                }
                                if (isSecondaryMode()) {
                                    sendTtmDefault();
                                    return;
                                }
                                onCancelCommand(false);
                                return;
                            }
                            return;
                    }
                    return;
                }
                stopService2();
            } catch (Exception ex) {
                AppLog.d(getLogTag(), "stopService Exception: " + ex.getMessage());
                stopService2();
            }
        }

        // Reader init handshake: 49 (reader info), then 241, 242, 243 and 161
        private void handleInitCommand() {
            // A "CD" reply to 49 is ignored, and the ACK timer, which is still running, can end
            // the session.
            if ((errorCode == 49 && transaction.resultCode.equals("CD")) ) return;
            // Every step needs "0". Any other result stops, and stopServiceInternal then reports
            // the error.
            if (!transaction.resultCode.equals("0")) {
                stopService2();
                return;
            }
            switch (errorCode) {
                case 49: {
                    if (ackTimer != null)
                        ackTimer.cancel();
                    // A dismissed session only saves the reader name from issuerCode, closes
                    // without reporting, and then reports success with an empty packet.
                    if (dismissed) {
                        ReaderConfig rc = new ReaderConfig(context);
                        rc.saveReaderName(context, readerId, transaction.issuerCode);
                        onCancelCommand(true);
                        readerInfo.onSuccess(new PosPacket());
                    } else {
                        AppLog.d(getLogTag(), readerId + " DIKSerialNumber : " + transaction.approvalNo);
                        AppLog.d(getLogTag(), readerId + " ReaderSerialNo : " + transaction.itemName);
                        AppLog.d(getLogTag(), readerId + " ReaderName : " + transaction.issuerCode);
                        AppLog.d(getLogTag(), readerId + " ReaderVer : " + transaction.cardKind);
                        AppLog.d(getLogTag(), readerId + " ReaderFWVer : " + transaction.installment);
                        sendRequest(241);
                    }
                    break;
                }
                case 241: {
                    AppLog.d(getLogTag(), readerId + " RND_R1 : " + transaction.f1Value);
                    sendRequest(242);
                    break;
                }
                case 242: {
                    AppLog.d(getLogTag(), readerId + " RND_R2 : " + transaction.f2Value);
                    sendRequest(243);
                    break;
                }
                // After 243 comes 161. Its reply reaches the default case, whose full stop reports
                // success because resultCode is "0".
                case 243: {
                    sendRequest(161);
                    break;
                }
                default: {
                    stopService2();
                    break;
                }
            }
        }

        /**
         * Drives card preparation in card state. cardInserted and keyInjected carry state between
         * replies, and dataBits holds the request to send once the reader is ready in mode 0.
         * Default and cash states just stop.
         */
        private void handleCardResponse(byte[] buffer, int size) {
            if (size > 0) {
                int result = transaction.parseResult(buffer, size);
                AppLog.d(getLogTag(), readerId + " outSTAT1Data (" + transaction.cardStatusBits + ")" + "    outSTAT2Data (" + transaction.cardStatusBitsB + ")");
                Util.MemSet(buffer, (byte) 0, size);
                switch (screenState) {
                    case SCR_CARD:
                        switch (errorCode) {
                            case 65:
                                // For 65, an inserted card ends with a full stop if keyInjected is
                                // set and a cancel otherwise. With no card, polling starts with
                                // 83. Either way cardInserted is reset.
                                if (cardInserted) {
                                    if (keyInjected) {
                                        stopService2();
                                    } else {
                                        onCancelCommand(false);
                                    }
                                } else {
                                    sendChecked(83);
                                }
                                cardInserted = false;
                                break;
                            case 68:
                                sendChecked(69);
                                break;
                            case 69:
                                // 69 marks the card as inserted, then sends 65 if keyInjected is
                                // set or polls with 83 otherwise.
                                cardInserted = true;
                                if (keyInjected)
                                    sendChecked(65);
                                else {
                                    sendCommand(83, false);
                                }
                                break;
                            case 82:
                                // For 82, a "0" result with parseResult not -1 switches to mode 0
                                // and resends the parked request. A -1 result sends 69, sets "F2"
                                // and stops. Any other result sends nothing.
                                if (transaction.resultCode.equals("0") && result != -1) {
                                    mode = 0;
                                    serialPort.setSerialMode(mode);
                                    screenState = SCR_CARD;
                                    sendRequest(dataBits);
                                } else if (result == -1) {
                                    sendChecked(69);
                                    transaction.resultCode = "F2";
                                    stopService2();
                                }
                                break;
                            case 83:
                                // The four 83 outcomes are checked in order. "11" with index 5 of
                                // the second status set to '1' clears keyInjected and sends 82.
                                // "11" with '0' only shows dialog 85. "00" with index 3 set to '1'
                                // sets keyInjected and resends dataBits in mode 0. Otherwise an
                                // inserted card gets 65, and without one 83 is polled again after
                                // 200 ms.
                                if (transaction.cardStatusBits.startsWith("11") && transaction.cardStatusBitsB.charAt(5) == '1') {
                                    keyInjected = false;
                                    sendChecked(82);
                                } else if (transaction.cardStatusBits.startsWith("11") && transaction.cardStatusBitsB.charAt(5) == '0') {
                                    showReaderDialog(transaction, 85);
                                } else if (transaction.cardStatusBits.startsWith("00") && transaction.cardStatusBits.charAt(3) == '1') {
                                    keyInjected = true;
                                    mode = 0;
                                    serialPort.setSerialMode(mode);
                                    screenState = SCR_CARD;
                                    sendRequest(dataBits);
                                } else if (cardInserted) {
                                    sendChecked(65);
                                } else {
                                    new Handler(Looper.getMainLooper()).postDelayed(this::sendTtmFirst, 200L);
                                }
                                break;
                            default:
                                stopService2();
                                break;
                        }
                        break;
                    case SCR_CASHIC:
                    case SCR_DEFAULT:
                        stopService2();
                        break;
                }
            } else {
                stopService2();
            }
        }

        /**
         * Handles TTM replies in card state. An F1 reply schedules the next stage. An F2 reply
         * with status "2" sets fallbackAllowed and resends dataBits in mode 0, and any other F2
         * status retries TTM. Any other stage stops. Replies outside card state are dropped.
         */
        private void handleFallbackResponse(byte[] buffer, int size) {
            if (size > 0) {
                transaction.parseReply(buffer, size);
                Util.MemSet(buffer, (byte) 0, size);
                switch (screenState) {
                    case SCR_CARD:
                        if (transaction.deviceType.equals("F1")) {
                            new Handler(Looper.getMainLooper()).postDelayed(this::retryTtmSend, 200L);
                            return;
                        }
                        if (transaction.deviceType.equals("F2")) {
                            if ("2".equals(transaction.cardStatusBits)) {
                                fallbackAllowed = true;
                                mode = 0;
                                serialPort.setSerialMode(mode);
                                screenState = SCR_CARD;
                                sendRequest(dataBits);
                            } else {
                                new Handler(Looper.getMainLooper()).postDelayed(this::retryTtmSendAlt, 200L);
                            }
                            return;
                        }
                        stopService2();
                        break;
                }
            } else {
                stopService2();
            }
        }

        @Override
        public void onPermissionNotGranted() {
            AppLog.f(getLogTag(), dismissed, readerId + " UsbPermissionNotGranted");
            stopService2();
        }

        @Override
        public void onDisconnected() {
            AppLog.f(getLogTag(), dismissed, readerId + " UsbDisconnected");
            stopService2();
        }

        @Override
        public void onNotSupported() {
            AppLog.f(getLogTag(), dismissed, readerId + " UsbNotSupported");
            stopService2();
        }

        @Override
        public void onReady() {
            AppLog.f(getLogTag(), dismissed, readerId + " UsbConnected");
            onUsbConnected();
        }

        @Override
        public void onDeviceNotWorking() {
            AppLog.f(getLogTag(), dismissed, readerId + " onUsbPathNotFound");
            // "TH" is reported as the error when the device path is not found.
            transaction.resultCode = "TH";
            stopService2();
        }

        @Override
        public void onTimeout(int errorCode) {
            AppLog.f(getLogTag(), dismissed, readerId + " onSCRError : " + errorCode);
            // The firmware reader, if any, is closed. Disabled packets are marked "ED", and the
            // session ends by cancel rather than by stopService2.
            if (serialReader != null) serialReader.close();
            if (!transaction.enabled) transaction.resultCode = "ED";
            onCancelCommand(false);
        }


        @Override
        public void onNoUsb() {
            AppLog.f(getLogTag(), dismissed, readerId + " UsbNoUsb");
            stopService2();
        }

        @Override
        public void onPermissionGranted(UsbDevice device) {
            AppLog.f(getLogTag(), dismissed, readerId + " UsbPermissionGranted");
            // The new device replaces usbDevice only when none is stored or the path differs. No
            // request is sent from here; sending starts in onReady.
            if (device != null) {
                AppLog.d(getLogTag(), readerId + " [LAST] " + (usbDevice != null ? usbDevice.getDeviceName() : null));
                AppLog.d(getLogTag(), readerId + " [NEW] " + device.getDeviceName());
                if (usbDevice == null || !usbDevice.getDeviceName().equals(device.getDeviceName())) {
                    usbDevice = device;
                }
            }
        }
    }
}
