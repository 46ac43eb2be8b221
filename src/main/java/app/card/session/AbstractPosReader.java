/*
 * Runs one command exchange at a time with a card reader over a serial port. Each entry point
 * stores a packet, sets the shared screen state and an opening command code, and then calls
 * startService. startService opens the port, sends that command and starts an acknowledgement
 * timer. Replies reach kisListener, which parses them into the same packet and posts the next step
 * to the main looper: a resend, a follow-up command or a shutdown. stopService3 releases the port
 * and reports the packet to the registered ScreenListener, so onReaderInfo must be called before
 * any session starts.
 */
package app.card.session;

import app.data.PosPacket;
import app.device.config.DeviceConfig;
import app.serial.SerialManager;
import app.util.AppLog;
import app.util.HexUtils;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

import kr.co.welbenia.andagent.scr.service.UnitService;
import kr.co.welbenia.andagent.scr.util.Util;
import kr.co.welbenia.lib.DesHelper;

public abstract class AbstractPosReader extends CardReaderBase {
    /**
     * Static, so it is shared by every instance: the screen state set by the most recently started
     * session decides how every later reply is routed.
     */
    private static ScreenState currentScreen;
    /**
     * Carries the outgoing command fields and also receives the parsed reply, so reply values
     * overwrite request values in place; each entry point replaces it.
     */
    private PosPacket request;
    private ScreenListener resultHandler;
    private String readerVersion;
    private String readerFwVersion;
    private CountDownTimer ackTimer;
    protected SerialManager kisPos;
    /**
     * Code of the last command sent; replies are routed on it and resends reuse it.
     */
    private int command;
    /**
     * These five fields are filled from the reply to command 49 and copied back into the packet by
     * stopService3 when an init session ends.
     */
    private String dikSerialNumber;
    private String readerSerialNo;
    private String readerName;

    public AbstractPosReader(Context context) {
        this.context = context;
    }

    private void closeSerial() {
        AppLog.f("KisSerialManager", dismissed, "0 Serial Close");
        kisPos.closePort0();
    }

    /**
     * In SCR_INIT, sendCommand turns this into message type 160 with device type F1.
     */
    private void sendInitStepOne() {
        sendCommand(241);
    }

    private void sendInitStepTwo() {
        sendCommand(242);
    }

    private void sendInitStepThree() {
        sendCommand(243);
    }

    private void sendStatusQuery() {
        sendCommand(161);
    }

    private void sendEot() {
        kisPos.writePos(new byte[] {0x04}, -2);
    }

    private void abortAfterDispatch() {
        stopAndClose();
    }

    /**
     * Handles replies during an init session; each step advances only when the previous reply's
     * result code is "0".
     */
    private void dispatchResponse() {
        // A "CD" reply to the first init command posts no next step and leaves the port open.
        if (command == 49 && request.resultCode.equals("CD")) {
            return;
        }

        // Any other non-"0" code closes the session, and stopService3 reports that code.
        if (!request.resultCode.equals("0")) {
            AppLog.d(getClass().getSimpleName(), "stopService " + request.resultCode);
            stopAndClose();
            return;
        }

        switch (command) {
            case 49:
                // The reply to 49 counts as the acknowledgement, so the timer is stopped before
                // its 1000 ms run out.
                if (ackTimer != null) ackTimer.cancel();

                // The reply reuses packet fields under different names: approvalNo holds the
                // serial number, itemName the reader serial, and so on.
                dikSerialNumber = request.approvalNo;
                readerSerialNo = request.itemName;
                readerName = request.issuerCode;
                readerVersion = request.cardKind;
                readerFwVersion = request.installment;

                AppLog.d(getLogTag(),"P DIKSerialNumber : "+dikSerialNumber);
                AppLog.d(getLogTag(),"P ReaderSerialNo : "+readerSerialNo);
                AppLog.d(getLogTag(),"P ReaderName : "+readerName);
                AppLog.d(getLogTag(),"P ReaderVer : "+readerVersion);
                AppLog.d(getLogTag(),"P ReaderFWVer : "+readerFwVersion);

                // Posting runs the next send after onReceived returns rather than inside it.
                new Handler(Looper.getMainLooper()).post(this::sendInitStepOne);
                break;
            // Chain: 49, then 241, 242, 243 and 161, then EOT and close.
            case 241:
                new Handler(Looper.getMainLooper()).post(this::sendInitStepTwo);
                break;
            case 242:
                new Handler(Looper.getMainLooper()).post(this::sendInitStepThree);
                break;
            case 243:
                new Handler(Looper.getMainLooper()).post(this::sendStatusQuery);
                break;
            case 161:
                new Handler(Looper.getMainLooper()).post(this::sendEot);
                // falls through: the session is closed after the EOT as well
            default:
                // Reached after 161 and for any unlisted command code, so every init session that
                // gets this far ends here.
                new Handler(Looper.getMainLooper()).post(this::abortAfterDispatch);
                break;
        }
    }

    /**
     * Records the code, shows the dialog for waiting sessions, rewrites the packet for init steps,
     * then builds and writes it. Any exception closes the session.
     */
    private void sendCommand(int commands) {
        try {
            command = commands;
            request.messageType = commands;
            if (request.enabled) showReaderDialog(request, commands);

            switch (currentScreen) {
                case SCR_INIT:
                    if (commands == 241) {
                        command = 241;
                        // All three init steps go out as message type 160 and differ only by
                        // device type, while command keeps the step code so dispatchResponse can
                        // tell the replies apart.
                        request.messageType = 160;
                        request.deviceType = "F1";
                        // The key is kept in the packet because step three needs it together with
                        // the f1Value the reader returns.
                        request.f1Key = Util.getRandomNumber(8);
                        request.buildCommand();
                    } else if (commands == 242) {
                        command = 242;
                        request.messageType = 160;
                        request.deviceType = "F2";
                        request.f2Key = Util.getRandomNumber(8);
                        request.buildCommand();
                    } else if (commands == 243) {
                        command = 243;

                        // The three 32-byte output buffers, one per stage of the chain below.
                        byte[] blob = new byte[32];
                        byte[] blobl = new byte[32];
                        byte[] value = new byte[32];

                        byte[] f1key = request.f1Key.getBytes();
                        byte[] f2key = request.f2Key.getBytes();
                        byte[] f1value = request.f1Value.getBytes();
                        byte[] f2value = request.f2Value.getBytes();

                        // Each stage feeds the next: the serial number from reply 49 goes through
                        // the F1 key and value, then the F2 pair twice. It therefore needs the
                        // replies to 49, 241 and 242 first, which the chain order guarantees.
                        DesHelper.decryptBlockC(dikSerialNumber.getBytes(), f1key, f1value, blob);
                        DesHelper.decryptBlockB(blob, f2key, f2value, blobl);
                        DesHelper.decryptBlockA(blobl, f2key, f2value, value);

                        request.messageType = 160;
                        request.deviceType = "F3";
                        // String.trim drops characters at or below a space, so unused zero bytes
                        // at the end of the 32-byte buffer do not reach f3Key.
                        request.f3Key = new String(value).trim();
                        request.buildCommand();
                    }
                    break;

                // Other screens send the packet exactly as the caller prepared it.
                case SCR_DEFAULT:
                case SCR_CASHIC:
                case SCR_CARD:
                    break;
            }

            byte[] command = request.buildCommand();
            // this.command is needed because the local byte array shadows the field.
            AppLog.d(getLogTag(), "P Send 0x" + HexUtils.intToHex(this.command) + " [" + HexUtils.toHexString(command) + "]");
            this.kisPos.writePos(command, request.groupCode);

        } catch (Exception e) {
            e.printStackTrace();
            stopAndClose();
        }
    }

    final SerialManager.Callback kisListener = new SerialManager.Callback() {
        @Override
        public void onReceived(byte[] data, int count) {
            final byte[] response = data;
            String resString = "";
            try {
                // Runs first for every reply, before any parsing.
                onDetach();
                // Only the first count bytes are logged, at two hex characters each; a count of 5
                // logs 10 characters.
                AppLog.d(getLogTag(), "P Recv 0x" + HexUtils.intToHex(command) + " [" + HexUtils.toHexString(response).substring(0, 2 * count) + "]");
                if (count > 0) {
                    request.parseResponse(response);
                    // The parsed bytes are zeroed in the caller's buffer.
                    Util.MemSet(data, (byte) 0, count);

                    if (request.enabled) {
                        if (currentScreen == ScreenState.SCR_INIT) {
                            dispatchResponse();
                        } else if (currentScreen == ScreenState.SCR_CARD) {
                            // For waiting sessions, a "CF" reply to 108 or 156 is followed by 110
                            // or 158 respectively.
                            if ((command == 108) && (Objects.equals(request.resultCode, "CF")) ) {
                                new Handler(Looper.getMainLooper()).post(this::sendCode110);
                            } else if ((command == 156) && (Objects.equals(request.resultCode, "CF"))) {
                                new Handler(Looper.getMainLooper()).post(this::sendCode158);
                            } else {
                                // The reply's version becomes the serial mode of the manager.
                                kisPos.setMode(request.version);

                                // "CD" resends the same command at once; any other code closes the
                                // session.
                                if (request.resultCode.equals("CD")) {
                                    new Handler(Looper.getMainLooper()).post(this::resendCommand);
                                } else {
                                    new Handler(Looper.getMainLooper()).post(this::abortSession);
                                }
                            }
                        } else if (currentScreen == ScreenState.SCR_CASHIC) {
                            new Handler(Looper.getMainLooper()).post(this::abortSession);
                        } else if (currentScreen == ScreenState.SCR_DEFAULT) {
                            new Handler(Looper.getMainLooper()).post(this::abortSession);
                        }
                    } else {
                        switch (currentScreen) {
                            case SCR_INIT:
                                dispatchResponse();
                                break;
                            case SCR_DEFAULT:
                            case SCR_CASHIC:
                                // Non-waiting default and cash screens end by cancelling, which
                                // writes EOT and stops without pending check.
                                new Handler(Looper.getMainLooper()).post(this::cancelCommand);
                                break;
                            case SCR_CARD:
                                if ( (command != 108) && (command != 156)) {
                                    // Both the field and the manager are updated, so a later
                                    // non-init startService opens the port given by this version.
                                    mode = request.version;
                                    kisPos.setMode(request.version);

                                    if (request.resultCode.equals("CD")) {
                                        // The resend waits 200 ms; the branch below for 108/156
                                        // uses the same delay.
                                        new Handler(Looper.getMainLooper()).postDelayed(this::resendCommand3, 200);
                                    } else {
                                        abortSession();
                                    }
                                } else {
                                    if (request.resultCode.equals("CF")) {
                                        // A "CF" reply with session key "FB" sends the follow-up
                                        // command; any other session key cancels.
                                        if (request.sessionKey.equals("FB")) {
                                            new Handler(Looper.getMainLooper()).post(this::retryOrSendFail);
                                        } else {
                                            new Handler(Looper.getMainLooper()).post(this::cancelCommand2);
                                        }
                                    } else {
                                        mode = request.version;
                                        kisPos.setMode(request.version);
                                        if (request.resultCode.equals("CD")) {
                                            new Handler(Looper.getMainLooper()).postDelayed(this::resendCommand2, 200);
                                        } else {
                                            abortSession();
                                        }
                                    }
                                }
                                break;
                        }
                    }
                } else abortSession();

            } catch (Exception e) {
                // An empty result code makes stopService3 choose between "ED" and "FF" by message
                // type.
                resString = "";
                request.resultCode = resString;
                e.printStackTrace();
                abortSession();
            }
        }

        private void sendCode110() {
            sendCommand(110);
        }
        private void sendCode158() {
            sendCommand(158);
        }
        private void cancelCommand() {
            onCancelCommand(false);
        }

        private void resendCommand() {
            sendCommand(command);
        }

        private void abortSession() { stopAndClose(); }

        // 108 maps to 110; any other code, including 156, maps to 158.
        private void retryOrSendFail() { sendCommand((command == 108) ? 110 : 158); }

        private void cancelCommand2() {
            onCancelCommand(false);
        }

        private void resendCommand2() {
            sendCommand(command);
        }

        private void resendCommand3() {
            sendCommand(command);
        }

        @Override
        public void onError(final int code) {
            AppLog.d("AbstractPosReader", "onSCRError " + code);
            if (!request.enabled) {
                request.resultCode = "ED";
            }
            onCancelCommand(false);
        }
    };

    private void startService() {
        AppLog.d(getLogTag(), "startService");

        // Init sessions always use port 0; every other session uses the mode taken from an earlier
        // reply.
        int port = (currentScreen == ScreenState.SCR_INIT) ? 0 : mode;

        kisPos = SerialManager.getInstance(context, port);
        kisPos.setCallback(kisListener);

        boolean opened = kisPos.openPos();

        AppLog.d(getLogTag(), "openKisPos " + opened);

        if (!opened) {
            // Reports "S1" and returns without sending or starting the timer.
            resultHandler.onError("S1");
            return;
        }

        sendCommand(command);
        // Started right after the first send: runs 1000 ms and checks every 200 ms.
        startAckTimer(1000, 200);
    }

    private void startAckTimer(int fin, int interval) {
        AppLog.d(getLogTag(), "[KIS POS] ACK Timer Start");
        ackTimer = new CountDownTimer(fin, interval) {
            public void onTick(long millisUntilFinished) {
                // Stops early only when readerId is 0 and a card read is pending.
                if (readerId == 0 && pendingCardRead) {
                    AppLog.d(getLogTag(), "[KIS-POS] ACK Received.. Timer Stopped");
                    ackTimer.cancel();
                }
            }

            public void onFinish() {
                AppLog.d(getLogTag(), "[KIS-POS] No ACK Received.. Timer Finished");

                AppLog.d(getLogTag(), "[READER ACK]: " + pendingCardRead);
                AppLog.d(getLogTag(), "[SUB READER ACK]: " + pendingPinRead);
                AppLog.d(getLogTag(), "[MULTI PAD ACK]: " + pendingAuth);

                // With no pending flag set, the timeout is reported as "SC".
                if (!pendingCardRead && !pendingPinRead && !pendingAuth) request.resultCode = "SC";

                // dismissed is passed as pendingCheck, so when it is true the port is closed
                // without calling the listener.
                onCancelCommand(dismissed);
            }
        }.start();
    }

    /**
     * Path used by errors and completed init chains: always reports, because pendingCheck is
     * false.
     */
    private void stopAndClose() {
        onDetach();
        stopService3(false);
    }

    /**
     * With pendingCheck true it still stops the reader and releases the callback and timer, but
     * skips onStopped and the listener.
     */
    private void stopService3(boolean pendingCheck) {
        AppLog.d(getLogTag(), "P stopService(" + (pendingCheck ? "T" : "F") + ")" + "");

        stopReader();

        if (kisPos != null) {
            clearPendingFlags();

            request.count = 4;
            // Detaching the callback keeps late bytes from reaching kisListener after the stop.
            kisPos.setCallbackAt(null, readerId);
            if (ackTimer != null) {
                ackTimer.cancel();
                ackTimer= null;
            }

            request.count = 4;
            if (!pendingCheck) onStopped();

            if (resultHandler != null && !pendingCheck) {
                // The packet records which reader produced it.
                request.counter = readerId;

                if (request.enabled) {
                    if (request.resultCode.equals("0"))  {
                        // For a successful init, the identity captured from reply 49 is copied
                        // back because later replies overwrote those fields.
                        if (currentScreen == ScreenState.SCR_INIT) {
                            request.itemName = readerSerialNo;
                            request.issuerCode = readerName;
                            request.cardKind = readerVersion;
                            request.installment = readerFwVersion;
                            request.count = 4;
                        }
                        resultHandler.onSuccess(request);
                    }
                    else  {
                        // Empty code: for example, a failed send of 254 reports "ED", while an
                        // init step reports "FF" because its message type was rewritten to 160.
                        if (Objects.equals(request.resultCode, "")) {
                            switch (request.messageType) {
                                case 108:
                                case 156:
                                case 110:
                                case 158:
                                case 254:
                                case 242:
                                case 99:
                                    resultHandler.onError("ED");
                                    break;
                                default:
                                    resultHandler.onError("FF");
                                    break;
                            }
                        } else  {
                            resultHandler.onError(request.resultCode);
                        }
                    }
                } else {
                    // Non-waiting init sessions succeed only on "0"; every other code becomes
                    // "FF".
                    if (currentScreen == ScreenState.SCR_INIT) {
                        request.itemName = readerSerialNo;
                        request.issuerCode = readerName;
                        request.cardKind = readerVersion;
                        request.installment = readerFwVersion;
                        request.count = 4;

                        if (request.resultCode.equals("0")) resultHandler.onSuccess(request);
                        else resultHandler.onError("FF");
                    } else {
                        // Other non-waiting sessions always get a partial result with the raw
                        // code, whatever it is.
                        request.commandCode = request.sessionKey;
                        resultHandler.onPartialResult(request, request.resultCode);
                    }
                }
            }
        } else {
            AppLog.d(getLogTag(), "mManager is NULL");
        }
    }

    @Override
    public boolean isReady() {
        boolean hasDevice = DeviceConfig.isDeviceConnected(context);
        return hasDevice;
    }

    @Override
    public void onCancelCommand(boolean pendingCheck) {
        // While any pending flag is set, cancel does nothing: no EOT is written and the port stays
        // open.
        if (pendingCardRead || pendingPinRead || pendingAuth) {
            return;
        }

        AppLog.d(getLogTag(), "P cancelDeviceCmd(" + (pendingCheck ? "T" : "F") + ") .... " + "");

        try {
            onDetach();

            byte[] EOT = new byte[] { 0x04 };
            AppLog.f(getLogTag(), dismissed, readerId + " Send [" + HexUtils.toHexString(EOT) + "]");
            // EOT is written before stopService3 closes the port.
            if (kisPos != null) kisPos.writePos(EOT, -2);

            stopService3(pendingCheck);
        } catch (Exception e) {
            AppLog.d(getLogTag(), "cancelDeviceCmd Error: " + e.getMessage());
        }
    }

    @Override
    public void onTransactionStart(PosPacket packet) {
        // The packet's own message type is the opening command.
        request = packet;
        currentScreen = ScreenState.SCR_CARD;
        command = packet.messageType;
        startService();
    }
    @Override
    public void onTransactionError(PosPacket packet, int code) {
    }
    @Override
    public void onTransactionEnd(PosPacket packet) {
    }

    /**
     * Called from stopService3 only when pendingCheck is false, before the listener is notified.
     */
    public abstract void onStopped();

    @Override
    protected void finalize() {
        resultHandler = null;
    }

    /**
     * Must be called before a session starts, because the failed-open path and stopService3 report
     * through this listener.
     */
    @Override
    public void onReaderInfo(ScreenListener handler) {
        resultHandler = handler;
    }

    @Override
    public void onActivityResult(boolean isWaiting, Intent data) {
        // Starts an init session with a fresh packet: command 49 on port 0, with isWaiting
        // choosing which reply-handling branch applies.
        request = new PosPacket();
        currentScreen = ScreenState.SCR_INIT;
        command = 49;
        request.enabled = isWaiting;
        request.version = 0;
        startService();
    }

    @Override
    public void onCardInserted(PosPacket packet) {
        request = packet;
        currentScreen = ScreenState.SCR_DEFAULT;
        command = 198;
        startService();
    }

    /**
     * Pending flags are cleared first; otherwise onCancelCommand would return at once and nothing
     * would close.
     */
    @Override
    public void onReset() {
        AppLog.d(getLogTag(), "cancelUnit()");

        clearPendingFlags();

        UnitService.processing = false;

        if (request != null) {
            // The packet keeps "CD" as its result code, which stopService3 then reports.
            request.resultCode = "CD";
        }
        onCancelCommand(false);
    }


    /**
     * Each of these entry points differs only in screen state and opening command; onComplete and
     * onFailure take the command from the packet.
     */
    @Override
    public void onCardRead(PosPacket packet) {
        request = packet;
        currentScreen = ScreenState.SCR_CARD;
        command = 254;
        startService();
    }

    @Override
    public void onPinRequest(PosPacket packet) {
        request = packet;
        currentScreen = ScreenState.SCR_CARD;
        command = 144;
        startService();
    }

    @Override
    public void onSignature(PosPacket packet) {
        request = packet;
        currentScreen = ScreenState.SCR_DEFAULT;
        command = 33;
        startService();
    }

    @Override
    public void onCardRemoved(PosPacket packet) {
        request = packet;
        currentScreen = ScreenState.SCR_CASHIC;
        command = 128;
        startService();
    }

    @Override
    public void onAuthorized(PosPacket packet) {
        request = packet;
        currentScreen = ScreenState.SCR_CARD;
        command = 99;
        startService();
    }

    @Override
    public void onRetry(PosPacket packet) {
        request = packet;
        currentScreen = ScreenState.SCR_DEFAULT;
        command = 201;
        startService();
    }

    @Override
    public void onTimeout(PosPacket packet) {
        request = packet;
        currentScreen = ScreenState.SCR_CARD;
        command = 189;
        startService();
    }

    @Override
    public void onComplete(PosPacket packet) {
        request = packet;
        currentScreen = ScreenState.SCR_DEFAULT;
        command = packet.messageType;
        startService();
    }

    @Override
    public void onFailure(PosPacket packet) {
        request = packet;
        currentScreen = ScreenState.SCR_CARD;
        command = packet.messageType;
        startService();
    }

    /**
     * Stops the read thread first, then closes the port on a separate thread so the caller does
     * not wait for it.
     */
    @Override
    public void stopReader() {
        super.stopReader();

        if (kisPos != null) {
            kisPos.stopSerialReadThread();
            new Thread(this::closeSerial).start();
        }
    }

    /**
     * Subclasses supply the tag used by most log lines here.
     */
    @Override
    public abstract String getLogTag();
}
