/*
 * Drives a Bluetooth card reader: it connects through one of three transports picked from the
 * saved device name, sends hex-encoded command frames, and turns reply frames into state fields
 * and ProgressListener calls. Replies from every transport reach processPacket, which dispatches
 * on the command byte and often sends the next request itself. Setup runs as a chain of replies:
 * system info, a three-phase mutual authentication, an integrity check, then key sync when
 * preferences show the key missing or expiring, with key-download replies recording the outcome.
 * Preferences keyed by the reader serial carry device ID, key flag, PMK date and use counter
 * across sessions, and reset clears per-session state.
 */
package app.cardreader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.AppLog;
import app.payment.HexUtils;
import kis.app.DialogUtils;
import kis.app.PrefsUtils;

import bluetooth.BluetoothCallback;
import bluetooth.DataPair;
import app.printer.BluetoothLink;
import app.printer.HexUtil;
import printer.PrinterConnector;
import app.ble.BluetoothPrinterManager;
import app.ble.PrintCallback;
import c1itconfig.C1itSettings;
import device.DiscoveredDevice;
import cardreader.ResponseStatus;
import welbenia.merchant.ValueRequester;
import kr.co.welbenia.lib.DesHelper;
import kr.co.welbenia.andagent.R;

public class CardReader {

    /**
     * Each constant pairs the two hex characters used when building an outgoing frame with the
     * byte compared against byte 1 of a reply. Codes from 0x80 up, such as the mutual-auth and
     * integrity codes, are negative as Java bytes, so processPacket masks them with 0xFF before
     * comparing them with its unsigned command value; the others compare directly.
     */
    public enum CommandCode {
        CMD_STX("02", (byte) 0x02),
        CMD_SYSTEMINFO("31", (byte) 0x31),
        CMD_RESET("32", (byte) 0x32),
        CMD_DIKDOWNLOAD("3D", (byte) 0x3D),
        CMD_MUTUAL_AUTH("A0", (byte) 0xA0),
        CMD_INTEGRITY_CHECK("A1", (byte) 0xA1),
        CMD_KEY_SYNC("6A", (byte) 0x6A),
        CMD_KEY_DOWNLOAD("6B", (byte) 0x6B),
        CMD_TRANSACTION("6C", (byte) 0x6C),
        CMD_DONE_EMV("6D", (byte) 0x6D),
        CMD_FALLBACK_TRANSACTION("6E", (byte) 0x6E),
        CMD_BATTERY_CHECK("39", (byte) 0x39)
        ;

        /**
         * Returns the two-character form that the send methods concatenate after the STX code, so
         * a system-info request begins "02" + "31".
         */
        public String getHexCode() {
            return this.hexCode;
        }

        private final String hexCode;
        private final byte byteCode;
        CommandCode(String hexCode, byte byteCode) {
            this.hexCode = hexCode;
            this.byteCode = byteCode;
        }
    }

    /**
     * Transport for device types 3000 and 3100; connect and isConnected fetch it from
     * BluetoothPrinterManager, and each sendPlain call through it delivers the reply to
     * cardCallback.
     */
    private BluetoothPrinterManager c1itConnector;
    /**
     * Transport for device type 1000; its incoming bytes arrive in
     * connectionListener.onDataReceived, which also writes single ACK bytes back through it.
     */
    private PrinterConnector printerLink;
    /**
     * Transport for every remaining device type; connect hands it messageHandler, so its state
     * changes and received bytes are handled by dispatchMessage.
     */
    private BluetoothLink okposLink;
    /**
     * Created on the first getInstance call without synchronization; the context given on that
     * call is the one kept for the life of the object.
     */
    private static CardReader instance;
    /**
     * Holds the last value read by getCatId; every getCatId call rereads preferences and
     * overwrites it.
     */
    private static String catId;
    private final int defaultTimeout = 45;

    // MUTUAL AUTH
    private final byte[] rnd1 = new byte[8];
    /**
     * Eight bytes taken from the F2 reply; together with mskKey and rndP2 it feeds the derivation
     * of askKey, and sendMutualF3 uses it again for the F3 payload.
     */
    private final byte[] rnd2 = new byte[8];
    /**
     * Filled in the F1 phase by DesHelper.decryptBlockC from dikn, rndSeed and rnd1 (the eight
     * bytes of the F1 reply); F1 passes only if at least 32 bytes are reported, and the F2 phase
     * reads it.
     */
    private final byte[] mskKey = new byte[32];
    /**
     * Filled in the F2 phase from mskKey; it is used to check the reader's encrypted block and
     * then to build the F3 payload, so F2 has to pass before F3 can be built.
     */
    private final byte[] askKey = new byte[32];
    /**
     * Copy of the 32-byte encrypted block from the F2 reply, kept for logging and zero-filled by
     * reset.
     */
    private final byte[] encryptedF2 = new byte[32];
    /**
     * Output of DesHelper.decryptBlockA in sendMutualF3; its 32 bytes are sent as text after the
     * "F3" tag.
     */
    private final byte[] encryptedF3 = new byte[32];

    private final Vector pendingPackets = new Vector<String>();

    private final String defaultValue = "";

    private final AtomicBoolean connecting = new AtomicBoolean(false);
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private final AtomicBoolean ready = new AtomicBoolean(true);
    private final boolean debug = false;
    private final AtomicBoolean waitingReply = new AtomicBoolean(false);
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    private final Thread workerThread = null;

    private Context context;

    /**
     * Adapter used by startDiscovery and stopDiscovery; stopDiscovery checks it for null before
     * calling it.
     */
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Values supplied through setDeviceInfo and passed unchanged to callback.onData whenever a
     * connection succeeds; they are separate from the code computed by getDeviceType.
     */
    private int deviceType = -1;
    private byte[] deviceData = null;
    /**
     * Turns discovery broadcasts into listener calls: a found device that reports a name becomes a
     * DiscoveredDevice passed to onCardInfo, and the end of discovery closes the top loading
     * dialog and calls onReset. The start-of-discovery and bond-state actions registered in
     * registerReceiver match neither branch and have no effect.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                LoadingDialog.cancelTopDialog();
                if (callback != null) {
                    callback.onReset();
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action) && intent.hasExtra(BluetoothDevice.EXTRA_DEVICE)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A device whose name is null is skipped, so it never reaches onCardInfo.
                if (device.getName() != null) {
                    DiscoveredDevice info = new DiscoveredDevice();
                    info.setName(device.getName());
                    info.setAddress(device.getAddress());
                    if (callback != null) {
                        callback.onCardInfo(info);
                    }
                }
            }
        }
    };

    /**
     * Single listener for every outcome; most reply branches call it without a null check, so
     * setCallback has to run before any command is sent or any reply arrives.
     */
    private ProgressListener callback;

    /**
     * Last status byte seen. getErrorMessage overwrites it on every call and processPacket calls
     * that for each reply while logging, so it tracks byte 4 of the most recent frame unless a
     * branch then sets 0xD2 or 0x0F.
     */
    private byte errorCode = 0;
    /**
     * Identity text from the system-info reply; serial also prefixes the preference keys
     * _DeviceID, _InitialKey, _PMKDATE and _COUNTER, so those keys lack any prefix until system
     * info has arrived.
     */
    private String dikn = "";
    private String model = "";
    private String version = "";
    private String serial = "";
    private String deviceId = "";
    /**
     * Set from the 6-byte PMKn field of the key-sync reply, while keySyncRandom takes the 32-byte
     * random field that follows it.
     */
    private String keySyncTid = "";
    private String keySyncRandom = "";
    private String unusedText = "";
    private String pendingText = "";

    // STATUS
    private byte[] rndSeed = new byte[8];
    /**
     * Reassigned in sendMutualF2 and sent to the reader; the F2 reply is accepted only when the
     * MAC over the reader's block equals this value, and sendMutualF3 reuses it. rndSeed, the
     * other input of the F1 derivation, stays zero-filled after reset.
     */
    private byte[] rndP2 = new byte[8];
    /**
     * Progress flags for the setup chain, each set by the matching reply branch of processPacket
     * and all cleared by reset.
     */
    private boolean systemInfoReceived = false;
    private boolean mutualAuthDone = false;
    private boolean integrityPassed = false;
    private boolean keySynced = false;
    private boolean keyDownloaded = false;
    /**
     * Seconds shown by the countdown in showCardMessage; sendFallback sets it back to 20 before
     * posting its prompt.
     */
    private int countdownSeconds = 20;
    /**
     * Starts true and becomes false when preferences record _InitialKey as "yes" for this serial
     * or a key download succeeds; while true, a passing integrity check sends sendInitialKeySync
     * instead of reporting success.
     */
    private boolean initialKeyNeeded = true;
    /**
     * Set by the integrity-check branch when the stored PMK date is under seven days away or the
     * use counter exceeds 99000; it then leads to sendRefreshKeySync.
     */
    private boolean pmkExpiring = false;
    /**
     * True from an IC reply with status 0xCF until the next fallback or IC result is parsed.
     */
    private boolean fallbackMode = false;
    /**
     * Second source of a TID for key sync, consulted only when getCatId returns null.
     */
    private app.receipt.Company keyInfo = null;

    /**
     * Text of the most recent failure, passed along with several callbacks even when they report
     * success.
     */
    private String lastError = "";
    /**
     * Card data from the latest successful transaction reply; the IC and fallback branches fill
     * these from different offsets, and reset returns them to empty strings.
     */
    private String cardInfo = "";
    private String serialData = "";
    private String transactionKey = "";
    private String cardSeq = "";
    private String expiryData = "";
    private String cardType = "";

    private String chipData = "";
    private String cardNumber = "";

    private String pinData = "";
    private String macData = "";

    /**
     * Set true only after a transaction reply passes every check, false on each failure path.
     */
    private boolean transactionSuccess = false;

    // Flags
    private boolean connectRequested = false;
    private boolean pendingCardRead = false;
    /**
     * Shared between dispatchMessage and cardCallback: a MESSAGE_READ sets it false, and the next
     * cardCallback.onData then drops its data once and sets it back to true.
     */
    private boolean waitingCardRead = true;
    private boolean responseReceived = false;
    private boolean receiverRegistered = false;
    private String pendingMessage = null;
    private boolean keyDownloadActive = false;
    private int pollCount = 0;

    /**
     * Starts from a cleared state and registers the discovery receiver on the given context.
     */
    public CardReader(Context ctx) {
        this.context = ctx;
        reset();
        registerReceiver();
    }

    /**
     * Returns the one shared instance, creating it only when none exists; later context arguments
     * are ignored.
     */
    public static CardReader getInstance(Context context) {
        if (instance == null) {
            instance = new CardReader(context);
        }
        return instance;
    }

    /**
     * Reads DEFAULT_READER_TID with "00000000" as the default for a missing key and returns null
     * only when the stored value is empty. The transaction branches write this key from the
     * reader's TID field, and both key-sync requests prefer it over keyInfo.
     */
    public static String getCatId(Context context) {
        CardReader.catId = PrefsUtils.getString2(context, "DEFAULT_READER_TID", "00000000");
        if (CardReader.catId == null || CardReader.catId.length() < 1) {
            logging.Logger2.debug("USING CATID1 : %s", CardReader.catId);
            if(CardReader.catId == null || CardReader.catId.length() < 1) {
                return null;
            }
        }
        logging.Logger2.debug("USING CATID2 : %s", CardReader.catId);
        return CardReader.catId;
    }

    /**
     * Runs on the main looper, so dispatchMessage, which shows dialogs and toasts, executes on the
     * UI thread.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            CardReader.this.dispatchMessage(msg);
        }
    };

    /**
     * Receives raw bytes and disconnection events from printerLink, the device-type 1000
     * transport.
     */
    private final BluetoothCallback connectionListener = new BluetoothCallback() {

        @Override
        public void onInfo(DataPair pair) {
        }

        @Override
        public void onDataReceived(byte[] payload) {
            // parseFrames splits the bytes into hex-string frames. A frame that is just "06" is an
            // ACK and is skipped; a longer frame is acknowledged with one 0x06 byte before
            // processPacket runs, so the ACK goes out even if parsing later fails.
            Vector recvBuf = app.util.HexUtils.parseFrames(payload);
            try {
                if (recvBuf != null) {
                    byte[] ack = new byte[1];
                    for (int i = 0; i < recvBuf.size(); i++) {
                        if (((String) recvBuf.get(i)).length() == 2 && ((String) recvBuf.get(i)).equalsIgnoreCase("06")) {
                            continue;
                        }
                        if (((String) recvBuf.get(i)).length() > 2) {
                            ack[0] = 0x06;
                            if (printerLink != null) {
                                printerLink.write(ack);
                            }
                            processPacket((String) recvBuf.get(i));
                        }
                    }
                } else {
                    // A null frame list means the bytes could not be split and is reported as a
                    // read failure.
                    callback.onCompleted(false, false, null, "카드 리딩 실패");
                }
            } catch (Exception e) {
                logging.Logger2.exception(e);
                e.printStackTrace();
                callback.onCompleted(false, false, null, "카드 리딩 실패");
            }

            // Overwrites the received buffer after processing; the frame strings built from it are
            // not affected.
            Arrays.fill(payload, (byte) 0x00);
            Arrays.fill(payload, (byte) 0x0F);
            Arrays.fill(payload, (byte) 0x00);
            // Logs each frame's hex length, then empties the vector.
            if (recvBuf != null) {
                for (int i = 0; i < recvBuf.size(); i++) {
                    AppLog.write("CardReader", "frame length : " + ((String) recvBuf.get(i)).length());
                }
                recvBuf.clear();
            }
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
            logging.Logger2.debug("블루투스 DeviceSearchListener.disConnected()");
            LoadingDialog.cancelTopDialog();
            if (callback != null) {
                callback.onDone();
            }
        }
    };

    /**
     * Receives replies for device types 3000 and 3100, since sendPacket passes it with every
     * sendPlain call.
     */
    private final PrintCallback cardCallback = new PrintCallback() {
        private void processResult(byte[] data) {
            String recv = app.util.HexUtils.toHexString(data);
            processPacket(recv);
        }

        @Override
        public void onData(byte[] data) {

            // Drops one reply after dispatchMessage has handled a MESSAGE_READ, then re-arms for
            // the next reply.
            if (!waitingCardRead) {
                logging.Logger2.debug("[C1IT] result : isWaitingCardReading false");
                waitingCardRead = true;
                return;
            }

            logging.Logger2.debug("[C1IT] result : %s", app.util.HexUtils.toHexString(data));

            // Posting to the main looper makes processPacket run on the UI thread, as it does for
            // the other transports.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> processResult(data));
        }
    };

    /**
     * Signature matches the dialog button handler that dispatchMessage passes; it only dismisses
     * the current dialog.
     */
    private static void closeAlert(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * Shows the card prompt with a countdown of countdownSeconds; the ConnectListener passed has
     * empty timeout and cancel handlers, so neither event triggers anything in this class.
     * Failures are logged.
     */
    private void showCardMessage(String msg) {
        try {
            ImmersiveModeHelper.showCountdown(
                    context,
                    msg,
                    countdownSeconds,
                    new ConnectListener(CardReader.this)
            );
        } catch (Exception e) {
            logging.Logger2.exception(e);
        }
    }

    /**
     * Parses one reply frame given as a hex string and dispatches on byte 1. The layout relied on:
     * byte 0 is STX 0x02, bytes 2 and 3 are the length, byte 4 is the status, and payload fields
     * start at byte 5. It returns true for a bare ACK, a system-info reply and each passing
     * mutual-auth phase, and false in every other case.
     */
    private boolean processPacket(String packet) {
        long startTime;
        int nStart = 0;

        // Any reply ends the current wait, so the loading dialog and the card countdown are closed
        // before parsing.
        responseReceived = false;

        LoadingDialog.cancelTopDialog();
        ImmersiveModeHelper.dismissCountdown();

        // A bare ACK carries no command and needs no further handling.
        if (packet != null && packet.length() == 2 && packet.equalsIgnoreCase("06")) {
            return true;
        }

        startTime = System.currentTimeMillis();
        waitingReply.set(false);

        // For example "0231..." yields packetBytes[0] = 0x02 and packetBytes[1] = 0x31.
        byte[] packetBytes = app.util.HexUtils.fromHexString(packet);

        // A frame that does not start with STX sets lastError and returns without calling the
        // listener.
        if (packetBytes[0] != CommandCode.CMD_STX.byteCode) {
            logging.Logger2.debug("Invalid Packet : %s", packet);
            lastError = "비정상 응답 패킷";
            return false;
        }

        // Masking gives an unsigned value from 0 to 255, so 0xA0 reads as 160 rather than -96.
        int cmd = (0xFF & packetBytes[nStart+1]);
        int nLength = 0;

        try{
            // The two length bytes are taken as their hex text and parsed as decimal: bytes 0x01
            // 0x25 give "0125" and a length of 125, while text such as "00A3" throws and rejects
            // the frame.
            nLength = Integer.parseInt(packet.substring(4, 8));
        }catch(Exception e){
            logging.Logger2.exception(e);
            logging.Logger2.debug("Invalid Length Packet : %s", packet);
            lastError = "비정상 응답 패킷";
            return false;
        }

        try {
            // Besides logging, this getErrorMessage call stores byte 4 into errorCode.
            String tmpRes = "[" + String.format("%02X", cmd) + "][" + String.format("%02X", packetBytes[nStart+4]) + " : " + this.getErrorMessage(packetBytes[nStart+4]) + "]";
            AppLog.d("", tmpRes);
        } catch (Exception e) {
            logging.Logger2.exception(e);
        }

        // System-info reply with fixed ASCII fields: serial at bytes 4 to 13, DIKn at 14 to 29,
        // model at 30 to 41, version at 42 to 45.
        if (cmd == 0x31) {
            logging.Logger2.debug("RECEIVED SYSTEM INFO :%s", packet);
            byte[] serial = new byte[10];
            byte[] dikn = new byte[16];
            byte[] model = new byte[12];
            byte[] version = new byte[4];

            HexUtils.copyRange(serial, 0, packetBytes, nStart+4, serial.length);
            HexUtils.copyRange(dikn, 0, packetBytes, nStart+14, dikn.length);
            HexUtils.copyRange(model, 0, packetBytes, nStart+30, model.length);
            HexUtils.copyRange(version, 0, packetBytes, nStart+42, version.length);

            this.dikn = new String(dikn);
            this.model = new String(model);
            this.version = new String(version);
            this.serial = new String(serial);

            try {
                // Restores values saved in earlier sessions under serial-prefixed keys: the device
                // ID written after key sync and the key flag written after key download.
                String tmpID = PrefsUtils.getString2(context, this.serial + "_DeviceID", "");
                if (tmpID != null) {
                    this.deviceId = tmpID.toUpperCase();
                }
            } catch (Exception e) {
                logging.Logger2.exception(e);
            }
            try {
                String tmpID = PrefsUtils.getString2(context, this.serial + "_InitialKey", "");
                // Only "yes", written after a successful key download, clears initialKeyNeeded;
                // any other value, including the empty default, leaves it as it was.
                if (tmpID.equalsIgnoreCase("yes")) {
                    this.initialKeyNeeded = false;
                }
                logging.Logger2.debug("#################################");
                logging.Logger2.debug("# INITIAL KEY PREFERENCE VALUE : %s", tmpID);
                logging.Logger2.debug("#################################");
            } catch (Exception e) {
                logging.Logger2.exception(e);
            }

            this.systemInfoReceived = true;

            logging.Logger2.debug("#################################");
            logging.Logger2.debug("#             SYSTEM INFO RESULT#");
            logging.Logger2.debug("DIKn = %s", this.dikn);
            logging.Logger2.debug("MODEL = %s", this.model);
            logging.Logger2.debug("VERSION = %s", this.version);
            logging.Logger2.debug("SERIAL = %s", this.serial);
            if (deviceId.length() > 0) {
                logging.Logger2.debug("DeviceID = %s", this.deviceId);
            }
            logging.Logger2.debug("#################################");

            // Completion of system info is signalled through onFailed with a true first argument
            // and the current lastError.
            callback.onFailed(true, lastError);

            return true;
        } else if (cmd == CommandCode.CMD_FALLBACK_TRANSACTION.byteCode) {
            byte[] bTransactionRes = new byte[1];
            HexUtils.copyRange(bTransactionRes, 0, packetBytes, nStart+4, bTransactionRes.length);

            byte byteTempRes = bTransactionRes[0];

            logging.Logger2.debug("#################################");
            logging.Logger2.debug("# FALLBACK TRANSACTION 결과 :  " + byteTempRes + " :: " + Integer.toHexString(byteTempRes));
            logging.Logger2.debug("#################################");

            this.fallbackMode = false;

            if (byteTempRes != 0x00) {
                String temp = getErrorMessage(bTransactionRes[0]);
                this.transactionSuccess = false;
                callback.onCompleted(false, true, null, temp);
                return false;
            }
            // ResponseStatus is set to "7700" on success so other code can read the outcome.
            ResponseStatus.code = "7700";
            ResponseStatus.message = "카드 리딩 성공";

            nStart = 0;
            byte[] bmTrackDataLength = new byte[2];
            byte[] bmTrack2DataLength = new byte[2];
            byte[] bmTrack3DataLength = new byte[96];
            byte[] bSerialNumber = new byte[8];
            byte[] bTerminalID = new byte[10];
            byte[] bSessionKeyData = new byte[20];
            byte[] bRegistNumber = new byte[3];
            byte[] macData = new byte[16];
            byte[] sPMKDate = new byte[6];

            byte[] sPhoneNum = new byte[3];
            byte[] sValidPeriod = new byte[6];
            // Sign data is everything after the status byte: a 300-byte frame gives 300 - 5 = 295
            // bytes. The named fields are fixed-width slices of the same region laid end to end
            // from byte 5, with widths 2, 2, 96, 8, 10, 20, 3, 16, 6, 3 and 6.
            int signDataSIze = packetBytes.length - 4 - 1;
            byte[] bSignData = new byte[signDataSIze];


            HexUtils.copyRange(bSignData, 0, packetBytes, nStart+4+1, signDataSIze);
            HexUtils.copyRange(bmTrackDataLength, 0, packetBytes, nStart+4+1, bmTrackDataLength.length);
            HexUtils.copyRange(bmTrack2DataLength, 0, packetBytes, nStart + 4 + 1 + bmTrackDataLength.length, bmTrack2DataLength.length);
            HexUtils.copyRange(bmTrack3DataLength, 0, packetBytes, nStart + 4 + 1 + bmTrackDataLength.length + bmTrack2DataLength.length, bmTrack3DataLength.length);
            HexUtils.copyRange(bSerialNumber, 0, packetBytes, nStart + 4 + 1 + bmTrackDataLength.length + bmTrack2DataLength.length + bmTrack3DataLength.length, bSerialNumber.length);
            // The 10-byte terminal ID starts at byte 5 + 2 + 2 + 96 + 8 = 113.
            HexUtils.copyRange(bTerminalID, 0, packetBytes, nStart + 4 + 1 + bmTrackDataLength.length + bmTrack2DataLength.length + bmTrack3DataLength.length + bSerialNumber.length, bTerminalID.length);

            HexUtils.copyRange(bSessionKeyData, 0, packetBytes, nStart + 4 + 1 + bmTrackDataLength.length + bmTrack2DataLength.length + bmTrack3DataLength.length + bSerialNumber.length + bTerminalID.length, bSessionKeyData.length);
            HexUtils.copyRange(bRegistNumber, 0, packetBytes, nStart + 4 + 1 + bmTrackDataLength.length + bmTrack2DataLength.length + bmTrack3DataLength.length + bSerialNumber.length + bTerminalID.length + bSessionKeyData.length, bRegistNumber.length);
            HexUtils.copyRange(macData, 0, packetBytes, nStart + 4 + 1 + bmTrackDataLength.length + bmTrack2DataLength.length + bmTrack3DataLength.length + bSerialNumber.length + bTerminalID.length + bSessionKeyData.length + bRegistNumber.length, macData.length);
            HexUtils.copyRange(sPMKDate, 0, packetBytes, nStart + 4 + 1 + bmTrackDataLength.length + bmTrack2DataLength.length + bmTrack3DataLength.length + bSerialNumber.length + bTerminalID.length + bSessionKeyData.length + bRegistNumber.length + macData.length, sPMKDate.length);
            HexUtils.copyRange(sPhoneNum, 0, packetBytes, nStart + 4 + 1 + bmTrackDataLength.length + bmTrack2DataLength.length + bmTrack3DataLength.length + bSerialNumber.length + bTerminalID.length + bSessionKeyData.length + bRegistNumber.length + macData.length + sPMKDate.length, sPhoneNum.length);
            HexUtils.copyRange(sValidPeriod, 0, packetBytes, nStart + 4 + 1 + bmTrackDataLength.length + bmTrack2DataLength.length + bmTrack3DataLength.length + bSerialNumber.length + bTerminalID.length + bSessionKeyData.length + bRegistNumber.length + macData.length + sPMKDate.length + sPhoneNum.length, sValidPeriod.length);

            String testTerminalID = new String(bTerminalID);
            // A blank terminal ID means the reader holds no key; errorCode 0xD2 maps in
            // getErrorMessage to the text asking for a key download.
            if ("".equals(testTerminalID.trim())) {
                this.errorCode = (byte) 0xD2;
                this.transactionSuccess = false;
                callback.onCompleted(false, false, "", "최초키 주입 필요");
                return false;
            }

            // Saving the TID here is what getCatId later returns for key sync.
            PrefsUtils.putString2(context, "DEFAULT_READER_TID", new String(bTerminalID));

            this.cardInfo = new String(bmTrack3DataLength);
            this.serialData = new String(bSerialNumber);
            this.transactionKey = new String(bSessionKeyData);
            this.cardSeq = new String(bRegistNumber);

            this.pinData = new String(sPhoneNum);
            this.cardNumber = new String(bmTrackDataLength);

            this.expiryData = new String(sValidPeriod);
            this.macData = new String(macData);
            // The PMK date is stored and the per-serial counter is incremented, starting at "1"
            // when missing, so "41" becomes "42". The integrity-check branch later treats a
            // counter above 99000 or a date under seven days away as a reason to refresh keys. An
            // unparsable counter is logged and left unchanged.
            if (new String(sPMKDate).length() > 4 && transactionKey.length() > 4) {
                try {
                    PrefsUtils.putString2(context, serial + "_PMKDATE", new String(sPMKDate));
                    String tmpVal = PrefsUtils.getString2(context, serial + "_COUNTER", "");
                    if (tmpVal != null && tmpVal.length() >= 1) {
                        try {
                            long tmpL = Long.parseLong(tmpVal);
                            tmpL++;
                            PrefsUtils.putString2(context, serial + "_COUNTER", String.valueOf(tmpL));
                        } catch (Exception e) {
                            logging.Logger2.exception(e);
                        }
                    } else {
                        PrefsUtils.putString2(context, serial + "_COUNTER", "1");
                    }
                } catch (Exception e) {
                    logging.Logger2.exception(e);
                }
            }

            this.transactionSuccess = true;
            callback.onCompleted(true, true, new String(bSignData), null);

            // Local buffers holding card and MAC bytes are zeroed once their string forms have
            // been stored and passed on.
            Arrays.fill(bmTrack3DataLength, (byte) 0);
            Arrays.fill(macData, (byte) 0);
            return false;
        } else if (cmd == CommandCode.CMD_TRANSACTION.byteCode) { // IC Transaction
            byte[] bTransactionRes = new byte[1];

            HexUtils.copyRange(bTransactionRes, 0, packetBytes, nStart+4, bTransactionRes.length);
            byte byteTempRes = bTransactionRes[0];

            logging.Logger2.debug("#################################");
            logging.Logger2.debug("# IC TRANSACTION 결과 :  " + byteTempRes + " :: " + Integer.toHexString(byteTempRes));
            logging.Logger2.debug("#################################");

            if (byteTempRes != 0x00) {
                String temp = getErrorMessage(byteTempRes);

                if (byteTempRes == (byte) 0xCF) { // 폴백 거래 프로세스
                    this.fallbackMode = true;
                    logging.Logger2.debug("#################################");
                    logging.Logger2.debug("# BEGIN FALLBACK ");
                    logging.Logger2.debug("#################################");

                    // For example status 0xCF gives ResponseStatus.code "77CF"; success sets
                    // "7700".
                    ResponseStatus.code = "77" + String.format("%02X", byteTempRes);
                    ResponseStatus.message = temp;

                    sendFallback();
                    return false;
                } else if (byteTempRes == (byte) 0xD1) {
                    logging.Logger2.debug("#################################");
                    logging.Logger2.debug("# KEY DOWNLOAD HOOKING ");
                    logging.Logger2.debug("#################################");
                    sendSystemInfo();
                    return false;
                } else {
                    logging.Logger2.debug("#################################");
                    logging.Logger2.debug("# FAIL CARD READING ");
                    logging.Logger2.debug("#################################");

                    this.fallbackMode = false;
                    this.transactionSuccess = false;
                    callback.onCompleted(false, false, null, temp);
                    return false;
                }
            }

            ResponseStatus.code = "7700";
            ResponseStatus.message = "카드 리딩 성공";
            this.fallbackMode = false;

            nStart = 0;
            // Fields from byte 5 in order: card type 4, encryption flag 1, card sequence 2, track
            // 1 96, track 2 8, terminal ID 10, session key 20, registration 3, MAC 16, PMK date 6,
            // region 3 and validity 6, 175 bytes in all, so the chip-length digits start at byte
            // 180.
            byte[] cardType = new byte[4];
            byte[] bEncFlag = new byte[1];
            byte[] bCardSeq = new byte[2];
            byte[] bTrack1Data = new byte[96];
            byte[] bTrack2Data = new byte[8];
            byte[] bTemp = new byte[10];
            byte[] bSessionKeyData = new byte[20];
            byte[] bRegistNumber = new byte[3];
            byte[] bMacData = new byte[16];
            byte[] bPmkDate = new byte[6];
            byte[] bRegionCode = new byte[3];
            byte[] bValidPeriod = new byte[6];

            int signDataSIze = packetBytes.length - 4 - 1;
            byte[] bSignData = new byte[signDataSIze];

            HexUtils.copyRange(bSignData, 0, packetBytes, nStart+4+1, signDataSIze);
            HexUtils.copyRange(cardType, 0, packetBytes, nStart+4+1, cardType.length);

            HexUtils.copyRange(bEncFlag, 0, packetBytes, nStart+4+1+cardType.length, bEncFlag.length);
            HexUtils.copyRange(bCardSeq, 0, packetBytes, nStart+4+1+cardType.length + bEncFlag.length, bCardSeq.length);
            HexUtils.copyRange(bTrack1Data, 0, packetBytes, nStart+4+1+cardType.length + bEncFlag.length + bCardSeq.length, bTrack1Data.length);
            HexUtils.copyRange(bTrack2Data, 0, packetBytes, nStart+4+1+cardType.length + bEncFlag.length + bCardSeq.length + bTrack1Data.length, bTrack2Data.length);
            HexUtils.copyRange(bTemp, 0, packetBytes, nStart+4+1+cardType.length + bEncFlag.length + bCardSeq.length + bTrack1Data.length + bTrack2Data.length, bTemp.length);

            HexUtils.copyRange(bSessionKeyData, 0, packetBytes, nStart+4+1+cardType.length + bEncFlag.length + bCardSeq.length + bTrack1Data.length + bTrack2Data.length + bTemp.length, bSessionKeyData.length);
            HexUtils.copyRange(bRegistNumber, 0, packetBytes, nStart+4+1+cardType.length + bEncFlag.length + bCardSeq.length + bTrack1Data.length + bTrack2Data.length + bTemp.length + bSessionKeyData.length, bRegistNumber.length);
            HexUtils.copyRange(bMacData, 0, packetBytes, nStart+4+1+cardType.length + bEncFlag.length + bCardSeq.length + bTrack1Data.length + bTrack2Data.length + bTemp.length + bSessionKeyData.length + bRegistNumber.length, bMacData.length);
            HexUtils.copyRange(bPmkDate, 0, packetBytes, nStart+4+1+cardType.length + bEncFlag.length + bCardSeq.length + bTrack1Data.length + bTrack2Data.length + bTemp.length + bSessionKeyData.length + bRegistNumber.length + bMacData.length, bPmkDate.length);
            HexUtils.copyRange(bRegionCode, 0, packetBytes, nStart+4+1+cardType.length + bEncFlag.length + bCardSeq.length + bTrack1Data.length + bTrack2Data.length + bTemp.length + bSessionKeyData.length + bRegistNumber.length + bMacData.length + bPmkDate.length, bRegionCode.length);

            HexUtils.copyRange(bValidPeriod, 0, packetBytes, nStart+4+1+cardType.length + bEncFlag.length + bCardSeq.length + bTrack1Data.length + bTrack2Data.length + bTemp.length + bSessionKeyData.length + bRegistNumber.length + bMacData.length + bPmkDate.length + bRegionCode.length, bValidPeriod.length);

            // 4 ASCII digits giving the length of the chip data that follows
            byte[] bChipDataLength = new byte[4];
            byte[] bChipData = null;
            // Chip data is read unless the second card-type character is "M"; in that case a
            // 4-byte zero-filled array is used instead.
            if (!"M".equalsIgnoreCase((new String(cardType)).substring(1, 2))) {
                int chipLengthOffset = nStart+4+1+cardType.length + bEncFlag.length + bCardSeq.length + bTrack1Data.length + bTrack2Data.length + bTemp.length + bSessionKeyData.length + bRegistNumber.length + bMacData.length + bPmkDate.length + bRegionCode.length + bValidPeriod.length;
                int chipLength = -1;
                if (chipLengthOffset + bChipDataLength.length <= packetBytes.length) {
                    // Each byte has 0x30 subtracted and the results are joined, so '0','1','2','8'
                    // give "0128" and 128. A parse failure leaves chipLength at -1.
                    String testChip = (packetBytes[chipLengthOffset] - 0x30) + "" + (packetBytes[chipLengthOffset + 1] - 0x30) + "" + (packetBytes[chipLengthOffset + 2] - 0x30) + "" + (packetBytes[chipLengthOffset + 3] - 0x30);
                    try {
                        chipLength = Integer.parseInt(testChip);
                    } catch (NumberFormatException e) {
                        logging.Logger2.exception(e);
                    }
                }
                // Rejects a negative length or one running past the frame: with the digits at byte
                // 180, a 300-byte frame allows at most 300 - 180 - 4 = 116 chip bytes.
                if (chipLength < 0 || chipLength > packetBytes.length - chipLengthOffset - bChipDataLength.length) {
                    logging.Logger2.debug("Invalid Chip Length Packet : %s", packet);
                    lastError = "비정상 응답 패킷";
                    Arrays.fill(bTrack1Data, (byte) 0);
                    Arrays.fill(bMacData, (byte) 0);
                    this.transactionSuccess = false;
                    callback.onCompleted(false, false, null, "카드 리딩 실패");
                    return false;
                }
                bChipData = new byte[chipLength];

                logging.Logger2.debug("CHECK CHIP LENGTH : " + chipLength + " / " + (packetBytes.length - (4 + 1 + cardType.length + bEncFlag.length + bCardSeq.length + bTrack1Data.length + bTrack2Data.length + bTemp.length + bSessionKeyData.length + bRegistNumber.length + bMacData.length + bPmkDate.length + bRegionCode.length + bValidPeriod.length + bChipDataLength.length)));

                HexUtils.copyRange(bChipData, 0, packetBytes, nStart+4 + 1 + cardType.length + bEncFlag.length + bCardSeq.length + bTrack1Data.length + bTrack2Data.length + bTemp.length + bSessionKeyData.length + bRegistNumber.length + bMacData.length + bPmkDate.length + bRegionCode.length + bValidPeriod.length + bChipDataLength.length, bChipData.length);
            } else {
                bChipData = new byte[4];
            }

            // The terminal ID sits at byte 5 + 4 + 1 + 2 + 96 + 8 = 116; blank means no key has
            // been injected.
            String testTerminalID = new String(bTemp);
            if ("".equals(testTerminalID.trim())) {
                this.errorCode = (byte) 0xD2;
                this.transactionSuccess = false;
                callback.onCompleted(false, false, "", "최초키 주입 필요");
                return false;
            }

            PrefsUtils.putString2(context, "DEFAULT_READER_TID", new String(bTemp));

            this.cardInfo = new String(bTrack1Data);
            this.chipData = new String(bChipData);
            this.serialData = new String(bTrack2Data);
            this.transactionKey = new String(bSessionKeyData);
            this.cardSeq = new String(bRegistNumber);
            this.expiryData = new String(bValidPeriod);
            this.cardType = new String(cardType);
            this.macData = new String(bMacData);

            // Same PMK date and counter bookkeeping as the fallback branch, feeding the expiry
            // checks in the integrity-check branch.
            if (new String(bPmkDate).length() > 4 && new String(bSessionKeyData).length() > 4) {
                try {
                    PrefsUtils.putString2(context, serial + "_PMKDATE", new String(bPmkDate));
                    String tmpVal = PrefsUtils.getString2(context, serial + "_COUNTER", "");
                    if (tmpVal != null && tmpVal.length() >= 1) {
                        try {
                            long tmpL = Long.parseLong(tmpVal);
                            tmpL++;
                            PrefsUtils.putString2(context, serial + "_COUNTER", String.valueOf(tmpL));
                        } catch (Exception e) {
                            logging.Logger2.exception(e);
                        }
                    } else {
                        PrefsUtils.putString2(context, serial + "_COUNTER", "1");
                    }
                } catch (Exception e) {
                    logging.Logger2.exception(e);
                }
            }

            String result = new String(bSignData);
            // substring(3) takes the fourth card-type character; "C" is refused with a message and
            // transactionSuccess stays false, while any other value succeeds with the full sign
            // data.
            String cardTypeCode = (new String(cardType)).substring(3);
            logging.Logger2.debug(" OBS CHECK : %s", callback);
            if (cardTypeCode.equals("C")) { // 은련 카드
                this.transactionSuccess = false;
                callback.onCompleted(false, false, null, "은련카드는 지원하지 않습니다.");
            } else {
                this.transactionSuccess = true;
                callback.onCompleted(true, false, result, null);
            }

            // Card, MAC and chip buffers are zeroed after the callback has received the sign data.
            Arrays.fill(bTrack1Data, (byte) 0);
            Arrays.fill(bMacData, (byte) 0);
            Arrays.fill(bChipData, (byte) 0);
            return false;
        } else if (cmd == (CommandCode.CMD_MUTUAL_AUTH.byteCode & 0xFF)) { //0xA0
            logging.Logger2.debug("RECEIVED MUTUAL AUTH : %s", packet);

            byte[] bMutualCheckRes = new byte[1];
            HexUtils.copyRange(bMutualCheckRes, 0, packetBytes, nStart+4, bMutualCheckRes.length);

            if (bMutualCheckRes[0] != 0x00) {
                callback.onNotice(false, "상호인증 실패");
                return false;
            }

            // The DIKn bytes are only logged here; the F1 step reads dikn directly.
            byte[] csn = getDikn().getBytes();
            logging.Logger2.debug("CSN IS : [" + HexUtils.toHexString(csn) + "]=" + new String(csn));

            byte[] f = new byte[2];
            HexUtils.copyRange(f, 0, packetBytes, nStart+5, f.length);

            String tmp = new String(f);
            // F1: the reader's eight bytes at byte 7 go to rnd1, and mskKey is derived from dikn,
            // rndSeed and rnd1; fewer than 32 bytes fails the phase.
            if (tmp.equalsIgnoreCase("F1")) {
                byte[] pDATA = new byte[8];
                HexUtils.copyRange(pDATA, 0, packetBytes, nStart+7, pDATA.length);
                HexUtils.copyBytes(this.rnd1, pDATA, 8);

                int mskLen = DesHelper.decryptBlockC(this.dikn.getBytes(), this.rndSeed, this.rnd1, this.mskKey);

                logging.Logger2.debug("#################################");
                logging.Logger2.debug("#           MUTUAL F1           #");
                logging.Logger2.debug("RND_R1 = %s", new String(this.rnd1));
                logging.Logger2.debug("#################################");

                if (mskLen < 32) {
                    lastError = "상호 인증 실패(MUTUAL F1)";
                    callback.onNotice(false, lastError);
                    return false;
                }

                sendMutualF2();

            } else if (tmp.equalsIgnoreCase("F2")) {
                // F2: eight bytes at byte 7 go to rnd2 and 32 bytes at byte 15 are the reader's
                // block. askKey is derived from mskKey, rndP2 and rnd2, then a MAC over the block
                // with askKey must equal rndP2, the value sent in sendMutualF2.
                byte[] pDATA = new byte[8];
                byte[] pEncryptedData = new byte[32];

                HexUtils.copyRange(pDATA, 0, packetBytes, nStart+7, pDATA.length);
                HexUtils.copyRange(pEncryptedData, 0, packetBytes, nStart+7 + pDATA.length, pEncryptedData.length);
                HexUtils.copyBytes(this.rnd2, pDATA, 8);
                HexUtils.copyBytes(this.encryptedF2, pEncryptedData, pEncryptedData.length);

                int askLen = DesHelper.decryptBlockB(this.mskKey, this.rndP2, this.rnd2, this.askKey);

                byte[] decryptBuffer = new byte[8];
                DesHelper.computeMac(this.askKey, pEncryptedData, decryptBuffer);

                logging.Logger2.debug("#################################");
                logging.Logger2.debug("#           MUTUAL F2           #");
                logging.Logger2.debug("RND_P2 = %s", new String(this.rndP2));
                logging.Logger2.debug("RND_R2 = %s", new String(this.rnd2));
                logging.Logger2.debug("ENCRYPTED = %s", new String(this.encryptedF2));
                logging.Logger2.debug("DECRYPTED = %s", new String(decryptBuffer));
                logging.Logger2.debug("#################################");
                if (askLen < 32 || (!(new String(decryptBuffer)).equals(new String(this.rndP2)))) {
                    lastError = "상호 인증 실패(MUTUAL F2)";
                    callback.onNotice(false, lastError);
                    return false;
                }

                sendMutualF3();

            } else if (tmp.equalsIgnoreCase("F3")) {
                // F3: byte 7 must be ASCII '0'; only then is mutualAuthDone set and success
                // reported.
                byte result = packetBytes[nStart+7];
                logging.Logger2.debug("#################################");
                logging.Logger2.debug("#           MUTUAL F3           #");
                logging.Logger2.debug("RESULT = %s", result);
                logging.Logger2.debug("#################################");

                if (result != 0x30) { // '0'
                    logging.Logger2.debug("#################################");
                    logging.Logger2.debug("#           상호인증실패           #");
                    logging.Logger2.debug("#################################");

                    lastError = "상호 인증 실패(MUTUAL F3)";
                    callback.onNotice(false, lastError);
                    return false;
                }

                mutualAuthDone = true;

                logging.Logger2.debug("#################################");
                logging.Logger2.debug("#           상호인증성공           #");
                logging.Logger2.debug("#################################");
                callback.onNotice(true, lastError);

            } else {
                return false;
            }

            return true;
        } else if (cmd == (CommandCode.CMD_INTEGRITY_CHECK.byteCode & 0xFF)) {
            logging.Logger2.debug("RECEIVED INTEGRITY CHECK :%s", packet);

            byte[] bIntegrityCheckRes = new byte[1];
            HexUtils.copyRange(bIntegrityCheckRes, 0, packetBytes, nStart+4, bIntegrityCheckRes.length);

            int res = 0xFF & bIntegrityCheckRes[0];

            if (res == 0xFD) {
                logging.Logger2.debug("#################################");
                logging.Logger2.debug("# 암호화 키 무결성 검증 실패   ");
                logging.Logger2.debug("#################################");
                lastError = "암호화 키 무결성 검증 실패\n(0xFD)";
                callback.onResult(false, "암호화 키 무결성 검증 실패\n(0xFD)");
                return false;
            } else if (res == 0xFC) {
                logging.Logger2.debug("#################################");
                logging.Logger2.debug("# 프로그램 무결성 검증 실패  ");
                logging.Logger2.debug("#################################");
                lastError = "프로그램 무결성 검증 실패\n(0xFC)";
                callback.onResult(false, "프로그램 무결성 검증 실패\n(0xFC)");
                return false;
            }

            logging.Logger2.debug("#################################");
            logging.Logger2.debug("# 무결성 결과 :  %s", bIntegrityCheckRes[0]);
            logging.Logger2.debug("#################################");
            if (bIntegrityCheckRes[0] == 0x00) {
                logging.Logger2.debug("#################################");
                logging.Logger2.debug("# 무결성 검증 통과 ");
                logging.Logger2.debug("#################################");
                this.integrityPassed = true;
                try {
                    // The PMK date is stored as yyMMdd and gap is the time until it in
                    // milliseconds. Under seven days (604,800,000 ms) marks the key as expiring: a
                    // date three days ahead gives about 259,200,000 ms. A date already past gives
                    // a negative gap and also counts.
                    DateFormat format = new SimpleDateFormat("yyMMdd", Locale.KOREA);
                    String tmpVal = PrefsUtils.getString2(context, serial + "_PMKDATE", "");
                    if (tmpVal != null && tmpVal.length() > 3) {
                        long gap = format.parse(tmpVal).getTime() - System.currentTimeMillis();
                        logging.Logger2.debug("PMKDATE가 " + gap / (1000 * 60 * 60 * 24) + "날짜 만큼 남았습니다.");
                        if (gap < (1000 * 60 * 60 * 24 * 7)) {
                            this.pmkExpiring = true;
                        }
                    }
                    tmpVal = PrefsUtils.getString2(context, serial + "_COUNTER", "0");
                    if (tmpVal != null || tmpVal.length() > 0) {
                        try {
                            long tmpL = Long.parseLong(tmpVal);
                            // A counter above 99000 transactions also marks the key for refresh.
                            if (tmpL > 99000) {
                                this.pmkExpiring = true;
                            }
                        } catch (Exception e) {
                            logging.Logger2.exception(e);
                        }
                    }
                } catch (Exception e) {
                    logging.Logger2.exception(e);
                }

                // A missing initial key takes priority over expiry; either case sends a key-sync
                // request instead of reporting success through onResult here.
                if (this.initialKeyNeeded) {
                    sendInitialKeySync();
                    return false;
                } else if (pmkExpiring) {
                    sendRefreshKeySync();
                    return false;
                }
                this.initialKeyNeeded = false;
                this.pmkExpiring = false;

                callback.onResult(true, lastError);
            } else {
                logging.Logger2.debug("#################################");
                logging.Logger2.debug("# 무결성 검증 실패 ");
                logging.Logger2.debug("#################################");
                lastError = "무결성 검증 실패";
                callback.onResult(false, lastError);
            }

            return false;
        } else if (cmd == CommandCode.CMD_KEY_SYNC.byteCode) { // 키 동기화
            logging.Logger2.debug("RECEIVED KEY SYNC :%s", packet);

            byte[] bKeySyncRet = new byte[1];
            HexUtils.copyRange(bKeySyncRet, 0, packetBytes, nStart+4, bKeySyncRet.length);

            if (bKeySyncRet[0] != 0x00) {
                callback.onReply(true, "키 동기화 실패");
                return false;
            }

            byte[] pTID = new byte[10];
            byte[] pText2 = new byte[10];
            byte[] pDIKn = new byte[16];
            byte[] pPMKn = new byte[6];
            byte[] pRandomValue = new byte[32];

            HexUtils.copyRange(pTID, 0, packetBytes, nStart+5, pTID.length);
            HexUtils.copyRange(pText2, 0, packetBytes, nStart+5 + pTID.length, pText2.length);
            HexUtils.copyRange(pDIKn, 0, packetBytes, nStart+5 + pTID.length + pText2.length, pDIKn.length);
            HexUtils.copyRange(pPMKn, 0, packetBytes, nStart+5 + pTID.length + pText2.length + pDIKn.length, pPMKn.length);
            HexUtils.copyRange(pRandomValue, 0, packetBytes, nStart+5 + pTID.length + pText2.length + pDIKn.length + pPMKn.length, pRandomValue.length);
            this.keySyncTid = new String(pPMKn);
            this.keySyncRandom = new String(pRandomValue);

            // The device ID is upper-cased and saved under the serial-prefixed key that the
            // system-info branch reads back in later sessions.
            this.deviceId = (new String(pText2)).toUpperCase();

            // DIKn is replaced only when the reply carries a non-blank value different from the
            // current one.
            if (!(new String(pDIKn)).trim().equals("") && !(new String(pDIKn).equals(dikn))) {
                this.dikn = new String(pDIKn);
                logging.Logger2.debug("DIK INDEX CHANGED : [" + (new String(pDIKn).trim()) + "]");
            }

            logging.Logger2.debug("#################################");
            logging.Logger2.debug("# 키동기화 결과 ");
            logging.Logger2.debug("# KEY SYNC1 : TID[%s] , Device ID[%s] , DIKn [%s] , PMKn [%s] , Random [%s]", new String(pTID), new String(pText2), new String(pDIKn), new String(pPMKn), new String(pRandomValue));
            logging.Logger2.debug("#################################");

            PrefsUtils.putString2(context, serial + "_DeviceID", this.deviceId);
            this.keySynced = true;
            callback.onReply(true, "");

            return false;
        } else if (cmd == CommandCode.CMD_KEY_DOWNLOAD.byteCode) { // 키 다운로드
            logging.Logger2.debug("RECEIVED KEY DOWNLOAD :%s", packet);
            byte[] bKeyDownloadRet = new byte[1];
            HexUtils.copyRange(bKeyDownloadRet, 0, packetBytes, nStart+4, bKeyDownloadRet.length);
            if (bKeyDownloadRet[0] == 0x00) {
                PrefsUtils.putString2(context, "DEFAULT_READER_TID", getCatId(context));
                logging.Logger2.debug("doKeyDownloadSuccess");
                PrefsUtils.putString2(context, serial + "_InitialKey", "yes");
                this.keyDownloaded = true;
                this.initialKeyNeeded = false;
                logging.Logger2.debug("#################################");
                logging.Logger2.debug("# 키 다운로드 성공 0x6B ");
                logging.Logger2.debug("#################################");
                callback.onWarning(true, "암호화 키 주입 성공");
            } else {
                PrefsUtils.putString2(context, serial + "_InitialKey", "no");
                this.keyDownloaded = false;
                logging.Logger2.debug("#################################");
                logging.Logger2.debug("#   0x6B 실패 ");
                logging.Logger2.debug("#################################");
                String tmpText = "";
                try {
                    tmpText = "암호화 키 주입 실패 [" + String.format("%02X", bKeyDownloadRet[0]) + "]";
                } catch (Exception e) {
                    logging.Logger2.exception(e);
                    tmpText = "암호화 키 주입 실패";
                }
                callback.onWarning(false, tmpText);
            }
            return false;
        } else if (cmd == CommandCode.CMD_DONE_EMV.byteCode) { // EMV 종료 명령어 (6D)
            logging.Logger2.debug("RECEIVED 0x6D CLOSE EMV  :%s", packet);
            byte[] bKeySyncRet = new byte[1];
            HexUtils.copyRange(bKeySyncRet, 0, packetBytes, nStart+4, bKeySyncRet.length);

            if (bKeySyncRet[0] != 0x00) {
                logging.Logger2.debug("#################################");
                logging.Logger2.debug("# 0x6D EMV CLOSE 실패 ");
                logging.Logger2.debug("#################################");
                return false;
            }

            logging.Logger2.debug("#################################");
            logging.Logger2.debug("# 0x6D EMV CLOSE 성공 ");
            logging.Logger2.debug("#################################");
            return false;
        } else if (cmd == CommandCode.CMD_BATTERY_CHECK.byteCode) { // 배터리 잔량
            logging.Logger2.debug("배터리 잔량 :%s", packet);
            logging.Logger2.debug("배터리 잔량 :%s", HexUtil.toHexString(packetBytes, packetBytes.length));

            byte[] bData = new byte[3];
            try {
                HexUtils.copyRange(bData, 0, packetBytes, nStart+4, bData.length);

                StringBuilder voltage = new StringBuilder();
                for (int i = 0; i < 3; ++i) {
                    voltage.append((char) bData[i]);
                }
                logging.Logger2.debug("배터리 잔량 : %s", voltage.toString());
                logging.Logger2.debug("연결 장치 : %s", PrefsUtils.getString2(context,"device_name",""));
                this.isConnected();

                if(PrefsUtils.getString2(context,"device_name","").contains("BTR2000")){
                    // no battery info callback is ever set
                    logging.Logger2.error("batteryInfoCallback is null : %s", true);
                    throw new NullPointerException();
                }
            } catch (Exception e) {
                logging.Logger2.exception(e);
            }
            return false;
        } else {
            logging.Logger2.error("ERROR :%s", packet);
        }

        return false;
    }

    /**
     * Builds the 0x6E request from a payload of "15" and a display-message field, posts the
     * fallback countdown prompt to the main thread, then sends. The fallback branch of
     * processPacket handles the reply.
     */
    private void sendFallback() {
        logging.Logger2.debug("sendFallback");
        ImmersiveModeHelper.dismissCountdown();
        String contentText = context.getString(R.string.fallbackReading);
        String packetData = "";
        try {
            packetData += HexUtils.padRight("15", 2);
            packetData += HexUtils.padRight("DISPLAY_MESSAGE", 64);
        } catch (Exception e) {
            logging.Logger2.exception(e);
        }
        // Frame assembly shared by the send methods: a payload "AB" gives "02" + "6E" +
        // formatLength("AB") + "4142", then checksumHex of everything before it is appended.
        String result = CommandCode.CMD_STX.getHexCode() + CommandCode.CMD_FALLBACK_TRANSACTION.getHexCode() + app.util.HexUtils.formatLength(packetData) + app.util.HexUtils.toHexString(packetData.getBytes());
        result += app.util.HexUtils.checksumHex(result);
        countdownSeconds = 20;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> showCardMessage(contentText));
        logging.Logger2.debug("SENT[sendFallback] : %s", result);
        sendPacket(result);
    }

    /**
     * Second mutual-auth request, sent only after F1 passes: rndP2 is replaced with the bytes of
     * DesHelper.describeError(8) and sent after the "F2" tag, and the F2 reply is checked against
     * this same value.
     */
    private void sendMutualF2() {
        logging.Logger2.debug("start sendMutualF2");
        LoadingDialog.show(context, "리더기 검증 중 -2- ");

        this.rndP2 = DesHelper.describeError(this.rndP2.length).getBytes();
        String packetData = "F2" + (new String(this.rndP2));
        String result = CommandCode.CMD_STX.getHexCode() + CommandCode.CMD_MUTUAL_AUTH.getHexCode() + app.util.HexUtils.formatLength(packetData) + app.util.HexUtils.toHexString(packetData.getBytes());
        result += app.util.HexUtils.checksumHex(result);

        logging.Logger2.debug("RND_P2 : %s", new String(this.rndP2));
        logging.Logger2.debug("SENT[sendMutualF2] : %s", result);
        sendPacket(result);
    }

    /**
     * Third request: derives encryptedF3 from askKey, rndP2 and rnd2, which the F2 phase must have
     * filled, and sends it after "F3"; a result under 32 bytes reports failure and sends nothing.
     */
    private void sendMutualF3() {
        logging.Logger2.debug("start sendMutualF3");
        LoadingDialog.show(context, "리더기 검증 중 -3-");
        int mskLen = DesHelper.decryptBlockA(this.askKey, this.rndP2, this.rnd2, this.encryptedF3);
        if (mskLen < 32) {
            lastError = "GF_SCREncyrpt 에러";
            LoadingDialog.cancelTopDialog();
            callback.onNotice(false, lastError);
            return;
        }
        String packetData = "F3" + (new String(this.encryptedF3));
        logging.Logger2.debug("ENCRYPTED F3 : %s", new String(this.encryptedF3));
        String result = CommandCode.CMD_STX.getHexCode() + CommandCode.CMD_MUTUAL_AUTH.getHexCode() + app.util.HexUtils.formatLength(packetData) + app.util.HexUtils.toHexString(packetData.getBytes());
        result += app.util.HexUtils.checksumHex(result);
        logging.Logger2.debug("SENT[sendMutualF3] : %s", result);
        sendPacket(result);
    }

    /**
     * Decodes the hex frame and writes it through the transport that getDeviceType selects from
     * the saved device name. When isConnected reports false nothing is sent and a toast asks the
     * user to connect.
     */
    private void sendPacket(String packet) {

        if (this.isConnected()) {
            int tmpDeviceType = getDeviceType();
            // Type 1000 writes through AsyncRunner with printerLink; types 3000 and 3100 use
            // c1itConnector with cardCallback for the reply; all remaining values use okposLink.
            if(tmpDeviceType == 1000){
                AsyncRunner.getInstance().execute(printerLink, app.util.HexUtils.fromHexString(packet));
            }else if(tmpDeviceType == 3000 || tmpDeviceType == 3100){
                c1itConnector.sendPlain(app.util.HexUtils.fromHexString(packet), cardCallback);
            }else if(tmpDeviceType == 2000 || tmpDeviceType == 2001){
                okposLink.write(app.util.HexUtils.fromHexString(packet), app.util.HexUtils.fromHexString(packet).length);
            }else{
                okposLink.write(app.util.HexUtils.fromHexString(packet), app.util.HexUtils.fromHexString(packet).length);
            }
        } else {
            try {
                LoadingDialog.cancelTopDialog();
                Toast.makeText(context, "리더기 연결 필요\n연결 후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles messages posted to messageHandler: what 1 carries a connection state in arg1, 2
     * carries arg1 received bytes in obj, and 3 echoes written bytes for logging.
     */
    private void dispatchMessage(Message msg) {

        byte[] readBuf;
        switch (msg.what) {

            case 1: // MESSAGE_STATE_CHANGE
                logging.Logger2.debug("MESSAGE_STATE_CHANGE: %s", msg.arg1);
                switch (msg.arg1) {
                    case 3: // STATE_CONNECTED
                        logging.Logger2.debug("Const.STATE_CONNECTED");
                        LoadingDialog.cancelTopDialog();
                        // On connect, discovery stops; for type 2001 the saved device address and
                        // name are copied into the printer_* keys, and other types clear them.
                        stopDiscovery();
                        if(this.getDeviceType() == 2001){
                            PrefsUtils.putString2(context, "printer_address", PrefsUtils.getString2(context, "device_address", ""));
                            PrefsUtils.putString2(context, "printer_logical", PrefsUtils.getString2(context, "device_name", ""));
                        }else{
                            PrefsUtils.putString2(context, "printer_address", "");
                            PrefsUtils.putString2(context, "printer_logical", "");
                        }
                        // The values from setDeviceInfo are reported together with the success.
                        callback.onData(deviceType, deviceData);
                        break;
                    case 2: // STATE_CONNECTING
                        logging.Logger2.debug("Const.STATE_CONNECTING");
                        break;
                    case 1: // STATE_LISTEN
                        logging.Logger2.debug("Const.STATE_LISTEN");
                        break;
                    case 0: // STATE_NONE
                        logging.Logger2.debug("Const.STATE_NONE");
                        break;
                    case 5: // STATE_CONNECTED_LOST
                        logging.Logger2.debug("STATE_CONNECTED_LOST");
                        // A lost link reports onDone, the same call connectionListener makes on
                        // disconnection.
                        callback.onDone();
                        break;
                    case 4: // STATE_CONNECTING_FAIL
                        LoadingDialog.cancelTopDialog();
                        logging.Logger2.debug("STATE_CONNECTING_FAIL");
                        stopDiscovery();
                        // A failed connection and a cancelled one both report onStart.
                        callback.onStart();
                        break;
                }
                break;
            case 3: // MESSAGE_WRITE
                logging.Logger2.debug("------------------------    MESSAGE_WRITE    ---------------------------\n%s", HexUtils.toHexString((byte[])msg.obj));
                break;
            case 2: // MESSAGE_READ
                logging.Logger2.debug("------------------------    MESSAGE_READ    ---------------------------");
                waitingCardRead = false;

                byte[] source = (byte[]) msg.obj;
                byte[] dest = new byte[msg.arg1];
                // Only the first arg1 bytes of obj are valid, so they are copied out before
                // framing.
                System.arraycopy(source, 0, dest, 0, msg.arg1);
                logging.Logger2.debug("readBuf 크기 : %s", msg.arg1);
                logging.Logger2.debug("originReceiveData 크기 : %s", source.length);
                logging.Logger2.debug("msg.arg1 = : %s", msg.arg1);
                readBuf = dest;
                logging.Logger2.debug("readBuf.length : %s", HexUtils.toHexString(readBuf).length());
                logging.Logger2.debug("RECEIVED DATA : %s", HexUtils.toHexString(readBuf));

                Vector packets = app.util.HexUtils.parseFrames(readBuf);

                if (packets != null) {
                    logging.Logger2.debug("packets.size : %s", packets.size());
                    for (int i = 0; i < packets.size(); i++) {
                        String result = (String) packets.get(i);
                        byte[] bTmpData = HexUtils.fromHexString(result);
                        // Frames beginning with 0x06 carry the ACK byte in front of the reply, so
                        // two hex characters are stripped before parsing; frames beginning with
                        // STX are acknowledged first; anything else shows an error dialog and is
                        // skipped.
                        if (result.length() == 2 && result.equalsIgnoreCase("06")) { // 06 인경우
                            logging.Logger2.debug("RECEIVED ACK/NAK");
                            continue;
                        } else if (result.length() > 2) {
                            byte[] ack = new byte[1];
                            ack[0] = 0x06; // ack

                            if (bTmpData[0] == (byte) 0x06) {
                                logging.Logger2.debug("test : %s", HexUtil.toHexString(readBuf, msg.arg1));
                                processPacket(result.substring(2));
                            } else if (bTmpData[0] == 0x02) {
                                if(okposLink != null){
                                    okposLink.write(ack, 1);
                                }
                                logging.Logger2.debug("test : %s", HexUtil.toHexString(readBuf, msg.arg1));
                                processPacket(result);
                            }else{
                                ImmersiveModeHelper.dismissCountdown();
                                DialogUtils.showDialogIfNotShowing(context,
                                        "[리더기 응답 오류]\n카드 리딩 실패\n다시 시도해 주세요.", "확인", CardReader::closeAlert, false);

                                logging.Logger2.debug("error : %s", HexUtil.toHexString(readBuf, msg.arg1));
                                continue;
                            }
                        }
                    }
                } else {
                    // A null frame list closes the prompts, sets errorCode 0x0F and reports the
                    // reader-response failure.
                    ImmersiveModeHelper.dismissCountdown();
                    LoadingDialog.cancelTopDialog();
                    errorCode = (byte) 0x0F;
                    callback.onCompleted(false, false, "", "[리더기 응답 오류]\n다시 시도해 주세요.");
                }

                break;
            case 4: // MESSAGE_DEVICE_NAME
                logging.Logger2.debug("------------------------    MESSAGE_DEVICE_NAME    ---------------------------");
                break;
            case 5: // MESSAGE_TOAST
                logging.Logger2.debug("------------------------    MESSAGE_TOAST    ---------------------------");
                break;
        }

    }

    /**
     * Sets the shared timeout to 70 before opening; the result arrives later in onConnectResult.
     */
    private void connectC1it(String address, String deviceName) {
        C1itSettings.timeout = 70;
        c1itConnector.open(address, deviceName, connected ->
                onConnectResult(address, deviceName, connected));
    }

    /**
     * On success the address and name are saved as printer_address and printer_logical before
     * reporting onData; on failure onStart is reported.
     */
    private void onConnectResult(String address, String deviceName, boolean connected) {
        logging.Logger2.debug("onConnectResultlistener : %s", connected);
        if (connected) {
            PrefsUtils.putString2(context, "printer_address", address);
            PrefsUtils.putString2(context, "printer_logical", deviceName);
            callback.onData(deviceType, deviceData);
        } else{
            callback.onStart();
        }
    }

    /**
     * Cancelling the connecting dialog, which connect makes cancellable only for types 3000 and
     * 3100, reports onStart.
     */
    private void onCancelConnect(DialogInterface dialog) {
        callback.onStart();
    }

    /**
     * Result of ValueRequester.request for type 1000: action 0 is treated as connected outright,
     * and any other value defers to printerLink.isConnected().
     */
    private void onDeviceChosen(int action) {
        LoadingDialog.cancelTopDialog();
        try {
            if (action == 0) {
                callback.onData(deviceType, deviceData);
            } else {
                if (printerLink.isConnected()) {
                    callback.onData(deviceType, deviceData);
                } else {
                    callback.onStart();
                }
            }
        } catch (Exception e) {
            logging.Logger2.exception(e);
        }
    }

    /**
     * receiverRegistered blocks a second registration of discoveryReceiver by the same instance.
     */
    public void registerReceiver() {
        if (receiverRegistered == false) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND); // Device found
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED); // Discovery has started
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); // Discovery has completed
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED); // Pairing state has changed
            try {
                context.registerReceiver(this.discoveryReceiver, filter);
            } catch (Exception e) {
                logging.Logger2.exception(e);
            }
        }
        receiverRegistered = true;
    }

    /**
     * Results come back through discoveryReceiver; a scan already in progress is left running.
     */
    public void startDiscovery() {
        if (!bluetoothAdapter.isDiscovering()) bluetoothAdapter.startDiscovery();
    }

    /**
     * Key-sync request in mode "1": the payload is "1" followed by the TID passed through
     * HexUtils.padRight with width 10. It returns false and reports failure through onReply when
     * neither getCatId nor keyInfo can supply a TID, and true once the frame is sent.
     */
    public boolean sendInitialKeySync() {
        logging.Logger2.debug("sendInitialKeySync : %s", keyInfo == null);
        LoadingDialog.show(context, "암호화Key 정보 동기화 중...");
        if (keyInfo == null && getCatId(context) == null) {
            LoadingDialog.cancelTopDialog();
            callback.onReply(false, "키 동기화 실패");
            return false;
        }
        // getCatId wins over keyInfo whenever it returns a value.
        String tid = getCatId(context) != null ? getCatId(context) : keyInfo.getCatId() + "";
        String packetData = "1" + HexUtils.padRight(tid, 10);
        String result = CommandCode.CMD_STX.getHexCode() + CommandCode.CMD_KEY_SYNC.getHexCode() + app.util.HexUtils.formatLength(packetData) + app.util.HexUtils.toHexString(packetData.getBytes());
        result += app.util.HexUtils.checksumHex(result);
        logging.Logger2.debug("SENT[sendInitialKeySync] : %s", result);

        sendPacket(result);
        return true;
    }

    /**
     * Same request in mode "2", sent when integrity passes but the PMK is expiring; the TID choice
     * is the same, with getCatId winning over keyInfo.
     */
    public void sendRefreshKeySync() {
        LoadingDialog.show(context, "암호화 정보 생성 중");
        if (keyInfo == null && getCatId(context) == null) {
            LoadingDialog.cancelTopDialog();
            callback.onReply(false, "키 동기화 실패");
            return;
        }
        String tid = keyInfo != null ? keyInfo.getCatId() + "" : null;
        tid = getCatId(context) != null ? getCatId(context) : tid;
        String packetData = "2" + HexUtils.padRight(tid, 10);
        String result = CommandCode.CMD_STX.getHexCode() + CommandCode.CMD_KEY_SYNC.getHexCode() + app.util.HexUtils.formatLength(packetData) + app.util.HexUtils.toHexString(packetData.getBytes());
        result += app.util.HexUtils.checksumHex(result);
        logging.Logger2.debug("SENT[sendRefreshKeySync] : %s", result);
        sendPacket(result);
    }

    /**
     * Requests system info with an empty payload, so the frame is STX, 0x31, the length of "" and
     * the checksum. The reply fills dikn, model, version and serial; the IC branch also sends this
     * when the reader reports status 0xD1.
     */
    public void sendSystemInfo() {
        logging.Logger2.debug("sendSystemInfo");
        LoadingDialog.show(context, "리더기 정보를 가져오는 중");
        String packetData = "";
        String result = CommandCode.CMD_STX.getHexCode() + CommandCode.CMD_SYSTEMINFO.getHexCode() + app.util.HexUtils.formatLength(packetData);
        result += app.util.HexUtils.checksumHex(result);

        logging.Logger2.debug("SENT[SYSTEM_INFO] : %s", result);
        logging.Logger2.debug("SENT[SYSTEM_INFO] Util.BinToHex(result.getBytes()) : %s", app.util.HexUtils.toHexString(result.getBytes()));
        sendPacket(result);
    }

    public void setCallback(ProgressListener callback) {
        this.callback = callback;
    }

    /**
     * Stores the values that every successful connection hands to callback.onData.
     */
    public void setDeviceInfo(int deviceType, byte[] deviceData){
        this.deviceType = deviceType;
        this.deviceData = deviceData;
    }

    /**
     * Also closes the card countdown, so a connection result clears any pending prompt.
     */
    public void stopDiscovery() {
        ImmersiveModeHelper.dismissCountdown();
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Reconnects to the saved address; when device_address is empty, another stored address key is
     * copied into it first. Returns true when already connected or an attempt was started, false
     * when no address is stored.
     */
    public boolean connectSaved() {
        if (isConnected()) {
            return true;
        }

        String address = PrefsUtils.getString2(context,"device_address", "");
        String name =  PrefsUtils.getString2(context,"device_name", "");
        if (address.equals("")) {
            address = PrefsUtils.getString2(context, "ITRON_ADDRESS", "");
            PrefsUtils.putString2(context,"device_address", address);
        }
        if (address.length() < 1)
            return false;

        connect(address, name);
        return true;
    }

    /**
     * Maps the saved device name to a type code by substring, checked in order: the first marker
     * pair gives 1000, then 2000, then 2001, and the next pair gives 3000, or 3100 when the name
     * contains '+'. Unknown names and the missing-name default give 1000. It reads preferences on
     * every call, so the result changes as soon as connect saves a new name.
     */
    public int getDeviceType(){
        String name =  PrefsUtils.getString2(context,"device_name", "BTR1000");
        if (name.contains("BTR1000") || name.contains("BTR1100")) {
            return 1000;
        }else if(name.contains("BTR2000")){
            return 2000;
        }else if(name.contains("BTPR")){
            return 2001;
        }else if((name.contains("C1IT") || name.contains("KISCBP"))){
            if(name.indexOf('+') == -1){
                return 3000;
            }else {
                return 3100;
            }
        }else{
            return 1000;
        }
    }

    /**
     * Returns session state to its starting point: progress flags off, initialKeyNeeded true,
     * fallbackMode off, identity and card strings empty, and the eight mutual-auth buffers
     * zero-filled, so every flag reports the setup chain as not done.
     */
    public void reset() {
        this.keyDownloaded = false;
        this.keySynced = false;
        this.systemInfoReceived = false;
        this.integrityPassed = false;
        this.mutualAuthDone = false;
        this.deviceId = null;

        this.serial = null;
        this.version = null;
        this.model = null;
        this.dikn = null;

        this.initialKeyNeeded = true;
        this.fallbackMode = false;

        // Both loops repeat the same assignments three times; the end state equals a single pass.
        for (int i = 0; i < 3; ++i) {
            this.cardInfo = defaultValue;
            this.chipData = defaultValue;
            this.serialData = defaultValue;
            this.transactionKey = defaultValue;
            this.cardSeq = defaultValue;
            this.cardNumber = defaultValue;

            this.pinData = defaultValue;
            this.expiryData = defaultValue;
            this.macData = defaultValue;
            this.cardType = defaultValue;

        }
        // Identity strings end as empty strings rather than null, so later length and equals calls
        // on them do not fail.
        this.deviceId = defaultValue;
        this.serial = defaultValue;
        this.version = defaultValue;
        this.model = defaultValue;
        this.dikn = defaultValue;
        for (int i = 0; i < 3; ++i) {

            HexUtils.fillBytes(this.rndSeed, (byte) 0x00, this.rndSeed.length);
            HexUtils.fillBytes(this.rndP2, (byte) 0x00, this.rndP2.length);
            HexUtils.fillBytes(this.rnd1, (byte) 0x00, this.rnd1.length);
            HexUtils.fillBytes(this.rnd2, (byte) 0x00, this.rnd2.length);
            HexUtils.fillBytes(this.mskKey, (byte) 0x00, this.mskKey.length);
            HexUtils.fillBytes(this.askKey, (byte) 0x00, this.askKey.length);
            HexUtils.fillBytes(this.encryptedF2, (byte) 0x00, this.encryptedF2.length);
            HexUtils.fillBytes(this.encryptedF3, (byte) 0x00, this.encryptedF3.length);
        }
        System.gc();
    }


    /**
     * Starts a connection to address, first saving it and name so getDeviceType and isConnected
     * see the new device. A device already connected at the same saved address only shows a toast.
     * The transport is then chosen by type, and the outcome reaches the listener through
     * onDeviceChosen, onConnectResult or dispatchMessage.
     */
    public void connect(String address, String name) {

        int tmpDeviceType = getDeviceType();
        if (LoadingDialog.hasDialogs()) LoadingDialog.cancelTopDialog();
        // Compares against the address saved before this call overwrites it.
        if (isConnected() && address.equals(PrefsUtils.getString2(context,"device_address", ""))) {
            Toast.makeText(context, "이미 연결된 리더기 입니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only types 3000 and 3100 get a cancellable dialog, whose cancel reports onStart through
        // onCancelConnect.
        if(tmpDeviceType == 3000 || tmpDeviceType == 3100 ){
            LoadingDialog.showWithListener(context, context.getString(R.string.connectingReader), true, this::onCancelConnect);
        }else{
            LoadingDialog.show(context, context.getString(R.string.connectingReader));
        }

        connectRequested = true;

        if (address != null && address.length() > 0) {
            PrefsUtils.putString2(context,"device_address", address);
            PrefsUtils.putString2(context,"device_name", name);
            // Recomputed because the first value came from the name saved before this call.
            tmpDeviceType = getDeviceType();
            boolean secure = name.contains("BTR2000") || name.contains("BTR-2000");

            if(tmpDeviceType == 1000 || tmpDeviceType == 1100){
                logging.Logger2.debug("아나스타시스 리더기 연결 시도" );
                if(printerLink == null) {
                    printerLink = PrinterConnector.getInstance(context.getApplicationContext(), connectionListener);
                }

                // Clears printer_* keys left behind by types that record themselves there on
                // connect.
                if (PrefsUtils.getString2(context,"printer_logical", "").contains("BTPR") || PrefsUtils.getString2(context,"printer_logical", "").contains("C1IT")) {
                    PrefsUtils.putString2(context,"printer_address", "");
                    PrefsUtils.putString2(context,"printer_logical", "");
                }

                // The request's result is delivered to onDeviceChosen.
                ValueRequester.getInstance().request(printerLink, address, action -> onDeviceChosen(action));
            }else if(tmpDeviceType == 3000 || tmpDeviceType == 3100 ){
                logging.Logger2.debug("C1IT 리더기 연결 시도");
                c1itConnector = BluetoothPrinterManager.getInstance(context.getApplicationContext());

                Handler handler = new Handler(Looper.getMainLooper());
                // The open call is posted to the main looper, so it runs after this method
                // returns.
                handler.post( () -> connectC1it(address, name));
            }else if(tmpDeviceType == 2000 || tmpDeviceType == 2001){
                logging.Logger2.debug("OKPOS 리더기 연결 시도");

                if(okposLink == null){
                    okposLink = new BluetoothLink(context.getApplicationContext());
                }
                // Mode 1 is passed for names matching the secure check, 0 otherwise; state and
                // data then arrive at dispatchMessage through messageHandler.
                okposLink.connect(address, secure ? 1 : 0, messageHandler);
            }else{
                if(okposLink == null){
                    okposLink = new BluetoothLink(context.getApplicationContext());
                }
                okposLink.connect(address, secure ? 1 : 0, messageHandler);
            }
        } else {
            // An empty or null address closes the dialog without attempting a connection.
            LoadingDialog.cancelTopDialog();
        }
    }

    public String getDikn() {
        return dikn;
    }

    /**
     * Maps a reader status byte to user text and, as a side effect, stores it in errorCode.
     * Unlisted codes fall to a generic read-failure text; 0x00 maps to the normal text.
     */
    public String getErrorMessage(byte status) {
        this.errorCode = status;

        switch (status) {
            case (byte) 0x8C:
                return "IC카드 APDU 응답 오류";
            case (byte) 0x8D:
                return "거래 조건이 맞지 않음";
            case (byte) 0x95:
                return "명령/파라미터 오류";
            case (byte) 0xE4:
                return "PMF 검증 오류";
            case (byte) 0xE6:
                return "세이프카드 키 불일치";
            case (byte) 0xF2:
                return "카드가 존재하지 않습니다";
            case (byte) 0xF5:
                return "지원되지 않는 카드입니다";
            case (byte) 0xF8:
                return "요청 메시지 데이터 오류";
            case (byte) 0x0F:
                return "리더기 응답 오류\n다시시도해 주세요.";
            case (byte) 0xE1:
                return "MSR 동작 오류";
            case (byte) 0xE2:
                return "IFM 동작 오류";
            case (byte) 0xE8:
                return "IC 카드로 리딩하세요";
            case (byte) 0xE9:
                return "폴백 거래 아님";
            case (byte) 0xEC:
                return "공장초기화 안됨";
            case (byte) 0xED:
                return "종료키 입력";
            case (byte) 0xFA:
                return "리더기 인증 오류";
            case (byte) 0xFB:
                return "리더기 인증되지 않음";
            case (byte) 0xFC:
                return "다운로드 프로그램 무결성 훼손";
            case (byte) 0xFD:
                return "암호화키 무결성 훼손";
            case (byte) 0xFF:
                return "실패하였습니다";
            case (byte) 0x00:
                return "정상";
            case (byte) 0xCC:
                return "망 취소";
            case (byte) 0xCD:
                return "카드 인식 실패";
            case (byte) 0xCE:
                return "카드 거래 거절";
            case (byte) 0xCF:
                return "EMV 거래 폴백";
            case (byte) 0xD0:
                return "서명 값이 없음";
            case (byte) 0xD1:
                return "암호 키가 없음";
            case (byte) 0xD2:
                return "단말기 ID가 일치하지 않음\n설정에서 리더기의 키 다운로드를 수행하세요";
            default:
                return "카드 리딩에 실패하였습니다";
        }
    }

    /**
     * Checks the transport matching the saved device name, fetching or creating it as needed, so
     * it also refreshes printerLink or c1itConnector.
     */
    public boolean isConnected() {
        int tempType = this.getDeviceType();

        if (tempType == 1000 || tempType == 1100 ) {
            printerLink = PrinterConnector.getInstance(context.getApplicationContext(), connectionListener);
            return printerLink.isConnected();
        }else if(tempType == 3000 || tempType == 3100){
            c1itConnector = BluetoothPrinterManager.getInstance(context.getApplicationContext());
            return c1itConnector.isConnected();
        }else if(tempType == 2000 || tempType == 2001){
            if(okposLink == null){
                okposLink = new BluetoothLink(context.getApplicationContext());
            }
            // The BluetoothLink state is static; 3 is the value dispatchMessage labels
            // STATE_CONNECTED.
            return BluetoothLink.getState() == 3;
        }
        if(okposLink == null){
            okposLink = new BluetoothLink(context.getApplicationContext());
        }
        return BluetoothLink.getState() == 3;
    }
}
