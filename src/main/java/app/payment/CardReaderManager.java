/*
 * Drives a Bluetooth card reader and a card-payment host from one shared object. Reader commands
 * are hex frames (STX "02", command code, length, payload hex, LRC), and sendPacket sends them
 * over the link that getDeviceType picks from the saved device name. Replies arrive through the
 * main-thread Handler (handleMessage2), the PrinterConnector listener or the printer-manager
 * callback, and all of them end in handleResponsePacket, which parses the frame by command byte,
 * stores reader identity, key and card fields on this object and reports to the PaymentCallback.
 * Reader setup has a required order: system info, mutual authentication F1, F2, F3, then the
 * integrity check, which may start a key sync whose values feed requestKeyDownload. The payment,
 * cancel, cash-receipt, point, membership and barcode requests fill a spec from those stored card
 * fields, keep a summary under LAST_REQUEST_JSON until a host reply clears it, and hand the
 * outcome to the ResultCallback as a ReceiptText.
 */
package app.payment;

import welbenia.merchant.TerminalStatusRequester;
import welbenia.merchant.DataSender;
import welbenia.merchant.KeyDownRequester;
import welbenia.merchant.ValueRequester;

import c1itconfig.C1itSettings;

import kis.app.FileLogger;
import kis.app.DialogUtils;
import kis.app.PrefsUtils;
import kis.app.ReaderUtils;
import kis.app.StringUtils;

import app.receipt.ReceiptText;

import app.ble.BluetoothPrinterManager;
import app.ble.PrintCallback;

import app.printer.BluetoothLink;
import app.printer.HexUtil;

import printer.PrinterConnector;

import device.DiscoveredDevice;
import cardreader.ResponseStatus;

import bluetooth.BluetoothCallback;
import bluetooth.DataPair;

import com.dallario.activity.BaseBluetoothActivity;

import logging.Logger2;

import kr.co.welbenia.andagent.R;

import kr.co.welbenia.lib.WelbeniaSpec;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class CardReaderManager {

    /**
     * dataType and dataBuffer are handed unchanged to uiCallback.onData whenever a connection
     * succeeds, through the handler's connected state, onConnectResult or onPrinterConnectResult;
     * they start at -1 and null.
     */
    private int dataType = -1;
    private byte[] dataBuffer = null;

    /**
     * Registered by registerReceiver for discovery broadcasts. A finished scan closes the top
     * loading dialog and calls onDiscoverComplete. Each found device that has a name is reported
     * as a DiscoveredDevice through onCoupon, so uiCallback must be set before startDiscovery is
     * called.
     */
    private final BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
                LoadingDialog.cancelTopDialog();
                uiCallback.onDiscoverComplete();
                return;
            }
            // The filter also subscribes to discovery-started and bond-state changes; those
            // actions, and FOUND intents without a device extra, stop here and are ignored.
            if (!"android.bluetooth.device.action.FOUND".equals(action) || !intent.hasExtra("android.bluetooth.device.extra.DEVICE")) {
                return;
            }
            BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            // Devices that report no name are dropped, so the UI list only ever holds named
            // devices.
            if (device.getName() != null) {
                DiscoveredDevice discovered = new DiscoveredDevice();
                discovered.setName(device.getName());
                discovered.setAddress(device.getAddress());
                uiCallback.onCoupon(discovered);
            }
        }
    };
    /**
     * Used for preferences, dialogs, toasts and receiver registration; setContext and
     * connectWithContext can replace it after construction, and later dialogs then attach to the
     * new context.
     */
    private Context context;
    /**
     * Updated as a side effect of every getErrorMessage call, and set directly to -19 on a user
     * cancel, 0x0F on an unparsable read and 0xD2 when a card reply carries no terminal id.
     */
    private byte lastErrorCode;
    private String firmwareVersion;
    private String serialNumber;
    private String deviceId;
    private String statusText;
    private String errorMessage;
    /**
     * Filled from the 32 bytes at offset 47 of a successful key-sync reply and sent to the host as
     * the random number in requestKeyDownload.
     */
    private String randomNumber;
    /**
     * Set from the 16 bytes at offset 14 of the system-info reply, replaced by a non-blank
     * differing value from a key-sync reply or by the host key-download reply; mutual auth F1 uses
     * its bytes as key input, and key download sends it as the DIK serial.
     */
    private String systemInfoDeviceName;
    private BatteryCallback batteryCallback;
    private ResultCallback resultCallback;
    private PaymentCallback uiCallback;
    /**
     * pmkDate and templateCode come from the host key-download reply in onKeyDownloadResult;
     * clearState does not reset them.
     */
    private String pmkDate;
    private String templateCode;
    /**
     * Six bytes at offset 41 of the key-sync reply. When it is non-blank, requestKeyDownload runs
     * in refresh mode and the later reader key-download frame starts with "2" instead of "1".
     */
    private String pmkSerial;
    private String pmkSerialCopy;
    private String modelName;
    /**
     * Eight-byte mutual-auth challenges: rndP1 and rndP2 are generated here before F1 and F2,
     * rndR1 and rndR2 are copied from the reader's F1 and F2 replies. clearState zero-fills them,
     * so they must stay allocated.
     */
    private byte[] rndP1, rndR1, rndP2, rndR2;
    /**
     * Derived keys, 32 bytes each: msk is filled during F1 and is the input for ask during F2; ask
     * then checks the reader's F2 proof and encrypts the F3 answer.
     */
    private byte[] msk, ask;
    /**
     * encryptedF2 holds the 32 bytes the reader sends in F2; encryptedF3 is filled by sendMutualF3
     * and sent back.
     */
    private byte[] encryptedF2, encryptedF3;
    private boolean systemInfoReceived;
    private boolean mutualAuthPassed;
    private boolean integrityPassed;
    private boolean keySynced;
    private boolean keyDownloaded;
    /**
     * Seconds passed to the card and progress dialogs; payCard and sendFallback reset it to
     * timeoutSeconds, requestCardRead uses whatever value it holds.
     */
    private int dialogTimeout;
    /**
     * True until a system-info reply finds "yes" under the serial's _InitialKey preference or a
     * reader key download succeeds. After a passed integrity check it selects an initial key sync
     * ahead of a refresh.
     */
    private boolean initialKeyRequired;
    /**
     * Raised after a passed integrity check when the stored PMK date is less than a week away or
     * the usage counter exceeds 99000; it then selects a refresh key sync.
     */
    private boolean pmkExpiring;
    /**
     * Set when an IC read reports status -49 and a fallback read is requested; cleared by every
     * fallback reply and by IC results that end the read.
     */
    private boolean fallbackActive;
    private Vector pendingPackets;
    /**
     * The merchant record: most host requests return early while it is null, and its getBizNo
     * value is the CAT id used when no stored terminal id is available.
     */
    private CompanyInfo store;
    /**
     * configData, authPrefix, sessionKey, terminalTag, cardTypeCode and merchantCode hold the text
     * of fixed-offset fields from the last successful card reply; authPrefix becomes the start of
     * every request's device-auth value.
     */
    private String configData;
    private String authPrefix;
    private String sessionKey;
    private String terminalTag;
    private String cardTypeCode;
    private String merchantCode;
    private AtomicBoolean connectingFlag;
    private AtomicBoolean disconnectingFlag;
    private AtomicBoolean readyFlag;
    /**
     * Reset to false, and lastResponseTime set to the current time, by every packet that gets past
     * the ACK check in handleResponsePacket.
     */
    private AtomicBoolean responseReceived;
    private long lastResponseTime;
    private AtomicBoolean sendingFlag;
    /**
     * True only after an IC or fallback card reply that carried a terminal id and was not
     * rejected; every failing card reply sets it false. isDeviceReady returns it.
     */
    private boolean readerReady;
    /**
     * Set by connect (even with an empty address) and cleared only by disconnect; isConnecting
     * returns it.
     */
    private boolean connectRequested;
    private boolean cancelable;
    /**
     * Gates fallbackListener: while false, one printer-manager result is dropped and the flag set
     * back to true. Card requests set it true; cancelDeviceCmd and each MESSAGE_READ clear it.
     */
    private boolean waitingCardReading;
    /**
     * Static, so it is shared by every instance and outlives destroy. Once it holds a non-empty
     * value, getCatId stops reading the DEFAULT_READER_TID preference, and only setCatId changes
     * it.
     */
    private static String catId;
    /**
     * The singleton getInstance hands out; it keeps the context of the first caller.
     */
    private static CardReaderManager instance;
    /**
     * timeoutSeconds and timeoutMillis express the same 20-second wait in two units; changing one
     * does not change the other.
     */
    private static int timeoutSeconds = 20;
    private static long timeoutMillis = 20 * 1000;
    /**
     * Static timestamps written together by updateRequestTime: dateTime goes into
     * LAST_REQUEST_JSON, shortDate is exposed by getShortDate. Both stay null until the first
     * call.
     */
    private static String dateTime;
    private static String shortDate;
    /**
     * Created lazily by connect or isDeviceConnected for every device type other than the
     * PrinterConnector and printer-manager ones; its connection events arrive on mainHandler.
     */
    private BluetoothLink bluetoothLink;
    private final int progressTimeout = 45;
    /**
     * Sum of amount, tax and service charge from the last requestCardRead or payCard call.
     */
    private int totalAmount;
    /**
     * payCardPending is set true by requestCardRead and false by payCard.
     */
    private boolean payCardPending;
    /**
     * Set at the start of sendTransaction and cleared at the top of handleResponsePacket, so it is
     * true between a transaction frame and the next packet of any kind; it also stays true when
     * sendTransaction returns early for a missing store.
     */
    private boolean transactionPending;
    /**
     * When non-null, card and barcode payments and cancels use sign mode 4 with this path as the
     * service key and the file's size as encryptedLength; null selects sign mode 1.
     */
    private String pendingKeyPath;
    private String extraCode;
    private String fallbackCode;
    /**
     * Six bytes from the card reply (offset 174 for IC, 171 for fallback). Approved replies copy
     * it, masked or raw, into outReplyMsg2, and it is the BIN value in LAST_REQUEST_JSON.
     */
    private String binCode;
    /**
     * Four bytes at offset 5 of an IC reply. Its second character "M" makes requests switch the
     * WCC to "S", and its fourth character "C" makes the read fail.
     */
    private String cardMode;
    /**
     * The chip section of the last IC reply, or four placeholder bytes when the card mode's second
     * character is "M".
     */
    private String chipData;
    private boolean cardPayMode;
    /**
     * The default adapter taken at construction; discovery start and cancel go through it.
     */
    private BluetoothAdapter bluetoothAdapter;
    private Thread workerThread;
    /**
     * Link for device type 1000; isDeviceConnected re-fetches it with deviceSearchListener
     * attached, which is where its replies come in.
     */
    private PrinterConnector printerConnector;
    /**
     * Link for device types 3000 and 3100; sendPacket passes fallbackListener with each frame so
     * replies come back through it.
     */
    private BluetoothPrinterManager printerManager;
    /**
     * Receives data and disconnect events from the PrinterConnector link.
     */
    private final BluetoothCallback deviceSearchListener = new BluetoothCallback() {
        @Override
        public void onInfo(DataPair pair) {

        }

        // Splits raw bytes into hex packet strings, acknowledges each data packet with one 0x06
        // byte and parses it; a null parse or any exception reports a card-read failure through
        // onRequest.
        @Override
        public void onDataReceived(byte[] data) {
            Vector ackPackets = null;
            ackPackets = ReaderUtils.parsePackets(data);
            try {
                if (ackPackets != null) {
                    for (int i = 0; i < ackPackets.size(); i++) {
                        // Taken together the conditions select only packets longer than two hex
                        // characters, so a lone "06" from the reader is neither acknowledged nor
                        // parsed.
                        if ((((String) ackPackets.get(i)).length() != 2 || !((String) ackPackets.get(i)).equalsIgnoreCase("06")) && ((String) ackPackets.get(i)).length() > 2) {
                            byte[] AckData = {0x06};
                            if (printerConnector != null) {
                                printerConnector.write(AckData);
                            }
                            // The acknowledgement is written before parsing, so the reader gets it
                            // even when handleResponsePacket rejects the packet.
                            handleResponsePacket((String) ackPackets.get(i));
                        }
                    }
                } else {
                    uiCallback.onRequest(false, false, null, "카드 리딩 실패");
                }

            } catch (Exception ex) {
                Logger2.error(ex);
                ex.printStackTrace();
                uiCallback.onRequest(false, false, null, "카드 리딩 실패");
            }
            // Overwrites the caller's receive buffer, ending with zeros, so raw reader bytes are
            // not left in it after parsing.
            Arrays.fill(data, (byte) 0);
            Arrays.fill(data, (byte) 0x0F);
            Arrays.fill(data, (byte) 0);
            if (ackPackets != null) {
                for (int i = 0; i < ackPackets.size(); i++) {
                    StringUtils.fillMarkers((String) ackPackets.get(i));
                }
                ackPackets.clear();
            }
        }

        @Override
        public void onConnected() {

        }

        // A lost PrinterConnector link closes the loading dialog and reports onCancel; the null
        // check guards the window after destroy clears uiCallback.
        @Override
        public void onDisconnected() {
            Logger2.info("블루투스 DeviceSearchListener.disConnected()");
            LoadingDialog.cancelTopDialog();
            if (uiCallback != null) {
                uiCallback.onCancel();
            }
        }
    };
    /**
     * Result sink for the printer-manager link (device types 3000 and 3100). Results are parsed on
     * the main looper because handleResponsePacket closes dialogs and calls UI callbacks.
     */
    private final PrintCallback fallbackListener = new PrintCallback() {

        @Override
        public void onData(byte[] result) {
            // While the flag is false, one result is dropped and the flag re-armed, so the next
            // result is parsed; cancelDeviceCmd and MESSAGE_READ are what lower it.
            if (!waitingCardReading) {
                Logger2.info("[C1IT] result : isWaitingCardReading false");
                waitingCardReading = true;
                return;
            }
            Logger2.info("[C1IT] result : %s", ReaderUtils.bytesToHex(result));
            // Posting defers parsing to the main thread even when the callback already runs there,
            // so handleResult always runs after onData has returned.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> handleResult(result));
        }

        private void handleResult(byte[] result) {
            handleResponsePacket(ReaderUtils.bytesToHex(result));
        }
    };
    /**
     * Tracks whether deviceFoundReceiver is registered, so registerReceiver and unregisterReceiver
     * only act once each.
     */
    private boolean receiverRegistered;

    /**
     * Sets defaults, builds mainHandler, then calls clearState and registerReceiver. The context
     * must be assigned before registerReceiver, and the byte arrays must exist before clearState
     * zero-fills them.
     */
    public CardReaderManager(Context context) {
        this.lastErrorCode = 0;
        this.errorMessage = "";
        this.systemInfoDeviceName = "";
        this.modelName = "";
        this.firmwareVersion = "";
        this.serialNumber = "";
        this.deviceId = "";
        this.statusText = "";
        this.pmkSerial = "";
        this.randomNumber = "";
        this.pmkSerialCopy = "";
        this.pmkDate = "";
        this.templateCode = "";
        // Fixed sizes: the mutual-auth code copies exactly 8 bytes into the rnd arrays and 32 into
        // encryptedF2, and clearState fills these arrays by their lengths.
        this.rndP1 = new byte[8];
        this.rndR1 = new byte[8];
        this.rndP2 = new byte[8];
        this.rndR2 = new byte[8];
        this.msk = new byte[32];
        this.ask = new byte[32];
        this.encryptedF2 = new byte[32];
        this.encryptedF3 = new byte[32];
        this.systemInfoReceived = false;
        this.mutualAuthPassed = false;
        this.integrityPassed = false;
        this.keySynced = false;
        this.keyDownloaded = false;
        this.dialogTimeout = 20;
        this.initialKeyRequired = true;
        this.pmkExpiring = false;
        this.fallbackActive = false;
        this.pendingPackets = new Vector<>();
        this.store = null;
        this.configData = "";
        this.sessionKey = "";
        this.terminalTag = "";
        this.cardTypeCode = "";
        this.binCode = "";
        this.cardMode = "";
        this.chipData = "";
        this.fallbackCode = "";
        this.merchantCode = "";
        this.authPrefix = "";
        this.extraCode = "";
        this.connectingFlag = new AtomicBoolean(false);
        this.disconnectingFlag = new AtomicBoolean(false);
        this.readyFlag = new AtomicBoolean(true);
        this.cancelable = false;
        this.responseReceived = new AtomicBoolean(false);
        this.lastResponseTime = System.currentTimeMillis();
        this.sendingFlag = new AtomicBoolean(false);
        this.readerReady = false;
        this.connectRequested = false;
        this.workerThread = null;
        this.payCardPending = false;
        this.waitingCardReading = true;
        this.transactionPending = false;
        this.receiverRegistered = false;
        this.pendingKeyPath = null;
        // Taken once here; startDiscovery and cancelDiscovery use this instance.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.cardPayMode = false;
        this.totalAmount = 0;
        // Handler on the main looper that forwards every message to handleMessage2; connect passes
        // it to BluetoothLink, so link events and reads are handled on the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleMessage2(msg);
            }
        };
        this.context = context;
        this.receiverRegistered = false;
        // clearState runs after the defaults and overwrites several of them, for example setting
        // initialKeyRequired to true and the identity strings to "".
        clearState();
        registerReceiver();
    }

    /**
     * Host reply for requestPoint. Result code 0 means the host exchange completed: the
     * pending-request record is cleared, text fields are trimmed, and reply code "0000" counts as
     * approval. Any other code is written into outReplyCode with a message suffixed by the code,
     * so -3 becomes "<message>[-3]". A receipt is delivered in both cases.
     */
    private void onPointResult(int resultCode, kr.co.welbenia.lib.VanClient client, WelbeniaSpec spec) {
        DialogHelper.dismissDialog();
        boolean success = false;
        if (resultCode == 0) {
            // The pending record is cleared only once the host has answered; after a socket error
            // it stays stored, so showPendingTransactions will list it later.
            PrefsUtils.putString2(this.context, "LAST_REQUEST_JSON", "");
            logResponseSpec(spec);
            if (spec.outAuthNo != null) spec.outAuthNo = spec.outAuthNo.trim();
            if (spec.outAccepterName != null) spec.outAccepterName = spec.outAccepterName.trim();
            if (spec.outReplyMsg1 != null) spec.outReplyMsg1 = spec.outReplyMsg1.trim();
            if (spec.outReplyCode != null && spec.outReplyCode.equalsIgnoreCase("0000")) {
                // Keyed-in ("K") requests keep the host's outReplyMsg2; other WCC values replace
                // it with binCode passed through Util.rightPad with "*" and 6.
                if (!spec.inWCC.equalsIgnoreCase("K"))
                    spec.outReplyMsg2 = kr.co.welbenia.andagent.scr.util.Util.rightPad(binCode.trim(), "*", 6);
                success = true;
            }
        } else {
            Logger2.info("KIS VAN SOCKET ERROR : %s", resultCode);
            spec.outReplyCode = String.valueOf(resultCode);
            spec.outReplyMsg1 = SimplePayRequests.getResultMessage(resultCode) + "[" + resultCode + "]";
        }

        // Built from the reply spec even on failure, so the callback always gets the reply code
        // and message in the receipt.
        ReceiptText receiptText = buildReceipt(spec);
        if (resultCallback != null) {
            resultCallback.onResult(success, receiptText);
        }
    }

    /**
     * Copies trimmed spec fields into ReceiptText by position, not by setter name: the CAT id goes
     * into the amount text, the reply code into the shop name, outReplyMsg1 into the cash text.
     * Each field is trimmed, so every one read here must be non-null when this runs.
     */
    private ReceiptText buildReceipt(WelbeniaSpec spec) {
        ReceiptText receipt = new ReceiptText();
        receipt.setAmountText(spec.inCatID.trim());
        receipt.setDateText(spec.outTradeNumber.trim());
        receipt.setTimeText(spec.outReplyDate.trim());
        receipt.setShopName(spec.outReplyCode.trim());
        receipt.setShopNo(spec.outAuthNo.trim());
        receipt.setPosNo(spec.outIssuerCode.trim());
        receipt.setReceiptNo(spec.outIssuerName.trim());
        receipt.setCardNo(spec.outMerchantRegNo.trim());
        receipt.setCardName(spec.outMerchantName.trim());
        receipt.setApprovalNo(spec.outJanAmt.trim());
        receipt.setApprovalDate(spec.outAddedPoint.trim());
        receipt.setTaxText(spec.outUsablePoint.trim());
        receipt.setTotalText(spec.outTotalPoint.trim());

        // The early-failure paths in the request methods mirror this layout by hand, writing the
        // error code to the shop name and the message to the cash text.
        receipt.setCashText(spec.outReplyMsg1.trim());
        receipt.setChangeText(spec.outReplyMsg2.trim());

        receipt.setMemoText(spec.inCardNo.trim());
        receipt.setItemText(spec.outAccepterCode.trim());
        receipt.setCountText(spec.outAccepterName.trim());
        receipt.setFooterNote(spec.outVanCode.trim());

        receipt.setUnitPrice(spec.outAuthDate.trim());
        receipt.setQuantity(spec.outBarcodeNumber.trim());
        receipt.setDiscountText(spec.inFiller.trim());
        receipt.setRateText(spec.outTelephoneNo.trim());
        receipt.setNoteText(spec.outMerchantAddr.trim());
        receipt.setExtraText(spec.outChipName.trim());

        receipt.setHeader(spec.inBusinessNo.trim());
        receipt.setFooter(spec.outLimitAmt.trim());
        receipt.setTitle(spec.outCardBrand.trim());

        receipt.setSubtitle(spec.inTotAmt.trim());
        receipt.setBody(spec.inSvcAmt.trim());
        receipt.setNote(spec.inVatAmt.trim());
        return receipt;
    }

    /**
     * Shows the reader-wait dialog with the current dialogTimeout; exceptions from dialog creation
     * are logged so a missing window does not stop the reader flow.
     */
    private void showProgressMessage(String message) {
        try {
            DialogHelper.showDialog(this.context, message, dialogTimeout, new DialogHelper.DialogCallback() {
                @Override
                public void onConfirm() {
                    // Confirm is the user's stop request: the code is set to -19 and a cancel is
                    // sent to the reader; getErrorMessage(-19) sets lastErrorCode to -19 again
                    // while producing the text.
                    lastErrorCode = -19;
                    cancelDeviceCmd();
                    if (uiCallback != null) {
                        uiCallback.onError(getErrorMessage(lastErrorCode));
                    }
                }

                // Cancel only closes the dialogs; unlike confirm it sends nothing to the reader
                // and does not notify uiCallback.
                @Override
                public void onCancel() {
                    DialogHelper.dismissDialog();
                    LoadingDialog.cancelTopDialog();
                }
            });
        } catch (Exception ex) {
            Logger2.error(ex);
        }
    }

    /**
     * Logs the request fields before MakeReqSpec builds the buffer; the labels for the card number
     * and total amount do not match the field names printed.
     */
    private void logRequestSpec(WelbeniaSpec spec) {
        Logger2.info("welbeniaSpec.inSpecType : %s", spec.inSpecType);
        Logger2.info("welbeniaSpec.inTranCode : %s", spec.inTranCode);
        Logger2.info("welbeniaSpec.inSerialNo : %s", spec.inSerialNo);
        Logger2.info("welbeniaSpec.inCatId : %s", spec.inCatID);
        Logger2.info("welbeniaSpec.inWCC : %s", spec.inWCC);
        Logger2.info("welbeniaSpec.inDeviceAuthValue : %s", spec.inDeviceAuthValue);
        Logger2.info("welbeniaSpec.inCashAuthId : %s", spec.inCardNo);
        Logger2.info("welbeniaSpec.inCashAuthType : %s", spec.inCashAuthType);
        Logger2.info("welbeniaSpec.inInstallment : %s", spec.inInstallment);
        Logger2.info("welbeniaSpec.inTranAmt : %s", spec.inTotAmt);
        Logger2.info("welbeniaSpec.inSvcAmt : %s", spec.inSvcAmt);
        Logger2.info("welbeniaSpec.inVatAmt : %s", spec.inVatAmt);
        Logger2.info("welbeniaSpec.inOrgAuthDate : %s", spec.inOrgAuthDate);
        Logger2.info("welbeniaSpec.inOrgAuthNo : %s", spec.inOrgAuthNo);
        Logger2.info("welbeniaSpec.inCashCancelType : %s", spec.inCashCancelType);
    }

    /**
     * Logs the host reply fields before they are trimmed.
     */
    private void logResponseSpec(WelbeniaSpec spec) {
        Logger2.info("Welbenia.outReplyCode : %s", spec.outReplyCode);
        Logger2.info("Welbenia.outJanAmt : %s", spec.outJanAmt);
        Logger2.info("Welbenia.outAccepterCode : %s", spec.outAccepterCode);
        Logger2.info("Welbenia.outAccepterName : %s", spec.outAccepterName);
        Logger2.info("Welbenia.outAuthNo : %s", spec.outAuthNo);
        Logger2.info("Welbenia.outIssuerCode  : %s", spec.outIssuerCode);
        Logger2.info("Welbenia.outIssuerName : %s", spec.outIssuerName);
        Logger2.info("Welbenia.outMerchantRegNo : %s", spec.outMerchantRegNo);
        Logger2.info("Welbenia.outReplyMsg1 : %s", spec.outReplyMsg1);
        Logger2.info("Welbenia.outReplyMsg2 : %s", spec.outReplyMsg2);
        Logger2.info("Welbenia.outAddedPoint : %s", spec.outAddedPoint);
        Logger2.info("Welbenia.outUsablePoint : %s", spec.outUsablePoint);
        Logger2.info("Welbenia.outTotalPoint : %s", spec.outTotalPoint);
    }

    /**
     * Central reply parser. Frames must start with 0x02; byte 1 is the command, characters 4 to 8
     * of the hex string (bytes 2 and 3) must read as a decimal number, and byte 4 is the status
     * for most commands. It returns true only for a bare "06", a system-info reply, a mutual-auth
     * step that sent the next step, and F3 success; every other outcome, including a successful
     * card read, returns false and reports through uiCallback.
     */
    private boolean handleResponsePacket(String packet) {
        // Any packet, even an ACK, ends the pending transaction and closes both the loading and
        // the dialog-helper dialogs.
        transactionPending = false;
        LoadingDialog.cancelTopDialog();
        DialogHelper.dismissDialog();
        // A bare "06" is an acknowledgement with no body and is accepted without touching any
        // other state.
        if (packet != null) {
            if (packet.length() == 2) {
                if (packet.equalsIgnoreCase("06")) {
                    return true;
                }
            }
        }
        // Timestamp and flag are updated before validation, so they move even for packets rejected
        // just below.
        lastResponseTime = System.currentTimeMillis();
        responseReceived.set(false);
        byte[] packetBytes = ReaderUtils.hexToBytes(packet);
        // A frame that does not start with 0x02 sets errorMessage and returns false without any
        // callback, so the UI hears nothing for it.
        if (packetBytes[0] != 0x02) {
            Logger2.info("Invalid Packet : %s", packet);
            errorMessage = "비정상 응답 패킷";
            return false;
        }
        // Masking gives 0 to 255, so 0xA0 and 0xA1 compare as 160 and 161 rather than as negative
        // bytes.
        int command = packetBytes[1] & 0xFF;
        // The parsed value is discarded: length bytes 0x00 0x12 give "0012" and pass, while 0x00
        // 0xA0 give "00A0", which throws and rejects the packet.
        try {
            // validates the length field only
            Integer.parseInt(packet.substring(4, 8));
        } catch (Exception ex) {
            Logger2.error(ex);
            Logger2.info("Invalid Length Packet : %s", packet);
            errorMessage = "비정상 응답 패킷";
            return false;
        }
        String r3 = "";
        try {
            // getErrorMessage is called on byte 4 of every packet here, so lastErrorCode is
            // overwritten by each reply, even by commands whose byte 4 is data rather than a
            // status.
            r3 = "[" + String.format("%02X", command) + "][" + String.format("%02X", packetBytes[4]) + " : " + getErrorMessage(packetBytes[4]) + "]";
            FileLogger.log("", r3);
        } catch (Exception ex) {
            Logger2.error(ex);
        }

        // System-info layout: serial 10 bytes at 4, device name 16 at 14, model 12 at 30, firmware
        // 4 at 42, so the fields read end at byte 46.
        if (command == 0x31) { // SYSTEM INFO RESULT
            Logger2.info("RECEIVED SYSTEM INFO :%s", packet);
            byte[] d1 = new byte[10];
            byte[] d2 = new byte[16];
            byte[] d3 = new byte[12];
            byte[] d4 = new byte[4];

            // HexUtils.copyRange is called as (destination, destination offset, source, source
            // offset, length).
            HexUtils.copyRange(d1, 0, packetBytes, 4, d1.length);
            HexUtils.copyRange(d2, 0, packetBytes, 14, d2.length);
            HexUtils.copyRange(d3, 0, packetBytes, 30, d3.length);
            HexUtils.copyRange(d4, 0, packetBytes, 42, d4.length);
            systemInfoDeviceName = new String(d2);
            modelName = new String(d3);
            firmwareVersion = new String(d4);
            serialNumber = new String(d1);

            try {
                // The device id saved by an earlier key sync under "<serial>_DeviceID" is restored
                // here, so it survives restarts without a new key sync.
                String deviceIdPreference = PrefsUtils.getString2(context, serialNumber + "_DeviceID", "");
                if (deviceIdPreference != null) deviceId = deviceIdPreference.toUpperCase();
            } catch (Exception ex) {
                Logger2.error(ex);
            }
            try {
                // A stored "yes" marks that this reader already received its initial key; any
                // other value leaves initialKeyRequired as it was rather than forcing it true.
                String key = serialNumber + "_InitialKey";
                String prefInitialKey = PrefsUtils.getString2(context, key, "");
                if (prefInitialKey.equalsIgnoreCase("yes")) initialKeyRequired = false;
                Logger2.info("#################################");
                Logger2.info("# INITIAL KEY PREFERENCE VALUE : %s", prefInitialKey);
                Logger2.info("#################################");
            } catch (Exception ex) {
                Logger2.error(ex);
            }
            // sendIntegrityCheck refuses to send until this flag and mutualAuthPassed are both
            // true, except for device type 3000.
            systemInfoReceived = true;
            Logger2.info("#################################");
            Logger2.info("#             SYSTEM INFO RESULT#");
            Logger2.info("DIKn = %s", systemInfoDeviceName);
            Logger2.info("MODEL = %s", modelName);
            Logger2.info("VERSION = %s", firmwareVersion);
            Logger2.info("SERIAL = %s", serialNumber);
            if (deviceId.length() > 0) {
                Logger2.info("DeviceID = %s", deviceId);
            }
            Logger2.info("#################################");

            // The system-info outcome is reported through onMembershipResult with success true and
            // the current errorMessage.
            uiCallback.onMembershipResult(true, errorMessage);
            return true;
        }

        // Fallback-read reply: status at byte 4; on success the fields start at byte 5 and
        // everything from byte 5 to the end of the frame is handed to the UI as card data.
        if (command == 0x6E) { // FALLBACK TRANSACTION
            byte[] status = new byte[1];
            HexUtils.copyRange(status, 0, packetBytes, 4, status.length);
            byte fallbackStatus = status[0];
            String fallbackMsg = "";
            Logger2.info("#################################");
            Logger2.info("# FALLBACK TRANSACTION 결과 :  " + fallbackStatus + " :: " + Integer.toHexString(fallbackStatus));
            Logger2.info("#################################");
            // Any fallback reply, success or not, ends fallback mode.
            fallbackActive = false;
            if (fallbackStatus == 0) {
                // ResponseStatus is static, so these code and message values stay visible to other
                // screens until the next reply overwrites them.
                ResponseStatus.code = "7700";
                ResponseStatus.message = "카드 리딩 성공";

                byte[] dataLength = new byte[2];
                byte[] pointStatus = new byte[2];
                byte[] terminalConfig = new byte[96];
                byte[] mainSessionKey = new byte[8];
                byte[] terminalTid = new byte[10];
                byte[] terminalToken = new byte[20];
                byte[] supportedCardType = new byte[3];
                byte[] cardBinGroup = new byte[16];
                byte[] merchantId = new byte[6];
                byte[] paymentType = new byte[3];
                byte[] providerMerchantCode = new byte[6];

                // restLength is the frame length minus the five header bytes (STX, command, two
                // length bytes, status), so it includes every byte after the status.
                int restLength = packetBytes.length - 5;
                byte[] tempByte = new byte[restLength];
                HexUtils.copyRange(tempByte, 0, packetBytes, 5, tempByte.length);

                // Fallback layout: 2 bytes at 5, 2 at 7, config 96 at 9, session key 8 at 105,
                // terminal id 10 at 113, token 20 at 123, card type 3 at 143, 16 at 146, 6 at 162,
                // 3 at 168, 6 at 171, ending at byte 177. It is a different layout from the IC
                // reply.
                HexUtils.copyRange(dataLength, 0, packetBytes, 5, dataLength.length);
                HexUtils.copyRange(pointStatus, 0, packetBytes, 7, pointStatus.length);
                HexUtils.copyRange(terminalConfig, 0, packetBytes, 9, terminalConfig.length);
                HexUtils.copyRange(mainSessionKey, 0, packetBytes, 105, mainSessionKey.length);
                HexUtils.copyRange(terminalTid, 0, packetBytes, 113, terminalTid.length);
                HexUtils.copyRange(terminalToken, 0, packetBytes, 123, terminalToken.length);
                HexUtils.copyRange(supportedCardType, 0, packetBytes, 143, supportedCardType.length);
                HexUtils.copyRange(cardBinGroup, 0, packetBytes, 146, cardBinGroup.length);
                HexUtils.copyRange(merchantId, 0, packetBytes, 162, merchantId.length);
                HexUtils.copyRange(paymentType, 0, packetBytes, 168, paymentType.length);
                HexUtils.copyRange(providerMerchantCode, 0, packetBytes, 171, providerMerchantCode.length);
                if ("".equals(new String(terminalTid))) {
                    lastErrorCode = (byte) 0xD2;
                    readerReady = false;
                    uiCallback.onRequest(false, false, "", "최초키 주입 필요");
                } else {
                    // The terminal id is saved as DEFAULT_READER_TID, but getCatId only reads that
                    // preference while its static cache is empty.
                    PrefsUtils.putString2(context, "DEFAULT_READER_TID", new String(terminalTid));
                    // Fields are taken by offset, not by the local names: binCode gets the six
                    // bytes at 171, authPrefix the sixteen at 146, and fallbackCode the two bytes
                    // at 5.
                    configData = new String(terminalConfig);
                    sessionKey = new String(mainSessionKey);
                    terminalTag = new String(terminalToken);
                    cardTypeCode = new String(supportedCardType);
                    merchantCode = new String(paymentType);
                    fallbackCode = new String(dataLength);
                    binCode = new String(providerMerchantCode);
                    authPrefix = new String(cardBinGroup);
                    String fallbackData = new String(tempByte);
                    String pmkDateText = new String(merchantId);
                    String tag = new String(terminalTag);
                    // The six bytes at 162 are saved as "<serial>_PMKDATE", and each such read
                    // increments the "<serial>_COUNTER" text: a stored "41" becomes "42", a
                    // missing or empty value becomes "1", and a non-numeric value is logged and
                    // left as it is.
                    if (pmkDateText.length() > 4 && tag.length() > 4) {
                        try {
                            PrefsUtils.putString2(context, serialNumber + "_PMKDATE", pmkDateText);
                            String counter = PrefsUtils.getString2(context, serialNumber + "_COUNTER", "");
                            if (counter != null && counter.length() >= 1) {
                                try {
                                    long count = Long.parseLong(counter);
                                    count = count + 1;
                                    PrefsUtils.putString2(context, serialNumber + "_COUNTER", "" + count);
                                } catch (Exception ex) {
                                    Logger2.error(ex);
                                }
                            } else {
                                PrefsUtils.putString2(context, serialNumber + "_COUNTER", new String("1"));
                            }
                        } catch (Exception ex) {
                            Logger2.error(ex);
                        }
                    }
                    // Readiness is set before the callback so the UI sees isDeviceReady() true
                    // while it handles the read.
                    readerReady = true;
                    // The second argument marks a fallback read (true here); the IC path passes
                    // false.
                    uiCallback.onRequest(true, true, fallbackData, null);
                    // Only the byte arrays are zeroed; the Strings built from them stay in the
                    // fields until clearState.
                    Arrays.fill(terminalConfig, (byte) 0);
                    Arrays.fill(cardBinGroup, (byte) 0);
                }
            } else {
                fallbackMsg = getErrorMessage(fallbackStatus);
                readerReady = false;
                uiCallback.onRequest(false, true, null, fallbackMsg);
            }
        } else if (command == 0x6C) { // IC TRANSACTION
            byte[] data = new byte[1];
            HexUtils.copyRange(data, 0, packetBytes, 4, data.length);
            byte status = data[0];
            Logger2.info("#################################");
            Logger2.info("# IC TRANSACTION 결과 :  " + status + " :: " + Integer.toHexString(status));
            Logger2.info("#################################");
            Logger2.info("응답전문: " + packet);
            // The status byte is signed, so reader codes at 0x80 and above arrive negative: 0xCF
            // is -49.
            if (status != 0) {
                String errorDesc = getErrorMessage(status);
                if (status == -49) {
                    fallbackActive = true;
                    Logger2.info("#################################");
                    Logger2.info("# BEGIN FALLBACK ");
                    Logger2.info("#################################");
                    // "%02X" on a byte prints its low eight bits, so -49 produces "CF" and the
                    // code becomes "77CF".
                    ResponseStatus.code = "77" + String.format("%02X", status);
                    ResponseStatus.message = errorDesc;
                    // sendFallback returns without sending anything while store is null, leaving
                    // fallbackActive true.
                    sendFallback();
                } else if (status == -47) {
                    Logger2.info("#################################");
                    Logger2.info("# KEY DOWNLOAD HOOKING ");
                    Logger2.info("#################################");
                    // Status -47 re-runs the setup chain from system info instead of reporting a
                    // failure to the UI.
                    sendSystemInfo();
                } else {
                    Logger2.info("#################################");
                    Logger2.info("# FAIL CARD READING ");
                    Logger2.info("#################################");
                    fallbackActive = false;
                    readerReady = false;
                    uiCallback.onRequest(false, false, null, errorDesc);
                }
            } else {
                ResponseStatus.code = "7700";
                ResponseStatus.message = "카드 리딩 성공";
                fallbackActive = false;
                // IC layout: card mode 4 at 5, 1 at 9, 2 at 10, config 96 at 12, session key 8 at
                // 108, terminal id 10 at 116, token 20 at 126, card type 3 at 146, auth data 16 at
                // 149, PMK date 6 at 165, issuer 3 at 171, BIN 6 at 174, chip length at 180 to
                // 183, chip data from 184.
                byte[] cardInfo = new byte[4];
                byte[] cardFlag = new byte[1];
                byte[] pointInfo = new byte[2];
                byte[] terminalConfig = new byte[96];
                byte[] sessionKeyBytes = new byte[8];
                byte[] terminalId = new byte[10];
                byte[] authToken = new byte[20];
                byte[] cardTypeSupport = new byte[3];
                byte[] authData = new byte[16];
                byte[] pmkDateBytes = new byte[6];
                byte[] issuerCode = new byte[3];
                byte[] cardBin = new byte[6];

                // Everything after the status byte, chip section included, is passed to the UI as
                // card data.
                int restLength = packetBytes.length - 5;
                byte[] tempByte = new byte[restLength];
                HexUtils.copyRange(tempByte, 0, packetBytes, 5, restLength);
                HexUtils.copyRange(cardInfo, 0, packetBytes, 5, 4);
                HexUtils.copyRange(cardFlag, 0, packetBytes, 9, 1);
                HexUtils.copyRange(pointInfo, 0, packetBytes, 10, 2);
                HexUtils.copyRange(terminalConfig, 0, packetBytes, 12, 96);
                HexUtils.copyRange(sessionKeyBytes, 0, packetBytes, 108, 8);
                HexUtils.copyRange(terminalId, 0, packetBytes, 116, 10);
                HexUtils.copyRange(authToken, 0, packetBytes, 126, 20);
                HexUtils.copyRange(cardTypeSupport, 0, packetBytes, 146, 3);
                HexUtils.copyRange(authData, 0, packetBytes, 149, 16);
                HexUtils.copyRange(pmkDateBytes, 0, packetBytes, 165, 6);
                HexUtils.copyRange(issuerCode, 0, packetBytes, 171, 3);
                HexUtils.copyRange(cardBin, 0, packetBytes, 174, 6);

                byte[] chipBytes;
                // The second card-mode character decides whether a chip section follows; "M" means
                // none, and a 4-byte zero placeholder is used instead.
                if (!"M".equalsIgnoreCase(new String(cardInfo).substring(1, 2))) {
                    // four ASCII digits at offset 180 hold the chip data length
                    int chipLength = -1;
                    // A frame shorter than 184 bytes cannot hold the length digits, leaves
                    // chipLength at -1 and is rejected below.
                    if (packetBytes.length >= 184) {
                        try {
                            // Each byte minus 48 ('0') is appended as text: bytes '0','1','2','3'
                            // give "0"+"1"+"2"+"3" = "0123", which parses to 123. A byte below '0'
                            // yields a minus sign, parsing throws and the length stays -1.
                            chipLength = Integer.parseInt("" + (packetBytes[180] - 48) + (packetBytes[181] - 48) + (packetBytes[182] - 48)
                                    + (packetBytes[183] - 48));
                        } catch (NumberFormatException ex) {
                            Logger2.error(ex);
                        }
                    }
                    // The chip data must fit in the bytes after offset 184: a 300-byte frame
                    // allows at most 116, so a larger or negative length fails the read instead of
                    // copying past the frame.
                    if (chipLength < 0 || chipLength > packetBytes.length - 184) {
                        Logger2.info("Invalid Length Packet : %s", packet);
                        errorMessage = "비정상 응답 패킷";
                        readerReady = false;
                        uiCallback.onRequest(false, false, null, errorMessage);
                        return false;
                    }
                    // The chip length read above is used as the exact number of bytes copied from
                    // offset 184.
                    chipBytes = new byte[chipLength];
                    Logger2.info("CHECK CHIP LENGTH : " + chipLength + " / " + (packetBytes.length - 184));
                    HexUtils.copyRange(chipBytes, 0, packetBytes, 184, chipLength);
                } else {
                    chipBytes = new byte[4];
                }

                if ("".equals(new String(terminalId))) {
                    lastErrorCode = (byte) 0xD2;
                    readerReady = false;
                    uiCallback.onRequest(false, false, "", "최초키 주입 필요");
                } else {
                    // As in the fallback branch, the terminal id is saved as DEFAULT_READER_TID;
                    // cardMode and chipData are only set on this IC path.
                    PrefsUtils.putString2(context, "DEFAULT_READER_TID", new String(terminalId));
                    configData = new String(terminalConfig);
                    chipData = new String(chipBytes);
                    sessionKey = new String(sessionKeyBytes);
                    terminalTag = new String(authToken);
                    cardTypeCode = new String(cardTypeSupport);
                    binCode = new String(cardBin);
                    cardMode = new String(cardInfo);
                    authPrefix = new String(authData);
                    String pmkDateText = new String(pmkDateBytes);
                    String tokenText = new String(authToken);
                    if (pmkDateText.length() > 4 && tokenText.length() > 4) {
                        try {
                            PrefsUtils.putString2(context, serialNumber + "_PMKDATE", pmkDateText);
                            String counter = PrefsUtils.getString2(context, serialNumber + "_COUNTER", "");
                            if (counter != null && counter.length() >= 1) {
                                try {
                                    long count = Long.parseLong(counter);
                                    count = count + 1;
                                    PrefsUtils.putString2(context, serialNumber + "_COUNTER", "" + count);
                                } catch (Exception ex) {
                                    Logger2.error(ex);
                                }
                            } else {
                                PrefsUtils.putString2(context, serialNumber + "_COUNTER", new String("1"));
                            }
                        } catch (Exception ex) {
                            Logger2.error(ex);
                        }
                    }

                    // cardData is everything from byte 5 to the end of the frame.
                    String cardData = new String(tempByte);
                    // substring(3) of the four-character card mode is its last character.
                    String cardKind = new String(cardInfo).substring(3);

                    Logger2.info(" OBS CHECK : " + uiCallback);

                    // A card kind of "C" is refused with a not-supported message even though the
                    // read itself succeeded.
                    if (cardKind.equals("C")) {
                        readerReady = false;
                        uiCallback.onRequest(false, false, null, "은련카드는 지원하지 않습니다.");
                    } else {
                        readerReady = true;
                        uiCallback.onRequest(true, false, cardData, null);
                    }
                    // Zeroes the config, auth and chip byte arrays after the callback; their
                    // String copies in the fields remain.
                    Arrays.fill(terminalConfig, (byte) 0);
                    Arrays.fill(authData, (byte) 0);
                    Arrays.fill(chipBytes, (byte) 0);
                }
            }
        } else if (command == 0x6D) { // EMV Close
            Logger2.info("RECEIVED 0x6D CLOSE EMV  :%s", packet);
            byte[] status = new byte[1];
            HexUtils.copyRange(status, 0, packetBytes, 4, status.length);
            if (status[0] == 0) {
                Logger2.info("#################################");
                Logger2.info("# 0x6D EMV CLOSE 성공 ");
                Logger2.info("#################################");
            } else {
                Logger2.info("#################################");
                Logger2.info("# 0x6D EMV CLOSE 실패 ");
                Logger2.info("#################################");
            }
        } else if (command == 0x6B) { // KEY DOWNLOAD
            Logger2.info("RECEIVED KEY DOWNLOAD :%s", packet);
            byte[] status = new byte[1];
            HexUtils.copyRange(status, 0, packetBytes, 4, status.length);
            if (status[0] == 0) {
                // getCatId returns the TID that onKeyDownloadResult set from the host reply,
                // unless an earlier value was already cached.
                PrefsUtils.putString2(context, "DEFAULT_READER_TID", getCatId(context));
                Logger2.info("doKeyDownloadSuccess");
                // The "yes" marker is what lets a later system-info reply set initialKeyRequired
                // false for this serial.
                PrefsUtils.putString2(context, serialNumber + "_InitialKey", "yes");
                keyDownloaded = true;
                initialKeyRequired = false;
                Logger2.info("#################################");
                Logger2.info("# 키 다운로드 성공 0x6B ");
                Logger2.info("#################################");
                uiCallback.onPointUsage(true, "암호화 키 주입 성공");
            } else {
                PrefsUtils.putString2(context, serialNumber + "_InitialKey", "no");
                keyDownloaded = false;
                String r5 = "암호화 키 주입 실패";
                Logger2.info("#################################");
                Logger2.info("#   0x6B 실패 ");
                Logger2.info("#################################");
                try {
                    // The failing status is appended as two hex digits, so 0xFE gives "[FE]".
                    r5 = "암호화 키 주입 실패 [" + String.format("%02X", status[0]) + "]";
                } catch (Exception ex) {
                    Logger2.error(ex);
                }
                uiCallback.onPointUsage(false, r5);
            }
        } else if (command == 0x6A) { // KEY SYNC
            Logger2.info("RECEIVED KEY SYNC :%s", packet);
            byte[] status = new byte[1];
            HexUtils.copyRange(status, 0, packetBytes, 4, status.length);
            if (status[0] == 0) {
                byte[] d1 = new byte[10];
                byte[] d2 = new byte[10];
                byte[] d3 = new byte[16];
                byte[] d4 = new byte[6];
                byte[] d5 = new byte[32];

                // The TID at offset 5 is only logged; it does not update catId or any preference.
                HexUtils.copyRange(d1, 0, packetBytes, 5, d1.length);
                HexUtils.copyRange(d2, 0, packetBytes, 15, d2.length);
                HexUtils.copyRange(d3, 0, packetBytes, 25, d3.length);
                HexUtils.copyRange(d4, 0, packetBytes, 41, d4.length);
                HexUtils.copyRange(d5, 0, packetBytes, 47, d5.length);
                // pmkSerialCopy mirrors pmkSerial.
                pmkSerial = new String(d4);
                pmkSerialCopy = pmkSerial;
                randomNumber = new String(d5);
                deviceId = new String(d2).toUpperCase();
                // The DIK value replaces the system-info device name only when the reply field is
                // non-blank and differs from the current value.
                if (!new String(d3).trim().equals("")) {
                    if (!new String(d3).equals(systemInfoDeviceName)) {
                        systemInfoDeviceName = new String(d3);
                        Logger2.info("DIK INDEX CHANGED : [" + new String(d3).trim() + "]");
                    }
                }
                Logger2.info("#################################");
                Logger2.info("# 키동기화 결과 ");
                Logger2.info("# KEY SYNC1 : TID[%s] , Device ID[%s] , DIKn [%s] , PMKn [%s] , Random [%s]", new String(d1), new String(d2), new String(d3), new String(d4), new String(d5));
                Logger2.info("#################################");
                // The upper-cased device id is saved under "<serial>_DeviceID" so the next
                // system-info reply can restore it.
                PrefsUtils.putString2(context, serialNumber + "_DeviceID", deviceId);
                keySynced = true;
                uiCallback.onCardResult(true, "");
            } else {
                uiCallback.onCardResult(true, "키 동기화 실패");
            }
        } else if (command == 0xA1) { // CHECK INTEGRITY
            Logger2.info("RECEIVED INTEGRITY CHECK :%s", packet);
            byte[] status = new byte[1];
            HexUtils.copyRange(status, 0, packetBytes, 4, status.length);
            // Masking turns the signed byte into 0 to 255 so it can be compared with 0xFD and
            // 0xFC.
            int code = (status[0] & 0xFF);
            if (code == 0xFD) {
                Logger2.info("#################################");
                Logger2.info("# 암호화 키 무결성 검증 실패   ");
                Logger2.info("#################################");
                errorMessage = "암호화 키 무결성 검증 실패\n(0xFD)";
                uiCallback.onCouponResult(false, errorMessage);
                return false;
            } else if (code == 0xFC) {
                Logger2.info("#################################");
                Logger2.info("# 프로그램 무결성 검증 실패  ");
                Logger2.info("#################################");
                errorMessage = "프로그램 무결성 검증 실패\n(0xFC)";
                uiCallback.onCouponResult(false, errorMessage);
                return false;
            } else {
                Logger2.info("#################################");
                Logger2.info("# 무결성 결과 :  %s", status[0]);
                Logger2.info("#################################");
                // On a pass the key's age and use count are checked before the outcome is
                // reported.
                if (status[0] == 0) {
                    Logger2.info("#################################");
                    Logger2.info("# 무결성 검증 통과 ");
                    Logger2.info("#################################");
                    integrityPassed = true;
                    try {
                        // The stored PMK date is parsed as yyMMdd; parsing errors fall into the
                        // surrounding catch and leave pmkExpiring unchanged.
                        DateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.KOREA);
                        String pmkDate = PrefsUtils.getString2(context, serialNumber + "_PMKDATE", "");
                        if (pmkDate != null && pmkDate.length() > 3) {
                            // diff is the time from now until the PMK date in milliseconds and is
                            // negative once that date has passed; dividing by 86400000 gives whole
                            // days for the log.
                            long diff = sdf.parse(pmkDate).getTime() - System.currentTimeMillis();
                            Logger2.info("PMKDATE가 " + (diff / 86400000L) + "날짜 만큼 남았습니다.");
                            // refresh the key when less than a week remains
                            if (diff < 604800000L) {
                                // Fewer than 604800000 ms (7 days) left, or a date already past,
                                // counts as expiring.
                                pmkExpiring = true;
                            }
                        }
                        String counter = PrefsUtils.getString2(context, serialNumber + "_COUNTER", "0");
                        if (counter != null || counter.length() > 0) {
                            try {
                                if (Long.parseLong(counter) > 99000L) {
                                    pmkExpiring = true;
                                }
                            } catch (Exception ex) {
                                Logger2.error(ex);
                            }
                        }
                    } catch (Exception ex) {
                        Logger2.error(ex);
                    }
                    // An initial key sync takes priority over a refresh; only when neither is
                    // needed is the pass reported through onCouponResult.
                    if (initialKeyRequired) {
                        sendInitialKeySync();
                    } else if (pmkExpiring) {
                        sendRefreshKeySync();
                    } else {
                        initialKeyRequired = false;
                        pmkExpiring = false;
                        uiCallback.onCouponResult(true, errorMessage);
                    }
                } else {
                    Logger2.info("#################################");
                    Logger2.info("# 무결성 검증 실패 ");
                    Logger2.info("#################################");
                    errorMessage = "무결성 검증 실패";
                    uiCallback.onCouponResult(false, errorMessage);
                }
            }
        } else if (command == 0xA0) { // MUTUAL AUTHENTICATION
            Logger2.info("RECEIVED MUTUAL AUTH : %s", packet);
            byte[] status = new byte[1];
            HexUtils.copyRange(status, 0, packetBytes, 4, status.length);
            // A non-zero status fails authentication at any step with a fixed message through
            // onPointResult.
            if (status[0] == 0) { // SHORT MESSAGE OK
                byte[] t1 = getSystemInfoDeviceName().getBytes();
                Logger2.info("CSN IS : [" + HexUtils.toHexString(t1) + "]=" + new String(t1));
                byte[] cmd = new byte[2];
                // The step name is two ASCII characters, so it is compared as text.
                HexUtils.copyRange(cmd, 0, packetBytes, 5, cmd.length);
                String cmdStr = new String(cmd);
                // F1 reply: the reader's 8-byte challenge goes into rndR1, then msk is derived
                // from the system-info device name, rndP1 and rndR1. systemInfoDeviceName must
                // therefore already be set from a system-info reply.
                if (cmdStr.equalsIgnoreCase("F1")) { // F1 RECEIVED
                    byte[] d1 = new byte[8];
                    HexUtils.copyRange(d1, 0, packetBytes, 7, d1.length);
                    HexUtils.copyBytes(rndR1, d1, 8);
                    int r5 = kr.co.welbenia.lib.DesHelper.decryptBlockC(systemInfoDeviceName.getBytes(), rndP1, rndR1, msk);
                    Logger2.info("#################################");
                    Logger2.info("#           MUTUAL F1           #");
                    Logger2.info("RND_R1 = %s", new String(rndR1));
                    Logger2.info("MSK(HEX) = %s", "****");
                    Logger2.info("#################################");
                    // A result under 32 from the derivation fails authentication and stops the
                    // chain.
                    if (r5 < 32) {
                        errorMessage = "상호 인증 실패(MUTUAL F1)";
                        uiCallback.onPointResult(false, errorMessage);
                        return false;
                    }
                    // F2 is sent only after msk is filled, because the F2 reply handling derives
                    // ask from it.
                    sendMutualF2(); // F2 전송
                    return true;
                } else if (cmdStr.equalsIgnoreCase("F2")) { // F2 RECEIVED
                    byte[] d1 = new byte[8];
                    byte[] d2 = new byte[32];
                    HexUtils.copyRange(d1, 0, packetBytes, 7, d1.length);
                    HexUtils.copyRange(d2, 0, packetBytes, 15, d2.length);
                    HexUtils.copyBytes(rndR2, d1, 8);
                    HexUtils.copyBytes(encryptedF2, d2, 32);
                    int r5 = kr.co.welbenia.lib.DesHelper.decryptBlockB(msk, rndP2, rndR2, ask);
                    byte[] decryptedData = new byte[8];
                    // computeMac over the 32 received bytes with ask yields the 8 bytes that must
                    // equal the rndP2 challenge this side sent in F2; a mismatch means the reader
                    // does not hold the same key.
                    kr.co.welbenia.lib.DesHelper.computeMac(ask, d2, decryptedData);
                    Logger2.info("#################################");
                    Logger2.info("#           MUTUAL F2           #");
                    Logger2.info("RND_P2 = %s", new String(rndP2));
                    Logger2.info("RND_R2 = %s", new String(rndR2));
                    Logger2.info("ENCRYPTED = %s", new String(encryptedF2));
                    Logger2.info("DECRYPTED = %s", new String(decryptedData));
                    Logger2.info("ASK(HEX) = %s", "****");
                    Logger2.info("#################################");
                    // Both the derivation result and the challenge comparison must succeed before
                    // F3 is sent.
                    if (r5 < 32 || !(new String(decryptedData).equals(new String(rndP2)))) {
                        errorMessage = "상호 인증 실패(MUTUAL F2)";
                        uiCallback.onPointResult(false, errorMessage);
                        return false;
                    }
                    sendMutualF3(); // F3 전송
                    return true;
                } else if (cmdStr.equalsIgnoreCase("F3")) { // F3 RECEIVED
                    byte status2 = packetBytes[7];
                    Logger2.info("#################################");
                    Logger2.info("#           MUTUAL F3           #");
                    Logger2.info("RESULT = %s", status2);
                    Logger2.info("#################################");
                    // 0x30 is ASCII '0'; that value alone sets mutualAuthPassed, which
                    // sendIntegrityCheck requires.
                    if (status2 == 0x30) { // MUTUAL AUTH SUCCESS
                        mutualAuthPassed = true;
                        Logger2.info("#################################");
                        Logger2.info("#           상호인증성공           #");
                        Logger2.info("#################################");
                        uiCallback.onPointResult(true, errorMessage);
                        return true;
                    }
                    Logger2.info("#################################");
                    Logger2.info("#           상호인증실패           #");
                    Logger2.info("#################################");
                    errorMessage = "상호 인증 실패(MUTUAL F3)";
                    uiCallback.onPointResult(false, errorMessage);
                    return false;
                }
                // An unknown step name returns false without any callback, so the UI is not told.
                return false;
            } else {
                uiCallback.onPointResult(false, "상호인증 실패");
                return false;
            }
        } else if (command == 0x39) {
            Logger2.info("배터리 잔량 :%s", packet);
            Logger2.info("배터리 잔량 :%s", HexUtil.toHexString(packetBytes, packetBytes.length));
            byte[] battery = new byte[3];
            try {
                HexUtils.copyRange(battery, 0, packetBytes, 4, 3);
                StringBuilder sb = new StringBuilder();
                // Each byte becomes one char, so the level reaches the callback as exactly three
                // characters.
                for (int i = 0; i < 3; i++) {
                    sb.append((char) battery[i]);
                }
                Logger2.info("배터리 잔량 : %s", sb.toString());
                Logger2.info("연결 장치 : %s", PrefsUtils.getString2(context, "device_name", ""));
                if (isDeviceConnected() && batteryCallback != null && PrefsUtils.getString2(context, "device_name", "").contains("BTPR") || PrefsUtils.getString2(context, "device_name", "").contains("BTR2000")) {
                    Logger2.warn("batteryInfoCallback is null : %s", batteryCallback == null);
                    batteryCallback.onBatteryLevel(sb.toString());
                }

            } catch (Exception ex) {
                Logger2.error(ex);
            }
        } else {
            // Any other command byte is only logged.
            Logger2.warn("ERROR :%s", packet);
        }
        // Card reads, key results and every other branch that does not return earlier end here
        // with false.
        return false;
    }

    /**
     * Model code for BluetoothLink.disconnect: 1 when the saved name contains the type-2000 model
     * string, else 0. connect also accepts a hyphenated spelling of that name when it computes the
     * same code.
     */
    private int getDeviceModelCode() {
        if (PrefsUtils.getString2(context, "device_name", "").contains("BTR2000")) {
            return 1;
        }
        return 0;
    }

    /**
     * Lazily creates the singleton with the first caller's context; later contexts are ignored,
     * and setContext or connectWithContext must be used to switch.
     */
    public static CardReaderManager getInstance(Context context) {
        if (instance == null) {
            instance = new CardReaderManager(context);
        }
        return instance;
    }

    /**
     * Null until updateRequestTime has run at least once.
     */
    public static String getShortDate() {
        return shortDate;
    }

    /**
     * Shows the request still stored under LAST_REQUEST_JSON, whose presence means the last host
     * request never got a reply, with share and delete buttons.
     */
    public static void showPendingTransactions(Activity activity) {
        String pending = PrefsUtils.getString2(activity, "LAST_REQUEST_JSON", "");
        StringBuffer stringBuffer = new StringBuffer();
        try {
            if (pending.length() > 0) {
                FileLogger.log("", "== 비정상 거래 건 : " + pending);
                // Lines are appended one key at a time, so a record missing a key (cash receipts
                // store AUTHID, not CARDNO) throws JSONException after the earlier lines are
                // appended, and the partial summary is still shown.
                JSONObject jsonObject = new JSONObject(pending);
                stringBuffer.append(String.format("- 종류 : %s", jsonObject.getString("TYPE")));
                stringBuffer.append("\n");
                stringBuffer.append(String.format("- 금액 : %s", jsonObject.getString("AMOUNT")));
                stringBuffer.append("\n");
                stringBuffer.append(String.format("- 단말기번호  : %s", jsonObject.getString("CATID")));
                stringBuffer.append("\n");
                stringBuffer.append(String.format("- 카드빈  : %s", jsonObject.getString("BIN")));
                stringBuffer.append("\n");
                stringBuffer.append(String.format("- 결제일시  : %s", jsonObject.getString("DATETIME")));
            }
        } catch (JSONException e) {
            // A JSONException only logs and keeps the stored record.
            Logger2.error(e);
        } catch (Exception ex) {
            // Any other exception also discards the stored record, so the same failure does not
            // repeat on the next launch.
            Logger2.error(ex);
            PrefsUtils.putString2(activity, "LAST_REQUEST_JSON", "");
        }
        try {
            DialogHelper.dismissDialog();
            // The dialog appears only when at least one line was appended; an empty preference
            // shows nothing.
            if (stringBuffer.toString().length() > 1) {
                DialogUtils.showCenteredDialog(activity, "승인이 정상적이지 않은 거래건이 있습니다.\n아래 메시지를 대리점에 문의하세요\n\n" + stringBuffer.toString(), "공유",
                        v -> onShareClicked(stringBuffer, activity, v), "삭제", v -> onDeleteClicked(activity, v));
            }
        } catch (Exception ex) {
            Logger2.error(ex);
        }
    }

    /**
     * Static, so it replaces the CAT id for every instance, and getCatId stops reading the
     * preference.
     */
    public static void setCatId(String catId) {
        CardReaderManager.catId = catId;
        Logger2.info("SETTING CATID : %s", catId);
    }

    /**
     * Returns the cached static CAT id, or loads DEFAULT_READER_TID with "00000000" as the default
     * and caches it. It returns null only when that lookup yields null or an empty string.
     */
    public static String getCatId(Context context) {
        if (catId == null || catId.length() < 1) {
            catId = PrefsUtils.getString2(context, "DEFAULT_READER_TID", "00000000");
            Logger2.info("USING CATID1 : %s", catId);
            if (catId == null || catId.length() < 1) {
                return null;
            }
        }
        Logger2.info("USING CATID2 : %s", catId);
        return catId;
    }

    /**
     * Asks the reader for a fallback read after an IC read reported status -49: the frame carries
     * "15" and a 64-character display text, and the reply arrives as command 0x6E. The
     * confirm-to-cancel dialog is reset to timeoutSeconds and posted to the main thread.
     */
    private void sendFallback() {
        Logger2.info("sendFallback");
        DialogHelper.dismissDialog();
        String message = this.context.getString(R.string.fallbackReading);
        if (store == null) return;
        String payload = "";
        try {
            // padRight widens each field to a fixed width, so the payload is 2 + 64 = 66
            // characters.
            payload = payload + HexUtils.padRight("15", 2);
            payload = payload + HexUtils.padRight("DISPLAY_MESSAGE", 64);
        } catch (Exception ex) {
            Logger2.error(ex);
        }
        // Frame: "02", command code, formatLength of the payload, the payload as hex, then
        // lrcOfHex over everything before it.
        String body = CommandCode.CMD_STX.getCode() + CommandCode.CMD_FALLBACK_TRANSACTION.getCode();
        body = body + ReaderUtils.formatLength(payload);
        body = body + ReaderUtils.bytesToHex(payload.getBytes());
        String data = body + ReaderUtils.lrcOfHex(body);
        this.dialogTimeout = timeoutSeconds;
        // Posting means the dialog appears after this method has sent the frame.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> showProgressMessage(message));
        Logger2.info("SENT[sendFallback] : %s", data);
        sendPacket(data);
    }

    /**
     * Second mutual-auth step, run after the reader's F1 reply: "F2" plus a fresh 8-byte
     * challenge. rndP2 must not change until the reader's F2 reply is checked against it.
     */
    private void sendMutualF2() {
        Logger2.info("start sendMutualF2");
        LoadingDialog.showReplacing(context, "리더기 검증 중 -2- ");
        // rndP2 becomes the bytes of the text DesHelper.describeError returns for length 8.
        rndP2 = kr.co.welbenia.lib.DesHelper.describeError(rndP2.length).getBytes();
        String toSend = "F2";
        toSend += new String(rndP2);
        String s2 = "";
        // "02" and "A0" here are the STX and mutual-auth codes from CommandCode written out by
        // hand.
        s2 = s2 + "02";
        s2 = s2 + "A0";
        s2 = s2 + ReaderUtils.formatLength(toSend);
        s2 = s2 + ReaderUtils.bytesToHex(toSend.getBytes());
        String sendStr = s2 + ReaderUtils.lrcOfHex(s2);
        Logger2.info("RND_P2 : %s", new String(rndP2));
        Logger2.info("SENT[sendMutualF2] : %s", sendStr);
        sendPacket(sendStr);
    }

    /**
     * Third mutual-auth step: encrypts the answer with ask, rndP2 and rndR2 and sends "F3" plus
     * the 32 bytes; the reader's F3 reply then sets mutualAuthPassed.
     */
    private void sendMutualF3() {
        Logger2.info("start sendMutualF3");
        LoadingDialog.showReplacing(context, "리더기 검증 중 -3-");
        int i = kr.co.welbenia.lib.DesHelper.decryptBlockA(ask, rndP2, rndR2, encryptedF3);
        // On a derivation result under 32 the chain stops with only errorMessage set and the
        // dialog closed; no callback fires and nothing is sent.
        if (i < 32) {
            errorMessage = "GF_SCREncyrpt 에러";
            LoadingDialog.cancelTopDialog();
            return;
        }
        String sendStr = "F3";
        sendStr += new String(encryptedF3);
        Logger2.info("ENCRYPTED F3 : %s", new String(encryptedF3));
        String s2 = "";
        s2 = s2 + "02";
        s2 = s2 + "A0";
        s2 = s2 + ReaderUtils.formatLength(sendStr);
        s2 = s2 + ReaderUtils.bytesToHex(sendStr.getBytes());
        String s3 = s2 + ReaderUtils.lrcOfHex(s2);
        Logger2.info("SENT[sendMutualF3] : %s", s3);
        sendPacket(s3);
    }

    /**
     * Sends a hex frame over the link that matches the saved device type. When nothing is
     * connected the frame is dropped with a toast and the caller is not told, so callers that wait
     * for a reply must check isDeviceConnected first.
     */
    private void sendPacket(String data) {
        if (isDeviceConnected()) {
            int deviceType2 = getDeviceType();
            // Type 1000 writes through DataSender on the PrinterConnector.
            if (deviceType2 == 1000) {
                DataSender.getInstance().send(printerConnector, ReaderUtils.hexToBytes(data));
            } else if (deviceType2 == 3000 || deviceType2 == 3100) {
                // Printer-manager types pass fallbackListener with each frame, which is how their
                // replies reach handleResponsePacket.
                printerManager.sendPlain(ReaderUtils.hexToBytes(data), this.fallbackListener);
            } else if (deviceType2 == 2000 || deviceType2 == 2001) {
                bluetoothLink.write(ReaderUtils.hexToBytes(data), ReaderUtils.hexToBytes(data).length);
            } else {
                bluetoothLink.write(ReaderUtils.hexToBytes(data), ReaderUtils.hexToBytes(data).length);
            }
        } else {
            // The toast must run on a thread with a looper; failures are only printed.
            try {
                LoadingDialog.cancelTopDialog();
                Toast.makeText(context, "리더기 연결 필요\n연결 후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Main-looper handler created in the constructor and passed to BluetoothLink.connect.
     */
    private final Handler mainHandler;

    /**
     * Handles BluetoothLink events: msg.what picks the event and, for state changes, msg.arg1
     * picks the new state. Reads carry the buffer in msg.obj and the valid length in msg.arg1.
     */
    private void handleMessage2(Message msg) {
        switch (msg.what) {
            case 1: // MESSAGE_STATE_CHANGE
                Logger2.info("MESSAGE_STATE_CHANGE: %s", msg.arg1);
                switch (msg.arg1) {
                    // On connect, discovery is stopped because it would slow the new link.
                    case 3: // STATE_CONNECTED
                        Logger2.info("Const.STATE_CONNECTED");
                        LoadingDialog.cancelTopDialog();
                        cancelDiscovery();
                        // Type 2001 readers also act as the printer, so their address and name are
                        // copied into the printer preferences; other types clear them.
                        if (getDeviceType() == 2001) {
                            PrefsUtils.putString2(context, "printer_address", PrefsUtils.getString2(context, "device_address", ""));
                            PrefsUtils.putString2(context, "printer_logical", PrefsUtils.getString2(context, "device_name", ""));
                        } else {
                            PrefsUtils.putString2(context, "printer_address", "");
                            PrefsUtils.putString2(context, "printer_logical", "");
                        }
                        // The same onData call is made by the PrinterConnector and printer-manager
                        // connect paths.
                        uiCallback.onData(dataType, dataBuffer);
                        break;
                    case 2: // STATE_CONNECTING
                        Logger2.info("Const.STATE_CONNECTING");
                        break;
                    case 1: // STATE_LISTEN
                        Logger2.info("Const.STATE_LISTEN");
                        break;
                    case 0: // STATE_NONE
                        Logger2.info("Const.STATE_NONE");
                        break;
                    // A failed connect stops discovery and asks the UI to retry.
                    case 4: // STATE_CONNECTING_FAIL
                        LoadingDialog.cancelTopDialog();
                        Logger2.info("STATE_CONNECTING_FAIL");
                        cancelDiscovery();
                        uiCallback.onRetry();
                        break;
                    // A lost connection only notifies onCancel; flags and reader state are kept
                    // until disconnect or clearState.
                    case 5: // STATE_CONNECTED_LOST
                        Logger2.info("STATE_CONNECTED_LOST");
                        uiCallback.onCancel();
                        break;

                }
                break;
            // Outgoing bytes are only logged.
            case 3: // MESSAGE_WRITE
                Logger2.info("------------------------    MESSAGE_WRITE    ---------------------------\n%s", HexUtils.toHexString((byte[]) msg.obj));
                break;
            // Incoming bytes: split into packets, acknowledge 0x02 frames, and parse them.
            case 2: // MESSAGE_READ
                Logger2.info("------------------------    MESSAGE_READ    ---------------------------");
                // Lowering this flag makes fallbackListener drop its next result.
                waitingCardReading = false;
                byte[] readBuf = (byte[]) msg.obj;
                // Only the first msg.arg1 bytes are valid; the rest of the buffer is left over
                // from earlier reads.
                byte[] readBuf2 = new byte[msg.arg1];
                System.arraycopy(readBuf, 0, readBuf2, 0, msg.arg1);
                Logger2.info("readBuf 크기 : %s", msg.arg1);
                Logger2.info("originReceiveData 크기 : %s", readBuf.length);
                Logger2.info("msg.arg1 = : %s", msg.arg1);
                Logger2.info("readBuf.length : %s", HexUtils.toHexString(readBuf2).length());
                Logger2.info("RECEIVED DATA : %s", HexUtils.toHexString(readBuf2));
                // A null parse reports a reader response error; lastErrorCode 0x0F is 15, the code
                // getErrorMessage maps to the retry message.
                Vector results = ReaderUtils.parsePackets(readBuf2);
                if (results == null) {
                    DialogHelper.dismissDialog();
                    LoadingDialog.cancelTopDialog();
                    lastErrorCode = 0x0F;
                    uiCallback.onRequest(false, false, "", "[리더기 응답 오류]\n다시 시도해 주세요.");
                } else {
                    Logger2.info("packets.size : %s", results.size());
                    for (int i = 0; i < results.size(); i++) {
                        String responseString = (String) results.get(i);
                        byte[] responseData = HexUtils.fromHexString(responseString);
                        // A lone "06" is only logged; it is neither acknowledged nor parsed.
                        if (responseString.length() == 2) {
                            if (responseString.equalsIgnoreCase("06")) {
                                Logger2.info("RECEIVED ACK/NAK");
                            }
                        } else if (responseString.length() > 2) {
                            byte[] AckData = {0x06};
                            if (responseData[0] == 0x06) {
                                Logger2.info("test : %s", HexUtil.toHexString(readBuf2, msg.arg1));
                                handleResponsePacket(responseString);
                            } else if (responseData[0] == 0x02) {
                                if (bluetoothLink != null) {
                                    bluetoothLink.write(AckData, 1);
                                }
                                Logger2.info("test : %s", HexUtil.toHexString(readBuf2, msg.arg1));
                                handleResponsePacket(responseString);
                            } else {
                                DialogHelper.dismissDialog();
                                DialogUtils.showDialogIfNotShowing(context, "[리더기 응답 오류]\n카드 리딩 실패\n다시 시도해 주세요.", "확인", v -> onDialogOkClicked(v), false);
                                Logger2.info("error : %s", HexUtil.toHexString(readBuf2, msg.arg1));
                            }
                        }
                    }
                }
                break;
            case 4: // MESSAGE_DEVICE_NAME
                Logger2.info("------------------------    MESSAGE_DEVICE_NAME    ---------------------------");
                break;
            case 5: // MESSAGE_TOAST
                Logger2.info("------------------------    MESSAGE_TOAST    ---------------------------");
                break;
        }
    }// end handler

    /**
     * Sends the card-read command (0x6C) whose reply handleResponsePacket parses as an IC
     * transaction. Payload: "15" (2), yyyyMMddHHmmss timestamp (14), total left-padded to 12, CAT
     * id padded to 10, and a one-character mode, 39 characters in all.
     */
    private void sendTransaction(boolean cardPay, int transactionAmount) {
        Logger2.info("sendTransaction");
        this.transactionPending = true;
        // Without a store nothing is sent and the UI is not told; only the loading dialog closes.
        if (store == null) {
            FileLogger.log("", "selectedStore = null : Fail");
            LoadingDialog.cancelTopDialog();
            Logger2.info("SELECTED STORE IS NULL");
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
        Date date = new Date(System.currentTimeMillis());
        String timestamp = sdf.format(date);

        String catId2 = "";
        String payload = "";
        try {
            // The store's business number is the fallback; getCatId wins when it returns more than
            // one character.
            catId2 = String.valueOf(store.getBizNo());
            if (getCatId(context) != null) {
                if (getCatId(context).length() > 1) {
                    catId2 = getCatId(context);
                }
            }

            payload = payload + HexUtils.padRight("15", 2);
            payload = payload + HexUtils.padRight(timestamp, 14);
            // The amount goes out as decimal text: 10000 + 1000 + 500 is sent as "11500" padded on
            // the left to 12 characters.
            payload = payload + HexUtils.padLeft(transactionAmount + "", 12);
            payload = payload + HexUtils.padRight(String.valueOf(catId2), 10);
            // payCard sends "0" and requestCardRead sends "1".
            payload = payload + HexUtils.padRight(cardPay ? "0" : "1", 1);
        } catch (Exception ex) {
            FileLogger.log("", "sendTransaction Exception : " + ex.getMessage());
            Logger2.error(ex);
        }

        String body = CommandCode.CMD_STX.getCode() + CommandCode.CMD_TRANSACTION.getCode();
        body = body + ReaderUtils.formatLength(payload);
        body = body + ReaderUtils.bytesToHex(payload.getBytes());
        String sendStr = body + ReaderUtils.lrcOfHex(body);

        Logger2.info("SENT[sendTransaction] : %s", sendStr);
        Logger2.info("SENT[sendTransaction] BODY : %s", payload);
        Logger2.info("SENT[sendTransaction] CATID : %s", catId2);
        sendPacket(sendStr);
    }

    /**
     * Host reply for requestCancelByTranCode; unlike the card handlers, an approved non-keyed
     * reply gets binCode unmasked in outReplyMsg2.
     */
    private void onBarcodeResult(WelbeniaSpec requestSpec, int resultCode, kr.co.welbenia.lib.VanClient client, WelbeniaSpec responseSpec) {
        DialogHelper.dismissDialog();
        boolean success = false;
        if (resultCode == 0) {
            logResponseSpec(responseSpec);
            PrefsUtils.putString2(context, "LAST_REQUEST_JSON", "");
            if (responseSpec.outAuthNo != null) responseSpec.outAuthNo = responseSpec.outAuthNo.trim();
            if (responseSpec.outAccepterName != null) responseSpec.outAccepterName = responseSpec.outAccepterName.trim();
            if (responseSpec.outReplyMsg1 != null) responseSpec.outReplyMsg1 = responseSpec.outReplyMsg1.trim();
            if (responseSpec.outReplyCode != null && responseSpec.outReplyCode.equalsIgnoreCase("0000")) {
                if (!responseSpec.inWCC.equalsIgnoreCase("K")) responseSpec.outReplyMsg2 = binCode;
                success = true;
            }
        } else {
            Logger2.info("KIS VAN SOCKET ERROR : %s", resultCode);
            responseSpec.outReplyCode = String.valueOf(resultCode);
            responseSpec.outReplyMsg1 = SimplePayRequests.getResultMessage(resultCode) + "[" + resultCode + "]";
        }

        ReceiptText receiptText = buildReceipt(requestSpec);
        if (resultCallback != null) {
            resultCallback.onResult(success, receiptText);
        }

    }

    /**
     * Opens a share chooser with the pending-transaction summary as plain text;
     * FLAG_ACTIVITY_NEW_TASK lets it start from a non-activity context.
     */
    private static void sendPendingByIntent(StringBuffer stringBuffer, Activity activity) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(android.content.Intent.ACTION_SEND);
        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "승인이 정상적이지 않은 거래건\n\n[[내용]]\n\n" + stringBuffer.toString());
        sharingIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(sharingIntent, "메시지 보내기"));
    }

    /**
     * Closes the dialog first and posts the share intent, so the chooser opens after the dialog is
     * gone; the handler binds to the calling thread's looper.
     */
    private static void onShareClicked(StringBuffer stringBuffer, Activity activity, View v) {
        DialogUtils.dismissDialog();
        Handler handler = new Handler();
        handler.post(() -> {
            sendPendingByIntent(stringBuffer, activity);
        });
    }

    /**
     * Deleting clears the stored record, so the warning stops appearing at startup.
     */
    private static void onDeleteClicked(Activity activity, View v) {
        DialogUtils.dismissDialog();
        PrefsUtils.putString2(activity, "LAST_REQUEST_JSON", "");
    }

    private static void onDialogOkClicked(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * Cancelling the cancelable connect dialog (printer-manager types) asks the UI to retry.
     */
    private void onDialogCancel(DialogInterface dialogInterface) {
        uiCallback.onRetry();
    }

    /**
     * Returns true when already connected or when a connect was started, and false only when no
     * saved address exists; the connect result arrives later through the callbacks.
     */
    public boolean ensureConnected() {
        if (isDeviceConnected()) {
            return true;
        }
        String deviceAddress = PrefsUtils.getString2(context, "device_address", "");
        String deviceName = PrefsUtils.getString2(context, "device_name", "");
        // An empty device_address is filled from the secondary address key and saved back.
        if (deviceAddress.equals("")) {
            deviceAddress = PrefsUtils.getString2(context, "ITRON_ADDRESS", "");
            PrefsUtils.putString2(context, "device_address", deviceAddress);
        }
        if (deviceAddress.length() < 1) {
            return false;
        }
        // The saved name is passed along, so connect recomputes the device type from it.
        connect(deviceAddress, deviceName);
        return true;
    }

    /**
     * Connect result for the PrinterConnector path. Code 0, or a connector that reports connected
     * anyway, delivers onData. Otherwise onRetry fires unless originOnly is true, which connect
     * sets when the context is a ready BaseBluetoothActivity.
     */
    private void onConnectResult(boolean originOnly, int resultCode) {
        LoadingDialog.cancelTopDialog();
        try {
            if (resultCode == 0) {
                uiCallback.onData(dataType, dataBuffer);
            } else if (printerConnector.isConnected()) {
                uiCallback.onData(dataType, dataBuffer);
            } else {
                if (!originOnly) uiCallback.onRetry();
            }
        } catch (Exception ex) {
            Logger2.error(ex);
        }
    }

    /**
     * Connect result for the printer-manager path; on success the reader's address and name are
     * also stored as the printer, because the same device prints.
     */
    private void onPrinterConnectResult(String deviceAddress, String deviceName, boolean originOnly, boolean connected) {
        Logger2.info("onConnectResultlistener : %s", connected);
        if (connected) {
            PrefsUtils.putString2(context, "printer_address", deviceAddress);
            PrefsUtils.putString2(context, "printer_logical", deviceName);
            uiCallback.onData(dataType, dataBuffer);
        } else if (!originOnly) {
            uiCallback.onRetry();
        }
    }

    /**
     * Raises the library's static timeout to 70 before opening the printer-manager link; the last
     * parameter is the originOnly flag from connect.
     */
    private void connectPrinterCard(String deviceAddress, String deviceName, boolean a4) {
        C1itSettings.timeout = 70;
        this.printerManager.open(deviceAddress, deviceName, connected -> onPrinterConnectResult(deviceAddress, deviceName, a4, connected));
    }

    /**
     * Host reply for requestKeyDownload. outIC_EncKeyData has a fixed layout: 2 + TID 10 + DIK 16
     * + PMK 6 + key 256 + date 6 + template 3 = 299 bytes. The parsed values go to the reader
     * through sendKeyDownloadCommand. originOnly here is the refresh flag computed in
     * requestKeyDownload.
     */
    private void onKeyDownloadResult(boolean originOnly, int resultCode, kr.co.welbenia.lib.VanClient client, WelbeniaSpec spec) {
        DialogHelper.dismissDialog();
        Logger2.info("resultCode : %s ", resultCode);
        if (resultCode == 0) {
            try {
                Logger2.info("KEY DOWNLOAD RESPONSE : %s ", "****");
                // A field shorter than 299 bytes makes a String constructor throw, which lands in
                // the catch and reports a failed receipt.
                byte[] buf = spec.outIC_EncKeyData.getBytes();
                String vanCode = new String(buf, 0, 2);
                String tid = new String(buf, 2, 10);
                String dikn = new String(buf, 12, 16);
                String pmkn = new String(buf, 28, 6);
                String ic_Enc = new String(buf, 34, 256);
                String pmkDate = new String(buf, 290, 6);
                String templateCode = new String(buf, 296, 3);
                // The host's TID becomes the cached CAT id; the reader's 0x6B success reply later
                // saves it as DEFAULT_READER_TID.
                setCatId(new String(tid));
                systemInfoDeviceName = dikn;
                pmkSerial = pmkn;
                this.pmkDate = pmkDate;
                this.templateCode = templateCode;
                Logger2.info("#################################");
                Logger2.info("# KIS KEY DOWNLOAD : %s", String.format("VAN=[%s],TID=[%s],DIKN=[%s],PMKN=[%s],PMKDate=[%s],TPL=[%s],ENC=[%s]", new String(vanCode), new String(tid), systemInfoDeviceName, pmkSerial, this.pmkDate, this.templateCode, "****"));
                Logger2.info("#################################");
                if (this.pmkDate == null) {
                    this.pmkDate = "";
                }
                // Non-digits are stripped before saving, so "25-01-10" would become "250110".
                this.pmkDate = this.pmkDate.replaceAll("\\D+", "");
                // With at least four digits the date is stored and the usage counter reset to "0",
                // restarting the 99000 limit checked after integrity.
                if (this.pmkDate != null && this.pmkDate.length() > 3 && this.pmkDate.trim().length() > 3) {
                    Logger2.info("########### PMKDate : %s", this.pmkDate.trim());
                    try {
                        PrefsUtils.putString2(context, serialNumber + "_PMKDATE", this.pmkDate);
                        PrefsUtils.putString2(context, serialNumber + "_COUNTER", "0");
                    } catch (Exception ex) {
                        Logger2.error(ex);
                    }
                } else {
                    Logger2.info("########### IS REFRESH : %s", originOnly);
                }
                // The untrimmed local values are passed on; sendKeyDownloadCommand trims and
                // re-pads each one.
                sendKeyDownloadCommand(originOnly, dikn, pmkn, ic_Enc, pmkDate, templateCode);
            } catch (Exception ex) {
                ReceiptText receiptText = buildReceipt(spec);
                if (resultCallback != null) {
                    resultCallback.onResult(false, receiptText);
                }
            }
        } else {
            Logger2.info("KIS VAN SOCKET ERROR [resultCode] : %s", resultCode);
            Logger2.info("KIS VAN SOCKET ERROR [outWelbeniaSpec.outReplyCode] : %s", spec.outReplyCode);
            // A socket error without a host message gets a default key-injection failure text
            // before the receipt is built.
            if (spec.outReplyMsg1.length() == 0) {
                spec.outReplyMsg1 = "암호화 KEY 주입 실패";
            }

            ReceiptText receiptText = buildReceipt(spec);
            if (resultCallback != null) {
                resultCallback.onResult(false, receiptText);
            }
        }
    }

    /**
     * Host reply for requestBarcodeCancel; an approval always gets binCode unmasked, with no WCC
     * check.
     */
    private void onBarcodeCancelResult(int resultCode, kr.co.welbenia.lib.VanClient client, WelbeniaSpec spec) {
        DialogHelper.dismissDialog();
        boolean success = false;
        if (resultCode == 0) {
            PrefsUtils.putString2(context, "LAST_REQUEST_JSON", "");
            logResponseSpec(spec);
            if (spec.outAuthNo != null) spec.outAuthNo = spec.outAuthNo.trim();
            if (spec.outAccepterName != null) spec.outAccepterName = spec.outAccepterName.trim();
            if (spec.outReplyMsg1 != null) spec.outReplyMsg1 = spec.outReplyMsg1.trim();
            if (spec.outReplyCode != null && spec.outReplyCode.equalsIgnoreCase("0000")) {
                spec.outReplyMsg2 = binCode;
                success = true;
            }

        } else {
            Logger2.info("KIS VAN SOCKET ERROR : %s", resultCode);
            spec.outReplyCode = String.valueOf(resultCode);
            spec.outReplyMsg1 = SimplePayRequests.getResultMessage(resultCode) + "[" + resultCode + "]";
        }

        ReceiptText receiptText = buildReceipt(spec);
        if (resultCallback != null) {
            resultCallback.onResult(success, receiptText);
        }
    }

    /**
     * Host reply for requestCardCancelWithCatId; same flow, with binCode copied unmasked on
     * approval.
     */
    private void onCardCancelResult(int resultCode, kr.co.welbenia.lib.VanClient client, WelbeniaSpec spec) {
        DialogHelper.dismissDialog();
        boolean success = false;
        if (resultCode == 0) {
            PrefsUtils.putString2(context, "LAST_REQUEST_JSON", "");
            logResponseSpec(spec);
            if (spec.outAuthNo != null) spec.outAuthNo = spec.outAuthNo.trim();
            if (spec.outAccepterName != null) spec.outAccepterName = spec.outAccepterName.trim();
            if (spec.outReplyMsg1 != null) spec.outReplyMsg1 = spec.outReplyMsg1.trim();
            if (spec.outReplyCode != null && spec.outReplyCode.equalsIgnoreCase("0000")) {
                spec.outReplyMsg2 = binCode;
                success = true;
            }
        } else {
            Logger2.info("KIS VAN SOCKET ERROR : %s", resultCode);
            spec.outReplyCode = String.valueOf(resultCode);
            spec.outReplyMsg1 = SimplePayRequests.getResultMessage(resultCode) + "[" + resultCode + "]";
        }

        ReceiptText receiptText = buildReceipt(spec);
        if (resultCallback != null) {
            resultCallback.onResult(success, receiptText);
        }
    }

    /**
     * Host reply for requestCashReceiptCancelWithCatId; same flow as the card cancel.
     */
    private void onCashReceiptCancelResult(int resultCode, kr.co.welbenia.lib.VanClient client, WelbeniaSpec spec) {
        DialogHelper.dismissDialog();
        boolean success = false;
        if (resultCode == 0) {
            logResponseSpec(spec);
            PrefsUtils.putString2(context, "LAST_REQUEST_JSON", "");
            if (spec.outAuthNo != null) spec.outAuthNo = spec.outAuthNo.trim();
            if (spec.outAccepterName != null) spec.outAccepterName = spec.outAccepterName.trim();
            if (spec.outReplyMsg1 != null) spec.outReplyMsg1 = spec.outReplyMsg1.trim();
            if (spec.outReplyCode != null && spec.outReplyCode.equalsIgnoreCase("0000")) {
                spec.outReplyMsg2 = binCode;
                success = true;
            }
        } else {
            Logger2.info("KIS VAN SOCKET ERROR : %s", resultCode);
            spec.outReplyCode = String.valueOf(resultCode);
            spec.outReplyMsg1 = SimplePayRequests.getResultMessage(resultCode) + "[" + resultCode + "]";
        }

        ReceiptText receiptText = buildReceipt(spec);
        if (resultCallback != null) {
            resultCallback.onResult(success, receiptText);
        }
    }

    /**
     * Host reply for requestCashReceiptWithCatId; outReplyMsg1 is not trimmed here, but
     * buildReceipt trims it anyway.
     */
    private void onCashReceiptResult(int resultCode, kr.co.welbenia.lib.VanClient client, WelbeniaSpec spec) {
        DialogHelper.dismissDialog();
        boolean success = false;
        if (resultCode == 0) {
            logResponseSpec(spec);
            PrefsUtils.putString2(context, "LAST_REQUEST_JSON", "");
            if (spec.outAuthNo != null) spec.outAuthNo = spec.outAuthNo.trim();
            if (spec.outAccepterName != null) spec.outAccepterName = spec.outAccepterName.trim();
            if (spec.outReplyCode != null && spec.outReplyCode.equalsIgnoreCase("0000")) {
                spec.outReplyMsg2 = binCode;
                success = true;
            }
        } else {
            Logger2.info("KIS VAN SOCKET ERROR : %s", resultCode);
            spec.outReplyCode = String.valueOf(resultCode);
            spec.outReplyMsg1 = SimplePayRequests.getResultMessage(resultCode) + "[" + resultCode + "]";
        }

        ReceiptText receiptText = buildReceipt(spec);
        if (resultCallback != null) {
            resultCallback.onResult(success, receiptText);
        }
    }

    /**
     * Host reply for requestMembership; keyed-in ("K") requests keep the host's outReplyMsg2.
     */
    private void onMembershipResult(int resultCode, kr.co.welbenia.lib.VanClient client, WelbeniaSpec spec) {
        DialogHelper.dismissDialog();
        boolean success = false;
        if (resultCode == 0) {
            logResponseSpec(spec);
            PrefsUtils.putString2(context, "LAST_REQUEST_JSON", "");
            if (spec.outAuthNo != null) spec.outAuthNo = spec.outAuthNo.trim();
            if (spec.outAccepterName != null) spec.outAccepterName = spec.outAccepterName.trim();
            if (spec.outReplyMsg1 != null) spec.outReplyMsg1 = spec.outReplyMsg1.trim();
            if (spec.outReplyCode != null && spec.outReplyCode.equalsIgnoreCase("0000")) {
                if (!spec.inWCC.equalsIgnoreCase("K")) spec.outReplyMsg2 = binCode;
                success = true;
            }
        } else {
            Logger2.info("KIS VAN SOCKET ERROR : %s", resultCode);
            spec.outReplyCode = String.valueOf(resultCode);
            spec.outReplyMsg1 = SimplePayRequests.getResultMessage(resultCode) + "[" + resultCode + "]";
        }

        ReceiptText receiptText = buildReceipt(spec);
        if (resultCallback != null) {
            resultCallback.onResult(success, receiptText);
        }
    }

    /**
     * Host reply for requestBarcodePayment; approvals get binCode unmasked.
     */
    private void onBarcodePaymentResult(int resultCode, kr.co.welbenia.lib.VanClient client, WelbeniaSpec spec) {
        DialogHelper.dismissDialog();
        boolean success = false;
        if (resultCode == 0) {
            logResponseSpec(spec);
            PrefsUtils.putString2(context, "LAST_REQUEST_JSON", "");
            if (spec.outAuthNo != null) spec.outAuthNo = spec.outAuthNo.trim();
            if (spec.outAccepterName != null) spec.outAccepterName = spec.outAccepterName.trim();
            if (spec.outReplyMsg1 != null) spec.outReplyMsg1 = spec.outReplyMsg1.trim();
            if (spec.outReplyCode != null && spec.outReplyCode.equalsIgnoreCase("0000")) {
                spec.outReplyMsg2 = binCode;
                success = true;
            }
        } else {
            Logger2.info("KIS VAN SOCKET ERROR : %s", resultCode);
            spec.outReplyCode = String.valueOf(resultCode);
            spec.outReplyMsg1 = SimplePayRequests.getResultMessage(resultCode) + "[" + resultCode + "]";
        }

        ReceiptText receiptText = buildReceipt(spec);
        if (resultCallback != null) {
            resultCallback.onResult(success, receiptText);
        }
    }

    /**
     * Host reply for requestCardPaymentWithCatId; an approved chip payment also closes the EMV
     * session on the reader.
     */
    private void onCardPaymentResult(boolean fallback, int resultCode, kr.co.welbenia.lib.VanClient client, WelbeniaSpec spec) {
        DialogHelper.dismissDialog();
        boolean success = false;
        if (resultCode == 0) {
            logResponseSpec(spec);
            PrefsUtils.putString2(context, "LAST_REQUEST_JSON", "");
            if (spec.outAuthNo != null) spec.outAuthNo = spec.outAuthNo.trim();
            if (spec.outAccepterName != null) spec.outAccepterName = spec.outAccepterName.trim();
            if (spec.outReplyMsg1 != null) spec.outReplyMsg1 = spec.outReplyMsg1.trim();
            if (spec.outReplyCode != null && spec.outReplyCode.equalsIgnoreCase("0000")) {
                // The BIN is passed through Util.rightPad with "*" and 6 before it goes on the
                // receipt.
                spec.outReplyMsg2 = kr.co.welbenia.andagent.scr.util.Util.rightPad(binCode.trim(), "*", 6);
                // Only a non-fallback payment sent with WCC "C" gets the EMV-done frame; "S" and
                // fallback payments skip it.
                if (!fallback && "C".equalsIgnoreCase(spec.inWCC)) {
                    sendEmvDone(spec.outEMVData);
                }
                success = true;
            }
        } else {
            Logger2.info("KIS VAN SOCKET ERROR : %s", resultCode);
            spec.outReplyCode = String.valueOf(resultCode);
            spec.outReplyMsg1 = SimplePayRequests.getResultMessage(resultCode) + "[" + resultCode + "]";
        }

        ReceiptText receiptText = buildReceipt(spec);
        if (resultCallback != null) {
            resultCallback.onResult(success, receiptText);
        }
    }

    /**
     * Starts a card read without payment: the wait dialog is posted to the main looper with no
     * delay, so when called on the main thread it appears after this method returns. The reader's
     * 0x6C reply then goes through handleResponsePacket.
     */
    public void requestCardRead(int amount, int tax, int serviceCharge) {
        Logger2.info("금액 : %s | 세금 : %s | 봉사료 : %s", amount, tax, serviceCharge);
        // Marks a read-only request pending; payCard clears it.
        payCardPending = true;
        waitingCardReading = true;
        // totalAmount and the sent total are the same sum, so 10000, 1000 and 500 send 11500.
        int total = totalAmount = amount + tax + serviceCharge;
        String message = context.getString(R.string.readCardPrompt);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogHelper.showDialogInternal(context, message, dialogTimeout, new DialogHelper.DialogCallback() {
                    @Override
                    public void onConfirm() {
                        // Confirm cancels the reader command and reports the -19 message, as in
                        // showProgressMessage.
                        lastErrorCode = -19;
                        cancelDeviceCmd();
                        if (uiCallback != null) {
                            uiCallback.onError(getErrorMessage(lastErrorCode));
                        }
                    }

                    @Override
                    public void onCancel() {
                        DialogHelper.dismissDialog();
                        LoadingDialog.cancelTopDialog();
                    }
                }, true);
            }
        }, 0L);
        // Read-only mode sends mode "1" in the transaction payload.
        cardPayMode = false;
        sendTransaction(false, total);
    }

    /**
     * Aborts a reader command by sending five 0x04 bytes without STX, length or LRC framing;
     * lowering waitingCardReading makes fallbackListener drop the next result.
     */
    public void cancelDeviceCmd() {
        Logger2.info("cancelDeviceCmd");
        waitingCardReading = false;
        DialogHelper.dismissDialog();
        Logger2.info("SENT[sendTransaction] : %s", "0404040404");
        sendPacket("0404040404");
    }

    /**
     * Starts a card read for payment: the same flow as requestCardRead, but the dialog timeout is
     * reset to 20 s, the payload mode is "0", and cancelling the dialog either ends the flow or
     * closes the screen.
     */
    public void payCard(int amount, int tax, int serviceCharge) {
        Log.d("PayDebug", "payCard : " + String.format("금액 : %d, 세금 : %d, 봉사료 : %d", amount, tax, serviceCharge));
        Logger2.info("금액 : %d, 세금 : %d, 봉사료 : %d", amount, tax, serviceCharge);
        payCardPending = false;
        waitingCardReading = true;
        // Same sum as requestCardRead; amounts are ints, so totals above Integer.MAX_VALUE wrap.
        int total = totalAmount = amount + tax + serviceCharge;
        String message = context.getString(R.string.readCardPrompt);
        cardPayMode = true;
        dialogTimeout = timeoutSeconds;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogHelper.showDialogInternal(context, message, dialogTimeout, new DialogHelper.DialogCallback() {
                    @Override
                    public void onConfirm() {
                        lastErrorCode = -19;
                        cancelDeviceCmd();
                        if (uiCallback != null) {
                            uiCallback.onError(getErrorMessage(lastErrorCode));
                        }
                    }

                    @Override
                    public void onCancel() {
                        DialogHelper.dismissDialog();
                        LoadingDialog.cancelTopDialog();
                        // With the reader still connected, cancel ends the flow through onFinish;
                        // otherwise a dialog offers to close the screen, which needs context to be
                        // an Activity.
                        if (isDeviceConnected()) {
                            if (uiCallback != null) {
                                uiCallback.onFinish();
                            }
                        } else {
                            DialogUtils.showDialogIfNotShowing(context, context.getString(R.string.readerNotConnected), "확인",
                                    v -> ((Activity) context).finish(), false).show();
                        }
                    }
                }, true);
            }
        }, 0L);
        // The frame is sent right away while the dialog is still only posted.
        sendTransaction(true, total);
    }

    /**
     * Host request with a caller-supplied transaction code; the reply goes to onBarcodeResult.
     * Unlike the payment requests it records no LAST_REQUEST_JSON, sets no sign mode and does not
     * refresh the request time.
     */
    public void requestCancelByTranCode(String inTranCode, String inSafeCardICData, int amount, String inOrgAuthDate, String inOrgAuthNo,
            String wcc, boolean icCard) {
        if (store == null) {
            Logger2.info("가맹점 정보 없음");
            LoadingDialog.cancelTopDialog();
            return;
        }
        // A new client and spec are created per request, so nothing carries over between host
        // calls.
        kr.co.welbenia.lib.VanClient client = new kr.co.welbenia.lib.VanClient(context);
        WelbeniaSpec spec = new WelbeniaSpec(context);
        byte[] buffer = new byte[4096];
        spec.inSpecType = 1;
        spec.inCatID = String.valueOf(store.getBizNo());
        spec.inDeviceAuthValue = authPrefix + "##KIS-MOBILE1101";
        spec.inTranCode = inTranCode;
        // "S" or "C" stores the card data in the IC or magnetic field depending on icCard; empty,
        // null or "K" sends it as a keyed card number. Any other letter leaves inWCC unset and the
        // data unused.
        if (wcc != null && wcc.length() >= 1 && !"K".equalsIgnoreCase(wcc)) {
            if (wcc.equalsIgnoreCase("S")) {
                spec.inWCC = "S";
                if (icCard) {
                    spec.inSafeCardICData = inSafeCardICData;
                } else {
                    spec.inSafeCardMSData = inSafeCardICData;
                }
            } else if (wcc.equalsIgnoreCase("C")) {
                spec.inWCC = "C";
                if (icCard) {
                    spec.inSafeCardICData = inSafeCardICData;
                } else {
                    spec.inSafeCardMSData = inSafeCardICData;
                }
            }
        } else {
            spec.inWCC = "K";
            spec.inCardNo = inSafeCardICData;
        }
        if (cardMode != null && cardMode.length() >= 2 && !"K".equalsIgnoreCase(wcc)) {
            String mode = cardMode.substring(1, 2);
            if (mode != null && mode.equalsIgnoreCase("M")) {
                spec.inWCC = "S";
            } else {
                spec.inWCC = "S";
            }
        }
        spec.inTotAmt = "" + amount;
        spec.inOrgAuthDate = inOrgAuthDate;
        spec.inOrgAuthNo = inOrgAuthNo;
        logRequestSpec(spec);
        // MakeReqSpec returns the request length or a negative error code; the 4096-byte buffer is
        // the request body.
        int length = spec.MakeReqSpec(buffer);
        // A negative length is a local build error: no host call is made, and the message and code
        // go straight to the result callback.
        if (length < 0) {
            Logger2.info(SimplePayRequests.getResultMessage(length));
            ReceiptText receipt = new ReceiptText();
            receipt.clear();
            receipt.setCashText(SimplePayRequests.getResultMessage(length));
            receipt.setShopName(String.valueOf(length));
            if (resultCallback != null) {
                resultCallback.onResult(false, receipt);
            }
        } else {
            Logger2.info(new String(buffer));
            client.reset();
            client.host = "203.0.113.10";
            client.port = 60100;
            // commandCode 1 is used by every payment-type request here; only requestKeyDownload
            // uses 0.
            client.commandCode = 1;
            client.protocol = 1;
            client.requestData = buffer;
            client.requestLength = length;
            client.merchantKey = "000000";
            Logger2.info("CONNECTING : %s %s", "203.0.113.10", 60100);
            // The 45-second dialog's cancel shows getFailureMessage for this spec; confirm does
            // nothing.
            DialogHelper.showDialog(context, "결제/취소가 진행중입니다.", 45, new DialogHelper.DialogCallback() {
                @Override
                public void onConfirm() {}

                @Override
                public void onCancel() {
                    String failure = getFailureMessage(spec);
                    DialogUtils.showBlockingDialog(context, failure, v -> DialogUtils.dismissDialog());
                }
            });
            // Runs the host exchange and calls back with the result code, the client and the reply
            // spec.
            TerminalStatusRequester.getInstance().requestStatus(client, spec, (code, responseClient, responseSpec) -> onBarcodeResult(spec, code, responseClient, responseSpec));
        }
    }

    /**
     * Registers the discovery receiver once; the flag is set even when registration threw, so a
     * later unregisterReceiver will still try and log the failure.
     */
    public void registerReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.bluetooth.device.action.FOUND");
            filter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
            filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
            filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
            try {
                context.registerReceiver(deviceFoundReceiver, filter);
            } catch (Exception ex) {
                Logger2.error(ex);
            }
        }
        receiverRegistered = true;
    }

    /**
     * Writes straight to bluetoothLink instead of going through sendPacket, so there is no
     * connection check and bluetoothLink must already exist.
     */
    public void checkFirmwareInfo() {
        Logger2.info("checkFirmwareInfo()");
        String body = "022" + ReaderUtils.formatLength("");
        String sendStr = body + ReaderUtils.lrcOfHex(body);
        Logger2.info("SENT[checkFirmwareInfo] : %s", sendStr);
        bluetoothLink.write(ReaderUtils.hexToBytes(sendStr), ReaderUtils.hexToBytes(sendStr).length);
    }

    /**
     * Tears down in order: unregister the receiver, disconnect (which already clears state), drop
     * the key path and UI callback, then clear again. The singleton is not reset, so getInstance
     * returns this object afterwards, and setUiCallback must be called again before reader replies
     * arrive.
     */
    public void destroy() {
        unregisterReceiver();
        disconnect();
        pendingKeyPath = null;
        uiCallback = null;
        clearState();
    }

    /**
     * Sends the battery command with an empty payload and keeps the callback for the 0x39 reply;
     * it returns true even when nothing was sent because the reader is not connected.
     */
    public boolean requestBatteryLevel(BatteryCallback callback) {
        batteryCallback = callback;
        String body = CommandCode.CMD_STX.getCode() + CommandCode.CMD_BATTERY_CHECK.getCode() + ReaderUtils.formatLength("");
        String sendStr = body + ReaderUtils.lrcOfHex(body);
        Logger2.info("SENT[changeReaderBattery] : %s", sendStr);
        sendPacket(sendStr);
        return true;
    }

    /**
     * Barcode cancel (code "D2", WCC "K") sent to the host; the reply goes to
     * onBarcodeCancelResult. It records no LAST_REQUEST_JSON.
     */
    public void requestBarcodeCancel(String barcode, int installment, int amount, int tax, int serviceCharge, String orgAuthNo, String orgAuthDate) {
        if (store == null) {
            Logger2.info("가맹점 정보 없음");
            LoadingDialog.cancelTopDialog();
            return;
        }
        Logger2.info("[BLE], [data : %s],\n [할부거래 : %d], [금액 : %s], [세금 : %s], [봉사료 : %s], [원승인번호 : %s], [원승인일자 : %s]",
                barcode, installment, amount, tax, serviceCharge, orgAuthNo, orgAuthDate);
        int total = amount + tax + serviceCharge;
        kr.co.welbenia.lib.VanClient client = new kr.co.welbenia.lib.VanClient(context);
        WelbeniaSpec spec = new WelbeniaSpec(context);
        byte[] buffer = new byte[4096];
        spec.inSpecType = 1;
        spec.inCatID = String.valueOf(store.getBizNo());
        spec.inTranCode = "D2";
        spec.inWCC = "K";
        spec.inSafeCardICData = "";
        // The first 16 barcode characters plus "=8911" become the card number, so a barcode
        // shorter than 16 characters throws here.
        Logger2.info("Welbenia.inCardNo : %s", spec.inCardNo = barcode.substring(0, 16) + "=8911");
        spec.inDeviceAuthValue = authPrefix + "##KIS-MOBILE1101";
        // Installments below 2 go out as 0, so 1 and 0 both mean a single payment; the value is
        // padded to two characters.
        spec.inInstallment = HexUtils.padLeft("" + (installment < 2 ? 0 : installment), 2);
        spec.inTotAmt = "" + total;
        spec.inSvcAmt = "" + serviceCharge;
        spec.inVatAmt = "" + tax;
        spec.inOrgAuthNo = "" + orgAuthNo;
        spec.inOrgAuthDate = "" + orgAuthDate;
        logRequestSpec(spec);
        int length = spec.MakeReqSpec(buffer);
        // pendingKeyPath selects the signing mode: null means mode 1 with no encrypted data,
        // otherwise mode 4 with the file at that Uri's path supplying encryptedLength.
        String keyPath = this.pendingKeyPath;
        if (keyPath == null) {
            client.signMode = 1;
            client.encryptedLength = 0;
        } else {
            client.signMode = 4;
            client.serviceKey = keyPath;
            client.encryptedLength = (int) new File(Uri.parse(this.pendingKeyPath).getPath()).length();
        }
        if (length < 0) {
            Logger2.info(SimplePayRequests.getResultMessage(length));
            ReceiptText receipt = new ReceiptText();
            receipt.clear();
            receipt.setCashText(SimplePayRequests.getResultMessage(length));
            receipt.setShopName(String.valueOf(length));
            if (resultCallback != null) {
                resultCallback.onResult(false, receipt);
            }
        } else {
            Logger2.info(new String(buffer));
            client.host = "203.0.113.10";
            client.port = 60100;
            client.commandCode = 1;
            client.protocol = 1;
            client.requestData = buffer;
            client.requestLength = length;
            client.merchantKey = "000000";
            Logger2.info("CONNECTING : %s %s", "203.0.113.10", 60100);
            DialogHelper.showDialog(context, "결제/취소가 진행중입니다.", 45, new DialogHelper.DialogCallback() {
                @Override
                public void onConfirm() {}

                @Override
                public void onCancel() {
                    String failure = getFailureMessage(spec);
                    DialogUtils.showBlockingDialog(context, failure, v -> DialogUtils.dismissDialog());
                }
            });
            // The request time is refreshed before sending so getShortDate matches this request.
            updateRequestTime();
            TerminalStatusRequester.getInstance().requestStatus(client, spec, (code, responseClient, responseSpec) -> onBarcodeCancelResult(code, responseClient, responseSpec));
        }
    }

    /**
     * Maps the saved device name to a link type by substring, first match wins; with no saved name
     * the default string lands on 1000.
     */
    public int getDeviceType() {
        String deviceName = PrefsUtils.getString2(context, "device_name", "BTR1000");
        // Names matching none of the listed strings also give 1000 and use the PrinterConnector
        // link.
        if (!deviceName.contains("BTR1000") && !deviceName.contains("BTR1100")) {
            if (deviceName.contains("BTR2000")) {
                return 2000;
            }
            if (deviceName.contains("BTPR")) {
                return 2001;
            }
            if (!deviceName.contains("C1IT") && !deviceName.contains("KISCBP")) {
                return 1000;
            }
            // The two printer-manager names give 3100 when the name contains '+', else 3000.
            return deviceName.indexOf('+') == -1 ? 3000 : 3100;
        }
        return 1000;
    }

    /**
     * Sums amount, tax and service charge and uses the store's business number as the CAT id.
     */
    public void requestCardCancel(boolean fallback, String cardData, int installment, int amount, int tax, int serviceCharge, String orgAuthNo, String orgAuthDate) {
        requestCardCancelWithCatId(String.valueOf(store.getBizNo()), fallback, cardData, installment, amount + tax + serviceCharge, tax, serviceCharge, orgAuthNo, orgAuthDate);
    }

    /**
     * Card cancel (code "D2") with an explicit CAT id; the reply goes to onCardCancelResult. Card
     * data and card mode must come from the same read that is being cancelled.
     */
    public void requestCardCancelWithCatId(String inCatID, boolean fallback, String inSafeCardICData, int installment, int total, int tax, int serviceCharge,
            String inOrgAuthNo, String inOrgAuthDate) {
        if (store == null) {
            Logger2.info("가맹점 정보 없음");
            LoadingDialog.cancelTopDialog();
            return;
        }
        kr.co.welbenia.lib.VanClient client = new kr.co.welbenia.lib.VanClient(context);
        WelbeniaSpec spec = new WelbeniaSpec(context);
        byte[] buffer = new byte[4096];
        spec.inSpecType = 1;
        spec.inCatID = inCatID;
        spec.inTranCode = "D2";
        // Fallback cancels use WCC "F"; chip cancels use "C", or "S" when the stored card mode's
        // second character is "M".
        spec.inWCC = fallback ? "F" : "C";
        if (!fallback) {
            String mode = cardMode;
            if (mode != null && mode.length() >= 2) {
                String modeFlag = cardMode.substring(1, 2);
                if (modeFlag != null && modeFlag.equalsIgnoreCase("M")) {
                    spec.inWCC = "S";
                }
            }
        }
        spec.inDeviceAuthValue = authPrefix + "##KIS-MOBILE1101";
        // Fallback card data goes into the magnetic field, chip data into the IC field.
        if (!fallback) {
            spec.inSafeCardICData = inSafeCardICData;
        } else {
            spec.inSafeCardMSData = inSafeCardICData;
        }
        spec.inInstallment = HexUtils.padLeft("" + (installment < 2 ? 0 : installment), 2);
        spec.inTotAmt = "" + total;
        spec.inSvcAmt = "" + serviceCharge;
        spec.inVatAmt = "" + tax;
        // An original approval number that is not 8 characters long goes through Util.rightPad
        // with a space and 8.
        if (inOrgAuthNo.length() != 8) {
            spec.inOrgAuthNo = kr.co.welbenia.andagent.scr.util.Util.rightPad(inOrgAuthNo, " ", 8);
        } else {
            spec.inOrgAuthNo = inOrgAuthNo;
        }
        Logger2.info("승인번호 : %s", spec.inOrgAuthNo);
        spec.inOrgAuthDate = inOrgAuthDate;
        logRequestSpec(spec);
        int length = spec.MakeReqSpec(buffer);
        if (length < 0) {
            Logger2.info(SimplePayRequests.getResultMessage(length));
            ReceiptText receipt = new ReceiptText();
            receipt.clear();
            receipt.setCashText(SimplePayRequests.getResultMessage(length));
            receipt.setShopName(String.valueOf(length));
            if (resultCallback != null) {
                resultCallback.onResult(false, receipt);
            }
        } else {
            Logger2.info("요청전문 : %s", new String(buffer));
            client.reset();
            client.host = "203.0.113.10";
            client.port = 60100;
            client.commandCode = 1;
            client.protocol = 1;
            client.requestData = buffer;
            client.requestLength = length;
            client.merchantKey = "000000";
            String keyPath = this.pendingKeyPath;
            if (keyPath == null) {
                client.signMode = 1;
                client.encryptedLength = 0;
            } else {
                client.signMode = 4;
                client.serviceKey = keyPath;
                client.encryptedLength = (int) new File(Uri.parse(this.pendingKeyPath).getPath()).length();
            }
            Logger2.info("CONNECTING : %s %s", client.host, client.port);
            DialogHelper.showDialog(context, "결제/취소가 진행중입니다.", 45, new DialogHelper.DialogCallback() {
                @Override
                public void onConfirm() {}

                @Override
                public void onCancel() {
                    String failure = getFailureMessage(spec);
                    DialogUtils.showBlockingDialog(context, failure, v -> DialogUtils.dismissDialog());
                }
            });
            // Unlike the payment paths, no LAST_REQUEST_JSON record is written for cancels.
            updateRequestTime();
            TerminalStatusRequester.getInstance().requestStatus(client, spec, (code, responseClient, responseSpec) -> onCardCancelResult(code, responseClient, responseSpec));
        }
    }

    /**
     * Resets reader session state: authentication and key flags false, initialKeyRequired true,
     * identity strings and card fields "", and every key and challenge array zero-filled. catId,
     * pmkSerial, randomNumber, pmkDate, readerReady, store and errorMessage are left untouched.
     */
    public void clearState() {
        keyDownloaded = false;
        keySynced = false;
        systemInfoReceived = false;
        integrityPassed = false;
        mutualAuthPassed = false;
        // The identity strings are set to null and then to "" below, so after this method they
        // hold "".
        deviceId = null;
        serialNumber = null;
        firmwareVersion = null;
        modelName = null;
        systemInfoDeviceName = null;
        initialKeyRequired = true;
        fallbackActive = false;
        // The loop repeats the same assignments three times; the end state is all fields "".
        for (int i = 0; i < 3; i++) {
            configData = "";
            chipData = "";
            sessionKey = "";
            terminalTag = "";
            cardTypeCode = "";
            fallbackCode = "";
            merchantCode = "";
            binCode = "";
            authPrefix = "";
            cardMode = "";
        }
        deviceId = "";
        serialNumber = "";
        firmwareVersion = "";
        modelName = "";
        systemInfoDeviceName = "";
        // Zero-fills every mutual-auth array three times; the arrays keep their sizes, so the next
        // handshake can reuse them.
        for (int i = 0; i < 3; i++) {
            HexUtils.fillBytes(rndP1, (byte) 0, rndP1.length);
            HexUtils.fillBytes(rndP2, (byte) 0, rndP2.length);
            HexUtils.fillBytes(rndR1, (byte) 0, rndR1.length);
            HexUtils.fillBytes(rndR2, (byte) 0, rndR2.length);
            HexUtils.fillBytes(msk, (byte) 0, msk.length);
            HexUtils.fillBytes(ask, (byte) 0, ask.length);
            HexUtils.fillBytes(encryptedF2, (byte) 0, encryptedF2.length);
            HexUtils.fillBytes(encryptedF3, (byte) 0, encryptedF3.length);
        }
        // Only a request to the garbage collector; it does not guarantee collection.
        System.gc();
    }

    /**
     * Sums amount, tax and service charge and uses the store's business number as the CAT id.
     */
    public void requestCashReceiptCancel(boolean msr, String cardData, boolean personalUse, String cardNo, int amount, int tax, int serviceCharge,
            String orgAuthNo, String orgAuthDate, String extra) {
        requestCashReceiptCancelWithCatId(String.valueOf(store.getBizNo()), msr, cardData, personalUse, cardNo, amount + tax + serviceCharge, tax, serviceCharge, orgAuthNo, orgAuthDate, extra);
    }

    /**
     * Replaces the context used for dialogs and preferences from now on, then connects.
     */
    public void connectWithContext(Context context, String deviceAddress, String deviceName) {
        this.context = context;
        connect(deviceAddress, deviceName);
    }

    /**
     * Cash-receipt cancel (code "H2", cancel type "1") with an explicit CAT id; the reply goes to
     * onCashReceiptCancelResult.
     */
    public void requestCashReceiptCancelWithCatId(String inCatID, boolean msr, String inSafeCardICData, boolean personalUse, String inCardNo, int total, int tax,
            int serviceCharge, String inOrgAuthNo, String inOrgAuthDate, String extra) {
        if (store == null) {
            Logger2.info("가맹점 정보 없음");
            LoadingDialog.cancelTopDialog();
            return;
        }
        kr.co.welbenia.lib.VanClient client = new kr.co.welbenia.lib.VanClient(context);
        WelbeniaSpec spec = new WelbeniaSpec(context);
        byte[] buffer = new byte[4096];
        spec.inSpecType = 1;
        spec.inCatID = inCatID;
        // WCC starts as "S" for magnetic or "C" for chip; empty card data makes it "K".
        spec.inTranCode = "H2";
        spec.inWCC = msr ? "S" : "C";
        // The card-mode check that follows runs for every non-magnetic request, after this
        // empty-data check.
        if (inSafeCardICData == null || inSafeCardICData.length() < 1) {
            spec.inWCC = "K";
        }
        if (!msr) {
            String mode = cardMode;
            if (mode != null && mode.length() >= 2) {
                String modeFlag = cardMode.substring(1, 2);
                if (modeFlag != null && modeFlag.equalsIgnoreCase("M")) {
                    spec.inWCC = "S";
                }
            }
        }
        spec.inDeviceAuthValue = authPrefix + "##KIS-MOBILE1101";
        // Card data is attached only when the WCC is not "K"; the card number field is set in
        // every case.
        if (!spec.inWCC.equals("K")) {
            if (!msr) {
                spec.inSafeCardICData = inSafeCardICData;
            } else {
                spec.inSafeCardMSData = inSafeCardICData;
            }
        }
        spec.inCardNo = inCardNo;
        // A personal receipt sends cash auth type "00", any other "01".
        if (personalUse) {
            spec.inCashAuthType = "00";
        } else {
            spec.inCashAuthType = "01";
        }
        spec.inTotAmt = "" + total;
        spec.inSvcAmt = "" + serviceCharge;
        spec.inVatAmt = "" + tax;
        spec.inOrgAuthDate = inOrgAuthDate;
        spec.inOrgAuthNo = inOrgAuthNo;
        spec.inCashCancelType = "1";
        logRequestSpec(spec);
        int length = spec.MakeReqSpec(buffer);
        if (length < 0) {
            Logger2.info(SimplePayRequests.getResultMessage(length));
            ReceiptText receipt = new ReceiptText();
            receipt.clear();
            receipt.setCashText(SimplePayRequests.getResultMessage(length));
            receipt.setShopName(String.valueOf(length));
            if (resultCallback != null) {
                resultCallback.onResult(false, receipt);
            }
        } else {
            Logger2.info(new String(buffer));
            client.reset();
            client.host = "203.0.113.10";
            client.port = 60100;
            client.commandCode = 1;
            client.protocol = 1;
            client.requestData = buffer;
            client.requestLength = length;
            client.merchantKey = "000000";
            Logger2.info("CONNECTING : %s %s", "203.0.113.10", 60100);
            // The spec is logged a second time just before sending.
            logRequestSpec(spec);
            DialogHelper.showDialog(context, "결제/취소가 진행중입니다.", 45, new DialogHelper.DialogCallback() {
                @Override
                public void onConfirm() {}

                @Override
                public void onCancel() {
                    String failure = getFailureMessage(spec);
                    DialogUtils.showBlockingDialog(context, failure, v -> DialogUtils.dismissDialog());
                }
            });
            updateRequestTime();
            TerminalStatusRequester.getInstance().requestStatus(client, spec, (code, responseClient, responseSpec) -> onCashReceiptCancelResult(code, responseClient, responseSpec));
        }
    }

    /**
     * Saves the address and name, then opens the link for the device type: BluetoothLink with
     * mainHandler, the printer-manager link on the main thread, or the PrinterConnector. Results
     * arrive through the handler or the connect callbacks; nothing is returned.
     */
    public void connect(String deviceAddress, String deviceName) {
        int type = getDeviceType();
        // An open loading dialog is closed first so the connect dialog replaces it.
        if (LoadingDialog.hasActiveDialogs()) {
            LoadingDialog.cancelTopDialog();
        }
        // A second connect to the address already connected only shows a toast; this check uses
        // the type of the previously saved device.
        if (isDeviceConnected() && deviceAddress.equals(PrefsUtils.getString2(context, "device_address", ""))) {
            Toast.makeText(context, "이미 연결된 리더기 입니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean silent = true;
        // Only the printer-manager types get a cancelable dialog, whose cancel asks the UI to
        // retry.
        if (type != 3000 && type != 3100) {
            LoadingDialog.showReplacing(context, context.getString(R.string.connectingReader));
        } else {
            LoadingDialog.showCancelable(context, context.getString(R.string.connectingReader), true, dialog -> onDialogCancel(dialog));
        }
        // Set before the address check, so an empty address still marks a connect as requested.
        connectRequested = true;
        if (deviceAddress != null && deviceAddress.length() > 0) {
            PrefsUtils.putString2(context, "device_address", deviceAddress);
            PrefsUtils.putString2(context, "device_name", deviceName);
            type = getDeviceType(); // the link follows the reader being connected, not the last one
            // modelCode is 1 for names with the type-2000 model string, with or without a hyphen,
            // else 0; BluetoothLink gets it with the address.
            int modelCode;
            if (!deviceName.contains("BTR2000") && !deviceName.contains("BTR-2000")) {
                modelCode = 0;
            } else {
                modelCode = 1;
            }
            // silent stays true only for a ready BaseBluetoothActivity; it becomes originOnly and
            // suppresses onRetry on failure.
            if (!(context instanceof BaseBluetoothActivity) || !((BaseBluetoothActivity) context).isReady()) {
                silent = false;
            }
            // Types 2000, 2001 and every type not matched below use BluetoothLink; both branches
            // reuse one lazily created instance.
            if (type != 1000 && type != 1100) {
                if (type != 3000 && type != 3100) {
                    if (type != 2000 && type != 2001) {
                        if (bluetoothLink == null) {
                            bluetoothLink = new BluetoothLink(context.getApplicationContext());
                        }
                        bluetoothLink.connect(deviceAddress, modelCode, mainHandler);
                    } else {
                        Logger2.info("OKPOS 리더기 연결 시도");
                        if (bluetoothLink == null) {
                            bluetoothLink = new BluetoothLink(context.getApplicationContext());
                        }
                        bluetoothLink.connect(deviceAddress, modelCode, mainHandler);
                    }
                } else {
                    Logger2.info("C1IT 리더기 연결 시도");
                    // The printer-manager link is opened on the main looper through
                    // connectPrinterCard.
                    printerManager = BluetoothPrinterManager.getInstance(context.getApplicationContext());
                    boolean originOnly = silent;
                    new Handler(Looper.getMainLooper()).post(() -> connectPrinterCard(deviceAddress, deviceName, originOnly));
                }
            } else {
                Logger2.info("아나스타시스 리더기 연결 시도");
                if (printerConnector == null) {
                    printerConnector = PrinterConnector.getInstance(context.getApplicationContext(), deviceSearchListener);
                }
                // When the printer preferences point at a device that is also a reader, they are
                // cleared so the PrinterConnector reader is not mistaken for the printer.
                if (PrefsUtils.getString2(context, "printer_logical", "").contains("BTPR") || PrefsUtils.getString2(context, "printer_logical", "").contains("C1IT")) {
                    PrefsUtils.putString2(context, "printer_address", "");
                    PrefsUtils.putString2(context, "printer_logical", "");
                }
                boolean originOnly = silent;
                // The result code goes to onConnectResult together with the silent flag.
                ValueRequester.getInstance().request(printerConnector, deviceAddress, resultCode -> onConnectResult(originOnly, resultCode));
            }
        } else {
            // An empty address only closes the dialog; no link is opened.
            LoadingDialog.cancelTopDialog();
        }
    }

    /**
     * Sums amount, tax and service charge and uses the store's business number as the CAT id.
     */
    public void requestCashReceipt(boolean msr, String cardData, boolean personalUse, String cardNo, int amount, int tax, int serviceCharge) {
        requestCashReceiptWithCatId(String.valueOf(store.getBizNo()), msr, cardData, personalUse, cardNo, amount + tax + serviceCharge, tax, serviceCharge);
    }

    /**
     * Closes the link for the current device type, logs any error, then always clears state and
     * returns true. isDeviceConnected may itself create or re-fetch the link objects.
     */
    public boolean disconnect() {
        connectRequested = false;
        try {
            if (isDeviceConnected()) {
                int type = getDeviceType();
                if (type != 1000 && type != 1100) {
                    if (type != 2001 && type != 2000) {
                        if (type != 3000 && type != 3100) {
                            printerConnector.disconnect();
                        } else {
                            printerManager.close();
                        }
                    } else if (BluetoothLink.getState() == 3) {
                        bluetoothLink.disconnect(getDeviceModelCode());
                    }
                } else {
                    printerConnector.disconnect();
                }
            }
        } catch (Exception ex) {
            Logger2.error(ex);
        }
        // State is cleared even when the close threw, so a reconnect always restarts the setup
        // chain.
        clearState();
        return true;
    }

    /**
     * Cash-receipt request (code "H1") with an explicit CAT id; the reply goes to
     * onCashReceiptResult. The WCC and card-data rules match the cancel.
     */
    public void requestCashReceiptWithCatId(String inCatID, boolean msr, String inSafeCardICData, boolean personalUse, String inCardNo, int total, int tax,
            int serviceCharge) {
        if (store == null) {
            Logger2.info("가맹점 정보 없음");
            LoadingDialog.cancelTopDialog();
            return;
        }
        kr.co.welbenia.lib.VanClient client = new kr.co.welbenia.lib.VanClient(context);
        WelbeniaSpec spec = new WelbeniaSpec(context);
        byte[] buffer = new byte[4096];
        // This log runs before the host fields are assigned, so it shows the client's initial
        // values.
        Logger2.info("CONNECTING : " + client.host + " " + client.port);
        spec.inSpecType = 1;
        spec.inCatID = inCatID;
        spec.inTranCode = "H1";
        spec.inWCC = msr ? "S" : "C";
        if (inSafeCardICData == null || inSafeCardICData.length() < 1) {
            spec.inWCC = "K";
        }
        if (!msr) {
            String mode = cardMode;
            if (mode != null && mode.length() >= 2) {
                String modeFlag = cardMode.substring(1, 2);
                if (modeFlag != null && modeFlag.equalsIgnoreCase("M")) {
                    spec.inWCC = "S";
                }
            }
        }
        spec.inDeviceAuthValue = authPrefix + "##KIS-MOBILE1101";
        if (!spec.inWCC.equals("K")) {
            if (!msr) {
                spec.inSafeCardICData = inSafeCardICData;
            } else {
                spec.inSafeCardMSData = inSafeCardICData;
            }
        }
        spec.inCardNo = inCardNo;
        if (personalUse) {
            spec.inCashAuthType = "00";
        } else {
            spec.inCashAuthType = "01";
        }
        spec.inTotAmt = "" + total;
        spec.inSvcAmt = "" + serviceCharge;
        spec.inVatAmt = "" + tax;
        logRequestSpec(spec);
        int length = spec.MakeReqSpec(buffer);
        if (length < 0) {
            Logger2.info(SimplePayRequests.getResultMessage(length));
            ReceiptText receipt = new ReceiptText();
            receipt.clear();
            receipt.setCashText(SimplePayRequests.getResultMessage(length));
            receipt.setShopName(String.valueOf(length));
            if (resultCallback != null) {
                resultCallback.onResult(false, receipt);
            }
        } else {
            Logger2.info(new String(buffer));
            client.reset();
            client.host = "203.0.113.10";
            client.port = 60100;
            client.requestData = buffer;
            client.requestLength = length;
            client.merchantKey = "000000";
            client.commandCode = 1;
            client.protocol = 1;
            Logger2.info("CONNECTING : %s %s", "203.0.113.10", 60100);
            // Refreshed before the record is built so DATETIME holds this request's time.
            updateRequestTime();
            // The stored record lists the cash-auth id under AUTHID instead of CARDNO;
            // showPendingTransactions reads only TYPE, AMOUNT, CATID, BIN and DATETIME.
            HashMap<String, String> map = new HashMap<>();
            map.put("TYPE", "RECEIPT");
            map.put("AUTHID", spec.inCardNo);
            map.put("BIN", binCode);
            map.put("AMOUNT", "" + spec.inTotAmt);
            map.put("DATETIME", dateTime);
            map.put("CATID", spec.inCatID);
            JSONObject jsonObject = new JSONObject(map);
            // Written before the host call and cleared only by a reply with result code 0, so an
            // interrupted request stays listed.
            PrefsUtils.putString2(context, "LAST_REQUEST_JSON", jsonObject.toString());
            DialogHelper.showDialog(context, "결제/취소가 진행중입니다.", 45, new DialogHelper.DialogCallback() {
                @Override
                public void onConfirm() {}

                @Override
                public void onCancel() {
                    String failure = getFailureMessage(spec);
                    DialogUtils.showBlockingDialog(context, failure, v -> DialogUtils.dismissDialog());
                }
            });
            TerminalStatusRequester.getInstance().requestStatus(client, spec, (code, responseClient, responseSpec) -> onCashReceiptResult(code, responseClient, responseSpec));
        }
    }

    /**
     * Asks the host for new reader keys using the key-sync values (device id, DIK serial, PMK
     * serial, random number); the reply goes to onKeyDownloadResult. A prior successful key sync
     * is required.
     */
    public void requestKeyDownload() {
        LoadingDialog.cancelTopDialog();
        if (store == null) {
            Logger2.info("가맹점 정보 없음");
            return;
        }
        kr.co.welbenia.lib.VanClient client = new kr.co.welbenia.lib.VanClient(context);
        WelbeniaSpec spec = new WelbeniaSpec(context);
        byte[] buffer = new byte[4096];
        String serial = pmkSerial;
        // refresh is true when a PMK serial is present; it chooses the download type code here and
        // the "2" mode byte in sendKeyDownloadCommand.
        boolean refresh = serial != null && serial.trim().length() >= 1;
        spec.inSpecType = 0;
        spec.inTranCode = "KD";
        spec.inCatID = String.valueOf(store.getBizNo());
        String serial2 = pmkSerial;
        // One of two type codes, picked by whether the reader already reported a PMK serial.
        spec.inIC_KeyDownGubun = serial2 != null && serial2.trim().length() >= 1 ? "0400" : "0200";
        spec.inVanId = "09";
        spec.inIC_DeviceId = deviceId;
        spec.inDIKSerialNo = systemInfoDeviceName;
        spec.inPMKSerialNo = pmkSerial;
        spec.inIC_RandomNo = randomNumber;
        logRequestSpec(spec);
        updateRequestTime();
        // The request time is refreshed before MakeReqSpec, so getShortDate matches this download.
        int length = spec.MakeReqSpec(buffer);
        Logger2.info(new String(buffer));
        if (length < 0) {
            Logger2.info(SimplePayRequests.getResultMessage(length));
            ReceiptText receipt = new ReceiptText();
            receipt.clear();
            receipt.setCashText(SimplePayRequests.getResultMessage(length));
            receipt.setShopName(String.valueOf(length));
            if (resultCallback != null) {
                resultCallback.onResult(false, receipt);
            }
        } else {
            Logger2.info(new String(buffer));
            client.reset();
            client.host = "203.0.113.10";
            client.port = 60100;
            client.merchantKey = "000000";
            // Key download uses command code 0 and sets no sign mode.
            client.commandCode = 0;
            client.protocol = 1;
            client.requestData = buffer;
            client.requestLength = length;
            Logger2.info("CONNECTING : " + client.host + " " + client.port);
            Logger2.info("welbeniaSpec.inDIKSerialNo : %s", spec.inDIKSerialNo);
            String dikSerial = spec.inDIKSerialNo;
            Logger2.info("welbeniaSpec.inDIKSerialNo.substring(welbeniaSpec.inDIKSerialNo.length()-2 : %s", dikSerial.substring(dikSerial.length() - 2));
            String dikSerial2 = spec.inDIKSerialNo;
            // A DIK serial ending in "20" stops the download before any host call and reports a
            // failed receipt with code "9999". The serial must be at least two characters, or the
            // substring throws.
            if ("20".equals(dikSerial2.substring(dikSerial2.length() - 2))) {
                ReceiptText receipt = new ReceiptText();
                receipt.setShopName("9999");
                receipt.setCashText("암호화 키 다운로드 실패\n[키 주입 20회 초과]");
                if (resultCallback != null) {
                    resultCallback.onResult(false, receipt);
                }
            } else {
                DialogHelper.showDialog(context, "키 다운로드 중...", timeoutSeconds, new DialogHelper.DialogCallback() {
                    @Override
                    public void onConfirm() {}

                    @Override
                    public void onCancel() {
                        DialogHelper.dismissDialog();
                    }
                });
                // The refresh flag is captured now, so later changes to pmkSerial do not affect
                // how the reply is written to the reader.
                KeyDownRequester.getInstance().requestKeyDown(client, spec, (code, responseClient, responseSpec) -> onKeyDownloadResult(refresh, code, responseClient, responseSpec));
            }
        }
    }

    /**
     * Membership request with a caller-supplied transaction code; the WCC and card-data rules
     * match requestCancelByTranCode, and the reply goes to onMembershipResult.
     */
    public void requestMembership(String inTranCode, String inSafeCardICData, int amount, String wcc, boolean icCard) {
        if (store == null) {
            Logger2.info("가맹점 정보 없음");
            LoadingDialog.cancelTopDialog();
            return;
        }
        kr.co.welbenia.lib.VanClient client = new kr.co.welbenia.lib.VanClient(context);
        WelbeniaSpec spec = new WelbeniaSpec(context);
        byte[] buffer = new byte[4096];
        spec.inSpecType = 1;
        spec.inCatID = String.valueOf(store.getBizNo());
        spec.inDeviceAuthValue = authPrefix + "##KIS-MOBILE1101";
        spec.inTranCode = inTranCode;
        // "S" or "C" attaches the data as IC or magnetic depending on icCard; empty or "K" sends
        // it as the card number.
        if (wcc != null && wcc.length() >= 1 && !"K".equalsIgnoreCase(wcc)) {
            if (wcc.equalsIgnoreCase("S")) {
                spec.inWCC = "S";
                if (icCard) {
                    spec.inSafeCardICData = inSafeCardICData;
                } else {
                    spec.inSafeCardMSData = inSafeCardICData;
                }
            } else if (wcc.equalsIgnoreCase("C")) {
                spec.inWCC = "C";
                if (icCard) {
                    spec.inSafeCardICData = inSafeCardICData;
                } else {
                    spec.inSafeCardMSData = inSafeCardICData;
                }
            }
        } else {
            // Keyed requests also skip the card-mode check that follows.
            spec.inWCC = "K";
            spec.inCardNo = inSafeCardICData;
        }
        if (!"K".equalsIgnoreCase(wcc)) {
            String mode = cardMode;
            if (mode != null && mode.length() >= 2) {
                String modeFlag = cardMode.substring(1, 2);
                if (modeFlag != null && modeFlag.equalsIgnoreCase("M")) {
                    spec.inWCC = "S";
                } else {
                    spec.inWCC = "S";
                }
            }
        }
        // The amount is sent as given, without adding tax or service charge.
        spec.inTotAmt = "" + amount;
        logRequestSpec(spec);
        int length = spec.MakeReqSpec(buffer);
        if (length < 0) {
            Logger2.info(SimplePayRequests.getResultMessage(length));
            ReceiptText receipt = new ReceiptText();
            receipt.clear();
            receipt.setCashText(SimplePayRequests.getResultMessage(length));
            receipt.setShopName(String.valueOf(length));
            if (resultCallback != null) {
                resultCallback.onResult(false, receipt);
            }
        } else {
            Logger2.info(new String(buffer));
            client.reset();
            client.host = "203.0.113.10";
            client.port = 60100;
            client.commandCode = 1;
            client.protocol = 1;
            client.requestData = buffer;
            client.requestLength = length;
            client.merchantKey = "000000";
            Logger2.info("CONNECTING : %s %s", "203.0.113.10", 60100);
            updateRequestTime();
            HashMap<String, String> map = new HashMap<>();
            // The record is tagged MEMBERSHIP and carries the card number.
            map.put("TYPE", "MEMBERSHIP");
            map.put("BIN", binCode);
            map.put("CARDNO", spec.inCardNo);
            map.put("AMOUNT", "" + spec.inTotAmt);
            map.put("DATETIME", dateTime);
            map.put("CATID", spec.inCatID);
            JSONObject jsonObject = new JSONObject(map);
            PrefsUtils.putString2(context, "LAST_REQUEST_JSON", jsonObject.toString());
            DialogHelper.showDialog(context, "결제/취소가 진행중입니다.", 45, new DialogHelper.DialogCallback() {
                @Override
                public void onConfirm() {}

                @Override
                public void onCancel() {
                    String failure = getFailureMessage(spec);
                    DialogUtils.showBlockingDialog(context, failure, v -> DialogUtils.dismissDialog());
                }
            });
            TerminalStatusRequester.getInstance().requestStatus(client, spec, (code, responseClient, responseSpec) -> onMembershipResult(code, responseClient, responseSpec));
        }
    }

    /**
     * Returns the path set by setPendingKeyPath, or null.
     */
    public String getPendingKeyPath() {
        return pendingKeyPath;
    }

    /**
     * Sums amount, tax and service charge and uses the store's business number as the CAT id.
     */
    public void requestCardPayment(boolean fallback, String cardData, int installment, int amount, int tax, int serviceCharge) {
        requestCardPaymentWithCatId(String.valueOf(store.getBizNo()), fallback, cardData, installment, amount + tax + serviceCharge, tax, serviceCharge);
    }

    /**
     * Barcode payment (code "D1", WCC "K"); returns false only when store is null, and true even
     * when the request could not be built, since that failure goes to the result callback.
     */
    public boolean requestBarcodePayment(String barcode, int installment, int amount, int tax, int serviceCharge) {
        Logger2.info("[requestPayBarcode], [data : %s],\n [할부거래 : %d], [금액 : %s], [세금 : %s], [봉사료 : %s]",
                barcode, installment, amount, tax, serviceCharge);
        if (store == null) {
            Logger2.info("가맹점 정보 없음");
            return false;
        }
        kr.co.welbenia.lib.VanClient client = new kr.co.welbenia.lib.VanClient(context);
        WelbeniaSpec spec = new WelbeniaSpec(context);
        byte[] buffer = new byte[4096];
        int total = amount + tax + serviceCharge;
        spec.inSpecType = 1;
        spec.inCatID = String.valueOf(store.getBizNo());
        spec.inTranCode = "D1";
        spec.inWCC = "K";
        spec.inSafeCardICData = "";
        // As in the barcode cancel, the first 16 characters plus "=8911" form the card number, so
        // shorter barcodes throw.
        Logger2.info("Welbenia.inCardNo : %s", spec.inCardNo = barcode.substring(0, 16) + "=8911");
        spec.inDeviceAuthValue = authPrefix + "##KIS-MOBILE1101";
        spec.inInstallment = HexUtils.padLeft("" + (installment < 2 ? 0 : installment), 2);
        spec.inTotAmt = "" + total;
        spec.inSvcAmt = "" + serviceCharge;
        spec.inVatAmt = "" + tax;
        logRequestSpec(spec);
        int length = spec.MakeReqSpec(buffer);
        if (length < 0) {
            Logger2.info(SimplePayRequests.getResultMessage(length));
            ReceiptText receipt = new ReceiptText();
            receipt.clear();
            receipt.setCashText(SimplePayRequests.getResultMessage(length));
            receipt.setShopName(String.valueOf(length));
            if (resultCallback != null) {
                resultCallback.onResult(false, receipt);
            }
        } else {
            Logger2.info(new String(buffer));
            client.host = "203.0.113.10";
            client.port = 60100;
            client.commandCode = 1;
            client.protocol = 1;
            client.requestData = buffer;
            client.requestLength = length;
            client.merchantKey = "000000";
            Logger2.info("CONNECTING : %s %s", "203.0.113.10", 60100);
            String keyPath = this.pendingKeyPath;
            if (keyPath == null) {
                client.signMode = 1;
                client.encryptedLength = 0;
            } else {
                client.signMode = 4;
                client.serviceKey = keyPath;
                client.encryptedLength = (int) new File(Uri.parse(this.pendingKeyPath).getPath()).length();
            }
            updateRequestTime();
            HashMap<String, String> map = new HashMap<>();
            map.put("TYPE", "CARD");
            map.put("BIN", binCode);
            map.put("AMOUNT", "" + spec.inTotAmt);
            map.put("DATETIME", dateTime);
            map.put("CATID", spec.inCatID);
            JSONObject jsonObject = new JSONObject(map);
            // The record is stored and written to the file log before the host call, so an
            // interrupted payment can be found later.
            PrefsUtils.putString2(context, "LAST_REQUEST_JSON", jsonObject.toString());
            FileLogger.log("", "== 결제 진행 중 : " + jsonObject.toString());
            // Payments use a countdown dialog with the payment title and message resources, 45
            // seconds long.
            DialogHelper.showCountdownDialog(context, context.getString(R.string.paymentTitle), context.getString(R.string.paymentMessage), 45, new DialogHelper.DialogCallback() {
                @Override
                public void onConfirm() {}

                @Override
                public void onCancel() {
                    String failure = getFailureMessage(spec);
                    DialogUtils.showBlockingDialog(context, failure, v -> DialogUtils.dismissDialog());
                }
            });
            TerminalStatusRequester.getInstance().requestStatus(client, spec, (code, responseClient, responseSpec) -> onBarcodePaymentResult(code, responseClient, responseSpec));
        }
        // true means only that a store existed; the approval arrives later through the result
        // callback.
        return true;
    }

    /**
     * May be "" after clearState until a system-info or key-sync reply fills it.
     */
    public String getSystemInfoDeviceName() {
        return systemInfoDeviceName;
    }

    /**
     * Card payment (code "D1") with an explicit CAT id, the fullest form of the host request flow.
     * The spec is built from the card fields of the last reader read, the build length is checked,
     * the client is configured, the request time refreshed, a pending record saved, and the reply
     * goes to onCardPaymentResult with the fallback flag.
     */
    public void requestCardPaymentWithCatId(String inCatID, boolean fallback, String inSafeCardICData, int installment, int total, int tax, int serviceCharge) {
        Logger2.info("[폴백거래 : %b], [data : %s], [할부거래 : %d], [결제금액 : %s], [세금 : %s], [봉사료 : %s]",
                fallback, inSafeCardICData, installment, total, tax, serviceCharge);
        if (store == null) {
            Logger2.info("가맹점 정보 없음");
        } else {
            kr.co.welbenia.lib.VanClient client = new kr.co.welbenia.lib.VanClient(context);
            WelbeniaSpec spec = new WelbeniaSpec(context);
            byte[] buffer = new byte[4096];
            spec.inSpecType = 1;
            spec.inCatID = inCatID;
            spec.inTranCode = "D1";
            // The WCC is "F" for fallback reads; chip reads use "C", or "S" when the card mode's
            // second character is "M".
            spec.inWCC = fallback ? "F" : "C";
            if (!fallback) {
                String mode = cardMode;
                if (mode != null && mode.length() >= 2) {
                    String modeFlag = cardMode.substring(1, 2);
                    if (modeFlag != null && modeFlag.equalsIgnoreCase("M")) {
                        spec.inWCC = "S";
                    }
                }
            }
            spec.inDeviceAuthValue = authPrefix + "##KIS-MOBILE1101";
            // The card data passed in is the text the reader's card reply handed to the UI.
            if (!fallback) {
                spec.inSafeCardICData = inSafeCardICData;
            } else {
                spec.inSafeCardMSData = inSafeCardICData;
            }
            spec.inInstallment = HexUtils.padLeft("" + (installment < 2 ? 0 : installment), 2);
            spec.inTotAmt = "" + total;
            spec.inVatAmt = "" + tax;
            spec.inSvcAmt = "" + serviceCharge;
            logRequestSpec(spec);
            // The buffer must hold the whole request; MakeReqSpec reports problems as a negative
            // length.
            int length = spec.MakeReqSpec(buffer);
            // A build failure reports through the result callback right away, and no pending
            // record is written.
            if (length < 0) {
                Logger2.info(SimplePayRequests.getResultMessage(length));
                ReceiptText receipt = new ReceiptText();
                receipt.clear();
                receipt.setCashText(SimplePayRequests.getResultMessage(length));
                receipt.setShopName(String.valueOf(length));
                if (resultCallback != null) {
                    resultCallback.onResult(false, receipt);
                }
            } else {
                Logger2.info(new String(buffer));
                // reset clears the client before the host, port, data and key fields are set.
                client.reset();
                client.host = "203.0.113.10";
                client.port = 60100;
                client.commandCode = 1;
                client.protocol = 1;
                client.requestData = buffer;
                client.requestLength = length;
                client.merchantKey = "000000";
                // Sign mode as in the barcode cancel: 1 without a key path, 4 with one, the file
                // size giving encryptedLength.
                String keyPath = this.pendingKeyPath;
                if (keyPath == null) {
                    client.signMode = 1;
                    client.encryptedLength = 0;
                } else {
                    client.signMode = 4;
                    client.serviceKey = keyPath;
                    client.encryptedLength = (int) new File(Uri.parse(this.pendingKeyPath).getPath()).length();
                }
                Logger2.info("CONNECTING : %s %s", client.host, client.port);
                // Must run before the record is built, or DATETIME would hold the previous
                // request's time.
                updateRequestTime();
                HashMap<String, String> map = new HashMap<>();
                map.put("TYPE", "CARD");
                map.put("BIN", binCode);
                map.put("AMOUNT", "" + spec.inTotAmt);
                map.put("DATETIME", dateTime);
                map.put("CATID", spec.inCatID);
                JSONObject jsonObject = new JSONObject(map);
                // Cleared by onCardPaymentResult only when the result code is 0.
                PrefsUtils.putString2(context, "LAST_REQUEST_JSON", jsonObject.toString());
                FileLogger.log("", "== 결제 진행 중 : " + jsonObject.toString());
                // The dialog's cancel shows the host message for this spec through
                // getFailureMessage.
                DialogHelper.showCountdownDialog(context, context.getString(R.string.paymentTitle), context.getString(R.string.paymentMessage), 45, new DialogHelper.DialogCallback() {
                    @Override
                    public void onConfirm() {}

                    @Override
                    public void onCancel() {
                        String failure = getFailureMessage(spec);
                        DialogUtils.showBlockingDialog(context, failure, v -> DialogUtils.dismissDialog());
                    }
                });
                // The fallback flag is captured so the reply handler knows whether to send EMV
                // done.
                TerminalStatusRequester.getInstance().requestStatus(client, spec, (code, responseClient, responseSpec) -> onCardPaymentResult(fallback, code, responseClient, responseSpec));
            }
        }
    }

    /**
     * Empty after clearState until a system-info reply restores it from preferences or a key sync
     * supplies it.
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Point request with a caller-supplied transaction code; the WCC rules match
     * requestMembership, and the reply goes to onPointResult.
     */
    public void requestPoint(String inTranCode, String inSafeCardICData, int amount, String wcc, boolean icCard) {
        if (store == null) {
            Logger2.info("가맹점 정보 없음");
            LoadingDialog.cancelTopDialog();
            return;
        }
        kr.co.welbenia.lib.VanClient client = new kr.co.welbenia.lib.VanClient(context);
        WelbeniaSpec spec = new WelbeniaSpec(context);
        byte[] buffer = new byte[4096];
        spec.inSpecType = 1;
        spec.inCatID = String.valueOf(store.getBizNo());
        spec.inDeviceAuthValue = authPrefix + "##KIS-MOBILE1101";
        spec.inTranCode = inTranCode;
        if (wcc != null && wcc.length() >= 1 && !"K".equalsIgnoreCase(wcc)) {
            if (wcc.equalsIgnoreCase("S")) {
                spec.inWCC = "S";
                if (icCard) {
                    spec.inSafeCardICData = inSafeCardICData;
                } else {
                    spec.inSafeCardMSData = inSafeCardICData;
                }
            } else if (wcc.equalsIgnoreCase("C")) {
                spec.inWCC = "C";
                if (icCard) {
                    spec.inSafeCardICData = inSafeCardICData;
                } else {
                    spec.inSafeCardMSData = inSafeCardICData;
                }
            }
        } else {
            spec.inWCC = "K";
            spec.inCardNo = inSafeCardICData;
        }
        if (cardMode != null && cardMode.length() >= 2 && !"K".equalsIgnoreCase(wcc)) {
            String mode = cardMode.substring(1, 2);
            if (mode != null && mode.equalsIgnoreCase("M")) {
                spec.inWCC = "S";
            } else {
                spec.inWCC = "S";
            }
        }
        // Sent as given; callers must include any tax.
        spec.inTotAmt = "" + amount;
        logRequestSpec(spec);
        int length = spec.MakeReqSpec(buffer);
        if (length < 0) {
            Logger2.info(SimplePayRequests.getResultMessage(length));
            ReceiptText receipt = new ReceiptText();
            receipt.clear();
            receipt.setCashText(SimplePayRequests.getResultMessage(length));
            receipt.setShopName(String.valueOf(length));
            if (resultCallback != null) {
                resultCallback.onResult(false, receipt);
            }
        } else {
            Logger2.info(new String(buffer));
            client.reset();
            client.host = "203.0.113.10";
            client.port = 60100;
            client.commandCode = 1;
            client.protocol = 1;
            client.requestData = buffer;
            client.requestLength = length;
            client.merchantKey = "000000";
            Logger2.info("CONNECTING : %s %s", "203.0.113.10", 60100);
            updateRequestTime();
            HashMap<String, String> map = new HashMap<>();
            // The record is tagged POINT and carries the card number.
            map.put("TYPE", "POINT");
            map.put("BIN", binCode);
            map.put("CARDNO", spec.inCardNo);
            map.put("AMOUNT", "" + spec.inTotAmt);
            map.put("DATETIME", dateTime);
            map.put("CATID", spec.inCatID);
            JSONObject jsonObject = new JSONObject(map);
            PrefsUtils.putString2(context, "LAST_REQUEST_JSON", jsonObject.toString());
            DialogHelper.showDialog(context, "결제/취소가 진행중입니다.", 45, new DialogHelper.DialogCallback() {
                @Override
                public void onConfirm() {}

                @Override
                public void onCancel() {
                    String failure = getFailureMessage(spec);
                    DialogUtils.showBlockingDialog(context, failure, v -> DialogUtils.dismissDialog());
                }
            });
            // The reply handler masks the BIN for non-keyed approvals.
            TerminalStatusRequester.getInstance().requestStatus(client, spec, (code, responseClient, responseSpec) -> onPointResult(code, responseClient, responseSpec));
        }
    }

    /**
     * Maps a reader status byte to a message and records it as lastErrorCode as a side effect, so
     * even logging calls change getLastErrorCode.
     */
    public String getErrorMessage(byte code) {
        lastErrorCode = code;
        String message;
        // Cases use the signed byte value: a status byte of 0xCF matches case -49.
        switch (code) {
            case -116:
                message = "IC카드 APDU 응답 오류";
                break;
            case -115:
                message = "거래 조건이 맞지 않음";
                break;
            case -107:
                message = "명령/파라미터 오류";
                break;
            case -28:
                message = "PMF 검증 오류";
                break;
            case -26:
                message = "세이프카드 키 불일치";
                break;
            case -14:
                message = "카드가 존재하지 않습니다";
                break;
            case -11:
                message = "지원되지 않는 카드입니다";
                break;
            case -8:
                message = "요청 메시지 데이터 오류";
                break;
            // 15 is the code set for unparsable reads in handleMessage2.
            case 15:
                message = "리더기 응답 오류\n다시시도해 주세요.";
                break;
            case -31:
                message = "MSR 동작 오류";
                break;
            case -30:
                message = "IFM 동작 오류";
                break;
            case -24:
                message = "IC 카드로 리딩하세요";
                break;
            case -23:
                message = "폴백 거래 아님";
                break;
            case -20:
                message = "공장초기화 안됨";
                break;
            case -19:
                message = "종료키 입력";
                break;
            case -6:
                message = "리더기 인증 오류";
                break;
            case -5:
                message = "리더기 인증되지 않음";
                break;
            case -4:
                message = "다운로드 프로그램 무결성 훼손";
                break;
            case -3:
                message = "암호화키 무결성 훼손";
                break;
            case -1:
                message = "실패하였습니다";
                break;
            case 0:
                message = "정상";
                break;
            case -52:
                message = "망 취소";
                break;
            case -51:
                message = "카드 인식 실패";
                break;
            case -50:
                message = "카드 거래 거절";
                break;
            case -49:
                message = "EMV 거래 폴백";
                break;
            case -48:
                message = "서명 값이 없음";
                break;
            case -47:
                message = "암호 키가 없음";
                break;
            case -46:
                message = "단말기 ID가 일치하지 않음\n설정에서 리더기의 키 다운로드를 수행하세요";
                break;
            // Unlisted codes get the generic card-read failure message.
            default:
                message = "카드 리딩에 실패하였습니다";
                break;
        }
        return message;
    }

    /**
     * Starts a scan only when none is running; results come back through deviceFoundReceiver,
     * which must be registered.
     */
    public void startDiscovery() {
        if (!bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Must be set before any request; most request methods return early while it is null, and some
     * dereference it before checking.
     */
    public void setStore(CompanyInfo store) {
        this.store = store;
    }

    /**
     * Value from the last getErrorMessage call or direct assignment.
     */
    public byte getLastErrorCode() {
        return lastErrorCode;
    }

    /**
     * Sends the host's EMV data back to the reader as command 0x6D, framed like every other
     * command; the reply is only logged.
     */
    public void sendEmvDone(String emvData) {
        String body = CommandCode.CMD_STX.getCode() + CommandCode.CMD_DONE_EMV.getCode() + ReaderUtils.formatLength(emvData) + ReaderUtils.bytesToHex(emvData.getBytes());
        sendPacket(body + ReaderUtils.lrcOfHex(body));
    }

    /**
     * Empty after clearState until a system-info reply sets it.
     */
    public String getModelName() {
        return modelName;
    }

    /**
     * Asks the reader for an initial key sync: payload "1" plus the TID padded to 10 characters.
     * The 0x6A reply fills the values requestKeyDownload needs. It returns false only when store
     * is null.
     */
    public boolean sendInitialKeySync() {
        Logger2.info("sendInitialKeySync : %s", store == null);
        LoadingDialog.showReplacing(context, "암호화Key 정보 동기화 중...");
        if (store == null) {
            LoadingDialog.cancelTopDialog();
            return false;
        }
        // getCatId is preferred; the business number is used only when it returns null.
        String tid = getCatId(context) != null ? getCatId(context) : String.valueOf(store.getBizNo());
        // The leading "1" marks an initial sync; sendRefreshKeySync sends "2".
        String payload = "1" + HexUtils.padRight(String.valueOf(tid), 10);
        String body = CommandCode.CMD_STX.getCode() + CommandCode.CMD_KEY_SYNC.getCode() + ReaderUtils.formatLength(payload) + ReaderUtils.bytesToHex(payload.getBytes());
        String sendStr = body + ReaderUtils.lrcOfHex(body);
        Logger2.info("SENT[sendInitialKeySync] : %s", sendStr);
        sendPacket(sendStr);
        return true;
    }

    /**
     * Sends the integrity check, which is valid only after system info and mutual authentication,
     * except on device type 3000. The 0xA1 reply may go on to a key sync.
     */
    public void sendIntegrityCheck() {
        Logger2.info("sendIntegrityCheck");
        LoadingDialog.showReplacing(context, "리더기 무결성 검증 중...");
        // The exemption covers only 3000, not 3100; when the check fails the dialog closes and
        // nothing is sent.
        if (getDeviceType() != 3000 && (!systemInfoReceived || !mutualAuthPassed)) {
            LoadingDialog.cancelTopDialog();
            return;
        }
        // Both key flags are cleared before sending, so the reply's choice of a key sync rests on
        // what is set between now and the reply.
        pmkExpiring = false;
        initialKeyRequired = false;
        String body = CommandCode.CMD_STX.getCode() + CommandCode.CMD_INTEGRITY_CHECK.getCode() + ReaderUtils.formatLength("") + ReaderUtils.bytesToHex("".getBytes());
        String sendStr = body + ReaderUtils.lrcOfHex(body);
        Logger2.info("SENT[sendIntegrityCheck] : %s", sendStr);
        sendPacket(sendStr);
    }

    /**
     * This identifier followed by getAppVersion() spells the text the request builders append to
     * authPrefix for inDeviceAuthValue.
     */
    public String getAppIdentifier() {
        return "##KIS-MOBILE";
    }

    /**
     * Writes host-issued keys to the reader (command 0x6B). Payload: mode "1" initial or "2"
     * refresh, "09", TID 10, DIK 16, PMK 6, encrypted key 256, date 6, template 3, 300 characters
     * in all. Each value is trimmed and padded back to its width.
     */
    public void sendKeyDownloadCommand(boolean refresh, String dikn, String pmkn, String encKey, String pmkDate, String templateCode) {
        LoadingDialog.showReplacing(context, "암호화 정보 생성 중");
        String trimmedDikn = dikn.trim();
        String trimmedPmkn = pmkn.trim();
        String trimmedEncKey = encKey.trim();
        String trimmedPmkDate = pmkDate.trim();
        String trimmedTemplate = templateCode.trim();
        CompanyInfo currentStore = store;
        if (currentStore == null) {
            LoadingDialog.cancelTopDialog();
            return;
        }
        String storeTid = String.valueOf(currentStore.getBizNo());
        // The cached CAT id is used when it has more than one character, otherwise the business
        // number.
        String tid = getCatId(context) != null && getCatId(context).length() > 1 ? getCatId(context) : storeTid;
        // refresh comes from onKeyDownloadResult, which got it from requestKeyDownload.
        String payload = (!refresh ? "1" : "2") + HexUtils.padRight("09", 2);
        payload = payload + HexUtils.padRight(String.valueOf(tid), 10);
        payload = payload + HexUtils.padRight(trimmedDikn, 16);
        payload = payload + HexUtils.padRight(trimmedPmkn, 6);
        // Trimming before padding means a value with spaces at its ends still fills exactly 256
        // characters.
        payload = payload + HexUtils.padRight(trimmedEncKey, 256);
        payload = payload + HexUtils.padRight(trimmedPmkDate, 6);
        payload = payload + HexUtils.padRight(trimmedTemplate, 3);
        String body = CommandCode.CMD_STX.getCode() + CommandCode.CMD_KEY_DOWNLOAD.getCode() + ReaderUtils.formatLength(payload) + ReaderUtils.bytesToHex(payload.getBytes());
        sendPacket(body + ReaderUtils.lrcOfHex(body));
    }

    /**
     * Version text paired with getAppIdentifier.
     */
    public String getAppVersion() {
        return "1101";
    }

    /**
     * Starts mutual authentication after system info: "F1" plus a fresh 8-byte challenge kept in
     * rndP1 for the reply's key derivation.
     */
    public void sendMutualF1() {
        Logger2.info("start sendMutualF1");
        LoadingDialog.showReplacing(context, "리더기 검증 -1-");
        // rndP1 becomes the bytes of the text DesHelper.describeError returns for length 8.
        rndP1 = kr.co.welbenia.lib.DesHelper.describeError(rndP1.length).getBytes();
        String toSend = "F1" + new String(rndP1);
        // "02A0" is STX followed by the mutual-auth command code.
        String s2 = "02A0" + ReaderUtils.formatLength(toSend) + ReaderUtils.bytesToHex(toSend.getBytes());
        String sendStr = s2 + ReaderUtils.lrcOfHex(s2);
        Logger2.info("RND_P1 : %s", new String(rndP1));
        Logger2.info("SENT[sendMutualF1] : %s", sendStr);
        sendPacket(sendStr);
    }

    /**
     * Returns the store set by setStore, or null.
     */
    public CompanyInfo getStore() {
        return store;
    }

    /**
     * Empty after clearState until a system-info reply sets it; it prefixes every per-reader
     * preference key.
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Builds the text shown when a host-request dialog is cancelled, from the spec's reply. Only a
     * BaseBluetoothActivity context gets the tailored texts; any other context gets the trimmed
     * outReplyMsg1, even when it is empty.
     */
    public String getFailureMessage(WelbeniaSpec spec) {
        String message = spec.outReplyMsg1.trim();
        // An offline device always gets the network-error text, whatever the reply code.
        if (context instanceof BaseBluetoothActivity) {
            if (!((BaseBluetoothActivity) context).isInternetConnected()) {
                message = context.getResources().getString(R.string.networkError);
            } else {
                // Codes 97, 98 and 99 get their own resource text with the code appended on a new
                // line, such as "<text>\n[98]".
                switch (spec.outReplyCode) {
                    case "97":
                        message = context.getResources().getString(R.string.reply97) + "\n[" + spec.outReplyCode + "]";
                        break;
                    case "98":
                        message = context.getResources().getString(R.string.reply98) + "\n[" + spec.outReplyCode + "]";
                        break;
                    case "99":
                        message = context.getResources().getString(R.string.reply99) + "\n[" + spec.outReplyCode + "]";
                        break;
                    case "-23":
                        message = context.getResources().getString(R.string.networkError);
                        break;
                    // Other codes keep the host message, using the default failure text only when
                    // it is empty.
                    default:
                        if (TextUtils.isEmpty(message)) {
                            message = context.getResources().getString(R.string.defaultFailure);
                        }
                        break;
                }
            }
        }
        return message;
    }

    /**
     * Empty after clearState until a system-info reply sets it.
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Asks the reader for a refresh key sync: payload "2" plus the TID padded to 10, chosen after
     * integrity when the PMK is expiring.
     */
    public void sendRefreshKeySync() {
        LoadingDialog.showReplacing(context, "암호화 정보 생성 중");
        CompanyInfo currentStore = store;
        if (currentStore == null) {
            LoadingDialog.cancelTopDialog();
            return;
        }
        String storeTid = String.valueOf(currentStore.getBizNo());
        String tid = getCatId(context) != null ? getCatId(context) : storeTid;
        // The same TID rule as sendInitialKeySync: getCatId, or the business number when it is
        // null.
        String payload = "2" + HexUtils.padRight(String.valueOf(tid), 10);
        String body = CommandCode.CMD_STX.getCode() + CommandCode.CMD_KEY_SYNC.getCode() + ReaderUtils.formatLength(payload) + ReaderUtils.bytesToHex(payload.getBytes());
        String sendStr = body + ReaderUtils.lrcOfHex(body);
        Logger2.info("SENT[sendRefreshKeySync] : %s", sendStr);
        sendPacket(sendStr);
    }

    /**
     * First step of reader setup; the 0x31 reply sets serial, model, firmware and device name,
     * which mutual authentication and the per-serial preferences need.
     */
    public void sendSystemInfo() {
        Logger2.info("sendSystemInfo");
        LoadingDialog.showReplacing(context, "리더기 정보를 가져오는 중");
        String body = CommandCode.CMD_STX.getCode() + CommandCode.CMD_SYSTEMINFO.getCode() + ReaderUtils.formatLength("");
        String sendStr = body + ReaderUtils.lrcOfHex(body);
        Logger2.info("SENT[SYSTEM_INFO] : %s", sendStr);
        Logger2.info("SENT[SYSTEM_INFO] Util.BinToHex(result.getBytes()) : %s", ReaderUtils.bytesToHex(sendStr.getBytes()));
        sendPacket(sendStr);
    }

    /**
     * The secondary address key is the default value of the lookup, so either saved address
     * counts.
     */
    public boolean hasSavedDevice() {
        return !"".equals(PrefsUtils.getString2(context, "device_address", PrefsUtils.getString2(context, "ITRON_ADDRESS", "")));
    }

    // A connect was asked for and no disconnect since; callers check isDeviceConnected first.
    public boolean isConnecting() {
        return connectRequested;
    }

    // The reader answered the last card/key exchange with its keys in order.
    public boolean isDeviceReady() {
        return readerReady;
    }

    /**
     * Reports the link state for the saved device type and, as a side effect, creates
     * bluetoothLink or re-fetches the printer-manager or PrinterConnector singleton into its
     * field.
     */
    public boolean isDeviceConnected() {
        int type = getDeviceType();
        if (type != 1000 && type != 1100) {
            if (type != 3000 && type != 3100) {
                boolean connected = false;
                if (type != 2000 && type != 2001) {
                    if (bluetoothLink == null) {
                        bluetoothLink = new BluetoothLink(context.getApplicationContext());
                    }
                    // BluetoothLink.getState is static, so this reports the shared link state, not
                    // a per-instance one.
                    return BluetoothLink.getState() == 3 ? true : connected;
                }
                if (bluetoothLink == null) {
                    bluetoothLink = new BluetoothLink(context.getApplicationContext());
                }
                return BluetoothLink.getState() == 3 ? true : connected;
            }
            // The printer-manager singleton is stored in its field here, which sendPacket and
            // disconnect rely on.
            return (printerManager = BluetoothPrinterManager.getInstance(context.getApplicationContext())).isConnected();
        }
        // Re-fetching the PrinterConnector passes deviceSearchListener, so any call here
        // re-attaches the listener that receives reader data.
        return (printerConnector = PrinterConnector.getInstance(context.getApplicationContext(), deviceSearchListener)).isConnected();
    }

    /**
     * The value is parsed as a Uri, and the file at its path must exist for requests to read its
     * size.
     */
    public void setPendingKeyPath(String pendingKeyPath) {
        this.pendingKeyPath = pendingKeyPath;
    }

    /**
     * Replaces the context used for dialogs, toasts and preferences; the discovery receiver stays
     * registered on the context that registered it.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Writes shortDate as yyMMdd and dateTime as yyyy-MM-dd HH:mm:ss from the same instant, so
     * both describe one request.
     */
    public void updateRequestTime() {
        Locale locale = Locale.KOREA;
        DateFormat format = new SimpleDateFormat("yyMMdd", locale);
        Date date = new Date(System.currentTimeMillis());
        // Both values are static, so every instance sees the latest request time.
        shortDate = format.format(date);
        dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale).format(date);
    }

    /**
     * Most reply branches call uiCallback without a null check, so it must be set before any
     * reader traffic.
     */
    public void setUiCallback(PaymentCallback callback) {
        uiCallback = callback;
    }

    /**
     * Request methods check for null before calling it, so a missing callback only loses the
     * result.
     */
    public void setResultCallback(ResultCallback callback) {
        resultCallback = callback;
    }

    /**
     * Also closes the dialog-helper dialog, even when no scan is running.
     */
    public void cancelDiscovery() {
        DialogHelper.dismissDialog();
        BluetoothAdapter adapter = this.bluetoothAdapter;
        if (adapter != null && adapter.isDiscovering()) {
            this.bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Always leaves the flag false, even when unregistering threw.
     */
    public void unregisterReceiver() {
        if (receiverRegistered) {
            try {
                context.unregisterReceiver(deviceFoundReceiver);
            } catch (Exception ex) {
                Logger2.error(ex);
            }
        }
        receiverRegistered = false;
    }

    /**
     * Receives every host outcome; failures also come with a receipt holding the code and message.
     */
    public interface ResultCallback {
        void onResult(boolean success, ReceiptText receipt);
    }

    /**
     * Reader command codes: code is the hex text written into frames, and value is the same number
     * as a signed byte, so "A0" (160) is -96.
     */
    public enum CommandCode {
        CMD_STX("02", (byte) 2),
        CMD_SYSTEMINFO("31", (byte) 49),
        CMD_RESET("32", (byte) 50),
        CMD_DIKDOWNLOAD("3D", (byte) 61),
        CMD_MUTUAL_AUTH("A0", (byte) -96),
        CMD_INTEGRITY_CHECK("A1", (byte) -95),
        CMD_KEY_SYNC("6A", (byte) 106),
        CMD_KEY_DOWNLOAD("6B", (byte) 107),
        CMD_TRANSACTION("6C", (byte) 108),
        CMD_DONE_EMV("6D", (byte) 109),
        CMD_FALLBACK_TRANSACTION("6E", (byte) 110),
        CMD_BATTERY_CHECK("39", (byte) 57);

        /**
         * getCode supplies the frame text; the builders read only code.
         */
        private String code;
        private byte value;

        CommandCode(String code, byte value) {
            this.code = code;
            this.value = value;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Receives the three characters from the battery reply.
     */
    public interface BatteryCallback {
        void onBatteryLevel(String level);
    }
}
