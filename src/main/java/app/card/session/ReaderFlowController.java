/*
 * Drives a card reader over a Bluetooth link through numbered screen commands. Each entry point
 * stores the PosPacket, a ScreenState and a starting screen code. startScreen then sends the
 * command if the link reports state 3, or reconnects to the configured device first. Replies reach
 * handleBluetoothMessage through uiHandler and are gathered in receiveBuffer until a whole STX
 * frame is present. processReceivedData parses the frame into the packet, then either sends the
 * next screen or calls finishScreen, which reports to the ScreenListener set by onReaderInfo. All
 * flow state is static, so every instance shares it.
 */
package app.card.session;

import app.data.PosPacket;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import kr.co.welbenia.andagent.scr.util.Util;
import kr.co.welbenia.lib.DesHelper;

import app.util.AppLog;
import logging.Logger2;
import kis.app.PrefsUtils;

import app.ui2.PaymentDialog;

import app.printer.BluetoothLink;

import app.device.config.DeviceConfig;

public class ReaderFlowController implements CardReaderCallback{
    /**
     * Selects how processReceivedData treats a reply: SCR_INIT runs the screen-49 chain, SCR_CARD
     * may switch to a fallback screen, and SCR_DEFAULT and SCR_CASHIC finish after the first
     * reply.
     */
    private static ScreenState screenState;            /* Current progress state */
    /**
     * The screen last sent. For 241 to 243 the packet's messageType becomes 160, but screenCode
     * keeps the step number, so replies are routed by screenCode.
     */
    private static int screenCode;                     /* displayed current screen code */
    /**
     * Only onActivityResult sets 1, and a STATE_CONNECTED message clears it. While it is 1, a lost
     * link reconnects and startScreen takes its retry branch.
     */
    private static int retryFlag;                      /* retry connect Flag */
    /**
     * Holds the approvalNo from the screen-49 reply; step 243 derives f3Key from it.
     */
    private static String authSeed;                    /* authseed data */
    private static String authSeedA;                   /* item name */
    private static String authSeedB;                   /* issuer code */
    private static String authSeedC;                   /* card kind */
    private static String authSeedD;                   /* installment */
    private static Context appContext;                 /* application context */
    private static final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter(); /* default bluetooth adapter */

    private static BluetoothLink bluetoothLink;
    /* Receive data size */
    private static int receivedLength = 0;
    /* Receive data buffer */
    private static byte[] receiveBuffer = null;

    /**
     * Both are filled only by reconnectLastDevice and are copied into tag and sequenceNo on a
     * successful result.
     */
    private static String deviceName;
    private static String deviceAddress;

    /**
     * Set by onReaderInfo and cleared by finishScreen, so each flow reports once, and onReaderInfo
     * must be called again before the next flow can report.
     */
    private static ScreenListener resultCallback;
    /**
     * The only progress dialog. connectDevice and showScreenDialog replace it, and finishScreen
     * dismisses it without a null check.
     */
    private static PaymentDialog progressDialog;



    private PosPacket transaction;

    /**
     * Any dialog result, including a cancel, calls onCancelCommand(false). That sends EOT on a
     * connected link and finishes the flow otherwise.
     */
    final PaymentDialog.Listener dialogCallback = new PaymentDialog.Listener() {
        @Override
        public void onSubmit(String value) {

        }

        @Override
        public void onResult(int result) {
            onCancelCommand(false);
        }
    };

    /**
     * Bound to the main looper so the Toasts and dialog work in handleBluetoothMessage run on the
     * UI thread; connectDevice passes it to BluetoothLink.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handleBluetoothMessage(msg);
        }
    };

    /**
     * Each new instance overwrites the shared context and link used by all instances.
     */
    public ReaderFlowController(Context context) {
        appContext = context;
        bluetoothLink = new BluetoothLink(context);
    }
    /**
     * Does nothing unless a device is configured. The config's address is used as the connect
     * target, and its deviceName is matched against a model name.
     */
    private void reconnectLastDevice() {
        if (DeviceConfig.isDeviceConnected(appContext)) {
            DeviceConfig config = new DeviceConfig(appContext, 0);
            deviceName = config.address;
            deviceAddress = config.deviceName;
            connectDevice(deviceName, deviceAddress);
        }
    }

    /**
     * message.what selects the event. For state changes arg1 is the new state; for reads obj holds
     * the bytes and arg1 their count.
     */
    private void handleBluetoothMessage(final Message message) {
        switch (message.what) {
            case 1: // MESSAGE_STATE_CHANGE
                Logger2.tag("KIS").log("MESSAGE_STATE_CHANGE: " + message.arg1);
                switch (message.arg1) {
                    case 0: // STATE_NONE
                        Logger2.tag("reader_connect").log("Const.STATE_NONE");
                        Toast.makeText(appContext, "STATE_NONE", Toast.LENGTH_SHORT).show();
                        break;
                    case 1: // STATE_LISTEN
                        Logger2.tag("reader_connect").log("Const.STATE_LISTEN");
                        break;
                    case 2: // STATE_CONNECTING
                        Logger2.tag("reader_connect").log("Const.STATE_CONNECTING");
                        break;
                    case 3: // STATE_CONNECTED
                        Logger2.tag("reader_connect").log("Const.STATE_CONNECTED");
                        // A successful connect sends the pending screenCode, so a reconnect
                        // resumes the step it was started for.
                        retryFlag = 0;
                        sendScreenCommand(screenCode);
                        break;
                    case 4: // STATE_CONNECTING_FAIL
                        Logger2.tag("reader_connect").log("STATE_CONNECTING_FAIL");
                        Toast.makeText(appContext, "STATE_CONNECTING_FAIL", Toast.LENGTH_SHORT).show();
                        finishScreen();
                        break;
                    case 5: // STATE_CONNECTED_LOST
                        Logger2.tag("reader_connect").log("STATE_CONNECTED_LOST");
                        Toast.makeText(appContext, "STATE_CONNECTED_LOST", Toast.LENGTH_SHORT).show();
                        // Only a flow started by onActivityResult reconnects after a drop; every
                        // other flow ends and reports.
                        if (retryFlag == 1) {
                            reconnectLastDevice();
                        } else {
                            finishScreen();
                        }
                        break;
                }
                break;
            case 2: // MESSAGE_READ
                Logger2.tag("reader_connect").log("------------------------    STATE_READ    ---------------------------");
                byte[] data = (byte[]) message.obj;
                int length = message.arg1;
                // Rejects the read and ends with "06" when no command has allocated the buffer
                // yet, when the count is negative or larger than data, or when the bytes would
                // overflow the 2048-byte buffer.
                if (data == null || receiveBuffer == null || length < 0 || length > data.length
                        || length > receiveBuffer.length - receivedLength) {
                    transaction.resultCode = "06";
                    finishScreen();
                    return;
                }
                if (length == 0) {
                    break;
                }
                // On the first chunk of a reply, an ACK (6) followed by STX (2) is stored without
                // the ACK, and an ACK alone stores nothing. A NAK ends the flow with "15", a chunk
                // starting with STX is stored whole, and any other first byte ends with "06".
                // Later chunks are appended.
                if (receivedLength == 0) {
                    if (data[0] == 6) {
                        if (length > 1 && data[1] == 2) {
                            System.arraycopy(data, 1, receiveBuffer, 0, length - 1);
                            receivedLength += length - 1;
                        }
                    } else if (data[0] == 21) {
                        // NAK
                        transaction.resultCode = "15";
                        finishScreen();
                    } else if (data[0] == 2) {
                        System.arraycopy(data, 0, receiveBuffer, 0, length);
                        receivedLength += length;
                    } else {
                        transaction.resultCode = "06";
                        finishScreen();
                    }
                } else {
                    System.arraycopy(data, 0, receiveBuffer, receivedLength, length);
                    receivedLength += length;
                }
                // Waits for more bytes until the buffer starts with STX, holds more than 4 bytes,
                // and exceeds 4 plus the two-byte value at offset 2 as read by Util.bytesToInt.
                // With a value of 10, 14 bytes still return and 15 trigger processing.
                if (receiveBuffer[0] != 2 || receivedLength <= 4 || Util.bytesToInt(receiveBuffer, 2, 2) + 4 >= receivedLength) {
                    return;
                } else {
                    processReceivedData();
                }
                break;
            case 3: // STATE_WRITE
                Logger2.tag("reader_connect").log("STATE_WRITE");
                break;
            case 4: // MESSAGE_DEVICE_NAME
                Logger2.tag("reader_connect").log("------------------------    MESSAGE_DEVICE_NAME    ---------------------------");
                break;
            case 5: // MESSAGE_TOAST
                Logger2.tag("reader_connect").log("------------------------    MESSAGE_TOAST    ---------------------------");
                break;
        }
    }

    /**
     * Connected state is getState() == 3, the value the handler logs as STATE_CONNECTED.
     */
    private void startScreen() {
        if (retryFlag == 0) {                                   // first launch
            if (BluetoothLink.getState() == 3) {
                sendScreenCommand(screenCode);
            } else {
                reconnectLastDevice();
            }
        } else {                                                // retry launch
            if (BluetoothLink.getState() == 3) {
                // On a retry with the link still up, this branch only resets the link state to 0
                // and sends nothing itself.
                bluetoothLink.setState(0);
            } else {
                reconnectLastDevice();
            }
        }

    }

    /**
     * Also forces count to 1 on error paths. Success requires resultCode exactly "0". transaction
     * and progressDialog must be non-null here.
     */
    private void finishScreen() {
        progressDialog.stopAndDismiss();
        transaction.count = 1;
        if (resultCallback != null) {
            if (transaction.resultCode.equals("0")) {
                // In SCR_INIT the result carries the fields saved from the screen-49 reply, not
                // those from the later steps' replies.
                if (screenState == ScreenState.SCR_INIT) {
                    transaction.itemName = authSeedA;
                    transaction.issuerCode = authSeedB;
                    transaction.cardKind = authSeedC;
                    transaction.installment = authSeedD;
                }
                transaction.tag = deviceName;
                transaction.sequenceNo = deviceAddress;
                transaction.count = 1;
                resultCallback.onSuccess(transaction);
            } else {
                // An empty code, set when sendScreenCommand throws, is reported as "PT".
                if (transaction.resultCode.equals("")) {
                    resultCallback.onError("PT");
                } else {
                    resultCallback.onError(transaction.resultCode);
                }
            }
        }
        // Clearing the callback makes any later finishScreen in the same flow dismiss the dialog
        // without reporting again.
        resultCallback = null;
    }

    /**
     * Parses and processes received data after each screen transaction result.
     */
    private void processReceivedData() {
        // A call with nothing received finishes with whatever resultCode the packet holds.
        if (receivedLength > 0) {
            transaction.parseResponse(receiveBuffer);
            if (screenState == ScreenState.SCR_INIT) {
                // A non-"0" result ends the chain at any step. Otherwise the order is 49, then
                // 241, 242, 243 and 161, and any other code, 161 included, finishes.
                if (!transaction.resultCode.equals("0")) {
                    finishScreen();
                    return;
                }
                switch (screenCode) {
                    case 241: {
                        sendScreenCommand(242);

                        break;
                    }
                    case 242: {
                        sendScreenCommand(243);

                        break;
                    }
                    case 243: {
                        sendScreenCommand(161);

                        break;
                    }
                    case 49: {
                        // These saved values are restored into the packet by finishScreen and feed
                        // step 243.
                        authSeed = transaction.approvalNo;
                        authSeedA = transaction.itemName;
                        authSeedB = transaction.issuerCode;
                        authSeedC = transaction.cardKind;
                        authSeedD = transaction.installment;
                        sendScreenCommand(241);

                        break;
                    }
                    default: {
                        finishScreen();

                        break;
                    }
                }

            } else if (screenState == ScreenState.SCR_CARD) {
                // A "CF" reply to IC read screen 108 or 156 moves to swipe screen 110 or 158. This
                // happens only when use_fallback is on (default true) and sessionKey is not "IC";
                // otherwise the flow finishes.
                if ((screenCode == 108 || screenCode == 156)
                        && transaction.resultCode.equals("CF")) {
                    if (PrefsUtils.getBoolean2(appContext, "use_fallback", true)) {
                        if (transaction.sessionKey.equals("IC")) {
                            finishScreen();
                        } else {
                            sendScreenCommand(screenCode == 108 ? 110 : 158);
                        }
                    } else {
                        finishScreen();
                    }
                } else {
                    finishScreen();
                }
            } else if (screenState == ScreenState.SCR_DEFAULT || screenState == ScreenState.SCR_CASHIC) {
                finishScreen();
            }

        } else {
            finishScreen();
        }
    }

    /**
     * Sends the command for the given screen code to the reader.
     */
    private void sendScreenCommand(int i) {

        AppLog.d(getClass().getSimpleName(), "SCR_SendData " + i);
        try {
            // A fresh buffer and zero count make the reply's first chunk land at offset 0, which
            // the frame check in the handler relies on.
            receiveBuffer = new byte[2048];
            receivedLength = 0;
            screenCode = i;
            transaction.messageType = i;
            // The progress dialog appears only for packets marked enabled.
            if (transaction.enabled) {
                showScreenDialog(screenCode);
            }

            if(screenState == ScreenState.SCR_INIT) {
                switch (screenCode) {
                    // Steps 241 and 242 send messageType 160 with deviceType F1 or F2 and a new
                    // 8-character value from Util.getRandomNumber, kept in f1Key or f2Key for step
                    // 243.
                    case 241: {
                        String str = "";
                        screenCode = 241;
                        transaction.messageType = 160;
                        transaction.deviceType = "F1";

                        str = Util.getRandomNumber(8);
                        transaction.f1Key = str;
                        transaction.buildCommand();
                        break;
                    }
                    case 242: {
                        String str = "";
                        screenCode = 242;
                        transaction.messageType = 160;
                        transaction.deviceType = "F2";

                        str = Util.getRandomNumber(8);
                        transaction.f2Key = str;
                        transaction.buildCommand();
                        break;

                    }
                    // Chains three DesHelper calls: the first starts from authSeed with f1Key and
                    // f1Value, and the next two use f2Key and f2Value. Each call writes a 32-byte
                    // buffer that feeds the next. The last buffer, trimmed, becomes f3Key. A null
                    // authSeed, f1Value or f2Value throws and is handled by the catch below.
                    case 243: {
                        screenCode = 243;
                        byte bF1Value[] = new byte[32];
                        byte bF2Value[] = new byte[32];
                        byte bF3Value[] = new byte[32];
                        byte bKey1[] = transaction.f1Key.getBytes();            //rand1
                        byte bKey2[] = transaction.f2Key.getBytes();            //rand2
                        byte bKeyA[] = transaction.f1Value.getBytes();          //密钥A
                        byte bKeyB[] = transaction.f2Value.getBytes();          //密钥B
                        byte bInData[] = authSeed.getBytes();

                        DesHelper.decryptBlockC(bInData, bKey1, bKeyA, bF1Value);
                        DesHelper.decryptBlockB(bF1Value, bKey2, bKeyB, bF2Value);
                        DesHelper.decryptBlockA(bF2Value, bKey2, bKeyB, bF3Value);

                        transaction.messageType = 160;
                        transaction.deviceType = "F3";
                        transaction.f3Key = new String(bF3Value).trim();


                        transaction.buildCommand();
                        break;
                    }
                }
            }

            // The bytes written come from this build, made after any step fields above are set.
            byte[] tx = transaction.buildCommand();

            bluetoothLink.write(tx, tx.length);
        } catch (Exception ex) {
            // Any failure while building or writing ends the flow with an error.
            transaction.resultCode = "";
            finishScreen();
        }

    }

    /**
     * Screens outside this list leave the current dialog as it is.
     */
    private void showScreenDialog(int screen) {
        if (screen == 49                    //Reader authentication
                || screen == 106            //Key info request
                || screen == 107            //Key injection request
                || screen == 108            //IC card read
                || screen == 156            //IC card read
                || screen == 110            //Fallback
                || screen == 158) {         //Fallback
            if (progressDialog != null && progressDialog.isShowing() == true) {
                progressDialog.stopAndDismiss();
            }
            switch (screen) {
                case 106: {
                    progressDialog = new PaymentDialog(appContext, dialogCallback, "키 정보요청 중 입니다...", 5);
                    progressDialog.setCancelText("취소");
                    break;
                }
                case 107: {
                    progressDialog = new PaymentDialog(appContext, dialogCallback, "키 주입요청 중 입니다...", 5);
                    progressDialog.setCancelText("취소");
                    break;
                }
                case 108:
                case 156: {
                    String strBody = "";
                    // When use_card_msg is on, the stored message is used as the prompt.
                    if (PrefsUtils.getBoolean2(appContext, "use_card_msg", false)) {
                        strBody = PrefsUtils.getString2(appContext, "iccard_msg", "");
                        progressDialog = new PaymentDialog(appContext, dialogCallback, strBody, transaction.groupCode);
                    }
                    // When the option is off or the stored message is empty, the fixed prompt is
                    // used. With the option on and an empty message, the first dialog is built and
                    // then replaced here.
                    if (strBody.length() == 0) {
                        String strTemp = "";
                        strTemp = "IC 카드를 꽂아 주세요.\nIC가 없을 경우 긁어주세요.";
                        progressDialog = new PaymentDialog(appContext, dialogCallback, strTemp, transaction.groupCode);
                    }
                    progressDialog.setCancelText("취소");
                    break;
                }
                case 110:
                case 158: {
                    String strBody = "";
                    if (PrefsUtils.getBoolean2(appContext, "use_card_msg", false)) {
                        strBody = PrefsUtils.getString2(appContext, "fallback_msg", "");
                        progressDialog = new PaymentDialog(appContext, dialogCallback, strBody, transaction.groupCode);
                    }
                    if (strBody.length() == 0) {
                        String strTemp = "";
                        strTemp = "Fallback 거래 입니다.\n카드를 긁어 주세요.";
                        progressDialog = new PaymentDialog(appContext, dialogCallback, strTemp, transaction.groupCode);
                    }
                    progressDialog.setCancelText("취소");
                    break;
                }
                // 49 is the only listed screen that sets no cancel text.
                case 49: {
                    progressDialog = new PaymentDialog(appContext, dialogCallback, "리더기 인증 중...", 5);

                    break;
                }
            }
            progressDialog.showInputDialog();
        }
    }

    /**
     * Shows a connecting dialog, then asks BluetoothLink to connect with uiHandler, so state and
     * read events come back through handleBluetoothMessage.
     */
    private void connectDevice(String deviceName, String address) {

        // Update progress dialog
        if (progressDialog != null && progressDialog.isShowing() == true) {
            progressDialog.stopAndDismiss();
        }
        progressDialog = new PaymentDialog(appContext, dialogCallback, "리더기 연결 중", 10);
        progressDialog.showInputDialog();

        // Delegate connection to BluetoothLink
        bluetoothLink.connect(deviceName, readerTypeOf(address), uiHandler);
    }

    /**
     * Returns 1 when the model string contains the listed model name and 0 for anything else.
     */
    private int readerTypeOf(String model) {
        // Maps model name to reader type ID
        if (model.contains("KIS-BTR2000")) return 1;
        return 0;
    }

    @Override
    public boolean isReady() {
        return DeviceConfig.isDeviceConnected(appContext);
    }

    @Override
    public void onStartCommand() {

    }

    /**
     * The Bluetooth link queues no reply timeout, so there is nothing to drop.
     */
    @Override
    public void onDetach() {
    }

    /**
     * When connected this only writes one EOT byte, and the flow stays open until later events
     * finish it. When not connected it finishes at once.
     */
    @Override
    public void onCancelCommand(boolean flag) {

        if (BluetoothLink.getState() == 3) {
            byte[] bytes = new byte[1];
            bytes[0] = 0x04;//EOT
            bluetoothLink.write(bytes, 1);
        } else {
            finishScreen();
        }

    }

    @Override
    public void onTransactionStart(PosPacket packet) {
        transaction = packet;
        screenState = ScreenState.SCR_CARD;
        screenCode = transaction.messageType;
        retryFlag = 0;
        startScreen();
    }

    /**
     * errorCode becomes the first SCR_INIT screen; unless it is 49 or 241 to 243, the first reply
     * finishes the flow.
     */
    @Override
    public void onTransactionError(PosPacket packet, int errorCode) {
        transaction = packet;
        screenState = ScreenState.SCR_INIT;
        screenCode = errorCode;
        retryFlag = 0;
        startScreen();
    }

    @Override
    public void onTransactionEnd(PosPacket result) {

    }

    @Override
    public void onReaderInfo(ScreenListener result) {
        resultCallback = result;
    }

    /**
     * Starts the screen-49 chain on a new empty packet with retryFlag 1; param and data are not
     * used.
     */
    @Override
    public void onActivityResult(boolean param, Intent data) {
            transaction = new PosPacket();
            screenState = ScreenState.SCR_INIT;
            screenCode = 49;
            retryFlag = 1;

            startScreen();
    }

    @Override
    public void onCardInserted(PosPacket packet) {
        transaction = packet;
        screenState = ScreenState.SCR_DEFAULT;
        screenCode = 198;
        retryFlag = 0;
        startScreen();
    }

    @Override
    public void onReset() {
        onCancelCommand(false);
    }

    @Override
    public void onCardRead(PosPacket packet) {
        transaction = packet;
        screenState = ScreenState.SCR_CASHIC;
        screenCode = 254;
        retryFlag = 0;
        startScreen();
    }

    @Override
    public void onPinRequest(PosPacket data) {
        transaction = data;
        screenState = ScreenState.SCR_CARD;
        screenCode = 144;
        retryFlag = 0;
        startScreen();
    }

    @Override
    public void onSignature(PosPacket packet) {

    }

    @Override
    public void onCardRemoved(PosPacket packet) {
        transaction = packet;
        screenState = ScreenState.SCR_CASHIC;
        screenCode = 128;
        retryFlag = 0;
        startScreen();
    }

    /**
     * Unlike the other entry points this leaves retryFlag as it was.
     */
    @Override
    public void onAuthorized(PosPacket data) {
        transaction = data;
        screenState = ScreenState.SCR_CARD;
        screenCode = 99;

        startScreen();
    }

    @Override
    public void onRetry(PosPacket packet) {
        transaction = packet;
        screenState = ScreenState.SCR_CASHIC;
        screenCode = 201;
        retryFlag = 0;
        startScreen();
    }

    @Override
    public void onTimeout(PosPacket packet) {
        transaction = packet;
        screenState = ScreenState.SCR_CARD;
        screenCode = 189;
        retryFlag = 0;
        startScreen();
    }

    @Override
    public void onComplete(PosPacket packet) {
        transaction = packet;
        screenState = ScreenState.SCR_DEFAULT;
        // Starts from the packet's own messageType and finishes after the first reply.
        screenCode = packet.messageType;
        retryFlag = 0;
        startScreen();
    }

    @Override
    public void onFailure(PosPacket packet) {
        transaction = packet;
        screenState = ScreenState.SCR_CARD;
        screenCode = packet.messageType;
        retryFlag = 0;
        startScreen();
    }
}
