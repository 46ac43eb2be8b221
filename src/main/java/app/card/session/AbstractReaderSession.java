/*
 * Runs one serial card-reader session from the first command to the final report. Each entry
 * callback (onTransactionStart, onCardRead, onActivityResult and the rest) stores its PosPacket as
 * the shared transaction, sets screenState and the command code in errorCode, and loads device
 * settings. Most of them then call startReaderService, which registers a ReaderCallback for this
 * readerId and either streams a firmware file or opens the device through subclass hooks. Replies
 * reach ReaderCallback.onReceived, which parses them into transaction and, by screenState,
 * errorCode and primary/secondary mode, sends the next command or ends the session. The errorCode,
 * screenState, mode and transaction fields are shared mutable state: a sender must set errorCode
 * before writing, or the reply is routed to the wrong step.
 */
package app.card.session;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

import app.device.config.DeviceConfig;
import app.device.config.FileReadBuffer;
import app.device.config.ReaderConfig;
import app.data.PosPacket;
import app.serial.SerialManager;
import app.util.AppLog;
import app.util.HexUtils;
import kis.app.PrefsUtils;

import kr.co.welbenia.andagent.app.KisAgentApplication;
import kr.co.welbenia.andagent.app.activity.BaseActivity;
import kr.co.welbenia.andagent.scr.service.UnitService;
import kr.co.welbenia.andagent.scr.util.Util;
import kr.co.welbenia.lib.DesHelper;

/**
 * Subclasses supply the transport and settings through the abstract hooks. This class sequences
 * the commands and maps replies to outcomes.
 */
public abstract class AbstractReaderSession extends CardReaderBase {

    /**
     * Set by startReaderService or onFailure(PosPacket). stopService5 reports a result only while
     * this is non-null.
     */
    protected SerialManager cardService;
    /**
     * Serial device name, taken from readSettings or from the "dev_name" intent extra. On a
     * successful SCR_INIT it is returned to the caller as transaction.bankName.
     */
    protected String deviceName;
    /**
     * Live only between startAckTimer and either an observed ack in onTick or a stop in
     * stopService5 or handleInitResponse.
     */
    private CountDownTimer ackTimer;

    /**
     * Only stores the flags in base-class fields. No serial work starts until an entry callback
     * runs.
     */
    public AbstractReaderSession(Context context, boolean dismissed, int readerId, int mode, boolean running) {
        this.context = context;
        this.dismissed = dismissed;
        this.readerId = readerId;
        this.mode = mode;
        this.running = running;
    }

    /**
     * Overwrites both baudRate and deviceName from the subclass's readSettings. Every entry
     * callback calls it before startReaderService, except onActivityResult, which calls it only
     * when the intent has no device name.
     */
    private void loadDeviceConfig() {
        DeviceConfig config = readSettings(context);
        baudRate = config.baudRate;
        deviceName = config.serialDeviceName;
    }

    /**
     * Stores the code in errorCode first, so the reply handler knows which TIT step is answering.
     * For code 83 on the card screen, the packet carries deviceType "F1" and a fresh
     * Util.getRandomNumber(8) key.
     */
    private void sendTitMessage(int messageType, boolean transferDialog) {
        try {
            errorCode = messageType;
            transaction.messageType = messageType;
            transaction.version = mode;

            if (transaction.enabled && transferDialog) {
                showReaderDialog(transaction, messageType);
            }

            if (screenState == CardReaderCallback.ScreenState.SCR_CARD && messageType == 83) {
                transaction.deviceType = "F1";
                transaction.f1Key = Util.getRandomNumber(8);
            }

            byte[] payload = transaction.buildRequest();
            // exitRequested latches on 83, so a run of repeated 83 polls is logged only once. Any
            // other code clears the latch and is logged. Example: the sequence 83, 83, 65 logs the
            // first 83 and the 65.
            if (errorCode == 83) {
                if (!exitRequested) {
                    AppLog.d(getLogTag(),
                            readerId + " TIT Send " + (char) errorCode + "(0x" + HexUtils.intToHex(errorCode) + ") [" + HexUtils.toHexString(payload) + "]");
                }
                exitRequested = true;
            } else {
                AppLog.d(getLogTag(),
                        readerId + " TIT Send " + (char) errorCode + "(0x" + HexUtils.intToHex(errorCode) + ") [" + HexUtils.toHexString(payload) + "]");
                exitRequested = false;
            }

            writeBytes(payload, transaction.groupCode);
        } catch (Exception ex) {
            // Any exception while building or writing ends the session through onFailure, which
            // reports with sendCancel false.
            onFailure();
        }
    }

    private void sendTtmMessageDefault() {
        sendTtmMessage(true);
    }

    /**
     * Sends TTM code 207. On the card screen deviceType advances one step per call: "0" becomes
     * "F1", "F1" becomes "F2", and anything else becomes "F30" when fallbackAllowed is set,
     * otherwise "F2". The effect is that "F2" keeps re-polling until fallback is allowed.
     */
    private void sendTtmMessage(boolean transferDialog) {
        try {
            errorCode = 207;
            transaction.messageType = 207;
            transaction.version = mode;

            if (transaction.enabled && transferDialog) {
                showReaderDialog(transaction, 207);
            }

            if (screenState == CardReaderCallback.ScreenState.SCR_CARD) {
                transaction.deviceType = !transaction.deviceType.equals("0")
                        ? (!transaction.deviceType.equals("F1") && fallbackAllowed
                        ? "F30" : "F2")
                        : "F1";
            }

            byte[] payload = transaction.buildCodePacket();
            // The exitRequested latch suppresses repeated "F2" logs. Unlike sendTitMessage, the
            // other device types log without clearing the latch.
            if (transaction.deviceType.equals("F2")) {
                if (!exitRequested) {
                    AppLog.d(getLogTag(),
                            readerId + " TTM Send 0x" + HexUtils.intToHex(errorCode) + " \"F2\" [" + HexUtils.toHexString(payload) + "]");
                }
                exitRequested = true;
            } else {
                AppLog.d(getLogTag(),
                        readerId + " TTM Send 0x" + HexUtils.intToHex(errorCode) + " \"" + transaction.deviceType + "\" [" + HexUtils.toHexString(payload) + "]");
            }

            writeBytes(payload, transaction.groupCode);
        } catch (Exception ex) {
            onFailure();
        }
    }

    /**
     * In SCR_INIT the SerialManager is fetched with mode 0; in every other state the current mode
     * is used. The callback is registered at slot readerId before anything is written, so the
     * first reply can be delivered.
     */
    private void startReaderService() {
        AppLog.f(getLogTag(), dismissed, readerId + " startService");

        int serviceMode = screenState == CardReaderCallback.ScreenState.SCR_INIT ? 0 : mode;
        cardService = SerialManager.getInstance(context, serviceMode);
        cardService.setCallbackAt(new ReaderCallback(), readerId);

        // cancelOnTimeout is set only by onTransactionEnd. In that case the already opened
        // firmware buffer is handed to sendFirmware instead of opening the device.
        if (cancelOnTimeout) {
            sendFirmware(serialReader);
        } else {
            openDevice();
        }
    }

    /**
     * In modes 1 and 2 the pending command code is saved in dataBits and a TIT 65 or TTM probe
     * runs first. Once that chain reports the card ready, the handlers switch to mode 0 and resend
     * dataBits. Any other mode resends errorCode directly.
     */
    protected void continueSequence() {
        switch (mode) {
            case 1:
                dataBits = errorCode;
                sendTitCommand(65);
                break;
            case 2:
                dataBits = errorCode;
                sendTtmMessageDefault();
                break;
            default:
                sendSequenceCommand(errorCode);
                break;
        }
        // Example: 1000 ms with a 200 ms interval gives about five onTick checks for an ack before
        // onFinish cancels the command.
        startAckTimer(1000, 200);
    }

    /**
     * Clears resultCode first, so a reply that parses no result leaves "", which stopService5 maps
     * to "ED" or "FF". In SCR_INIT, codes 241, 242 and 243 are the three key-exchange steps, all
     * sent as messageType 160 with deviceType F1, F2 and F3.
     */
    protected void sendSequenceCommand(int commandType) {
        try {
            transaction.resultCode = "";
            errorCode = commandType;
            transaction.messageType = commandType;

            // The dialog is shown only while the session is not already running.
            if (transaction.enabled && !running) {
                showReaderDialogInternal(transaction, commandType, dismissed);
            }

            if (screenState == CardReaderCallback.ScreenState.SCR_INIT) {
                switch (commandType) {
                    case 241: {
                        errorCode = 241;
                        transaction.messageType = 160;
                        transaction.deviceType = "F1";
                        transaction.f1Key = Util.getRandomNumber(8);
                        transaction.buildCommand();
                    }
                    break;
                    case 242: {
                        errorCode = 242;
                        transaction.messageType = 160;
                        transaction.deviceType = "F2";
                        transaction.f2Key = Util.getRandomNumber(8);
                        transaction.buildCommand();
                    }
                    break;
                    case 243: {
                        errorCode = 243;
                        byte[] block1A = new byte[32];
                        byte[] block1B = new byte[32];
                        byte[] block1C = new byte[32];

                        // f1Value and f2Value come from the replies to 241 and 242, which
                        // handleInitResponse logs as RND_R1 and RND_R2. Step 243 therefore needs
                        // both earlier steps to have succeeded.
                        byte[] f1Key = transaction.f1Key.getBytes();
                        byte[] f2Key = transaction.f2Key.getBytes();
                        byte[] f1Value = transaction.f1Value.getBytes();
                        byte[] f2Value = transaction.f2Value.getBytes();

                        // Derive the F3 key from the serial number and both key exchanges
                        DesHelper.decryptBlockC(transaction.approvalNo.getBytes(), f1Key, f1Value, block1A);
                        DesHelper.decryptBlockB(block1A, f2Key, f2Value, block1B);
                        DesHelper.decryptBlockA(block1B, f2Key, f2Value, block1C);

                        transaction.messageType = 160;
                        transaction.deviceType = "F3";
                        // String.trim strips every leading and trailing char up to a space,
                        // including zero bytes left unused in the 32-byte block.
                        transaction.f3Key = new String(block1C).trim();
                        transaction.buildCommand();
                    }
                    break;
                }
            }

            // This is the packet that is written. It is built after any SCR_INIT case has set
            // messageType, deviceType and keys.
            byte[] payload = transaction.buildCommand();
            AppLog.f(getLogTag(), dismissed,
                    readerId + " Send 0x" + HexUtils.intToHex(errorCode) + " [" + HexUtils.toHexString(payload) + "]");

            writeBytes(payload, transaction.groupCode);
        } catch (Exception ex) {
            ex.printStackTrace();
            onFailure();
        }
    }

    protected void sendTitCommand(int titCmd) {
        sendTitMessage(titCmd, true);
    }

    /**
     * Forces TTM 207 with "F30" without touching errorCode, so its reply is routed by whatever
     * step was last recorded. In stopService5, 207 with "F30" and an empty result reports "ED".
     */
    protected void sendEjectCommand() {
        try {
            transaction.messageType = 207;
            transaction.version = mode;
            transaction.deviceType = "F30";

            byte[] payload = transaction.buildCodePacket();
            AppLog.d(getLogTag(),
                    readerId + " TTM Eject 0x" + HexUtils.intToHex(207) + " \"F30\" [" + HexUtils.toHexString(payload) + "]");

            writeBytes(payload, transaction.groupCode);
        } catch (Exception ex) {
            onFailure();
        }
    }

    @Override
    public boolean isReady() {
        // Reader 0 is the main reader, 1 the sub reader and 2 the sign-pad mode. Any other id is
        // never ready.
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

    public void startAckTimer(int timeoutMs, int intervalMs) {
        // This local label shadows the mode field only for log text. Ids other than 0 and 1 are
        // labelled "MULTI PAD".
        String mode = (readerId == 0) ? "READER" :
                (readerId == 1) ? "SUB READER" : "MULTI PAD";

        AppLog.d(getLogTag(), "[" + mode + "] ACK Timer Start");

        ackTimer = new CountDownTimer(timeoutMs, intervalMs) {
            @Override
            public void onFinish() {
                String mode = (readerId == 0) ? "READER" :
                        (readerId == 1) ? "SUB READER" : "MULTI PAD";

                AppLog.d(getLogTag(), "[" + mode + "] No ACK Received.. Timer Finished");
                AppLog.d(getLogTag(), "[READER ACK]: " + pendingCardRead);
                AppLog.d(getLogTag(), "[SUB READER ACK]: " + pendingPinRead);
                AppLog.d(getLogTag(), "[MULTI PAD ACK]: " + pendingAuth);

                // If no reader acknowledged at all, the result becomes "SC" before cancelling. If
                // one did, the existing resultCode is kept.
                if (!pendingCardRead && !pendingPinRead && !pendingAuth)
                    transaction.resultCode = "SC";

                onCancelCommand(dismissed);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick checks only the pending flag that belongs to this readerId. Cancelling
                // here stops the countdown, so onFinish does not run.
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
        };

        ackTimer.start();
    }

    /**
     * The command sent on open is the caller's own messageType, taken from the packet.
     */
    @Override
    public void onTransactionStart(PosPacket posPacket) {
        transaction = posPacket;
        screenState = CardReaderCallback.ScreenState.SCR_CARD;
        errorCode = posPacket.messageType;
        loadDeviceConfig();
        startReaderService();
    }

    /**
     * Same as onTransactionStart, but the command code is given explicitly and the screen is
     * SCR_DEFAULT.
     */
    @Override
    public void onTransactionError(PosPacket posPacket, int errorCodeValue) {
        transaction = posPacket;
        screenState = CardReaderCallback.ScreenState.SCR_DEFAULT;
        errorCode = errorCodeValue;
        loadDeviceConfig();
        startReaderService();
    }

    /**
     * Reports with sendCancel false, so onServiceStopped runs and readerInfo receives a result.
     */
    protected void onFailure() {
        stopService5(false, "");
    }

    /**
     * Firmware update. Setting cancelOnTimeout sends startReaderService down the sendFirmware
     * path. The first reply in onReceived then closes the file, sets resultCode "0" and finishes,
     * which stopService5 reports as success.
     */
    @Override
    public void onTransactionEnd(PosPacket posPacket) {
        transaction = posPacket;
        screenState = CardReaderCallback.ScreenState.SCR_DEFAULT;
        errorCode = 200;
        cancelOnTimeout = true;

        AppLog.d(getLogTag(), "outModelGubun: " + posPacket.dateCode);
        AppLog.d(getLogTag(), "outFWVersion: " + Util.leftPad(posPacket.installment, "0", 6));

        // Example: dateCode "AB" and installment "42" give kisPath + "AB000042.bin".
        String filename = KisAgentApplication.kisPath + posPacket.dateCode + Util.leftPad(posPacket.installment, "0", 6) + ".bin";
        AppLog.d(getLogTag(), "filename: " + filename);

        if (!"".equals(filename)) {
            try {
                // Any earlier buffer is reset before the new file is opened with
                // posPacket.counter. A failure to open ends the session before any service starts.
                if (serialReader != null) serialReader.reset();
                serialReader = FileReadBuffer.open(filename, posPacket.counter);
            } catch (Exception e) {
                AppLog.d(getLogTag(), "FileInputStream error: " + e);
                onFailure();
                return;
            }

            loadDeviceConfig();
            startReaderService();
        } else {
            posPacket.resultCode = "";
            AppLog.d(getLogTag(), "No File Exist");
            onFailure();
        }
    }

    // sendFirmware and openDevice are implemented in subclasses.
    public abstract void sendFirmware(FileReadBuffer fileReadBuffer);
    /**
     * Called by startReaderService when no firmware transfer is pending.
     */
    public abstract void openDevice();
    /**
     * Called by stopService5 only when the stop reports a result, that is when sendCancel is
     * false.
     */
    public abstract void onServiceStopped();
    /**
     * Every call in this class passes transaction.groupCode as the second argument.
     */
    public abstract void writeBytes(byte[] bytes, int i);
    /**
     * Source of baudRate and deviceName for loadDeviceConfig.
     */
    public abstract DeviceConfig readSettings(Context context);

    /**
     * Runs after the base stopReader, from this class's stopReader override.
     */
    public abstract void onSessionEnd();

    @Override
    public void stopReader() {
        super.stopReader();
        onSessionEnd();
    }

    protected void stopWithResult(boolean sendCancel) {
        stopService5(sendCancel, "");
    }

    @Override
    protected void finalize() {
        // Drops the listener reference so no later report can reach it.
        readerInfo = null;
    }

    @Override
    public void onReaderInfo(ScreenListener screenListener) {
        // This listener receives every onSuccess, onError and onPartialResult sent from this
        // class.
        readerInfo = screenListener;
    }

    /**
     * Central stop path. It stops the reader, then, if cardService exists, clears the pending
     * flags, unregisters the callback and cancels the ack timer. Unless sendCancel is set, it
     * calls onServiceStopped and reports to readerInfo. With sendCancel true it only tears down.
     */
    protected void stopService5(boolean sendCancel, String msg) {
        AppLog.f(getLogTag(), dismissed,
                readerId + " stopService(" + (sendCancel ? "T" : "F") + ")" +
                        ("".equals(msg) ? msg : "........" + msg));

        stopReader();

        if (cardService != null) {
            clearPendingFlags();

            // count is set to 2 on every stop that reaches here, before any report.
            transaction.count = 2;
            cardService.setCallbackAt(null, readerId);

            if (ackTimer != null) {
                ackTimer.cancel();
                ackTimer = null;
            }

            if (!sendCancel) {
                onServiceStopped();
            }

            if (readerInfo != null && !sendCancel) {
                // Tags the reported packet with the reader that produced it.
                transaction.counter = readerId;

                if (transaction.enabled) {
                    if (Objects.equals(transaction.resultCode, "0")) {
                        // After a successful init, the settings in use (baud rate, mode, device
                        // name) are returned in transaction for the caller to keep.
                        if (screenState == CardReaderCallback.ScreenState.SCR_INIT) {
                            transaction.timeout = baudRate;
                            transaction.version = mode;
                            transaction.bankName = deviceName;
                            transaction.count = 2;
                        }

                        // A messageType 106 result with deviceType "1" and approvalNo ending in
                        // "20" from index 14 is reported as "FE" instead of success. Example: a
                        // 16-char approvalNo whose last two chars are "20". A shorter approvalNo
                        // throws in substring.
                        if (transaction.messageType == 106
                                && "1".equals(transaction.deviceType)
                                && transaction.approvalNo.substring(14).equals("20")) {
                            readerInfo.onError("FE");
                        } else {
                            readerInfo.onSuccess(transaction);
                        }
                    } else if (Objects.equals(transaction.resultCode, "")) {
                        if (transaction.messageType == 108 ||
                                transaction.messageType == 156 ||
                                transaction.messageType == 110 ||
                                transaction.messageType == 158 ||
                                transaction.messageType == 254 ||
                                transaction.messageType == 242 ||
                                transaction.messageType == 83 ||
                                (transaction.messageType == 207 && "F30".equals(transaction.deviceType))) {
                            readerInfo.onError("ED");
                        } else if (transaction.messageType == 99) {
                            readerInfo.onError("ED");
                        } else if (transaction.messageType == 69) {
                            cardInserted = false;
                            sendTitCommand(65);
                            readerInfo.onError("FF");
                        } else {
                            readerInfo.onError("FF");
                        }
                    } else {
                        // Any other non-empty result code is passed to the listener unchanged.
                        readerInfo.onError(transaction.resultCode);
                    }
                } else {
                    if (screenState == CardReaderCallback.ScreenState.SCR_INIT) {
                        transaction.timeout = baudRate;
                        transaction.version = mode;
                        transaction.bankName = deviceName;
                        transaction.count = 2;

                        if (Objects.equals(transaction.resultCode, "0")) {
                            readerInfo.onSuccess(transaction);
                        } else {
                            readerInfo.onError("FF");
                        }
                    } else {
                        // For a disabled transaction outside init, sessionKey is copied into
                        // commandCode and the raw resultCode goes out as a partial result.
                        transaction.commandCode = transaction.sessionKey;
                        readerInfo.onPartialResult(transaction, transaction.resultCode);
                    }
                }
            }

            // Only dismissed sessions clear BaseActivity.isChecking.
            if (dismissed)
                BaseActivity.isChecking = false;
        } else {
            // With no service, stopReader has still run, but nothing is reported and the timer is
            // not cancelled.
            AppLog.d(getLogTag(), "mManager is NULL");
        }
    }

    @Override
    public void onActivityResult(boolean enabled, Intent intent) {
        // Starts the init handshake with a fresh packet and code 49. If the reader is not
        // dismissed, its reply leads to 241, 242, 243 and 161 in handleInitResponse.
        transaction = new PosPacket();
        transaction.enabled = enabled;
        transaction.version = mode;
        screenState = CardReaderCallback.ScreenState.SCR_INIT;
        errorCode = 49;
        // Defaults to 115200 when the intent has no baud rate. If "dev_name" is missing,
        // loadDeviceConfig overwrites this value as well as the name.
        baudRate = intent.getIntExtra("baudrate", 115200);

        deviceName = intent.getStringExtra("dev_name");
        if (deviceName == null) {
            loadDeviceConfig();
        }

        startReaderService();
    }

    @Override
    public void onCardInserted(PosPacket posPacket) {
        transaction = posPacket;
        screenState = CardReaderCallback.ScreenState.SCR_DEFAULT;
        // Each of the following entry callbacks differs only in its packet, its screen state and
        // the command code it sends first.
        errorCode = 198;
        loadDeviceConfig();
        startReaderService();
    }

    @Override
    public void onReset() {
        AppLog.d(getLogTag(), "cancelUnit()");

        clearPendingFlags();

        UnitService.processing = false;

        // "CD" marks the cancel. A late reply to 49 carrying "CD" stops silently in
        // handleInitResponse, and other steps treat "CD" as a cue to retry.
        if (transaction != null) transaction.resultCode = "CD";
        onCancelCommand(false);
    }

    @Override
    public void onCardRead(PosPacket posPacket) {
        transaction = posPacket;
        screenState = CardReaderCallback.ScreenState.SCR_CARD;
        errorCode = 254;
        loadDeviceConfig();
        startReaderService();
    }

    @Override
    public void onPinRequest(PosPacket posPacket) {
        transaction = posPacket;
        screenState = CardReaderCallback.ScreenState.SCR_CARD;
        errorCode = 144;
        loadDeviceConfig();
        startReaderService();
    }

    @Override
    public void onSignature(PosPacket posPacket) {
        transaction = posPacket;
        screenState = CardReaderCallback.ScreenState.SCR_DEFAULT;
        errorCode = 33;
        loadDeviceConfig();
        startReaderService();
    }

    @Override
    public void onCardRemoved(PosPacket posPacket) {
        transaction = posPacket;
        screenState = CardReaderCallback.ScreenState.SCR_CASHIC;
        errorCode = 128;
        loadDeviceConfig();
        startReaderService();
    }

    @Override
    public void onAuthorized(PosPacket posPacket) {
        transaction = posPacket;
        screenState = CardReaderCallback.ScreenState.SCR_CARD;
        errorCode = 99;
        loadDeviceConfig();
        startReaderService();
    }

    @Override
    public void onRetry(PosPacket posPacket) {
        transaction = posPacket;
        screenState = CardReaderCallback.ScreenState.SCR_DEFAULT;
        errorCode = 201;
        // The retry is tagged with sessionKey "C9" before the command 201 is sent.
        posPacket.sessionKey = "C9";
        loadDeviceConfig();
        startReaderService();
    }

    @Override
    public void onTimeout(PosPacket posPacket) {
        transaction = posPacket;
        screenState = CardReaderCallback.ScreenState.SCR_CARD;
        errorCode = 189;
        loadDeviceConfig();
        startReaderService();
    }

    @Override
    public void onComplete(PosPacket posPacket) {
        transaction = posPacket;
        screenState = CardReaderCallback.ScreenState.SCR_DEFAULT;
        errorCode = posPacket.messageType;
        loadDeviceConfig();
        startReaderService();
    }

    @Override
    public void onFailure(PosPacket posPacket) {
        AppLog.d(getLogTag(), "getFallbackCardNo");
        transaction = posPacket;
        screenState = CardReaderCallback.ScreenState.SCR_CARD;
        errorCode = posPacket.messageType;
        loadDeviceConfig();

        // For payStatus "FB" the SerialManager is fetched again and continueSequence sends the
        // next command at once, without startReaderService. No callback is registered here, and
        // neither sendFirmware nor openDevice runs.
        if ("FB".equals(posPacket.payStatus)) {
            // screenState was just set to SCR_CARD, so this picks the current mode.
            int serviceMode = screenState == CardReaderCallback.ScreenState.SCR_INIT ? 0 : mode;
            cardService = SerialManager.getInstance(context, serviceMode);
            continueSequence();
        } else {
            startReaderService();
        }
    }

    // Serial Callback
    private class ReaderCallback implements SerialManager.Callback {

        /**
         * Resends the step in errorCode unchanged. Scheduled 200 ms after a "CD" result in the
         * enabled card flow.
         */
        private void retryAfterAck() {
            sendSequenceCommand(errorCode);
        }

        /**
         * Same resend, used for a "CD" result in the disabled card flow.
         */
        private void retryAfterAckTimeout() {
            sendSequenceCommand(errorCode);
        }

        /**
         * Repeats the TIT 83 status poll without a dialog. Scheduled 200 ms after an inconclusive
         * 83 reply while no card is inserted.
         */
        private void sendEjectAfterDelay() {
            sendTitMessage(83, false);
        }

        /**
         * Sends the next TTM without a dialog; sendTtmMessage turns the previous "F1" into "F2".
         */
        private void sendTtmF1() {
            sendTtmMessage(false);
        }

        /**
         * Re-sends TTM while the reply is not yet "2". deviceType stays "F2" unless
         * fallbackAllowed is set.
         */
        private void sendTtmF2() {
            sendTtmMessage(false);
        }

        /**
         * Any result other than "0" ends the session, except for a "CD" reply to 49. Example: the
         * reply to 161 with "0" falls to the default branch, and onFailure then reaches
         * stopService5, which reports onSuccess with the init settings.
         */
        private void handleInitResponse() {
            if (errorCode == 49) {
                if (transaction.resultCode.equals("CD")) {
                    return;
                }
            }

            if (!transaction.resultCode.equals("0")) {
                onFailure();
                return;
            }

            switch (errorCode) {
                case 241:
                    AppLog.d(getLogTag(), readerId + " RND_R1 : " + transaction.f1Value);
                    sendSequenceCommand(242);
                    break;

                case 242:
                    AppLog.d(getLogTag(), readerId + " RND_R2 : " + transaction.f2Value);
                    sendSequenceCommand(243);
                    break;

                case 243:
                    sendSequenceCommand(161);
                    break;

                case 49:
                    if (ackTimer != null) {
                        ackTimer.cancel();
                    }

                    // A dismissed session only identifies the reader. It saves the reader name
                    // (issuerCode) for this readerId and reports success with an empty packet,
                    // skipping the key exchange.
                    if (dismissed) {
                        ReaderConfig readerConfig = new ReaderConfig(context);
                        readerConfig.saveReaderName(context, readerId, transaction.issuerCode);

                        onCancelCommand(true);
                        readerInfo.onSuccess(new PosPacket());
                    } else {
                        AppLog.d(getLogTag(), readerId + " DIKSerialNumber : " + transaction.approvalNo);
                        AppLog.d(getLogTag(), readerId + " ReaderSerialNo : " + transaction.itemName);
                        AppLog.d(getLogTag(), readerId + " ReaderName : " + transaction.issuerCode);
                        AppLog.d(getLogTag(), readerId + " ReaderVer : " + transaction.cardKind);
                        AppLog.d(getLogTag(), readerId + " ReaderFWVer : " + transaction.installment);
                        sendSequenceCommand(241);
                    }
                    break;

                default:
                    onFailure();
                    break;
            }
        }

        /**
         * Handles TIT replies in primary mode. parseResult returns -1 on an unusable reply, which
         * step 82 checks. The buffer is zeroed after parsing. Only SCR_CARD advances the chain.
         */
        private void handleCardResponse(byte[] responseBuf, int actualLength) {
            if (actualLength > 0) {
                int result = transaction.parseResult(responseBuf, actualLength);
                AppLog.d(getLogTag(),
                        readerId + " outSTAT1Data (" + transaction.cardStatusBits +
                                ")    outSTAT2Data (" + transaction.cardStatusBitsB + ")");

                Util.MemSet(responseBuf, (byte) 0, actualLength);

                switch (screenState) {
                    case SCR_DEFAULT:
                    case SCR_CASHIC:
                        onFailure();
                        break;
                    case SCR_CARD:
                        switch (errorCode) {
                            // Reply to 65. With a card inserted, keyInjected chooses between
                            // failing and cancelling. Without a card, the 83 poll starts.
                            // cardInserted is cleared in both cases.
                            case 65: {
                                if (cardInserted) {
                                    if (keyInjected) {
                                        onFailure();
                                    } else {
                                        onCancelCommand(false);
                                    }
                                } else {
                                    sendTitCommand(83);
                                }

                                cardInserted = false;
                            }
                            break;
                            case 82: {
                                // A good 82 reply switches to mode 0 and resumes the saved
                                // command. A reply of -1 sends 69 and fails with "F2". Any other
                                // outcome sends nothing.
                                if (transaction.resultCode.equals("0") && result != -1) {
                                    cardService.setMode(0);
                                    mode = 0;
                                    screenState = CardReaderCallback.ScreenState.SCR_CARD;
                                    sendSequenceCommand(dataBits);
                                } else if (result == -1) {
                                    sendTitCommand(69);
                                    transaction.resultCode = "F2";
                                    onFailure();
                                }
                            }
                            break;
                            case 69: {
                                cardInserted = true;

                                if (keyInjected) {
                                    sendTitCommand(65);
                                } else {
                                    sendTitMessage(83, false);
                                }
                            }
                            break;
                            case 68:
                                sendTitCommand(69);
                                break;
                            case 83: {
                                // Status rules: STAT1 "11" with STAT2 bit 5 set clears keyInjected
                                // and sends 82. STAT1 "11" with bit 5 clear shows dialog 85 and
                                // sends nothing. STAT1 "00" with bit 3 set resumes the saved
                                // command in mode 0. Example: STAT1 "0001" takes the third branch.
                                // STAT2 needs at least six chars.
                                if (transaction.cardStatusBits.startsWith("11") &&
                                        transaction.cardStatusBitsB.charAt(5) == '1') {
                                    keyInjected = false;
                                    sendTitCommand(82);
                                } else if (transaction.cardStatusBits.startsWith("11") &&
                                        transaction.cardStatusBitsB.charAt(5) == '0') {
                                    showReaderDialog(transaction, 85);
                                } else if (transaction.cardStatusBits.startsWith("00") &&
                                        transaction.cardStatusBits.charAt(3) == '1') {
                                    keyInjected = true;

                                    cardService.setMode(0);
                                    mode = 0;
                                    screenState = CardReaderCallback.ScreenState.SCR_CARD;
                                    sendSequenceCommand(dataBits);
                                } else {
                                    // Nothing matched: a card that is in is handed back to 65,
                                    // otherwise 83 is polled again after 200 ms.
                                    if (cardInserted) {
                                        sendTitCommand(65);
                                    } else {
                                        new Handler(Looper.getMainLooper()).postDelayed(
                                                this::sendEjectAfterDelay, 200);
                                    }
                                }
                            }
                            break;
                            default:
                                onFailure();
                                break;
                        }
                    case SCR_INIT:
                        break;
                }
            } else {
                onFailure();
            }
        }

        /**
         * Handles TTM replies in secondary mode. On the card screen, an "F1" reply triggers the
         * next TTM after 200 ms. An "F2" reply of "2" enables fallback and resumes the saved
         * command in mode 0. Any other "F2" reply polls again. Any other deviceType, such as
         * "F30", fails.
         */
        private void handleF2Response(byte[] responseBuf, int actualLength) {
            if (actualLength > 0) {
                transaction.parseReply(responseBuf, actualLength);

                Util.MemSet(responseBuf, (byte) 0, actualLength);

                switch (screenState) {
                    case SCR_DEFAULT:
                    case SCR_CASHIC:
                        break;
                    case SCR_CARD:
                        if (transaction.deviceType.equals("F1")) {
                            new Handler(Looper.getMainLooper()).postDelayed(this::sendTtmF1, 200);
                        } else if (transaction.deviceType.equals("F2")) {
                            if ("2".equals(transaction.cardStatusBits)) {
                                fallbackAllowed = true;
                                cardService.setMode(0);
                                mode = 0;
                                screenState = CardReaderCallback.ScreenState.SCR_CARD;
                                sendSequenceCommand(dataBits);
                            } else {
                                new Handler(Looper.getMainLooper()).postDelayed(this::sendTtmF2, 200);
                            }
                        } else {
                            onFailure();
                        }
                    case SCR_INIT:
                        break;
                }
            } else {
                onFailure();
            }
        }

        @Override
        public void onReceived(byte[] responseBuf, int actualLength) {
            try {
                // Firmware transfer: the first reply of any kind marks success with "0", clears
                // the flag, closes the file and finishes through stopService5.
                if (cancelOnTimeout) {
                    onDetach();
                    Util.MemSet(responseBuf, (byte) 0, actualLength);

                    transaction.resultCode = "0";
                    cancelOnTimeout = false;

                    serialReader.close();
                    onFailure();
                    return;
                }

                onDetach();

                // The hex string holds two chars per byte, so actualLength * 2 keeps only the
                // received part of the buffer.
                AppLog.f(getLogTag(), dismissed,
                        readerId + " Recv 0x" + HexUtils.intToHex(errorCode) +
                                " [" + HexUtils.toHexString(responseBuf).substring(0, actualLength * 2) + "]");

                // Routing: TIT codes 65, 83, 82 and 69 in primary mode, and 207 in secondary mode,
                // go to their own handlers. Every other reply is parsed generically below.
                if (isPrimaryMode()) {
                    if (errorCode == 65 || errorCode == 83 || errorCode == 82 || errorCode == 69) {
                        handleCardResponse(responseBuf, actualLength);
                        return;
                    }
                }

                if (isSecondaryMode() && errorCode == 207) {
                    handleF2Response(responseBuf, actualLength);
                    return;
                }

                if (actualLength > 0) {
                    clearPendingFlags();
                    transaction.parseResponse(responseBuf);
                    Util.MemSet(responseBuf, (byte) 0, actualLength);

                    if (transaction.enabled) {
                        switch (screenState) {
                            case SCR_DEFAULT:
                            case SCR_CASHIC:
                                onFailure();
                                break;
                            case SCR_INIT:
                                handleInitResponse();
                                break;
                            case SCR_CARD: {
                                // A "CF" result on 108, 156 or 99 falls back. If the use_fallback
                                // preference is off, or sessionKey is "IC", the session fails.
                                // Otherwise 108 is resent as 110 and both 156 and 99 as 158.
                                // Example: 99 with "CF" sends 158.
                                if ((errorCode == 108 ||
                                        errorCode == 156 ||
                                        errorCode == 99) &&
                                        transaction.resultCode.equals("CF")) {
                                    if (!PrefsUtils.getBoolean2(context, "use_fallback", true)) {
                                        onFailure();
                                    } else if (transaction.sessionKey.equals("IC")) {
                                        transaction.resultCode = "CF";
                                        onFailure();
                                    } else {
                                        sendSequenceCommand(errorCode == 108 ? 110 : 158);
                                    }
                                } else {
                                    // The reader's reported version becomes the mode. A non-IC
                                    // session then starts the TIT 69 or TTM card check. An IC
                                    // session retries on "CD" and fails on anything else.
                                    mode = transaction.version;
                                    cardService.setMode(mode);

                                    if (!transaction.sessionKey.equals("IC") && isPrimaryMode()) {
                                        sendTitCommand(69);
                                    } else if (!transaction.sessionKey.equals("IC") && isSecondaryMode()) {
                                        sendTtmMessageDefault();
                                    } else {
                                        if (transaction.resultCode.equals("CD")) {
                                            new Handler(Looper.getMainLooper()).postDelayed(
                                                    this::retryAfterAck, 200);
                                        } else {
                                            onFailure();
                                        }
                                    }
                                }
                            }
                            break;
                        }

                    } else {
                        // Disabled transactions: the default screens cancel instead of failing. On
                        // the card screen, a "CF" reply to 108 or 156 reports a partial "FB" only
                        // when sessionKey is "FB".
                        switch (screenState) {
                            case SCR_DEFAULT:
                            case SCR_CASHIC:
                                onCancelCommand(false);
                                break;
                            case SCR_INIT:
                                handleInitResponse();
                                break;
                            case SCR_CARD: {
                                transaction.counter = readerId;

                                if (errorCode == 108 ||
                                        errorCode == 156) {
                                    if (transaction.resultCode.equals("CF")) {
                                        if (transaction.sessionKey.equals("FB")) {
                                            readerInfo.onPartialResult(transaction, "FB");
                                        } else {
                                            onCancelCommand(false);
                                        }
                                    } else {
                                        mode = transaction.version;
                                        cardService.setMode(mode);

                                        if (transaction.resultCode.equals("CD")) {
                                            new Handler(Looper.getMainLooper()).postDelayed(() -> retryAfterAckTimeout(), 200);
                                        } else {
                                            onFailure();
                                        }
                                    }
                                } else if (errorCode == 110 ||
                                        errorCode == 158) {
                                    onFailure();
                                } else {
                                    mode = transaction.version;
                                    cardService.setMode(mode);

                                    if (isPrimaryMode()) {
                                        sendTitCommand(69);
                                    } else if (isSecondaryMode()) {
                                        sendTtmMessageDefault();
                                    } else {
                                        onFailure();
                                    }
                                }
                            }
                            break;
                        }
                    }
                } else {
                    onFailure();
                }

            } catch (Exception e) {
                // Any exception in parsing or routing ends the session through onFailure.
                AppLog.d(getLogTag(), e.getMessage());
                onFailure();
            }
        }

        @Override
        public void onError(int errorCode) {
            AppLog.f(getLogTag(), dismissed,
                    readerId + " onSCRError : " + errorCode);

            if (serialReader != null) {
                serialReader.close();
            }

            if (!transaction.enabled)
                transaction.resultCode = "ED";

            onCancelCommand(false);
        }
    }
}
