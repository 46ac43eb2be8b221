/*
 * Bound Android service that takes payment requests over a Messenger and answers each with a
 * Bundle sent through MessengerClient with code 101. RequestHandler feeds processRequest, which
 * checks the transaction code, applies timeouts and routes to a CAT, sign-pad, reader or server
 * flow. Each flow fills a new PaymentHelper from the Bundle and starts approval, replying at once
 * if approval cannot start. Later results arrive in paymentCallback and processResponse builds the
 * full reply. A separate print path queues framed receipt chunks in pendingChunks and sends them
 * in turn to a Bluetooth printer, driven by progressListener and the static AppFlags.enabled flag.
 */
package kr.co.welbenia.andagent.scr.service;

import app.ble.BluetoothPrinterManager;

import app.ble.PrintCallback;

import app.data.PosPacket;

import app.cardreader.CardReader;

import app.cardreader.LoadingDialog;

import app.cardreader.PaymentHelper;

import app.cardreader.ProgressListener;

import app.cardreader.RealmDataFixer;

import app.device.config.DeviceConfig;

import device.DiscoveredDevice;

import app.messaging.MessengerClient;

import app.receipt.Company;

import app.util.AppIdProvider;

import app.util.AppLog;

import app.util.DialogType;

import kis.app.PrefsUtils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.Locale;

import zalnoto.CatPacket;

import kr.co.welbenia.andagent.inapp.AppFlags;
import kr.co.welbenia.andagent.inapp.InAppActivity;
import kr.co.welbenia.andagent.inapp.AppErrorCode;
import kr.co.welbenia.andagent.scr.util.Util;
import kr.co.welbenia.lib.WelbeniaSpec;

import org.json.JSONObject;

public class UnitService extends Service {

    /**
     * Loaded by RequestHandler.onData before it is read; holds DuplicateCheckMillis, the time of
     * the last accepted request.
     */
    protected SharedPreferences prefs;

    /**
     * Static card data that processServerRequest copies into its request and then overwrites and
     * nulls, so each stored value reaches at most one server request.
     */
    public static String cachedCardData = "";

    public static int state;

    /**
     * Static, so it spans service instances: set when RequestHandler accepts a request and cleared
     * by processResponse, onUnbind and onDestroy.
     */
    public static boolean processing = false;
    /** Cleared by the CAT and serial writers once a write has gone out. */
    public static boolean writePending = false;
    private final String logTag = "UnitService";
    /**
     * Set to this in onCreate and onStartCommand; used for toasts, dialogs and every
     * MessengerClient reply.
     */
    private Context context;
    /**
     * Shows each message's "msg" string as a toast on the main looper, so progressListener
     * callbacks can raise toasts from any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            String text = msg.getData().getString("msg");
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Built in onCreate around a RequestHandler; onBind hands its binder to clients.
     */
    private Messenger messenger = null;

    /**
     * Replaced by every flow except an FB reader request, which reuses the current helper.
     */
    PaymentHelper paymentHelper;
    CardReader cardReader;
    /**
     * Print chunks keyed by chunkIndex; a key is removed once the printer confirms it, and the
     * whole map is cleared when printReceipt finds the reader disconnected.
     */
    final SparseArray pendingChunks = new SparseArray();
    /**
     * Together with posInitError, decides between PosInitCallback and InitTimeoutTask: whichever
     * runs first wins, because the second one sees the first one's flag and stops.
     */
    boolean posInitDone = false;
    boolean posInitError = false;

    /**
     * Created per request in RequestHandler.onData; only processRequest's missing-code error
     * writes into it, since the flows build their own reply bundles.
     */
    Bundle replyBundle;

    /**
     * Set by resolveCompany and again by RequestHandler.onData; every flow reads its remark, CAT
     * ID and working key and expects it to be non-null.
     */
    Company company;

    /**
     * AppFlags.enabled is set first so that print messages arriving meanwhile only queue; each
     * failure path below clears it again.
     */
    void sendPacket(int index, byte[] chunk) {
        AppFlags.enabled = true;
        if (cardReader.getDeviceType() == 3000) {
            // Only device type 3000 is sent to. The chunk is registered with the reader before the
            // connection check and cleared with (-1, null) once it goes straight to
            // progressListener.onData; if connectSaved succeeds it stays registered and nothing
            // more happens here.
            cardReader.setDeviceInfo(index, chunk);
            if (cardReader.isConnected()) {
                cardReader.setDeviceInfo(-1, null);
                progressListener.onData(index, chunk);
            }
            else if (!cardReader.connectSaved()) {
                String name = PrefsUtils.getString2(getApplicationContext(), "device_name", "");
                Toast.makeText(context, String.format("%s 연결 실패", name), Toast.LENGTH_SHORT).show();
                cardReader.startDiscovery();
                AppFlags.enabled = false;
            }
        }
        else {
            // Any other device type starts discovery without sending, so the chunk stays queued.
            cardReader.startDiscovery();
            AppFlags.enabled = false;
        }
    }

    /**
     * A non-empty inCatId is looked up with CategoryQuery, and an empty one takes the registered
     * company. When nothing resolves it sends 55PT in a fresh bundle and returns false, but it
     * does not stop the service.
     */
    boolean resolveCompany(@NonNull Bundle bundle) {
        String catId = bundle.getString("inCatId", "");
        if (catId.length() > 0) {
            this.company = kis.app.CategoryQuery.findCategoryById(catId);
            Company companyInfo = AppIdProvider.getCompany(this);
            if (this.company == null) {
                if (companyInfo != null && bundle.getBoolean("inDefaultCatId", false)) {
                    this.company = new Company();
                    this.company.setCatId(catId);
                    this.company.setRemark(companyInfo.getRemark());
                    // The registered working key is copied only when the trimmed remark is exactly
                    // two characters; otherwise the key is set to an empty string.
                    if (this.company.getRemark() != null && this.company.getRemark().trim().length() == 2) {
                        this.company.setWorkingKey(companyInfo.getWorkingKey());
                    } else {
                        this.company.setWorkingKey("");
                    }
                    bundle.getString("inCompanyName", "예시상사(주)");
                }
            }
        } else {
            this.company = AppIdProvider.getCompany(this);
        }
        if (this.company == null) {
            AppLog.d("UnitService", "가맹점 정보 오류");
            Bundle reply = new Bundle();
            reply.putString("outReplyCode", "55PT");
            reply.putString("outReplyMsg1", "가맹점 미등록");
            MessengerClient.getInstance(context).sendMessage(101, reply);
            return false;
        }
        return true;
    }

    /* ======================================================================
     * Bluetooth 프린터 전송
     * ====================================================================== */
    private void printReceipt(int index, byte[] data) {
        // Sends one chunk through BluetoothPrinterManager.sendWithChecksum. When the printer
        // reports back, the chunk's key is removed and, if any keys remain, key index + 1 goes
        // through sendPacket; when none remain AppFlags.enabled is cleared, so the next print
        // message sends straight away.
        LoadingDialog.cancelTopDialog();
        Toast.makeText(context, "프린트 출력 전송", Toast.LENGTH_SHORT).show();

        // If the reader is disconnected every queued chunk is dropped, and AppFlags.enabled is
        // left as it is.
        if (cardReader.isConnected()) {
            BluetoothPrinterManager manager =
                    BluetoothPrinterManager.getInstance(context.getApplicationContext());
            manager.sendWithChecksum(data, new PrintCallback() {
                @Override
                public void onData(byte[] chunkData) {
                    LoadingDialog.cancelTopDialog();
                    Toast.makeText(context, "출력 전송 완료", Toast.LENGTH_SHORT).show();
                    pendingChunks.remove(index);
                    // Relies on consecutive keys: with 5, 6 and 7 queued, finishing 5 sends 6,
                    // finishing 6 sends 7, and finishing 7 leaves the map empty.
                    if (pendingChunks.size() > 0) {
                        sendPacket(index + 1, (byte[]) pendingChunks.get(index + 1));
                    } else {
                        AppFlags.enabled = false;
                    }
                }
            });
        } else {
            Toast.makeText(context, "리더기 연결 안됨", Toast.LENGTH_SHORT).show();
            pendingChunks.clear();
        }
    }

    /**
     * Receives the outcome of an approval started by one of the flows. Each of the three error
     * callbacks sends a reply whose code puts a prefix before the reported status and then ends
     * the approval. The CAT and device-info callbacks do nothing.
     */
    private final PaymentHelper.PaymentCallback paymentCallback = new PaymentHelper.PaymentCallback() {
        @Override
        public void onServerError(int contactState, String responseCode) {
            AppLog.d(InAppActivity.class.getSimpleName(), "서버 오류[" + contactState + "]");
            Bundle bundle = new Bundle();
            // The sign is dropped and the value is zero-padded to two digits: -5 gives "9905", 12
            // gives "9912", and 123 gives "99123", because %02d only sets a minimum width.
            if (contactState < 0) {
                contactState = contactState * -1;
            }
            String replyCode = String.format(Locale.KOREA, "99%02d", contactState);
            bundle.putString("outReplyCode", replyCode);
            bundle.putString("outReplyMsg1", responseCode);
            MessengerClient.getInstance(context).sendMessage(101, bundle);
            paymentHelper.endApproval();
        }

        @Override
        public void onReaderError(String readerStatus, String responseCode) {
            // Reader errors reply with "77" plus the reader status, e.g. status "12" gives "7712".
            String responseCode2 = "77" + readerStatus;
            AppLog.d(logTag, "onReaderError: 리더기 오류[" + readerStatus + "]");
            Bundle bundle = new Bundle();
            bundle.putString("outReplyCode", responseCode2);
            bundle.putString("outReplyMsg1", responseCode);
            MessengerClient.getInstance(context).sendMessage(101, bundle);
            paymentHelper.endApproval();
            AppLog.d(logTag, "\n");
        }

        @Override
        public void onApprovalResult(WelbeniaSpec spec) {
            AppLog.d(logTag, "onResult()");
            // An FB reply with an empty card BIN is passed on without endApproval, so the helper
            // survives, and the following FB reader request reuses it in processReaderRequest.
            if ("FB".equals(spec.outReplyCode) && "".equals(spec.outCardBin)) {
                AppLog.d(logTag, "IC Card Read Failed.. swipe MS");
                processResponse(paymentHelper.data.tranCode, spec);
            } else {
                processResponse(paymentHelper.data.tranCode, spec);
                paymentHelper.endApproval();
                AppLog.d(logTag, "\n");
            }
        }

        @Override
        public void onCatResult(@Nullable CatPacket response) {
        }

        @Override
        public void onCatError(String readerStatus, String responseCode) {
        }

        @Override
        public void onSignError(String readerStatus, String responseCode) {
            AppLog.d(InAppActivity.class.getSimpleName(), "리더기 오류[" + readerStatus + "]");
            // Sign-pad errors use the "88" prefix in the same way, e.g. status "12" gives "8812".
            String responseCode2 = "88" + readerStatus;
            Bundle bundle = new Bundle();
            bundle.putString("outReplyCode", responseCode2);
            bundle.putString("outReplyMsg1", responseCode);
            MessengerClient.getInstance(context).sendMessage(101, bundle);
            paymentHelper.endApproval();
        }

        @Override
        public void onDeviceInfo(@Nullable PosPacket response) {
        }
    };


    /**
     * Registered on the CardReader in RequestHandler.onData to drive the print path. onData starts
     * printing when the reader is connected; most other callbacks only clear AppFlags.enabled, so
     * later print messages send again instead of just queueing.
     */
    final ProgressListener progressListener = new ProgressListener() {
        private void sendPackets(int i, byte[] chunk) {
            printReceipt(i, chunk);
        }

        @Override
        public void onFailed(boolean success, String result) {
            AppFlags.enabled = false;
        }

        @Override
        public void onNotice(boolean success, String result) {
            AppFlags.enabled = false;
        }

        @Override
        public void onReset() {
            LoadingDialog.cancelTopDialog();
        }

        @Override
        public void onData(int i, byte[] chunk) {
            // The 500 ms delay uses a Handler bound to the calling thread's looper, so this
            // callback must arrive on a thread that has one.
            if (cardReader.isConnected()) {
                Toast.makeText(context, "리더기 연결", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(() -> sendPackets(i, chunk), 500);
            }
            else {
                // On disconnection the flag is cleared but the chunk stays in pendingChunks, and
                // the Intent built below is not sent anywhere in this method.
                Toast.makeText(context, "리더기 연결이 해제되었습니다.", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                Bundle response = new Bundle();
                AppErrorCode error = AppErrorCode.FAIL_DEVICE_CONNECT;
                response.putString("outReplyCode", error.getCode());
                response.putString("outDisplayMsg", error.getMessage());
                intent.putExtra("response", response);
                AppFlags.enabled = false;
            }
        }

        @Override
        public void onCardInfo(DiscoveredDevice deviceInfo) {
            AppFlags.enabled = false;
        }

        @Override
        public void onCompleted(boolean success, boolean paymentCancelled, String title, String message) {
            AppFlags.enabled = false;
        }

        @Override
        public void onDone() {
            LoadingDialog.cancelTopDialog();
            // 핸들러를 이용하여 UI 작업을 메인 스레드로 전환
            Message handlerMessage = Message.obtain(mainHandler, -1);
            Bundle bundle = handlerMessage.getData();
            bundle.putString("msg", "리더기 연결이 해제되었습니다.");
            mainHandler.sendMessage(handlerMessage);
            Intent intent = new Intent();
            Bundle response = new Bundle();
            AppErrorCode error = AppErrorCode.DISCONNECT_DEVICE;
            response.putString("outReplyCode", error.getCode());
            response.putString("outDisplayMsg", error.getMessage());
            intent.putExtra("response", response);
            AppFlags.enabled = false;
        }

        @Override
        public void onResult(boolean success, String result) {
            AppFlags.enabled = false;
        }

        @Override
        public void onReply(boolean success, String result) {
            AppFlags.enabled = false;
        }

        @Override
        public void onStart() {
            // Reports a connection failure through mainHandler, shows a loading dialog and
            // restarts discovery, leaving the pending chunks queued.
            LoadingDialog.cancelTopDialog();
            // 핸들러를 이용하여 UI 작업을 메인 스레드로 전환
            Message handlerMessage = Message.obtain(mainHandler, -1);
            Bundle bundle = handlerMessage.getData();
            bundle.putString("msg", "리더기 연결 실패\n리더기 상태를 확인해 주세요.");
            mainHandler.sendMessage(handlerMessage);
            AppFlags.enabled = false;
            // 리더기를 다시 검색한다.
            LoadingDialog.show(context, "리더기 검색중");
            cardReader.startDiscovery();
        }

        @Override
        public void onWarning(boolean success, String result) {
            AppFlags.enabled = false;
        }
    };

    /**
     * 거래 코드에 따라 요청을 분기 처리한다.
     */
    public void processRequest(Bundle request) {
        // Debug mode is switched on only for exactly "Y", while any value other than "N" is logged
        // as development.
        String inTestMode = request.getString("inTestMode", "N");
        String inTranCode = request.getString("inTranCode", "");
        String inSecondTranCode = request.getString("inSecondTranCode", "0");
        boolean inConnectToCat = request.getBoolean("inConnectToCat", false);
        boolean inFullScreenMode = request.getBoolean("inFullScreenFlag", false);
        AppLog.d(logTag, "서버 모드 [" + (inTestMode.equals("N") ? "운영" : "개발") + "]");
        AppLog.d(logTag, "inFullScreenMode: " + inFullScreenMode);
        AppLog.d(logTag, "inConnectToCat: " + inConnectToCat);
        // inTranCode defaults to "", so a missing code lands here: 66PT goes out in replyBundle
        // and the service stops.
        if (inTranCode == null || inTranCode.equals("")) {
            AppLog.d(logTag, "NULL");
            replyBundle.putString("outReplyCode", "66PT");
            replyBundle.putString("outReplyMsg1", "전문 오류");
            MessengerClient.getInstance(context).sendMessage(101, replyBundle);
            stopSelf();
            return;
        }
        AppLog.d(logTag, "inTranCode : " + inTranCode);
        AppLog.d(logTag, "inSecondTranCode: " + inSecondTranCode);
        AppLog.d(logTag, "inCatId: " + request.getString("inCatId", ""));
        AppLog.d(logTag, "inWCC: " + request.getString("inWCC", ""));
        AppLog.d(logTag, "inVanKey: " + request.getString("inVanKey", ""));
        AppLog.d(logTag, "inTotAmt: " + request.getString("inTotAmt", ""));
        AppLog.d(logTag, "inVatAmt: " + request.getString("inVatAmt", ""));
        AppLog.d(logTag, "inSvcAmt: " + request.getString("inSvcAmt", ""));
        AppLog.d(logTag, "inDepositAmt: " + request.getString("inDepositAmt", ""));
        AppLog.d(logTag, "inOrgAuthNo: " + request.getString("inOrgAuthNo", ""));
        AppLog.d(logTag, "inOrgAuthDate: " + request.getString("inOrgAuthDate", ""));
        AppLog.d(logTag, "inSignFilePath: " + request.getString("inSignFilePath", ""));
        AppLog.d(logTag, "inBarcodeNumber: " + request.getString("inBarcodeNumber", ""));

        // Timeouts go into InAppActivity's static fields before routing, so whichever flow runs
        // picks them up.
        RealmDataFixer.setDebugMode(inTestMode.equals("Y"));
        configureTimeouts(request);

        // With inConnectToCat only DO, DR and PR are handled; any other code here, like any code
        // outside the lists below, gets no reply from this method.
        if (inConnectToCat) {
            if (inTranCode.trim().equals("DO") || inTranCode.trim().equals("DR") || inTranCode.trim().equals("PR")) {
                processCatRequest(request);
            }
        } else {

            // Codes are compared after trimming, so " C6 " routes the same as "C6".
            if (inTranCode.trim().equals("C6") || inTranCode.trim().equals("PN") || inTranCode.trim().equals("CI") || inTranCode.trim().equals("AN")) {
                processSignPadRequest(request);
            } else if (inTranCode.trim().equals("C9") || inTranCode.trim().equals("IC") || inTranCode.trim().equals("FB") || inTranCode.trim().equals("KI")
                    || inTranCode.trim().equals("GF") || inTranCode.trim().equals("TI") || inTranCode.trim().equals("TS") || inTranCode.trim().equals("TP")
                    || inTranCode.trim().equals("TL") || inTranCode.trim().equals("CR") || inTranCode.trim().equals("CP") || inTranCode.trim().equals("MC")
                    || inTranCode.trim().equals("MI") || inTranCode.trim().equals("ME")) {
                processReaderRequest(request);
            } else if (inTranCode.trim().equals("NF") || inTranCode.trim().equals("NV") || inTranCode.trim().equals("CA")) {
                if (inTestMode.equals("Y")) {
                    Toast.makeText(context, "TEST 거래입니다", Toast.LENGTH_SHORT).show();
                }
                processServerRequest(request);
            }
        }
    }

    private void processCatRequest(Bundle bundle) {
        // Apart from the early 77PT case, a reply is sent here only when the CAT operation returns
        // a non-zero result.
        AppLog.d(logTag, "UnitCatProcess()");
        Bundle replyBundle = null;
        // When no CAT is connected, 77PT is sent from here and nothing else is done.
        if (!DeviceConfig.isCatConnected(context)) {
            replyBundle = new Bundle();
            replyBundle.putString("outReplyCode", "77PT");
            replyBundle.putString("outReplyMsg1", "단말기 연결 안됨");
            MessengerClient.getInstance(context).sendMessage(101, replyBundle);
            return;
        }
        String inTranCode = bundle.getString("inTranCode", "");

        paymentHelper = new PaymentHelper(context, paymentCallback);
        paymentHelper.data.tranCode = inTranCode;
        // Connection details come from DeviceConfig(this, 2): its ip goes into catVanCode1, its
        // port into timeoutMs, and connectType is passed to the drawer and print calls.
        final DeviceConfig deviceConfig = new DeviceConfig(this, 2);
        paymentHelper.data.catVanCode1 = deviceConfig.ip;
        paymentHelper.data.timeoutMs = deviceConfig.port;
        paymentHelper.data.cardProductCode = bundle.getString("inCatSimplePayGubun", "");
        int intResult = -1;
        // Matches the untrimmed code, so a padded code that passed processRequest's trimmed check,
        // such as " DO", hits no case and leaves intResult at -1, giving 66PT.
        switch (inTranCode) {
            case "DO":
                intResult = paymentHelper.catDrawerOpen(deviceConfig.connectType);
                break;
            case "DR":
                intResult = paymentHelper.catRelease();
                break;
            case "PR":
                paymentHelper.data.cardNumberData = bundle.getByteArray("inPrtData");
                intResult = paymentHelper.catPrint(deviceConfig.connectType);
                break;
        }
        // Result mapping shared by every flow: -1 gives 66PT, -2 gives 77PT, -3 gives 88PT and any
        // other non-zero value gives 6666, each ending the approval. A result of 0 sends nothing
        // here because the outcome comes later through paymentCallback.
        if (intResult == -1) {
            replyBundle = new Bundle();
            replyBundle.putString("outReplyCode", "66PT");
            replyBundle.putString("outReplyMsg1", "전문 오류");
            paymentHelper.endApproval();
        } else if (intResult == -2) {
            replyBundle = new Bundle();
            replyBundle.putString("outReplyCode", "77PT");
            replyBundle.putString("outReplyMsg1", "리더기 연결 안됨");
            paymentHelper.endApproval();
        } else if (intResult == -3) {
            replyBundle = new Bundle();
            replyBundle.putString("outReplyCode", "88PT");
            replyBundle.putString("outReplyMsg1", "서명패드 연결 안됨");
            paymentHelper.endApproval();
        } else if (intResult == -3) {
            replyBundle = new Bundle();
            replyBundle.putString("outReplyCode", "44PT");
            replyBundle.putString("outReplyMsg1", "멀티밴 정보 오류");
            paymentHelper.endApproval();
        } else if (intResult != 0) {
            replyBundle = new Bundle();
            replyBundle.putString("outReplyCode", "6666");
            replyBundle.putString("outReplyMsg1", "기타 오류");
            paymentHelper.endApproval();
        }
        if (replyBundle != null) {
            MessengerClient.getInstance(context).sendMessage(101, replyBundle);
        }
    }

    private void processReaderRequest(Bundle bundle) {
        // Reader flow for card-reading codes such as IC, FB and MC; it takes amounts and PIN data
        // from the request but no sign or original-approval fields.
        AppLog.d(logTag, "unitReaderProcess()");
        String tranCode = bundle.getString("inTranCode", "");
        String secondTranCode = bundle.getString("inSecondTranCode", "0");

        // FB keeps any existing helper and creates one only if there is none; every other code
        // starts from a new helper.
        if ("FB".equals(tranCode)) {
            if (paymentHelper == null) {
                paymentHelper = new PaymentHelper(context, paymentCallback);
            }
        } else {
            paymentHelper = new PaymentHelper(context, paymentCallback);
        }
        paymentHelper.data.tranCode = tranCode;
        paymentHelper.data.secondTranCode = secondTranCode;

        // A trimmed remark of exactly two characters turns on VAN mode with the remark as agency
        // code; null or any other length uses "AA".
        if (company.getRemark() == null || company.getRemark().trim().length() != 2) {
            paymentHelper.data.isVanMode = false;
            paymentHelper.data.agencyCode = "AA";
        } else {
            paymentHelper.data.isVanMode = true;
            paymentHelper.data.agencyCode = company.getRemark();
        }

        paymentHelper.data.kisKey = AppIdProvider.getCompany(context).getCatId();
        // A non-empty inCatId wins over the company's CAT ID. kisKey always comes from the
        // registered company.
        paymentHelper.data.catId = Util.getBundleStringData(bundle, "inCatId", company.getCatId());
        paymentHelper.data.cardType = bundle.getString("inWCC", "");
        paymentHelper.data.amount = bundle.getString("inTotAmt", "");
        paymentHelper.data.vatAmount = bundle.getString("inVatAmt", "");
        paymentHelper.data.svcAmount = bundle.getString("inSvcAmt", "");
        paymentHelper.data.depositAmount = bundle.getString("inDepositAmt", "");
        // reqGubun defaults to "F2" when absent.
        paymentHelper.data.issuerCodeData = bundle.getString("reqGubun", "F2");
        paymentHelper.data.pinBlock = bundle.getString("inPinData", "");

        // Only an 18-character working key is used: the 16 characters after the first two go to
        // cardNoFull, and any other length leaves it unset.
        if (company.getWorkingKey() != null && company.getWorkingKey().length() == 18) {
            paymentHelper.data.cardNoFull = Util.s_subString(company.getWorkingKey(), 2, 16);
        }

        paymentHelper.data.accountIndex = bundle.getInt("inAccountIndex", 0);
        AppLog.d(logTag, "reqGubun: " + paymentHelper.data.issuerCodeData);
        // PIN data and working key are logged only as **** or as empty.
        AppLog.d(logTag, "inPinData: " + (TextUtils.isEmpty(paymentHelper.data.pinBlock) ? "" : "****"));
        AppLog.d(InAppActivity.class.getSimpleName(), "inSignFileName: " + paymentHelper.data.signImagePath);
        AppLog.d(logTag, "inWorkingKey: " + (TextUtils.isEmpty(paymentHelper.data.cardNoFull) ? "" : "****"));
        AppLog.d(logTag, "inAccountIndex: " + paymentHelper.data.accountIndex);

        // The return value only says whether approval could start; the approval's outcome comes
        // later through paymentCallback.
        int intResult = paymentHelper.approve(false);
        Bundle replyBundle = null;
        if (-1 == intResult) {
            replyBundle = new Bundle();
            replyBundle.putString("outReplyCode", "66PT");
            replyBundle.putString("outReplyMsg1", "전문 오류");
            paymentHelper.endApproval();
        } else if (-2 == intResult) {
            replyBundle = new Bundle();
            replyBundle.putString("outReplyCode", "77PT");
            replyBundle.putString("outReplyMsg1", "리더기 연결 안됨");
            paymentHelper.endApproval();
        } else if (-3 == intResult) {
            replyBundle = new Bundle();
            replyBundle.putString("outReplyCode", "88PT");
            replyBundle.putString("outReplyMsg1", "서명패드 연결 안됨");
            paymentHelper.endApproval();
        } else if (-3 == intResult) {
            replyBundle = new Bundle();
            replyBundle.putString("outReplyCode", "44PT");
            replyBundle.putString("outReplyMsg1", "멀티밴 정보 오류");
            paymentHelper.endApproval();
        } else if (0 != intResult) {
            replyBundle = new Bundle();
            replyBundle.putString("outReplyCode", "6666");
            replyBundle.putString("outReplyMsg1", "기타 오류");
            paymentHelper.endApproval();
        }
        if (replyBundle != null) {
            MessengerClient messengerClient = MessengerClient.getInstance(context);
            messengerClient.sendMessage(101, replyBundle);
        }
    }

    private void processServerRequest(Bundle bundle) {
        // Server flow for NF, NV and CA: builds the fullest request of the flows, including card,
        // installment, sign-file and original-approval fields, then applies the same VAN and
        // working-key rules.
        AppLog.d(logTag, "UnitServerProcess()");
        String tranCode = bundle.getString("inTranCode", "");

        paymentHelper = new PaymentHelper(context, paymentCallback);
        paymentHelper.data.tranCode = tranCode;
        if (company.getRemark() != null && company.getRemark().trim().length() == 2) {
            paymentHelper.data.isVanMode = true;
            paymentHelper.data.agencyCode = company.getRemark();
        } else {
            paymentHelper.data.isVanMode = false;
            paymentHelper.data.agencyCode = "AA";
        }
        // Unlike the other flows, a missing inSecondTranCode defaults to "" here, and the AC/RR
        // and D7/D2/CD checks below compare against that.
        paymentHelper.data.secondTranCode = bundle.getString("inSecondTranCode", "");

        paymentHelper.data.kisKey = AppIdProvider.getCompany(context).getCatId();
        paymentHelper.data.catId = Util.getBundleStringData(bundle, "inCatId", company.getCatId());
        paymentHelper.data.cardType = bundle.getString("inWCC", "");
        paymentHelper.data.signPrompt = bundle.getString("inPasswordMessage", "");
        paymentHelper.data.accountCount = bundle.getInt("inAccountCount", 0);
        paymentHelper.data.selectableAccounts = bundle.getStringArray("inAccountInfo");
        paymentHelper.data.amount = bundle.getString("inTotAmt", "");
        paymentHelper.data.vatAmount = bundle.getString("inVatAmt", "");
        paymentHelper.data.svcAmount = bundle.getString("inSvcAmt", "");
        paymentHelper.data.depositAmount = bundle.getString("inDepositAmt", "");
        paymentHelper.data.cardData = bundle.getString("inCardNo", "");
        paymentHelper.data.signData = bundle.getString("inCardBin", "");
        paymentHelper.data.installment = bundle.getString("inInstallment", "");
        paymentHelper.data.signFilePath = bundle.getString("inSignFilePath", "");
        paymentHelper.data.signImagePath = bundle.getString("inSignFileName", "");
        paymentHelper.data.orgAuthNo = bundle.getString("inOrgAuthNo", "");
        paymentHelper.data.orgAuthDate = bundle.getString("inOrgAuthDate", "");
        paymentHelper.data.cashAuthType = bundle.getString("inCashAuthType", "");
        paymentHelper.data.issuerCode = bundle.getString("inIssuerCode", "");
        paymentHelper.data.encryptData = bundle.getString("inEncryptData", "");
        paymentHelper.data.track3Data = bundle.getString("inTrack3Data", "");
        paymentHelper.data.barcodeNumber = bundle.getString("inBarcodeNumber", "");
        paymentHelper.data.modelGubun = bundle.getString("inAgentData", "");
        // inCardNo is replaced right away, so the static cachedCardData is the card data that
        // reaches approval.
        paymentHelper.data.cardData = cachedCardData;

        // 저장된 카드 데이터를 덮어쓴 뒤 비운다.
        if ("".equals(paymentHelper.data.cardData) || cachedCardData != null) {
            // Runs only when cachedCardData is non-null, because cardData equals it and even an
            // empty cache passes the != null test. The static is replaced by strings of 0, F and 0
            // of the same length and then set to null, while paymentHelper.data.cardData keeps the
            // value it was given.
            cachedCardData = Util.rightPad("", "0", ((String) cachedCardData).length());
            cachedCardData = Util.rightPad("", "F", ((String) cachedCardData).length());
            cachedCardData = Util.rightPad("", "0", ((String) cachedCardData).length());

            cachedCardData = null;
        }

        // Unless secondTranCode is AC or RR, the card type comes from the card data's second
        // character: "M" gives "S", "P" gives "V", and anything else keeps inWCC.
        if (!(paymentHelper.data.secondTranCode.equals("AC") || paymentHelper.data.secondTranCode.equals("RR"))) {
            if (Util.s_subString(paymentHelper.data.cardData, 1, 1).equals("M")) {
                paymentHelper.data.cardType = "S";
            } else if (Util.s_subString(paymentHelper.data.cardData, 1, 1).equals("P")) {
                paymentHelper.data.cardType = "V";
            }
        }

        // inVanKey is copied for D7 whatever its length, and for D2 or CD only when it is exactly
        // 16 characters; && binds tighter than ||, so each length check applies only to its own
        // code.
        if (paymentHelper.data.secondTranCode.equals("D7")
                || (paymentHelper.data.secondTranCode.equals("D2")
                && bundle.getString("inVanKey", "").length() == 16)
                || paymentHelper.data.secondTranCode.equals("CD")
                && bundle.getString("inVanKey", "").length() == 16) {
            paymentHelper.data.vanKey = bundle.getString("inVanKey", "");
        }

        if (company.getWorkingKey() != null && company.getWorkingKey().length() == 18) {
            paymentHelper.data.cardNoFull = Util.s_subString(company.getWorkingKey(), 2, 16);
        }

        int intResult = paymentHelper.approve(false);
        Bundle replyBundle = null;
        if (-1 == intResult) {
            replyBundle = new Bundle();
            replyBundle.putString("outReplyCode", "66PT");
            replyBundle.putString("outReplyMsg1", "전문 오류");
            paymentHelper.endApproval();
        } else if (-2 == intResult) {
            replyBundle = new Bundle();
            replyBundle.putString("outReplyCode", "77PT");
            replyBundle.putString("outReplyMsg1", "리더기 연결 안됨");
            paymentHelper.endApproval();
        } else if (-3 == intResult) {
            replyBundle = new Bundle();
            replyBundle.putString("outReplyCode", "88PT");
            replyBundle.putString("outReplyMsg1", "서명패드 연결 안됨");
            paymentHelper.endApproval();
        } else if (-3 == intResult) {
            replyBundle = new Bundle();
            replyBundle.putString("outReplyCode", "44PT");
            replyBundle.putString("outReplyMsg1", "멀티밴 정보 오류");
            paymentHelper.endApproval();
        } else if (0 != intResult) {
            replyBundle = new Bundle();
            replyBundle.putString("outReplyCode", "6666");
            replyBundle.putString("outReplyMsg1", "기타 오류");
            paymentHelper.endApproval();
        }
        if (replyBundle != null) {
            MessengerClient messengerClient = MessengerClient.getInstance(context);
            messengerClient.sendMessage(101, replyBundle);
        }
    }

    private void processSignPadRequest(Bundle bundle) {
        // Sign-pad flow for C6, PN, CI and AN: fills a new helper with prompt, account and amount
        // fields plus the account index, but no card, sign-file or original-approval fields.
        AppLog.d(logTag, "UnitSignpadProcess()");
        String tranCode = bundle.getString("inTranCode", "");
        String secondTranCode = bundle.getString("inSecondTranCode", "0");

        paymentHelper = new PaymentHelper(context, paymentCallback);
        paymentHelper.data.tranCode = tranCode;
        paymentHelper.data.secondTranCode = secondTranCode;
        if (company.getRemark() == null || company.getRemark().trim().length() != 2) {
            paymentHelper.data.isVanMode = false;
            paymentHelper.data.agencyCode = "AA";
        } else {
            paymentHelper.data.isVanMode = true;
            paymentHelper.data.agencyCode = company.getRemark();
        }
        paymentHelper.data.kisKey = AppIdProvider.getCompany(context).getCatId();
        paymentHelper.data.catId = Util.getBundleStringData(bundle, "inCatId", company.getCatId());
        paymentHelper.data.cardType = bundle.getString("inWCC", "");
        paymentHelper.data.signPrompt = bundle.getString("inPasswordMessage", "");
        paymentHelper.data.accountCount = bundle.getInt("inAccountCount", 0);
        paymentHelper.data.selectableAccounts = bundle.getStringArray("inAccountInfo");
        paymentHelper.data.amount = bundle.getString("inTotAmt", "");
        paymentHelper.data.vatAmount = bundle.getString("inVatAmt", "");
        paymentHelper.data.svcAmount = bundle.getString("inSvcAmt", "");
        paymentHelper.data.depositAmount = bundle.getString("inDepositAmt", "");
        paymentHelper.data.accountIndex = bundle.getInt("inAccountIndex", 0);

        if (company.getWorkingKey() != null && company.getWorkingKey().length() == 18) {
            paymentHelper.data.cardNoFull = Util.s_subString(company.getWorkingKey(), 2, 16);
        }

        int intResult = paymentHelper.approve(false);
        Bundle replyBundle = null;
        if (-1 == intResult) {
            replyBundle = new Bundle();
            replyBundle.putString("outReplyCode", "66PT");
            replyBundle.putString("outReplyMsg1", "전문 오류");
            paymentHelper.endApproval();
        } else if (-2 == intResult) {
            replyBundle = new Bundle();
            replyBundle.putString("outReplyCode", "77PT");
            replyBundle.putString("outReplyMsg1", "리더기 연결 안됨");
            paymentHelper.endApproval();
        } else if (-3 == intResult) {
            replyBundle = new Bundle();
            replyBundle.putString("outReplyCode", "88PT");
            replyBundle.putString("outReplyMsg1", "서명패드 연결 안됨");
            paymentHelper.endApproval();
        } else if (-3 == intResult) {
            replyBundle = new Bundle();
            replyBundle.putString("outReplyCode", "44PT");
            replyBundle.putString("outReplyMsg1", "멀티밴 정보 오류");
            paymentHelper.endApproval();
        } else if (0 != intResult) {
            replyBundle = new Bundle();
            replyBundle.putString("outReplyCode", "6666");
            replyBundle.putString("outReplyMsg1", "기타 오류");
            paymentHelper.endApproval();
        }
        if (replyBundle != null) {
            MessengerClient messengerClient = MessengerClient.getInstance(context);
            messengerClient.sendMessage(101, replyBundle);
        }
    }

    // 승인 결과를 Bundle로 만들어 로그로 출력한 뒤 전송한다.
    private void processResponse(String tranCode, WelbeniaSpec data) {
        // Every field is copied from the approval result, except outSignYn, which is taken from
        // the request data kept in paymentHelper.
        AppLog.d(logTag, "unitResponse()");
        AppLog.d(logTag, "====================================== 응답 데이터 ======================================");

        Bundle outParam = new Bundle();
        outParam.putString("outReplyCode", data.outReplyCode);
        outParam.putString("outReplyMsg1", data.outReplyMsg1);
        outParam.putString("outReplyMsg2", data.outReplyMsg2);
        // For CU and CD in either case the CAT ID is cut to 8 characters and left-padded with
        // spaces, so "1234567" becomes " 1234567".
        if (tranCode.equals("CU") || tranCode.equals("CD") || tranCode.equals("cu") || tranCode.equals("cd")) {
            data.outCatID = Util.s_subString(data.outCatID, 0, 8);
            data.outCatID = Util.leftPad(data.outCatID, " ", 8);
        }
        outParam.putString("outCatId", data.outCatID);
        outParam.putString("outVanCode", data.outVanCode);
        outParam.putString("outWCC", data.inWCC);
        // "Y" when either the sign file path or the sign image name carried by the request is
        // non-empty.
        outParam.putString("outSignYn", (paymentHelper.data.signFilePath.length() <= 0 && paymentHelper.data.signImagePath.length() <= 0 ? "N" : "Y"));
        outParam.putString("outTradeNumber", data.outTradeNumber);
        outParam.putString("outInstallMent", data.inInstallment);
        outParam.putString("outTotAmt", data.inTotAmt);
        outParam.putString("outVatAmt", data.inVatAmt);
        outParam.putString("outSvcAmt", data.inSvcAmt);
        outParam.putString("outDepositAmt", data.inDepositAmt);
        outParam.putString("outJanAmt", data.outJanAmt);
        outParam.putString("outAddedPoint", data.outAddedPoint);
        outParam.putString("outUsablePoint", data.outUsablePoint);
        outParam.putString("outTotalPoint", data.outTotalPoint);
        outParam.putString("outDiscountPoint", data.outDiscountPoint);
        outParam.putString("outUsedPoint", data.outUsedPoint);
        outParam.putString("outIssuerCode", data.outIssuerCode);
        outParam.putString("outAccepterCode", data.outAccepterCode);
        outParam.putString("outIssuerName", data.outIssuerName);
        outParam.putString("outAccepterName", data.outAccepterName);
        outParam.putString("outMerchantRegNo", data.outMerchantRegNo);
        outParam.putString("outAuthDate", data.outAuthDate);
        outParam.putString("outAuthNo", data.outAuthNo.trim());
        outParam.putString("outVanKey", data.outVanKey);
        outParam.putString("outChipName", data.outChipName);
        outParam.putString("outMerchantAddr", data.outMerchantAddr);
        outParam.putString("outMerchantName", data.outMerchantName);
        outParam.putString("outTelephoneNo", data.outTelephoneNo);
        outParam.putString("outWorkingKey", data.outWorkingKey);
        outParam.putString("outCardBrand", data.outCardBrand);
        // 입력된 길이보다 짧은 경우 Substring 오류가 나지 않도록 처리
        if (data.inBarcodeNumber.length() > 3) {
            // Drops the first three characters, so "ABC1234" gives "1234".
            outParam.putString("outBarcodeNumber", data.inBarcodeNumber.substring(3));
        } else {
            outParam.putString("outBarcodeNumber", "");
        }
        outParam.putString("outAccountNumber", data.outAccountNumber);
        outParam.putString("outMemberShipBarcodeNumber", data.outMemberShipBarcodeNumber);
        outParam.putString("outPayGubun", data.outPayGubun);
        outParam.putString("outUserID", data.outUserID);
        outParam.putString("outOTC", data.outOTC);
        outParam.putString("outFiller", data.outFiller);
        outParam.putString("outFiller2", data.outFiller2);
        outParam.putString("outOrderNo", data.outOrderNo);
        outParam.putString("outOTC", data.outOTC);
        outParam.putString("outPayType", data.outPayType);
        outParam.putString("outStatusICCard", data.outStatusICCard);
        outParam.putInt("outSignType", data.outSignType);
        outParam.putString("outSignFilePath", data.outSignFilePath);

        outParam.putInt("outSignDataLen", data.outSignDataLen);
        outParam.putStringArray("outAccountInfo", data.outAccountInfo);
        outParam.putString("inIssuerCode", data.inIssuerCode);
        outParam.putString("outCardNo", data.outCardNo);
        // Only the masked card BIN is returned, through PosPacket.maskCardNumber.
        outParam.putString("outCardBin", PosPacket.maskCardNumber(data.outCardBin));
        // The six characters at offset 290 are returned only when the key data reaches 296
        // characters, the end of that field.
        if (data.outIC_EncKeyData.length() >= 296) {
            outParam.putString("outKeyDownDate", Util.s_subString(data.outIC_EncKeyData, 290, 6));
        } else {
            outParam.putString("outKeyDownDate", "");
        }

        // The JSON copy exists only to log each field; outParam itself is what is sent.
        JSONObject jsonObject = new JSONObject();
        for (String key : outParam.keySet()) {
            try {
                // outParam의 값들을 JSONObject에 삽입
                jsonObject.put(key, outParam.get(key));
            } catch (Exception e) {
                AppLog.e(logTag, "Error putting value into JSON for key: " + key, e);
            }
        }
        // JSON 객체의 모든 키를 순회하면서 로그 출력
        Iterator<String> keysIterator = jsonObject.keys();
        while (keysIterator.hasNext()) {
            String jsonKey = keysIterator.next();
            try {
                Object value = jsonObject.get(jsonKey);
                if (jsonKey.equals("outAccountInfo")) {
                    String debugMsg = "";
                    if (data.outAccountInfo.length >= 1) {
                        for (int index = 0; index < data.outAccountInfo.length; index++) {
                            debugMsg += "[" + index + "]:";
                            debugMsg += data.outAccountInfo[index];
                            debugMsg += " ";
                        }
                    }
                    AppLog.d(logTag, jsonKey + ": " + debugMsg);
                } else if (jsonKey.equals("outWorkingKey")) {
                    AppLog.d(logTag, jsonKey + ": ****");
                } else {
                    AppLog.d(logTag, jsonKey + ": " + value);
                }
            } catch (Exception e) {
                AppLog.e(logTag, "Error getting value from JSON for key: " + jsonKey, e);
            }
        }
        // Cleared before the reply goes out, so the next request is accepted without waiting out
        // the duplicate window.
        processing = false;

        MessengerClient messengerClient = MessengerClient.getInstance(context);
        messengerClient.sendMessage(101, outParam);
    }

    /**
     * Reader, sign and server timeouts each use their own key first, then the shared inTimeOut,
     * then the DialogType default, and a resulting 0 also means the default. Example: no
     * inReaderTimeout with inTimeOut 30 gives 30, while inReaderTimeout 0 gives the default even
     * if inTimeOut is set. An explicit -1 under a specific key counts as absent.
     */
    public void configureTimeouts(Bundle bundle) {
        int reader = bundle.getInt("inReaderTimeout", -1);
        int sign = bundle.getInt("inSignTimeout", -1);
        int server = bundle.getInt("inServerTimeout", -1);

        if (reader == -1) {
            reader = bundle.getInt("inTimeOut", DialogType.defaultReaderTimeout);
        }

        InAppActivity.readerTimeout = reader;
        if (reader == 0) {
            InAppActivity.readerTimeout = DialogType.defaultReaderTimeout;
        }

        if (sign == -1) {
            sign = bundle.getInt("inTimeOut", DialogType.defaultSignTimeout);
        }

        InAppActivity.signTimeout = sign;
        if (sign == 0) {
            InAppActivity.signTimeout = DialogType.defaultSignTimeout;
        }

        if (server == -1) {
            server = bundle.getInt("inTimeOut", DialogType.defaultServerTimeout);
        }

        InAppActivity.serverTimeout = server;
        if (server == 0) {
            InAppActivity.serverTimeout = DialogType.defaultServerTimeout;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.d(logTag, "onBind");
        // Clients reach RequestHandler through the Messenger created in onCreate.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        // Set before the handler is built, because every reply and toast uses this context.
        context = this;
        super.onCreate();
        AppLog.d(logTag, "OnCreate");
        ServiceMessageHandler serviceMessageHandler = new RequestHandler(this, getApplicationContext());
        messenger = new Messenger(serviceMessageHandler);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.d(logTag, "onUnBind");
        // Clears processing and cancels outstanding reader requests; a null intent returns false
        // without calling super.
        processing = false;
        if (paymentHelper != null) {
            paymentHelper.cancelReaderRequests();
        }
        if (intent != null) {
            return super.onUnbind(intent);
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        processing = false;
        AppLog.d(logTag, "onDestroy");
        AppLog.d(logTag, "\n");
    }

    /**
     * Next key for pendingChunks; it only grows, across requests.
     */
    int chunkIndex = 0;

    // 패킷 앞에 STX, 0xC6, 길이 2바이트 헤더를 붙인다.
    public byte[] wrapPacket(byte[] cmd) {
        // The length is written as four decimal digits that are then read as two hex bytes, so
        // each byte holds two decimal digits: 852 becomes "0852", giving 0x08 and 0x52, and 3072
        // gives 0x30 and 0x72. A length over 9999 keeps only its first four digits.
        int length = cmd.length;
        byte[] packet = new byte[length + 4];
        String countLen = String.valueOf(length);
        int FourDigit = 4;
        int Radix = 16;

        String lengthHexStr = padString(countLen, "0", FourDigit);
        int first = Integer.valueOf(lengthHexStr.substring(0, 2), Radix);
        int second = Integer.valueOf(lengthHexStr.substring(2, 4), Radix);
        packet[0] = 0x02;
        packet[1] = (byte) 0xC6;
        packet[2] = (byte) first;
        packet[3] = (byte) second;
        System.arraycopy(cmd, 0, packet, 4, cmd.length);

        return packet;
    }

    /**
     * Left-pads source with the padding character up to length, so ("852", "0", 4) gives "0852". A
     * source already longer than length is returned unchanged, and padding that is not exactly one
     * character gives "".
     */
    public String padString(String source, String padding, int length) {
        if (padding.length() != 1) {
            return "";
        }
        if (source.length() > length) {
            return source;
        }

        StringBuilder buffer = new StringBuilder();
        for (int iLoop = source.length(); iLoop < length; iLoop++) {
            buffer.append(padding);
        }
        buffer.append(source);
        return buffer.toString();
    }
}
