/*
 * Runs one payment-agent request end to end: it reads a request from the launching intent or URI,
 * refuses a repeat that arrives while another is still running, resolves the merchant record, and
 * on some terminals waits for the Pos SDK before it dispatches on inTranCode. A PaymentHelper
 * carries out reader, sign pad, CAT, merchant-download and approval work, and reports back through
 * mPaymentHelperCallback and signProcess. Each outcome is written as extras into the shared
 * resultIntent and ends in close(). close() delivers those extras once, as an activity result, a
 * broadcast or a WebSocket JSON message. The static flags isProcessing and isPay and the static
 * timeouts are shared across instances and reset per request.
 */
package kr.co.welbenia.andagent.inapp;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.dralero.oversea.libpos.dev.pos.Pos;
import com.dralero.oversea.libpos.model.ActionResult;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.cardreader.ImmersiveModeHelper;
import app.cardreader.KeydownController;
import app.cardreader.PaymentHelper;
import app.payment.CompanyInfo;
import app.cardreader.RealmDataFixer;
import app.card.session.CardReaderBase;
import app.data.PosPacket;
import app.device.config.DeviceConfig;
import app.device.config.ReaderConfig;
import app.devicecontrol.DeviceInfoUploader;
import app.devicecontrol.RemoteConfigFetcher;
import app.pos.callback.ExtendedActionListener;
import app.receipt.Company;
import app.receipt.Receipt;
import app.util.AppIdProvider;
import app.util.AppLog;
import app.util.DialogType;
import kis.app.DialogUtils;
import kis.app.PrefsUtils;
import zalnoto.CatPacket;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.activity.BaseActivity;
import kr.co.welbenia.andagent.app.activity.FindCATActivity;
import kr.co.welbenia.andagent.app.activity.FindSCRActivity;
import kr.co.welbenia.andagent.app.activity.FindSignPadActivity;
import kr.co.welbenia.andagent.app.activity.FindSubSCRActivity;
import kr.co.welbenia.andagent.app.activity.SignActivity;
import kr.co.welbenia.andagent.app.activity.SignPadActivity;
import kr.co.welbenia.andagent.scr.service.UnitService;
import kr.co.welbenia.andagent.scr.util.Util;
import kr.co.welbenia.lib.WelbeniaSpec;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppActivity extends BaseActivity {

    /**
     * Used by close() as the broadcast action when the result type is RESULT_TYPE_BROADCAST, so
     * receivers must filter on this exact string.
     */
    public static final String ActionCode = "kr.co.welbenia.andagent.inapp";

    // 결과 전달 방식
    public static final int RESULT_TYPE_ACTIVITY = 0;
    /**
     * These values are matched only in close(); a resultType outside 0, 1 and 2 makes close()
     * neither reply nor finish the activity.
     */
    public static final int RESULT_TYPE_BROADCAST = 1;
    /**
     * Selected from a URI launch, which also opens a WebSocket in onCreate; close() serializes
     * every result extra to JSON and sends it over that socket.
     */
    public static final int RESULT_TYPE_WEBSOCKET = 2;

    /**
     * -1 means not yet chosen; onCreate reads the ResultType extra and, if still -1, either the
     * URI query or a fallback to RESULT_TYPE_ACTIVITY.
     */
    int resultType = -1;
    /**
     * Set true only by the default branch of process(), so only those transactions make close()
     * add outPosSerialNo and store the reply as the last trade; close() resets it to false
     * afterwards.
     */
    public static boolean isPay;
    /**
     * Static so a second launch can see that a first is still running; onCreate sets it when it
     * accepts a request, and onDestroy clears it for every instance except a rejected duplicate.
     */
    public static boolean isProcessing;
    /**
     * True only for an instance that onCreate finished at once as a duplicate.
     */
    private boolean isRejected;

    /**
     * The three timeouts are public statics rewritten by setTimeout() on each non-CAT request;
     * until then they keep the previous request's values or the DialogType defaults.
     */
    public static int readerTimeout = DialogType.defaultReaderTimeout;
    public static int signTimeout = DialogType.defaultSignTimeout;
    public static int serverTimeout = DialogType.defaultServerTimeout;

    /**
     * Collects the per-device messages of the reader-init chain, joined by ", ", for example "리더기
     * 인증 - 성공, 서브리더기 인증 - 성공"; it is never cleared, so it holds every device tried by this
     * instance.
     */
    private final StringBuilder replyMsg = new StringBuilder();
    /**
     * Created in onCreate and filled by every result path; close() reads its extras, so anything
     * put here after close() is not delivered.
     */
    private Intent resultIntent;

    private Context context;
    /**
     * Replaced for every operation, and again by initOther for each further reader; callbacks read
     * its data.tranCode to decide which path a result belongs to.
     */
    private PaymentHelper mPaymentHelper;
    /**
     * Set only when the sign screen returns OK; a non-empty value makes outSignYn "Y" and is
     * stored as the receipt's sign path.
     */
    private String signFilePath = "";

    /**
     * isPosInit and isPosInitError settle the race between the 5-second timer and the SDK
     * callback: whichever runs first decides, and the other then does nothing.
     */
    private boolean isPosInit = false;
    private boolean isPosInitError = false;
    /**
     * Trimmed copy of the inTranCode extra taken in onCreate; process, catProcess, payProcess,
     * close and setResponse all branch on it.
     */
    private String inTranCode;
    private Company company;
    /**
     * Merchant name sent to the sign screen; it is set from the inCompanyName extra only when a
     * default merchant is built, and signProcess overwrites it whenever company is non-null.
     */
    private String inCompanyName;
    /**
     * Snapshot of resultIntent's extras, used by close() to save the last trade and to build the
     * WebSocket JSON.
     */
    private Bundle resultBundle;

    // WebSocket
    private WebSocket webSocket;

    /**
     * Failure side of the reader-init chain, reached from initSCR and from onReaderError while
     * tranCode is "RI"; it toasts the device-labelled message and passes on to initEnd.
     */
    private void onReaderErrorInit(String errorCode, String errorMsg) {
        errorMsg = this.getResultMsg(errorMsg);
        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
        // A two-character device code gets the "77" reader prefix, for example "05" becomes
        // "7705"; codes already four long such as "77PT" from initSCR pass unchanged.
        if (errorCode.length() == 2) {
            errorCode = "77" + errorCode;
        }
        initEnd(errorCode, errorMsg);
    }

    // 다음 동작 처리를 진행
    private void initEnd(String errorCode, String errorMsg) {
        // The message is appended before deciding, and the current helper's approval session is
        // ended before another helper replaces it.
        replyMsg.append(errorMsg);
        mPaymentHelper.endApproval();
        // The chain moves to the next device whatever the error code, so the code finally reported
        // for RI or A1 is that of the last device tried.
        if (hasOther()) {
            replyMsg.append(", ");
            initOther();
        } else {
            // Re-reads the intent instead of using the field; the local name hides the field of
            // the same name but holds the same trimmed value.
            Intent sourceIntent = getIntent();
            String inTranCode = Util.getIntentStringData(sourceIntent, "inTranCode");
            // RI replies with the last device's code and the joined messages; A1 goes on to
            // payment only when the last device succeeded with "0000", otherwise it replies with
            // that code.
            if (inTranCode.trim().equals("RI")) {
                resultIntent.putExtra("outReplyCode", errorCode);
                resultIntent.putExtra("outReplyMsg1", replyMsg.toString());
                close();
            } else if (inTranCode.trim().equals("A1")) {
                if ("0000".equals(errorCode)) {
                    payProcess();
                } else {
                    resultIntent.putExtra("outReplyCode", errorCode);
                    resultIntent.putExtra("outReplyMsg1", replyMsg.toString());
                    close();
                }
            } else {
                payProcess();
            }
        }
    }

    /**
     * Connect type 0 is the main reader, 1 the sub reader and 2 the multipad, matching the labels
     * in getResultMsg; the chain therefore runs at most 0, then 1, then 2.
     */
    private boolean hasOther() {
        boolean hasOther = false;
        // Type 0 continues if a sub device is connected or a multipad is in use, type 1 only for a
        // multipad, type 2 never; any other type also reports false.
        switch (mPaymentHelper.getConnectType()) {
            case 0:
                hasOther = DeviceConfig.isSubDeviceConnected(context) || useMultipad();
                break;
            case 1:
                hasOther = this.useMultipad();
                break;
            case 2:
                hasOther = false;
                break;
        }
        return hasOther;
    }

    // 다른리더기를 검색
    private void initOther() {
        // Each step builds a helper with the next connect type and reruns initSCR, which sets
        // tranCode to "RI" so the callbacks land in onResultInit or onReaderErrorInit again.
        if (mPaymentHelper.getConnectType() == 0) {
            mPaymentHelper = new PaymentHelper(context, mPaymentHelperCallback, 1);
            this.initSCR();
        } else if (mPaymentHelper.getConnectType() == 1) {
            mPaymentHelper = new PaymentHelper(context, mPaymentHelperCallback, 2);
            this.initSCR();
        }
    }

    /**
     * A null message means success; for example connect type 1 with "연결 안됨" gives "서브리더기 인증 - 실패
     * [연결 안됨]".
     */
    private String getResultMsg(String resultMsg) {
        String msg, head;
        int connectType = mPaymentHelper.getConnectType();

        if (connectType == 2)
            head = "멀티패드";
        else if (connectType == 1)
            head = "서브리더기";
        else
            head = "리더기";
        msg = head + " 인증 " + ((resultMsg == null) ? "- 성공" : "- 실패 [" + resultMsg + "]");
        return msg;
    }

    /**
     * Success side of the reader-init chain, reached from onApprovalResult when tranCode is "RI";
     * it always continues with code "0000".
     */
    private void onResultInit() {
        String msg = getResultMsg(null);
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        initEnd("0000", msg);
    }

    /**
     * A multipad counts only when the type-2 reader config names a different device than the
     * default reader config and sign pad mode is on; the same name always yields false.
     */
    private boolean useMultipad() {
        ReaderConfig readerConfig;
        boolean isMulti = false;

        readerConfig = new ReaderConfig(context, 2);

        if (!readerConfig.name.equals(new ReaderConfig(context).name)) {
            isMulti = DeviceConfig.isSignPadMode(context);
        } else {
            isMulti = false;
        }

        return isMulti;
    }

    /**
     * Only delegates to the base class; no request state is rebuilt on a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The order below matters: the duplicate check runs before any state is touched, the timeout
     * timer starts before the merchant lookup, and process() runs only once init is known to be
     * done.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d("InAppActivity", "Service Checking...");
        // Missing extras come back from Util.getIntentStringData in a form that trim() accepts
        // here, and the trimmed value is reused by every later switch.
        inTranCode = Util.getIntentStringData(getIntent(), "inTranCode").trim();

        // lastCal is the last accepted request time plus DialogType.duplicateCheckSeconds; a
        // missing pref reads as 0, so the first request always falls outside the window.
        Calendar lastCal = Calendar.getInstance();
        lastCal.setTimeInMillis(mPref.getLong("DuplicateCheckMillis", 0));
        lastCal.add(Calendar.SECOND, DialogType.duplicateCheckSeconds);

        long nowMillis = System.currentTimeMillis();
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(nowMillis);

        AppLog.d("InAppActivity", "[onCreate] is Processing: " + isProcessing);

        // 응답이 오지 않은 상태로 전문이 들어올때의 예외 처리
        if (isProcessing && nowCal.before(lastCal)) {
            // A request is refused only if the flag is set and the window has not passed; once the
            // window ends a new request is accepted even when the flag was left set.
            AppLog.d("InAppActivity", "... Service is Processing.");
            Toast.makeText(this, "이전 요청 처리 중 ...", Toast.LENGTH_SHORT).show();
            // Marking the rejection keeps onDestroy from clearing the flag that belongs to the
            // request still running.
            isRejected = true;
            finish();
            return;
        } else {
            // The window restarts at each accepted request, so it is measured from the newest one
            // rather than the first.
            mPref.edit().putLong("DuplicateCheckMillis", nowMillis).apply();
            isProcessing = true;
            isPosInitError = false;
            // Cleared for each accepted request so the previous request's state does not carry
            // into this one.
            CardReaderBase.isStopped = false;
        }
        // 이전 값을 덮어쓴 뒤 비운다
        if (!"SN".equals(inTranCode) && ("".equals(UnitService.cachedCardData) || UnitService.cachedCardData != null)) {
            // The block runs whenever cached data is non-null and the request is not SN, so a
            // signature-only request leaves the cache untouched; each pass keeps the same length
            // before the reference is dropped.
            UnitService.cachedCardData = Util.rightPad("", "0", UnitService.cachedCardData.length());
            UnitService.cachedCardData = Util.rightPad("", "F", UnitService.cachedCardData.length());
            UnitService.cachedCardData = Util.rightPad("", "0", UnitService.cachedCardData.length());
            UnitService.cachedCardData = null;
        }
        AppLog.d("InAppActivity", "... no Processing Service.");

        // Android requires window features to be requested before setContentView, so this call
        // cannot move below the next line.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.inapp_noti);
        AppLog.d("InAppActivity", "============================================== [V1070][2025.02.17] ==============================================");

        // Enabled for the activity's whole life; onDestroy turns it off again.
        RealmDataFixer.setTestMode(true);
        new RemoteConfigFetcher().fetch();

        // 5초 안에 pos 초기화가 끝나지 않으면 오류 처리
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread 5000 ms after creation; if init has not
                // completed it sets isPosInitError so a late SDK callback stops, then replies
                // 77IT.
                if (!isPosInit) {
                    isPosInitError = true;
                    AppLog.d("InAppActivity", "에이전트 초기화 오류");

                    resultIntent.putExtra("outReplyCode", "77IT");
                    resultIntent.putExtra("outReplyMsg1", "에이전트 초기화 오류");
                    close();
                }
            }
        }, 5000);

        // The same inFullScreenFlag extra is later copied into the payment data as trackAvailable.
        ImmersiveModeHelper.setImmersiveEnabled(getIntent().getBooleanExtra("inFullScreenFlag", false));
        ImmersiveModeHelper.enableImmersiveMode(this);
        // The ResultType extra wins; only when it is absent does a URI decide, and without a URI
        // the result goes back as an activity result.
        resultType = getIntent().getIntExtra("ResultType", -1);
        if (resultType == -1) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                // A URI launch must carry a numeric resultType query value, since Integer.parseInt
                // is applied to it directly.
                resultType = Integer.parseInt(uri.getQueryParameter("resultType"));
                String webSocketIp = uri.getQueryParameter("webSocketIp");
                String webSocketPort = uri.getQueryParameter("webSocketPort");
                // The connection opens asynchronously on OkHttp's threads whenever a URI is given,
                // whatever result type it asks for; onOpen stores the socket again once it is
                // live.
                Request request = new Request.Builder().url("ws://" + webSocketIp + ":" + webSocketPort).build();
                webSocket = new OkHttpClient().newWebSocket(request, webSocketListener);
            } else {
                resultType = RESULT_TYPE_ACTIVITY;
            }
        }

        context = this;
        resultIntent = new Intent();
        // With inCatId, the merchant comes from the category lookup; without it, the default
        // merchant from AppIdProvider is used.
        String inCatID = Util.getIntentStringData(getIntent(), "inCatId", "");
        if (inCatID.length() > 0) {
            company = kis.app.CategoryQuery.findCategoryById(inCatID);
            Company tempCompany = AppIdProvider.getCompany(this);
            // A missing record is replaced only when inDefaultCatId is true; the new Company is
            // built in memory from the given cat id and the default merchant's remark.
            if (company == null && getIntent().getBooleanExtra("inDefaultCatId", false)) {
                // inCatId의 가맹점 정보가 없으면 기본 가맹점 정보로 새로 만든다
                company = new Company();
                company.setCatId(inCatID);
                company.setRemark(tempCompany.getRemark());
                // The working key is copied only when the remark is exactly two characters, the
                // same test payProcess uses for VAN mode; otherwise it stays empty.
                if (company.getRemark() != null && company.getRemark().trim().length() == 2) {
                    company.setWorkingKey(tempCompany.getWorkingKey());
                } else {
                    company.setWorkingKey("");
                }

                inCompanyName = Util.getIntentStringData(getIntent(), "inCompanyName", "가나다상사(주)");
            }
        } else {
            company = AppIdProvider.getCompany(this);
        }
        // No merchant means no transaction can be built, so the request ends at once with 55PT.
        if (company == null) {
            AppLog.d("InAppActivity", "가맹점 정보 오류");
            resultIntent.putExtra("outReplyCode", "55PT");
            resultIntent.putExtra("outReplyMsg1", "가맹점 미등록");
            close();
        } else {
            // Device details are uploaded with the resolved merchant's business number, name and
            // cat id before any request code is handled.
            DeviceInfoUploader deviceInfoUploader = new DeviceInfoUploader();
            deviceInfoUploader.uploadDeviceInfo(company.getBizNo(), company.getBizName(), company.getCatId());

            // On the terminal RealmDataFixer reports, process() waits for the Pos SDK listener;
            // elsewhere init counts as done at once and the timer finds nothing to do.
            if (RealmDataFixer.isKisTerminal()) {
                Pos.get().l(context, new ExtendedActionListener() {
                    @Override
                    public void onFinished() {
                        AppLog.d("InAppActivity", "Dralero sdk onStart()");
                    }

                    // The result code is only logged; any result counts as initialized, and the
                    // hop to the UI thread lets process() start activities and toasts.
                    @Override
                    public void onResult2(ActionResult result) {
                        ((Activity) context).runOnUiThread(() -> onPosInitialized());
                        AppLog.d("InAppActivity", "Dralero sdk onResult() " + result.getResultCode());
                    }

                    private void onPosInitialized() {
                        // Set before the error check so that, if the callback wins the race, the
                        // timer no longer treats init as unfinished.
                        isPosInit = true;

                        // The timer already replied 77IT and closed, so processing now would
                        // produce a second reply.
                        if (isPosInitError) {
                            AppLog.d("InAppActivity", "pos init FAil ERROR return");
                            return;
                        }

                        process();
                    }
                });
            } else {
                isPosInit = true;
                process();
            }
        }
    }

    /**
     * Routes the request: inConnectToCat sends every code through catProcess; otherwise timeouts
     * are set and the code picks a handler, and any unlisted code becomes a payment.
     */
    public void process() {
        if (inTranCode == null) {
            AppLog.d("InAppActivity", "NULL");
            resultIntent.putExtra("outReplyCode", "66PT");
            resultIntent.putExtra("outReplyMsg1", "전문 오류");
            close();
        } else {
            AppLog.d("InAppActivity", "inTranCode : " + inTranCode);
            // The CAT path skips setTimeout, so the static timeouts keep their previous values for
            // CAT requests.
            if (getIntent().getBooleanExtra("inConnectToCat", false)) {
                catProcess();
            } else {
                this.setTimeout();
                switch (inTranCode) {
                    // Both codes start the reader-init chain; A1 then continues into payProcess
                    // when the chain ends with "0000", and RI only reports.
                    case "A1":
                    case "RI":            // 카드리더기 초기화
                        mPaymentHelper = new PaymentHelper(context, mPaymentHelperCallback);
                        this.initSCR();
                        break;
                    case "AN":
                    case "C6":
                    case "CI":
                    case "PN":
                    case "SN":            // 서명
                        this.unitSignpadProcess();
                        break;
                    case "C9":
                    case "CP":
                    case "CR":
                    case "FB":
                    case "GF":
                    case "IC":
                    case "KI":
                    case "MC":
                    case "ME":
                    case "MI":
                    case "TI":
                    case "TL":
                    case "TP":
                    case "TS":
                        this.unitReaderProcess();
                        break;
                    case "FC":            // CAT 검색
                        // The search screens answer through findDeviceLauncher or
                        // findSignPadLauncher, which map their result codes to a reply and close.
                        findDeviceLauncher.launch(new Intent(context, FindCATActivity.class).putExtra("is_call", true));
                        break;
                    case "FN":            // 서브 리더기 검색
                        findDeviceLauncher.launch(new Intent(context, FindSubSCRActivity.class).putExtra("is_call", true));
                        break;
                    case "FP":            // 서명패드 검색
                        findSignPadLauncher.launch(new Intent(context, FindSignPadActivity.class).putExtra("is_call", true));
                        break;
                    case "FS":            // 리더기 검색
                        findDeviceLauncher.launch(new Intent(context, FindSCRActivity.class).putExtra("is_call", true));
                        break;
                    case "KD":            // 키다운로드
                        // The key download defaults to type "1"; its callback's third argument
                        // becomes outReplyCode and its fourth outReplyMsg1.
                        new KeydownController(this, company, Util.getIntentStringData(getIntent(), "inKeyDownGubun", "1"), ((spec, resultCode, msg, msg1) -> {
                            resultIntent.putExtra("outReplyCode", msg);
                            resultIntent.putExtra("outReplyMsg1", msg1);
                            close();
                        }));
                        break;
                    case "LT":            // 직전거래 내역 불러오기.
                        this.getLastTradeData();
                        break;
                    case "MD":
                    case "PS":            // 가맹점 다운로드
                        this.downCompany();
                        break;
                    case "PL":            // 가맹점 목록 요청
                        this.getCompanyList();
                        break;
                    case "PR":            // 인쇄
                        this.print();
                        break;
                    // Only here is isPay set, so only these payment codes have their reply saved
                    // as the last trade by close().
                    default:
                        isPay = true;
                        payProcess();
                        break;
                }
            }
        }
    }

    /**
     * Same shape as payProcess but sends the request to a connected CAT device; the result arrives
     * through onCatResult or onCatError.
     */
    private void catProcess() {
        if (!DeviceConfig.isCatConnected(context)) {
            resultIntent.putExtra("outReplyCode", "77PT");
            resultIntent.putExtra("outReplyMsg1", "단말기 연결 안됨");
            close();
            return;
        }
        Intent intent = getIntent();
        AppLog.d("InAppActivity", "서버 모드 [CAT 연동]");
        mPaymentHelper = new PaymentHelper(context, mPaymentHelperCallback);

        // The same code remapping as payProcess (K3 to M3, K4 to M4, KQ to MQ, SQ to S3) except
        // that A1 is passed through unchanged here.
        switch (inTranCode) {
            case "K3":
                mPaymentHelper.data.tranCode = "M3";
                break;
            case "K4":
                mPaymentHelper.data.tranCode = "M4";
                break;
            case "KQ":
                mPaymentHelper.data.tranCode = "MQ";
                break;
            case "SQ":
                mPaymentHelper.data.tranCode = "S3";
                break;
            default:
                mPaymentHelper.data.tranCode = inTranCode;
                break;
        }

        mPaymentHelper.data.catId = Util.getIntentStringData(intent, "inCatId", company.getCatId());
        mPaymentHelper.data.cardType = Util.getIntentStringData(intent, "inWCC", "");
        mPaymentHelper.data.cardData = Util.getIntentStringData(intent, "inCardNo", "");
        mPaymentHelper.data.installment = Util.getIntentStringData(intent, "inInstallment", "");
        mPaymentHelper.data.signFilePath = Util.getIntentStringData(intent, "inSignFilePath", "");
        mPaymentHelper.data.pointDepositType = Util.getIntentStringData(intent, "inPointGubun", "");

        // The type-2 device config's ip and port are carried in catVanCode1 and timeoutMs, and its
        // connectType is passed to catApproval below.
        DeviceConfig catConfig = new DeviceConfig(this, 2);
        mPaymentHelper.data.catVanCode1 = catConfig.ip;
        mPaymentHelper.data.timeoutMs = catConfig.port;
        mPaymentHelper.data.cardProductCode = Util.getIntentStringData(intent, "inCatSimplePayGubun", "");
        mPaymentHelper.data.merchantAddr = Util.getIntentStringData(intent, "inMerchantAddr", "");
        mPaymentHelper.data.merchantTelNo = Util.getIntentStringData(intent, "inMerchantTelNo", "");
        mPaymentHelper.data.merchantName = Util.getIntentStringData(intent, "inMerchantName", "");

        // SQ is sent with a fixed amount of 1, code "500000" with 0, and every other code with the
        // request's amounts; the deposit amount is filled only in that last case.
        if (inTranCode.equals("SQ")) {
            mPaymentHelper.data.amount = "1";
            mPaymentHelper.data.vatAmount = "0";
            mPaymentHelper.data.svcAmount = "0";
        } else if (inTranCode.equals("500000")) {
            mPaymentHelper.data.amount = "0";
            mPaymentHelper.data.vatAmount = "0";
            mPaymentHelper.data.svcAmount = "0";
        } else {
            mPaymentHelper.data.amount = Util.getIntentStringData(intent, "inTotAmt", "");
            mPaymentHelper.data.vatAmount = Util.getIntentStringData(intent, "inVatAmt", "");
            mPaymentHelper.data.svcAmount = Util.getIntentStringData(intent, "inSvcAmt", "");
            mPaymentHelper.data.depositAmount = Util.getIntentStringData(intent, "inDepositAmt", "");
        }

        mPaymentHelper.data.barcodeNumber = Util.getIntentStringData(intent, "inBarcodeNumber", "");
        mPaymentHelper.data.orgAuthNo = Util.getIntentStringData(intent, "inOrgAuthNo", "");
        mPaymentHelper.data.orgAuthDate = Util.getIntentStringData(intent, "inOrgAuthDate", "");
        mPaymentHelper.data.vanKey = Util.getIntentStringData(intent, "inVanKey", "");

        AppLog.d("InAppActivity", "inResultType: " + resultType);
        AppLog.d("InAppActivity", "inCatId: " + mPaymentHelper.data.catId);
        AppLog.d("InAppActivity", "inTotAmt: " + mPaymentHelper.data.amount);
        AppLog.d("InAppActivity", "inVatAmt: " + mPaymentHelper.data.vatAmount);
        AppLog.d("InAppActivity", "inSvcAmt: " + mPaymentHelper.data.svcAmount);
        AppLog.d("InAppActivity", "inDepositAmt: " + mPaymentHelper.data.depositAmount);
        AppLog.d("InAppActivity", "inInstallment: " + mPaymentHelper.data.installment);
        AppLog.d("InAppActivity", "inWCC: " + mPaymentHelper.data.cardType);
        AppLog.d("InAppActivity", "inCatSimplePayGubun: " + mPaymentHelper.data.cardProductCode);
        AppLog.d("InAppActivity", "inOrgAuthNo: " + mPaymentHelper.data.orgAuthNo);
        AppLog.d("InAppActivity", "inOrgAuthDate: " + mPaymentHelper.data.orgAuthDate);
        AppLog.d("InAppActivity", "inBarcodeNumber: " + mPaymentHelper.data.barcodeNumber);
        AppLog.d("InAppActivity", "inBusinessNo: " + mPaymentHelper.data.businessNo);
        AppLog.d("InAppActivity", "inVankey: " + mPaymentHelper.data.vanKey);
        AppLog.d("InAppActivity", "inMerchantAddr: " + mPaymentHelper.data.merchantAddr);
        AppLog.d("InAppActivity", "inMerchantName: " + mPaymentHelper.data.merchantName);
        AppLog.d("InAppActivity", "inMerchantTelNo: " + mPaymentHelper.data.merchantTelNo);
        AppLog.d("InAppActivity", "inSignFilePath: " + mPaymentHelper.data.signFilePath);
        AppLog.d("InAppActivity", "inSignFileName: " + mPaymentHelper.data.signImagePath);

        // A return of 0 means the request is running and the callbacks will reply; -1 replies
        // 66PT, -2 77PT, -3 88PT, and any other nonzero value 6666, each after ending the session.
        int retCode = mPaymentHelper.catApproval(true, catConfig.connectType);
        if (retCode == -1) //전문오류
        {
            resultIntent.putExtra("outReplyCode", "66PT");
            resultIntent.putExtra("outReplyMsg1", "실패 [전문 오류]");
            mPaymentHelper.endApproval();
            close();
        } else if (retCode == -2) // 미인식
        {
            resultIntent.putExtra("outReplyCode", "77PT");
            resultIntent.putExtra("outReplyMsg1", "실패 [리더기 연결 안됨]");
            mPaymentHelper.endApproval();
            close();
        } else if (retCode == -3) {
            resultIntent.putExtra("outReplyCode", "88PT");
            resultIntent.putExtra("outReplyMsg1", "실패 [서명패드 연결 안됨]");
            mPaymentHelper.endApproval();
            close();
        } else if (retCode == -3) {
            resultIntent.putExtra("outReplyCode", "44PT");
            resultIntent.putExtra("outReplyMsg1", "실패 [멀티밴 정보 오류]");
            mPaymentHelper.endApproval();
            close();
        } else if (retCode != 0) {
            resultIntent.putExtra("outReplyCode", "6666");
            resultIntent.putExtra("outReplyMsg1", "실패 [기타 오류]");
            mPaymentHelper.endApproval();
            close();
        }
    }

    /**
     * Builds the approval data from the intent extras and the resolved merchant, then starts
     * approve(true); the outcome comes back through mPaymentHelperCallback unless start-up fails
     * here.
     */
    private void payProcess() {
        boolean isRetry;
        boolean isDebug = false;
        Intent intent = getIntent();
        // Only "Y" turns on debug mode, although any value other than "N" is logged as
        // development.
        String testMode = Util.getIntentStringData(intent, "inTestMode", "N");
        AppLog.d("InAppActivity", "서버 모드 [" + (testMode.equals("N") ? "운영" : "개발") + "]");
        if (testMode.equals("Y")) {
            isDebug = true;
        }

        // The isRetry extra is passed into the helper's constructor.
        isRetry = intent.getBooleanExtra("isRetry", false);
        mPaymentHelper = new PaymentHelper(context, mPaymentHelperCallback, isRetry);

        // The parsed total is used only for the 50000 signature threshold below; the amounts sent
        // are the raw strings.
        String strAmount = Util.getIntentStringData(intent, "inTotAmt", "0");
        int amount = Util.IntegerToString(strAmount);
        mPaymentHelper.data.signFilePath = Util.getIntentStringData(intent, "inSignFilePath", "");

        // A1 is sent as D1, so after reader init an A1 request approves as a D1 and its receipt is
        // labelled as one.
        switch (inTranCode) {
            case "A1":
                mPaymentHelper.data.tranCode = "D1";
                break;
            case "K3":        // KT 멤버십사용
                mPaymentHelper.data.tranCode = "M3";
                break;
            case "K4":        // KT 멤버십사용취소
                mPaymentHelper.data.tranCode = "M4";
                break;
            case "KQ":
                mPaymentHelper.data.tranCode = "MQ";
                break;
            case "SQ":
                mPaymentHelper.data.tranCode = "S3";
                break;
            default:        // 그 외 명령
                mPaymentHelper.data.tranCode = inTranCode;
                break;
        }

        // inSecondTranCode is passed through unchanged, defaulting to empty.
        mPaymentHelper.data.secondTranCode = Util.getIntentStringData(intent, "inSecondTranCode", "");

        // 2자리 코드가 있으면 밴 모드로 처리
        if (company.getRemark() != null && company.getRemark().trim().length() == 2) {
            // The merchant's two-character remark becomes the agency code; any other remark, or
            // none, sends "AA" with VAN mode off.
            mPaymentHelper.data.isVanMode = true;
            mPaymentHelper.data.agencyCode = company.getRemark();
        } else {
            mPaymentHelper.data.isVanMode = false;
            mPaymentHelper.data.agencyCode = "AA";
        }

        // trackAvailable mirrors the full-screen flag used for immersive mode in onCreate.
        mPaymentHelper.data.trackAvailable = this.getIntent().getBooleanExtra("inFullScreenFlag", false);
        mPaymentHelper.data.cardCode = Util.getIntentStringData(intent, "inVanCode", "");
        // kisKey always comes from the default merchant, while catId prefers the inCatId extra and
        // falls back to the resolved merchant.
        mPaymentHelper.data.kisKey = AppIdProvider.getCompany(this).getCatId();
        mPaymentHelper.data.catId = Util.getIntentStringData(intent, "inCatId", company.getCatId());
        mPaymentHelper.data.catIdType = Util.getIntentStringData(intent, "inCatIDGubun", "");
        mPaymentHelper.data.cardType = Util.getIntentStringData(intent, "inWCC", "");
        mPaymentHelper.data.cardData = Util.getIntentStringData(intent, "inCardNo", "");
        mPaymentHelper.data.installment = Util.getIntentStringData(intent, "inInstallment", "");
        mPaymentHelper.data.oilInfo = Util.getIntentStringData(intent, "inOilInfo", ""); //주유소 정보
        mPaymentHelper.data.signPrompt = Util.getIntentStringData(intent, "inPasswordMessage", "");
        mPaymentHelper.data.accountCount = intent.getIntExtra("inAccountCount", 0);
        // Stays null when the caller sends no inAccountInfo array.
        mPaymentHelper.data.selectableAccounts = intent.getStringArrayExtra("inAccountInfo");
        mPaymentHelper.data.serialNo = Util.getIntentStringData(intent, "inSerialNo", "");
        mPaymentHelper.data.businessNo = company.getBizNo();
        mPaymentHelper.data.authGubun = Util.getIntentStringData(intent, "inAuthGubun", "N");
        mPaymentHelper.data.hospitalInfo = Util.getIntentStringData(intent, "inHospitalInfo", "");
        if (inTranCode.equals("SQ")) {
            mPaymentHelper.data.amount = "1";
            mPaymentHelper.data.vatAmount = "0";
            mPaymentHelper.data.svcAmount = "0";
        } else if (inTranCode.equals("500000")) {
            mPaymentHelper.data.amount = "0";
            mPaymentHelper.data.vatAmount = "0";
            mPaymentHelper.data.svcAmount = "0";
        } else {
            mPaymentHelper.data.amount = Util.getIntentStringData(intent, "inTotAmt", "");
            mPaymentHelper.data.vatAmount = Util.getIntentStringData(intent, "inVatAmt", "");
            mPaymentHelper.data.svcAmount = Util.getIntentStringData(intent, "inSvcAmt", "");
            mPaymentHelper.data.depositAmount = Util.getIntentStringData(intent, "inDepositAmt", "");
        }
        // The test uses the raw inTranCode, so an A1 request, although sent as D1, never reaches
        // this signature logic.
        if ((inTranCode.equals("D1")) || (inTranCode.equals("D2")) || (inTranCode.equals("CU")) || (inTranCode.equals("AC")) || (inTranCode.equals("FE")) || (inTranCode.equals("IP"))) {
            if (amount > 50000)    //5만원 초과
            {
                mPaymentHelper.setSignCallback(signProcess, mPaymentHelper.data.signFilePath);    //서명 연결만 해놓는다.
            } else if (mPaymentHelper.data.signFilePath.length() > 0) //서명 파일이 들어온 경우
            {
                mPaymentHelper.stopServerRequests();
            }
        }

        // An 18-character working key gives its 16 characters after the first two as cardNoFull;
        // any other length leaves cardNoFull untouched.
        if (company.getWorkingKey() != null && company.getWorkingKey().length() == 18) {
            mPaymentHelper.data.cardNoFull = Util.s_subString(company.getWorkingKey(), 2, 16);
        }

        mPaymentHelper.data.cashAuthType = Util.getIntentStringData(intent, "inCashAuthType", "");
        mPaymentHelper.data.orgAuthNo = Util.getIntentStringData(intent, "inOrgAuthNo", "");
        mPaymentHelper.data.orgAuthDate = Util.getIntentStringData(intent, "inOrgAuthDate", "");

        String vanKey = Util.getIntentStringData(intent, "inVanKey", "");
        // D7 always cancels by VAN key; D2, CD and ZR do so only with a 16-character key, so a
        // 15-character key keeps the inWCC card type.
        if (inTranCode.equals("D7")
                || (inTranCode.equals("D2") && vanKey.length() == 16)
                || (inTranCode.equals("CD") && vanKey.length() == 16)
                || (inTranCode.equals("ZR") && vanKey.length() == 16)) {
            mPaymentHelper.data.cardType = "V"; // 밴키로 취소
            mPaymentHelper.data.vanKey = Util.getIntentStringData(intent, "inVanKey", "");
        }

        mPaymentHelper.data.sktGoodsCode = Util.getIntentStringData(intent, "inSKTGoodsCode", "");
        mPaymentHelper.data.filler3 = Util.getIntentStringData(intent, "inFiller3", "");
        mPaymentHelper.data.pointDepositType = Util.getIntentStringData(intent, "inPointGubun", "");

        mPaymentHelper.data.checkNumber = Util.getIntentStringData(intent, "inCheckNumber", ""); // ~ 수표 관련
        mPaymentHelper.data.checkIssueDate = Util.getIntentStringData(intent, "inCheckIssueDate", "");
        mPaymentHelper.data.modelName = Util.getIntentStringData(intent, "inModelName", "");
        mPaymentHelper.data.checkType = Util.getIntentStringData(intent, "inCheckType", "");
        mPaymentHelper.data.checkAccountNo = Util.getIntentStringData(intent, "inCheckAccountNo", ""); //~ 수표 관련 끝

        mPaymentHelper.data.cashIcFlag = intent.getBooleanExtra("inSimpleFlag", false);
        mPaymentHelper.data.barcodeNumber = Util.getIntentStringData(intent, "inBarcodeNumber", ""); // 각종 바코드 번호

        mPaymentHelper.data.additionalInfo = Util.getIntentStringData(intent, "inAdditionalInfo", "");

        AppLog.d("InAppActivity", "inFullScreenFlag: " + mPaymentHelper.data.trackAvailable);
        AppLog.d("InAppActivity", "inSecondTranCode: " + mPaymentHelper.data.secondTranCode);
        AppLog.d("InAppActivity", "inTotAmt: " + mPaymentHelper.data.amount);
        AppLog.d("InAppActivity", "inVatAmt: " + mPaymentHelper.data.vatAmount);
        AppLog.d("InAppActivity", "inSvcAmt: " + mPaymentHelper.data.svcAmount);
        AppLog.d("InAppActivity", "inDepositAmt: " + mPaymentHelper.data.depositAmount);
        AppLog.d("InAppActivity", "inWCC: " + mPaymentHelper.data.cardType);
        AppLog.d("InAppActivity", "inCatId: " + mPaymentHelper.data.catId);
        AppLog.d("InAppActivity", "inOrgAuthNo: " + mPaymentHelper.data.orgAuthNo);
        AppLog.d("InAppActivity", "inOrgAuthDate: " + mPaymentHelper.data.orgAuthDate);
        AppLog.d("InAppActivity", "inBarcodeNumber: " + mPaymentHelper.data.barcodeNumber);
        AppLog.d("InAppActivity", "inBusinessNo: " + mPaymentHelper.data.businessNo);
        AppLog.d("InAppActivity", "inVankey: " + mPaymentHelper.data.vanKey);
        AppLog.d("InAppActivity", "inSignFilePath: " + mPaymentHelper.data.signFilePath);
        AppLog.d("InAppActivity", "inSignFileName: " + mPaymentHelper.data.signImagePath);
        AppLog.d("InAppActivity", "inCardNo: " + mPaymentHelper.data.cardData);
        AppLog.d("InAppActivity", "inAuthGubun: " + mPaymentHelper.data.authGubun);
        AppLog.d("InAppActivity", "inHospitalInfo: " + mPaymentHelper.data.hospitalInfo);

        // The sign threshold holds for the listed codes: a total of 50000 does not wire
        // signProcess, while 50001 does, so the helper can later ask for a signature.
        int retCode = mPaymentHelper.approve(true);
        if (retCode == -1) //전문오류
        {
            resultIntent.putExtra("outReplyCode", "66PT");
            resultIntent.putExtra("outReplyMsg1", "실패 [전문 오류]");
            mPaymentHelper.endApproval();
            close();
        } else if (retCode == -2) // 미인식
        {
            resultIntent.putExtra("outReplyCode", "77PT");
            resultIntent.putExtra("outReplyMsg1", "실패 [리더기 연결 안됨]");
            mPaymentHelper.endApproval();
            close();
        } else if (retCode == -3) {
            resultIntent.putExtra("outReplyCode", "88PT");
            resultIntent.putExtra("outReplyMsg1", "실패 [서명패드 연결 안됨]");
            mPaymentHelper.endApproval();
            close();
        } else if (retCode == -3) {
            resultIntent.putExtra("outReplyCode", "44PT");
            resultIntent.putExtra("outReplyMsg1", "실패 [멀티밴 정보 오류]");
            mPaymentHelper.endApproval();
            close();
        } else if (retCode != 0) {
            resultIntent.putExtra("outReplyCode", "6666");
            resultIntent.putExtra("outReplyMsg1", "실패 [기타 오류]");
            mPaymentHelper.endApproval();
            close();
        } else if (isDebug) {
            // Unlike the unit-process methods, debug mode is chosen only after approve returned 0;
            // failures leave the previous mode in place.
            Toast.makeText(context, "TEST 거래입니다", Toast.LENGTH_SHORT).show();
            RealmDataFixer.setDebugMode(true);    // 개발 모드로
        } else {
            RealmDataFixer.setDebugMode(false);    // 운영 모드로
        }
    }

    /**
     * Runs the reader-only codes listed in process(); the code comes from the raw extra, not
     * trimmed, and approve(false) starts the request.
     */
    private void unitReaderProcess() {
        Intent intent;
        boolean isDebug = false;
        intent = getIntent();

        String tranCode = Util.getIntentStringData(intent, "inTranCode", "");
        String modeInfo;
        String testMode = Util.getIntentStringData(intent, "inTestMode", "N");
        modeInfo = testMode.equals("N") ? "운영" : "개발";
        AppLog.d("InAppActivity", "서버 모드 [" + modeInfo + "]");
        if (testMode.equals("Y")) {
            isDebug = true;
        }

        // Only a subset of fields is filled here, with the same VAN-mode and working-key rules as
        // payProcess.
        mPaymentHelper = new PaymentHelper(context, mPaymentHelperCallback);
        mPaymentHelper.data.tranCode = tranCode;
        if (company.getRemark() != null && company.getRemark().trim().length() == 2) {
            mPaymentHelper.data.isVanMode = true;
            mPaymentHelper.data.agencyCode = company.getRemark();
        } else {
            mPaymentHelper.data.isVanMode = false;
            mPaymentHelper.data.agencyCode = "AA";
        }

        mPaymentHelper.data.kisKey = AppIdProvider.getCompany(this).getCatId();
        mPaymentHelper.data.catId = Util.getIntentStringData(intent, "inCatId", company.getCatId());
        mPaymentHelper.data.cardType = Util.getIntentStringData(intent, "inWCC", "");
        mPaymentHelper.data.amount = Util.getIntentStringData(intent, "inTotAmt", "");

        mPaymentHelper.data.vatAmount = Util.getIntentStringData(intent, "inVatAmt", "");
        mPaymentHelper.data.svcAmount = Util.getIntentStringData(intent, "inSvcAmt", "");
        mPaymentHelper.data.depositAmount = Util.getIntentStringData(intent, "inDepositAmt", "");

        // reqGubun defaults to "F2" when the caller omits it.
        mPaymentHelper.data.issuerCodeData = Util.getIntentStringData(intent, "reqGubun", "F2");    // 요청구분 (미입력시 F2)

        if (company.getWorkingKey() != null && company.getWorkingKey().length() == 18) {
            mPaymentHelper.data.cardNoFull = Util.s_subString(company.getWorkingKey(), 2, 16);
        }

        // Debug mode is set before approve() here, so it applies even when start-up fails.
        if (isDebug) {
            Toast.makeText(context, "TEST 거래입니다", Toast.LENGTH_SHORT).show();
            RealmDataFixer.setDebugMode(true);    // 개발 모드로
        } else {
            RealmDataFixer.setDebugMode(false);    // 운영 모드로
        }

        // Same return-code mapping as payProcess, except that -2 reports "연결 안됨" without naming
        // the reader.
        int retCode = mPaymentHelper.approve(false);
        if (retCode == -1) //전문오류
        {
            resultIntent.putExtra("outReplyCode", "66PT");
            resultIntent.putExtra("outReplyMsg1", "실패 [전문 오류]");
            mPaymentHelper.endApproval();
            close();
        } else if (retCode == -2) // 미인식
        {
            resultIntent.putExtra("outReplyCode", "77PT");
            resultIntent.putExtra("outReplyMsg1", "실패 [연결 안됨]");
            mPaymentHelper.endApproval();
            close();
        } else if (retCode == -3) {
            resultIntent.putExtra("outReplyCode", "88PT");
            resultIntent.putExtra("outReplyMsg1", "실패 [서명패드 연결 안됨]");
            mPaymentHelper.endApproval();
            close();
        } else if (retCode == -3) {
            resultIntent.putExtra("outReplyCode", "44PT");
            resultIntent.putExtra("outReplyMsg1", "실패 [멀티밴 정보 오류]");
            mPaymentHelper.endApproval();
            close();
        } else if (retCode != 0) {
            resultIntent.putExtra("outReplyCode", "6666");
            resultIntent.putExtra("outReplyMsg1", "실패 [기타 오류]");
            mPaymentHelper.endApproval();
            close();
        }
    }

    /**
     * Handles the sign pad codes; only CI passes true to approve, and SN also wires the sign
     * callback before the request starts.
     */
    private void unitSignpadProcess() {
        Intent intent;
        boolean isDebug = false;
        intent = getIntent();

        String tranCode = Util.getIntentStringData(intent, "inTranCode", "");
        String modeInfo;
        String testMode = Util.getIntentStringData(intent, "inTestMode", "N");
        modeInfo = testMode.equals("N") ? "운영" : "개발";
        AppLog.d("InAppActivity", "서버 모드 [" + modeInfo + "]");
        if (testMode.equals("Y")) {
            isDebug = true;
        }

        // Uses the trimmed field while the sent tranCode comes from the raw extra, so the two can
        // differ only by surrounding spaces.
        boolean isKSign = inTranCode.equals("CI");

        mPaymentHelper = new PaymentHelper(context, mPaymentHelperCallback);

        // The amount set for SN is set again further down from the same extra, so both reads give
        // the same value.
        if (inTranCode.equals("SN")) {    //서명 요청만 들어온 경우
            mPaymentHelper.data.amount = Util.getIntentStringData(intent, "inTotAmt", "");
            mPaymentHelper.setSignCallback(signProcess, mPaymentHelper.data.signFilePath);
        }
        mPaymentHelper.data.tranCode = tranCode;
        mPaymentHelper.data.secondTranCode = Util.getIntentStringData(intent, "inSecondTranCode", "");

        if (company.getRemark() != null && company.getRemark().trim().length() == 2) {
            mPaymentHelper.data.isVanMode = true;
            mPaymentHelper.data.agencyCode = company.getRemark();
        } else {
            mPaymentHelper.data.isVanMode = false;
            mPaymentHelper.data.agencyCode = "AA";
        }

        mPaymentHelper.data.kisKey = AppIdProvider.getCompany(this).getCatId();
        mPaymentHelper.data.catId = Util.getIntentStringData(intent, "inCatId", company.getCatId());
        mPaymentHelper.data.cardType = Util.getIntentStringData(intent, "inWCC", "");
        mPaymentHelper.data.signPrompt = Util.getIntentStringData(intent, "inPasswordMessage", "");
        mPaymentHelper.data.accountCount = intent.getIntExtra("inAccountCount", 0);
        mPaymentHelper.data.selectableAccounts = intent.getStringArrayExtra("inAccountInfo");
        mPaymentHelper.data.amount = Util.getIntentStringData(intent, "inTotAmt", "");
        mPaymentHelper.data.vatAmount = Util.getIntentStringData(intent, "inVatAmt", "");
        mPaymentHelper.data.svcAmount = Util.getIntentStringData(intent, "inSvcAmt", "");
        mPaymentHelper.data.depositAmount = Util.getIntentStringData(intent, "inDepositAmt", "");

        if (company.getWorkingKey() != null && company.getWorkingKey().length() == 18) {
            mPaymentHelper.data.cardNoFull = Util.s_subString(company.getWorkingKey(), 2, 16);
        }

        if (isDebug) {
            Toast.makeText(context, "TEST 거래입니다", Toast.LENGTH_SHORT).show();
            RealmDataFixer.setDebugMode(true);    // 개발 모드로
        } else {
            RealmDataFixer.setDebugMode(false);    // 운영 모드로
        }

        // Start-up failures use the same mapping as unitReaderProcess; on 0 the reply comes from
        // the callbacks.
        int retCode = this.mPaymentHelper.approve(isKSign);

        if (retCode == -1) //전문오류
        {
            resultIntent.putExtra("outReplyCode", "66PT");
            resultIntent.putExtra("outReplyMsg1", "실패 [전문 오류]");
            mPaymentHelper.endApproval();
            close();
        } else if (retCode == -2) // 미인식
        {
            resultIntent.putExtra("outReplyCode", "77PT");
            resultIntent.putExtra("outReplyMsg1", "실패 [연결 안됨]");
            mPaymentHelper.endApproval();
            close();
        } else if (retCode == -3) {
            resultIntent.putExtra("outReplyCode", "88PT");
            resultIntent.putExtra("outReplyMsg1", "실패 [서명패드 연결 안됨]");
            mPaymentHelper.endApproval();
            close();
        } else if (retCode == -3) {
            resultIntent.putExtra("outReplyCode", "44PT");
            resultIntent.putExtra("outReplyMsg1", "실패 [멀티밴 정보 오류]");
            mPaymentHelper.endApproval();
            close();
        } else if (retCode != 0) {
            resultIntent.putExtra("outReplyCode", "6666");
            resultIntent.putExtra("outReplyMsg1", "실패 [기타 오류]");
            mPaymentHelper.endApproval();
            close();
        }
    }

    /**
     * Downloads merchant data; the code defaults to "PS", and the request fields come straight
     * from the extras.
     */
    public void downCompany() {
        Intent intent;
        intent = getIntent();
        String inTranCode = Util.getIntentStringData(intent, "inTranCode", "PS");
        mPaymentHelper = new PaymentHelper(context, mPaymentHelperCallback);

        mPaymentHelper.data.tranCode = inTranCode;
        mPaymentHelper.data.agencyCode = Util.getIntentStringData(intent, "inAgencyCode", "AA");
        mPaymentHelper.data.businessNo = Util.getIntentStringData(intent, "inBusinessNo", "");
        mPaymentHelper.data.serialNo = Util.getIntentStringData(intent, "inSerialNo", "");
        mPaymentHelper.data.password = Util.getIntentStringData(intent, "inPasswdNo", "");
        // VAN mode is on only for MD; onApprovalResult stores a downloaded merchant only when
        // tranCode is "PS".
        mPaymentHelper.data.isVanMode = (inTranCode.equals("MD"));

        // Only -1 gets its own code here; any other nonzero start-up failure replies 6666.
        int retCode = mPaymentHelper.startCommerApproval();
        if (retCode == -1) //전문오류
        {
            resultIntent.putExtra("outReplyCode", "66PT");
            resultIntent.putExtra("outReplyMsg1", "전문 오류");
            mPaymentHelper.endApproval();
            close();
        } else if (retCode != 0) {
            resultIntent.putExtra("outReplyCode", "6666");
            resultIntent.putExtra("outReplyMsg1", "기타 오류");
            mPaymentHelper.endApproval();
            close();
        }
    }

    /**
     * Starts reader init for whichever connect type the current helper was built with; a 0 return
     * means the outcome arrives through the callbacks.
     */
    public void initSCR() {
        mPaymentHelper.data.tranCode = "RI";    // 카드리더기 연결
        int retCode = mPaymentHelper.readerInit();

        // Failures re-enter the chain through onReaderErrorInit, so a sub reader or multipad may
        // still be tried after the main reader fails.
        if (retCode != 0) {
            WelbeniaSpec spec = new WelbeniaSpec(InAppActivity.this);
            // Only the -2 case skips endApproval here; initEnd ends the session for every case
            // anyway.
            if (retCode == -2) {
                spec.outReplyCode = "77PT";
                spec.outReplyMsg1 = "연결 안됨";
            } else {
                mPaymentHelper.endApproval();
                spec.outReplyCode = "6666";
                spec.outReplyMsg1 = "기타 오류";
            }
            this.onReaderErrorInit(spec.outReplyCode, spec.outReplyMsg1);
        }
    }


    /**
     * Only delegates; setIntent is not called, so getIntent() keeps returning the intent that
     * created the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    @Override
    public void onDestroy() {
        AppLog.d("InAppActivity", "[ONDESTROY]");
        // A request refused as a duplicate leaves the running one's flag set.
        if (!isRejected) isProcessing = false;
        AppLog.d("InAppActivity", "[ONDESTROY] is Processing: " + isProcessing);
        // Pairs with setTestMode(true) in onCreate.
        RealmDataFixer.setTestMode(false); // 테스트 모드 비활성화
        if (context != null) context = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        AppLog.d("InAppActivity", "[ONPAUSE]");
        super.onPause();
    }

    /**
     * Reapplies immersive mode whenever the window regains focus, since it does not survive
     * another window taking focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        AppLog.d("InAppActivity", "focus: " + hasFocus);
        if (hasFocus) {
            ImmersiveModeHelper.enableImmersiveMode(this);
        }
    }

    // 저장된 가맹점 목록을 결과로 돌려준다
    private void getCompanyList() {
        // Reads every stored merchant, ordered by company_no ascending.
        RealmResults<Company> list = Realm.getDefaultInstance()
                .where(Company.class).findAll().sort("company_no", Sort.ASCENDING);
        int size = list.size();
        // Each merchant becomes a nested Bundle keyed by its cat id, so two rows with the same cat
        // id leave only the later one.
        Bundle bundle = new Bundle(size);
        for (int i = 0; i < size; ++i) {
            Company e = list.get(i);
            Bundle b = new Bundle();
            b.putString("bizNo", e.getBizNo());
            b.putString("serialNum", e.getSerialNum());
            b.putString("downloadPw", e.getDownloadPw());
            b.putString("bizName", e.getBizName());
            b.putString("bizAddr", e.getBizAddr());
            b.putString("chipName", e.getChipName());
            bundle.putBundle(e.getCatId(), b);
        }
        // No reply code is added, and with no stored merchants the result carries no extras at
        // all.
        resultIntent.putExtras(bundle);
        close();
    }

    // 직전 거래 데이터 확인
    private void getLastTradeData() {
        AppLog.d("InAppActivity", "직전 거래 조회");
        // The bundle is whatever close() saved for the last isPay transaction; when none exists
        // the reply is LT99.
        resultBundle = Util.getLastTradeData(context);
        if (resultBundle == null) {
            AppLog.d("InAppActivity", "직전 거래 미존재");
            resultIntent.putExtra("outReplyCode", "LT99");
            resultIntent.putExtra("outReplyMsg1", "직전거래내역 확인 실패.");
            resultIntent.putExtra("outReplyMsg2", "결제 도중 Error가 존재하였습니다.");
        } else {
            resultIntent.putExtras(resultBundle);
        }
        close();
    }

    /**
     * Sends caller-supplied print data straight to the device file and reports 77PT unless the
     * write completes.
     */
    private void print() {
        File fileFd = new File("/dev/usblp0");
        // The device must be both readable and writable; otherwise nothing is attempted and the
        // reply is 77PT.
        if (fileFd.canRead() && fileFd.canWrite()) {
            try {
                // inPrintData is URL-decoded as EUC-KR and written back out in EUC-KR bytes.
                String value = URLDecoder.decode(Util.getIntentStringData(getIntent(), "inPrintData"), "EUC-KR");
                byte[] buff = value.getBytes("EUC-KR");
                FileOutputStream file = new FileOutputStream(fileFd);
                file.write(buff);
                file.flush();
                file.close();
                // Success returns with no reply code in the result; an exception at any step falls
                // through to the 77PT reply.
                close();
                return;
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        resultIntent.putExtra("outReplyCode", "77PT");
        resultIntent.putExtra("outReplyMsg1", "실패 [프린터 연결 안됨]");
        close();
    }

    /**
     * Only opening and closing are handled; incoming text and binary messages are ignored, so the
     * socket is used solely to send the result.
     */
    private final WebSocketListener webSocketListener = new WebSocketListener() {

        // Answers the server's close with normal closure code 1000 to finish the handshake.
        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
        }

        // Stores the socket again; it is the same object returned by newWebSocket in onCreate.
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            InAppActivity.this.webSocket = webSocket;
        }
    };

    /**
     * Every result path ends here, after the reply extras are in resultIntent.
     */
    private void close() {
        this.close("");
    }

    private void close(String javaname) {
        AppLog.d("InAppActivity", "close ........ " + javaname);
        // Taken first so that even a request that is not a payment has a bundle for the WebSocket
        // branch.
        resultBundle = resultIntent.getExtras();
        // The snapshot is retaken after adding outPosSerialNo so the saved last trade, and the
        // WebSocket JSON, include it.
        if (isPay) {
            resultIntent.putExtra("outPosSerialNo", Util.getIntentStringData(getIntent(), "inPosSerialNo"));
            resultBundle = resultIntent.getExtras();
            Util.setLastTradeData(context, resultBundle);
            isPay = false;
        }
        // setResult always uses RESULT_OK; success or failure is carried only by outReplyCode.
        if (resultType == RESULT_TYPE_ACTIVITY) {
            AppLog.d("InAppActivity", "ResultType : [ACTIVITY]");
            AppLog.d("InAppActivity", "\n");
            setResult(RESULT_OK, resultIntent);
            finish();
        } else if (resultType == RESULT_TYPE_BROADCAST) {
            AppLog.d("InAppActivity", "ResultType : [BROADCAST]");
            AppLog.d("InAppActivity", "\n");
            resultIntent.setAction(ActionCode);
            sendBroadcast(resultIntent);
            finishAffinity();
        } else if (resultType == RESULT_TYPE_WEBSOCKET) {
            AppLog.d("InAppActivity", "ResultType : [WEBSOCKET]");
            AppLog.d("InAppActivity", "\n");
            if (resultBundle != null) {
                JSONObject json = new JSONObject();
                for (String key : resultBundle.keySet()) {
                    try {
                        Object value = resultBundle.get(key);
                        // For PL the nested merchant bundles become one "bizNo=... serialNum=..."
                        // string each, since a Bundle is not converted into nested JSON.
                        if (inTranCode.equals("PL") && value instanceof Bundle) {
                            Bundle ss = (Bundle) value;
                            value = "bizNo=" + ss.get("bizNo")
                            + " serialNum=" + ss.get("serialNum")
                            + " downloadPw=" + ss.get("downloadPw")
                            + " bizName=" + ss.get("bizName")
                            + " chipName=" + ss.get("chipName")
                            + " bizAddr=" + ss.get("bizAddr");
                        }
                        json.put(key, JSONObject.wrap(value));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A websocket result type given as an extra has no socket address, so no socket.
                if (webSocket != null) webSocket.send(json.toString());
            }
            finishAffinity();
        }
        // Passing 0 for both animations makes the activity close without a transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Copies a WelbeniaSpec into the reply extras, logging each field first; the card number is
     * masked both in the log and in the extra.
     */
    private void setResponse(WelbeniaSpec spec) {
        resultIntent.putExtra("outReplyCode", spec.outReplyCode);
        resultIntent.putExtra("outReplyMsg1", spec.outReplyMsg1);
        resultIntent.putExtra("outReplyMsg2", spec.outReplyMsg2);

        resultIntent.putExtra("outAgencyCode", spec.outAgencyCode);
        resultIntent.putExtra("outReqDateTime", spec.outReqDateTime);
        // For CU, CD, cu, cd and ZR the cat id is cut to its first 8 characters and left-padded
        // with spaces to 8, for example "12345" becomes "   12345".
        if (inTranCode.equals("CU") || inTranCode.equals("CD") || inTranCode.equals("cu") || inTranCode.equals("cd") || inTranCode.equals("ZR")) {
            spec.outCatID = Util.leftPad(Util.s_subString(spec.outCatID, 0, 8), " ", 8);
        }
        AppLog.d("InAppActivity", "====================================== 응답 데이터 ======================================");
        AppLog.d("InAppActivity", "outCatId: " + spec.outCatID);
        AppLog.d("InAppActivity", "outVanCode: " + spec.outVanCode);
        AppLog.d("InAppActivity", "outVanKey: " + spec.outVanKey);
        AppLog.d("InAppActivity", "outSerialNo: " + spec.inSerialNo);
        AppLog.d("InAppActivity", "outWCC: " + spec.inWCC);
        AppLog.d("InAppActivity", "outSignYn: " + (signFilePath.length() > 0 ? "Y" : "N"));
        AppLog.d("InAppActivity", "outTradeNumber: " + spec.outTradeNumber);
        AppLog.d("InAppActivity", "outInstallMent: " + spec.inInstallment);
        AppLog.d("InAppActivity", "outTotAmt: " + spec.inTotAmt);
        AppLog.d("InAppActivity", "outVatAmt: " + spec.inVatAmt);
        AppLog.d("InAppActivity", "outSvcAmt: " + spec.inSvcAmt);
        AppLog.d("InAppActivity", "outDepositAmt: " + spec.inDepositAmt);
        AppLog.d("InAppActivity", "outJanAmt: " + spec.outJanAmt);
        AppLog.d("InAppActivity", "outAddedPoint: " + spec.outAddedPoint);
        AppLog.d("InAppActivity", "outUsablePoint: " + spec.outUsablePoint);
        AppLog.d("InAppActivity", "outTotalPoint: " + spec.outTotalPoint);
        AppLog.d("InAppActivity", "outDiscountPoint: " + spec.outDiscountPoint);
        AppLog.d("InAppActivity", "outUsedPoint: " + spec.outUsedPoint);
        AppLog.d("InAppActivity", "outIssuerCode: " + spec.outIssuerCode);
        AppLog.d("InAppActivity", "outAccepterCode: " + spec.outAccepterCode);
        AppLog.d("InAppActivity", "outIssuerName: " + spec.outIssuerName);
        AppLog.d("InAppActivity", "outAccepterName: " + spec.outAccepterName);
        AppLog.d("InAppActivity", "outMerchantRegNo: " + spec.outMerchantRegNo);
        AppLog.d("InAppActivity", "outDirectDebitType: " + spec.outDirectDebitType);
        AppLog.d("InAppActivity", "outCount: " + spec.inCount);
        AppLog.d("InAppActivity", "outPayGubun: " + spec.outPayGubun);
        AppLog.d("InAppActivity", "outCardGubun: " + spec.outCardGubun);
        AppLog.d("InAppActivity", "outDiscountAmt: " + spec.outDiscountAmt);
        AppLog.d("InAppActivity", "outDiscountRate: " + spec.outDiscountRate);
        AppLog.d("InAppActivity", "outPayAmt: " + spec.outPayAmt);
        AppLog.d("InAppActivity", "outOGMemberNo: " + spec.inOGMemberNo);
        AppLog.d("InAppActivity", "outOGUseAmt: " + spec.inOGUseAmt);
        AppLog.d("InAppActivity", "outOGBalance: " + spec.outOGBalance);
        AppLog.d("InAppActivity", "outDayUseCount: " + spec.outDayUseCount);
        AppLog.d("InAppActivity", "outDayUseAmt: " + spec.outDayUseAmt);
        AppLog.d("InAppActivity", "outSaveMoneyType: " + spec.inSaveMoneyType);
        AppLog.d("InAppActivity", "outCardNo: " + PosPacket.maskCardNumber(spec.outCardNo));
        AppLog.d("InAppActivity", "outCardBin: " + spec.outCardBin);
        AppLog.d("InAppActivity", "outEMVData: " + spec.outEMVData);
        AppLog.d("InAppActivity", "outAuthDate: " + spec.outAuthDate);
        AppLog.d("InAppActivity", "outAuthNo: " + spec.outAuthNo.trim());
        AppLog.d("InAppActivity", "outChipName: " + spec.outChipName);
        AppLog.d("InAppActivity", "outMerchantAddr: " + spec.outMerchantAddr);
        AppLog.d("InAppActivity", "outMerchantName: " + spec.outMerchantName);
        AppLog.d("InAppActivity", "outTelephoneNo: " + spec.outTelephoneNo);
        // 작업키 값은 로그에 남기지 않는다
        AppLog.d("InAppActivity", "outWorkingKey: " + (spec.outWorkingKey != null && spec.outWorkingKey.length() > 0 ? "****" : ""));
        AppLog.d("InAppActivity", "outCardBrand: " + spec.outCardBrand);
        // A barcode input longer than 3 characters is returned without its first three, for
        // example "ABC123456" gives "123456"; otherwise the response barcode is used.
        AppLog.d("InAppActivity", "outBarcodeNumber: " + (spec.inBarcodeNumber.length() > 3 ? spec.inBarcodeNumber.substring(3) : spec.outBarcodeNumber));
        AppLog.d("InAppActivity", "outAccountNumber: " + spec.outAccountNumber);
        AppLog.d("InAppActivity", "outMemberShipBarcodeNumber: " + spec.outMemberShipBarcodeNumber);
        AppLog.d("InAppActivity", "outPayGubun: " + spec.outPayGubun);
        AppLog.d("InAppActivity", "outUserID: " + spec.outUserID);
        AppLog.d("InAppActivity", "outOTC: " + spec.outOTC);
        AppLog.d("InAppActivity", "outFiller: " + spec.outFiller);
        AppLog.d("InAppActivity", "outFiller2: " + spec.outFiller2);
        AppLog.d("InAppActivity", "outOrderNo: " + spec.outOrderNo);
        AppLog.d("InAppActivity", "outPayType: " + spec.outPayType);
        AppLog.d("InAppActivity", "outStatusICCard: " + spec.outStatusICCard);
        AppLog.d("InAppActivity", "outSignType: " + spec.outSignType);
        AppLog.d("InAppActivity", "outSignFilePath: " + spec.outSignFilePath);
        AppLog.d("InAppActivity", "outSignDataLen: " + spec.outSignDataLen);
        AppLog.d("InAppActivity", "outReplyCode: " + spec.outReplyCode);
        AppLog.d("InAppActivity", "outReplyMsg1: " + spec.outReplyMsg1);
        AppLog.d("InAppActivity", "outReplyMsg2: " + spec.outReplyMsg2);

        resultIntent.putExtra("outAgencyCode", spec.outAgencyCode);
        resultIntent.putExtra("outReqDateTime", spec.outReqDateTime);
        // Repeating the normalization on an 8-character value leaves it unchanged, so the logged
        // and sent cat ids match.
        if (inTranCode.equals("CU") || inTranCode.equals("CD") || inTranCode.equals("cu") || inTranCode.equals("cd") || inTranCode.equals("ZR")) {
            spec.outCatID = Util.leftPad(Util.s_subString(spec.outCatID, 0, 8), " ", 8);
        }
        resultIntent.putExtra("outCatId", spec.outCatID);
        resultIntent.putExtra("outVanCode", spec.outVanCode);
        resultIntent.putExtra("outVanKey", spec.outVanKey);
        resultIntent.putExtra("outSerialNo", spec.outSerialNo);
        resultIntent.putExtra("outWCC", spec.inWCC);
        // outSignYn reflects only whether this activity received a sign path from the sign screen.
        resultIntent.putExtra("outSignYn", (signFilePath.length() > 0 ? "Y" : "N"));
        resultIntent.putExtra("outTradeNumber", spec.outTradeNumber);
        resultIntent.putExtra("outInstallMent", spec.inInstallment);
        resultIntent.putExtra("outTotAmt", spec.inTotAmt);
        resultIntent.putExtra("outVatAmt", spec.inVatAmt);
        resultIntent.putExtra("outSvcAmt", spec.inSvcAmt);
        resultIntent.putExtra("outDepositAmt", spec.inDepositAmt);
        resultIntent.putExtra("outJanAmt", spec.outJanAmt);
        resultIntent.putExtra("outAddedPoint", spec.outAddedPoint);
        resultIntent.putExtra("outUsablePoint", spec.outUsablePoint);
        resultIntent.putExtra("outTotalPoint", spec.outTotalPoint);
        resultIntent.putExtra("outDiscountPoint", spec.outDiscountPoint);
        resultIntent.putExtra("outUsedPoint", spec.outUsedPoint);
        resultIntent.putExtra("outIssuerCode", spec.outIssuerCode);
        resultIntent.putExtra("outAccepterCode", spec.outAccepterCode);
        resultIntent.putExtra("outIssuerName", spec.outIssuerName);
        resultIntent.putExtra("outAccepterName", spec.outAccepterName);
        resultIntent.putExtra("outMerchantRegNo", spec.outMerchantRegNo);
        resultIntent.putExtra("outDirectDebitType", spec.outDirectDebitType);
        resultIntent.putExtra("outCount", spec.inCount);
        resultIntent.putExtra("outPayGubun", spec.outPayGubun);
        resultIntent.putExtra("outCardGubun", spec.outCardGubun);
        resultIntent.putExtra("outDiscountAmt", spec.outDiscountAmt);
        resultIntent.putExtra("outDiscountRate", spec.outDiscountRate);
        resultIntent.putExtra("outPayAmt", spec.outPayAmt);
        resultIntent.putExtra("outOGMemberNo", spec.inOGMemberNo);
        resultIntent.putExtra("outOGUseAmt", spec.inOGUseAmt);
        resultIntent.putExtra("outOGBalance", spec.outOGBalance);
        resultIntent.putExtra("outDayUseCount", spec.outDayUseCount);
        resultIntent.putExtra("outDayUseAmt", spec.outDayUseAmt);
        resultIntent.putExtra("outSaveMoneyType", spec.inSaveMoneyType);
        resultIntent.putExtra("outCardNo", PosPacket.maskCardNumber(spec.outCardNo));
        resultIntent.putExtra("outCardBin", spec.outCardBin);
        resultIntent.putExtra("outEMVData", spec.outEMVData);
        resultIntent.putExtra("outAuthDate", spec.outAuthDate);
        resultIntent.putExtra("outAuthNo", spec.outAuthNo.trim());
        resultIntent.putExtra("outChipName", spec.outChipName);
        resultIntent.putExtra("outMerchantAddr", spec.outMerchantAddr);
        resultIntent.putExtra("outMerchantName", spec.outMerchantName);
        resultIntent.putExtra("outTelephoneNo", spec.outTelephoneNo);
        resultIntent.putExtra("outWorkingKey", spec.outWorkingKey);
        resultIntent.putExtra("outCardBrand", spec.outCardBrand);
        // Same barcode rule as the log line above.
        resultIntent.putExtra("outBarcodeNumber", spec.inBarcodeNumber.length() > 3 ? spec.inBarcodeNumber.substring(3) : spec.outBarcodeNumber);
        resultIntent.putExtra("outAccountNumber", spec.outAccountNumber);
        resultIntent.putExtra("outMemberShipBarcodeNumber", spec.outMemberShipBarcodeNumber);
        resultIntent.putExtra("outPayGubun", spec.outPayGubun);
        resultIntent.putExtra("outUserID", spec.outUserID);
        resultIntent.putExtra("outOTC", spec.outOTC);
        resultIntent.putExtra("outFiller", spec.outFiller);
        resultIntent.putExtra("outFiller2", spec.outFiller2);
        resultIntent.putExtra("outOrderNo", spec.outOrderNo);
        resultIntent.putExtra("outPayType", spec.outPayType);
        resultIntent.putExtra("outStatusICCard", spec.outStatusICCard);
        resultIntent.putExtra("outSignType", spec.outSignType);
        resultIntent.putExtra("outSignFilePath", spec.outSignFilePath);
        resultIntent.putExtra("outSignDataLen", spec.outSignDataLen);
        // outKeyDownDate needs at least 296 characters (8 + 144 + 144) of key data and then takes
        // the 6 characters at offset 290; shorter data gives an empty string.
        resultIntent.putExtra("outKeyDownDate", (spec.outIC_EncKeyData.length() >= (8 + 144 + 144) ? Util.s_subString(spec.outIC_EncKeyData, 290, 6) : ""));
    }

    /**
     * Maps a CAT response packet's numbered fields onto the same reply extra names used for reader
     * results.
     */
    private void setResponse(CatPacket spec) {
        resultIntent.putExtra("outReplyCode", spec.field30);
        resultIntent.putExtra("outReplyMsg1", spec.field32);
        resultIntent.putExtra("outReplyMsg2", spec.field33);
        resultIntent.putExtra("outReplyMsg3", spec.field34);
        resultIntent.putExtra("outReplyMsg4", spec.field35);
        resultIntent.putExtra("outAddData", spec.field37);

        // Same 8-character cat id rule as the WelbeniaSpec version.
        if (inTranCode.equals("CU") || inTranCode.equals("CD") || inTranCode.equals("cu") || inTranCode.equals("cd") || inTranCode.equals("ZR")) {
            spec.field1 = Util.leftPad(Util.s_subString(spec.field1, 0, 8), " ", 8);
        }

        resultIntent.putExtra("outCatId", spec.field1);
        resultIntent.putExtra("outWCC", spec.field2);
        resultIntent.putExtra("outTradeNumber", spec.field17);
        resultIntent.putExtra("outInstallMent", spec.field4);
        resultIntent.putExtra("outTotAmt", spec.field5);
        resultIntent.putExtra("outVatAmt", spec.field6);
        resultIntent.putExtra("outSvcAmt", spec.field7);
        resultIntent.putExtra("outJanAmt", spec.field27);
        resultIntent.putExtra("outIssuerCode", spec.field14);
        resultIntent.putExtra("outAccepterCode", spec.field12);
        resultIntent.putExtra("outIssuerName", spec.field15);
        resultIntent.putExtra("outAccepterName", spec.field13);
        resultIntent.putExtra("outMerchantRegNo", spec.field16);
        resultIntent.putExtra("outCardNo", spec.field3);
        resultIntent.putExtra("outAuthDate", spec.field9);
        resultIntent.putExtra("outAuthNo", spec.field8.trim());
    }

    /**
     * Receives every outcome of a started request; each handler except the init and device-info
     * paths ends the session and calls close().
     */
    private final PaymentHelper.PaymentCallback mPaymentHelperCallback = new PaymentHelper.PaymentCallback() {
        @Override
        public void onServerError(int errorCode, String errorMsg) {
            AppLog.d("InAppActivity", "서버 오류[" + errorCode + "]");
            // The code is formatted from its absolute value, for example -5 gives "9905" and 12
            // gives "9912"; %02d only pads, so 123 gives "99123".
            String resCode = errorCode < 0 ? String.format(Locale.KOREA, "99%02d", errorCode * -1) : String.format(Locale.KOREA, "99%02d", errorCode);
            resultIntent.putExtra("outReplyCode", resCode);
            resultIntent.putExtra("outReplyMsg1", errorMsg);
            mPaymentHelper.endApproval();
            close();
        }

        @Override
        public void onReaderError(final String errorCode, final String errorMsg) {
            // While the reader-init chain runs (tranCode "RI"), errors go back into the chain;
            // otherwise the reply is "77" plus the device code.
            String cTranCode = mPaymentHelper.data.tranCode;

            if (cTranCode.trim().equals("RI")) {
                onReaderErrorInit(errorCode, errorMsg);
            } else {
                AppLog.d("InAppActivity", "리더기 오류[" + errorCode + "]");
                resultIntent.putExtra("outReplyCode", "77" + errorCode);
                resultIntent.putExtra("outReplyMsg1", errorMsg);
                mPaymentHelper.endApproval();
                close();
            }
        }

        @Override
        public void onApprovalResult(WelbeniaSpec kSpec) {
            // Three branches: a PS merchant download is saved, RI continues the init chain, and
            // other successful approvals are recorded as receipts before the reply.
            String cTranCode = mPaymentHelper.data.tranCode;
            String errCode;

            // A blank outCatID in a PS response means no merchant was returned, so the reply
            // becomes 66PT instead of saving anything.
            if (cTranCode.trim().equals("PS")) { // 가맹점 다운로드
                if (kSpec.outCatID.trim().length() > 0) {
                    CompanyInfo record = new CompanyInfo();
                    record.setBizNo(kSpec.outCatID);
                    record.setEmail(kSpec.outWorkingKey);
                    record.setDownloadPw(kSpec.outMerchantName);
                    record.setPhone(kSpec.outMerchantAddr);
                    record.setSerialNum(kSpec.outChipName);
                    record.setUserName(kSpec.outBusinessNo);
                    record.setAddress(kSpec.outTelephoneNo);

                    // The new Company combines the business number, password and serial number
                    // sent in the request with the response fields copied into the CompanyInfo
                    // record above.
                    final Company newCompany = AppIdProvider.createCompany(mPaymentHelper.data.businessNo, mPaymentHelper.data.password, mPaymentHelper.data.serialNo, record);

                    // 가맹점 최신 정보로 업데이트 처리
                    AppIdProvider.saveCompany(InAppActivity.this, newCompany);

                    errCode = "0000";
                    kSpec.outReplyCode = errCode;
                } else {
                    errCode = "66PT";
                    kSpec.outReplyCode = errCode;
                }
            } else {
                // Returns before setResponse and close() so the chain in initEnd decides whether
                // to try another reader or reply.
                if (cTranCode.trim().equals("RI")) {
                    onResultInit();
                    return;
                } else if (!(cTranCode.trim().equals("CI") || cTranCode.trim().equals("SN") || cTranCode.trim().equals("C9") || cTranCode.trim().equals("TI")) && kSpec.outReplyCode.trim().equals("0000")) {
                    setReceipt(kSpec);
                }
            }
            // CI, SN, C9 and TI results and any reply other than "0000" skip the receipt, but all
            // of them are still answered below.
            AppLog.d("InAppActivity", "결제종료[" + kSpec.outReplyCode + "]");
            setResponse(kSpec);

            mPaymentHelper.endApproval();

            close();
        }

        // CAT results are mapped by the CatPacket overload of setResponse and close the request.
        @Override
        public void onCatResult(CatPacket catSpec) {
            AppLog.d("InAppActivity", "결제종료[" + catSpec.field30 + "]");
            setResponse(catSpec);

            mPaymentHelper.endApproval();

            close();
        }

        // CAT error codes are passed through without a prefix, unlike reader (77) and sign (88)
        // errors.
        @Override
        public void onCatError(String errorCode, String errorMsg) {
            AppLog.d("InAppActivity", errorMsg + "[" + errorCode + "]");
            resultIntent.putExtra("outReplyCode", errorCode);
            resultIntent.putExtra("outReplyMsg1", errorMsg);
            mPaymentHelper.endApproval();
            close();
        }

        // Sign pad errors are reported as "88" plus the device code.
        @Override
        public void onSignError(String errorCode, String errorMsg) {
            AppLog.d("InAppActivity", "리더기 오류[" + errorCode + "]");
            resultIntent.putExtra("outReplyCode", "88" + errorCode);
            resultIntent.putExtra("outReplyMsg1", errorMsg);
            mPaymentHelper.endApproval();
            close();
        }

        // Only acts when the current tranCode is "IP"; device info for any other code is ignored
        // and the request keeps waiting.
        @Override
        public void onDeviceInfo(PosPacket posSpec) {
            String cTranCode = mPaymentHelper.data.tranCode;

            if ("IP".equals(cTranCode)) {
                String additionalInfo = posSpec.infoText;
                AppLog.d("InAppActivity", "Additional Info: " + additionalInfo);
                String _8bin, ic_qr_bin;
                boolean isOK = false;
                // The info text must have at least 15 characters even though only the characters
                // at index 12 and 13 are examined.
                if (additionalInfo != null && !"".equals(additionalInfo) && additionalInfo.length() >= 15) {
                    _8bin = additionalInfo.substring(12, 13);
                    ic_qr_bin = additionalInfo.substring(13, 14);
                    AppLog.d("InAppActivity", "8bin: " + _8bin + ", IC + QR: " + ic_qr_bin);
                    // Both flags must be "Y", for example "............YY." proceeds to
                    // requestIcAndQr; anything else, including a short text, replies 77IQ.
                    isOK = ("Y".equals(_8bin) && "Y".equals(ic_qr_bin));
                    if (isOK) {
                        mPaymentHelper.requestIcAndQr(mPaymentHelper.data.isDirectApproval);
                    } else {
                        resultIntent.putExtra("outReplyCode", "77" + "IQ");
                        resultIntent.putExtra("outReplyMsg1", Util.SCRErrorMessage("IQ"));
                        mPaymentHelper.endApproval();
                        close();
                    }
                } else {
                    resultIntent.putExtra("outReplyCode", "77" + "IQ");
                    resultIntent.putExtra("outReplyMsg1", Util.SCRErrorMessage("IQ"));
                    mPaymentHelper.endApproval();
                    close();
                }
            }
        }
    };

    /**
     * Builds and stores a receipt for a successful approval, combining the response, the sent
     * payment data and the resolved merchant.
     */
    private void setReceipt(WelbeniaSpec spec) {
        Receipt receipt = new Receipt();

        // Starts at 0 and is replaced below only when the response carries a service amount.
        receipt.setService(0); //일단 0
        // The card company name field is given the response's inTranCode value.
        receipt.setCardCompanyName(spec.inTranCode);
        // Uses the code actually sent, so an A1 request is labelled as D1; cancel type is 0 for
        // approvals and uses, 1 for cancellations and 2 for inquiries and checks, per the labels.
        switch (mPaymentHelper.data.tranCode) {
            case "AC":
            case "FE":
                receipt.setTradeType("간편결제 승인");
                receipt.setCancelType(0);
                break;
            case "D1":
                receipt.setTradeType("신용카드 승인");
                receipt.setCancelType(0);
                break;
            case "D2":
                receipt.setTradeType("신용카드 취소");
                receipt.setCancelType(1);
                break;
            case "D7":
                receipt.setTradeType("신용카드 간편취소");
                receipt.setCancelType(1);
                break;
            case "EQ":
                receipt.setTradeType("카드유효성 체크");
                receipt.setCancelType(2);
                break;
            case "G3":
                receipt.setTradeType("LG멤버쉽 사용");
                receipt.setCancelType(0);
                break;
            case "G4":
                receipt.setTradeType("LG멤버쉽 사용 취소");
                receipt.setCancelType(1);
                break;
            case "H1":
                receipt.setTradeType("현금영수증 승인");
                receipt.setCancelType(0);
                // Cash receipt kind 0 maps to receipt type 0, 1 to type 2 and 2 to type 1; any
                // other value leaves both fields unset here.
                switch (spec.inCashAuthType) {
                    case "0":
                        receipt.setReceiptType(0);
                        receipt.setCardKind("소비자 소득공제");
                        break;
                    case "1":
                        receipt.setReceiptType(2);
                        receipt.setCardKind("사업자 지출증빙");
                        break;
                    case "2":
                        receipt.setReceiptType(1);
                        receipt.setCardKind("사업자 지출증빙");
                        break;
                }
                break;
            case "GQ":
                receipt.setTradeType("LG멤버쉽 조회");
                receipt.setCancelType(2);
                break;
            case "H2":
                receipt.setTradeType("현금영수증 취소");
                receipt.setCancelType(1);
                break;
            case "K3":
                receipt.setTradeType("KT멤버쉽 사용");
                receipt.setCancelType(0);
                break;
            case "K4":
                receipt.setTradeType("KT멤버쉽 사용 취소");
                receipt.setCancelType(1);
                break;
            case "KQ":
                receipt.setTradeType("KT멤버쉽 조회");
                receipt.setCancelType(2);
                break;
            case "M3":
                receipt.setTradeType("포인트 사용");
                receipt.setCancelType(0);
                break;
            case "M4":
                receipt.setTradeType("포인트 사용 취소");
                receipt.setCancelType(1);
                break;
            case "MQ":
                receipt.setTradeType("포인트 조회");
                receipt.setCancelType(2);
                break;
            case "MR":
                receipt.setTradeType("포인트 적립 취소");
                receipt.setCancelType(1);
                break;
            case "MS":
                receipt.setTradeType("포인트 적립");
                receipt.setCancelType(0);
                break;
            case "RR":
                receipt.setTradeType("간편결제 취소");
                receipt.setCancelType(1);
                break;
            case "S3":
                receipt.setTradeType("SK멤버쉽 사용");
                receipt.setCancelType(0);
                break;
            case "S4":
                receipt.setTradeType("SK멤버쉽 사용 취소");
                receipt.setCancelType(1);
                break;
            case "SQ":
                receipt.setTradeType("SK멤버쉽 조회");
                receipt.setCancelType(2);
                break;
            case "VE":
                receipt.setTradeType("식별정보 인증 조회");
                receipt.setCancelType(2);
                break;
            case "400000":
                receipt.setTradeType("현금IC 승인");
                receipt.setCancelType(0);
                break;
            case "410000":
                receipt.setTradeType("현금IC 취소");
                receipt.setCancelType(1);
                break;
            case "500000":
                receipt.setTradeType("현금IC 잔액조회");
                receipt.setCancelType(2);
                break;
            default:
                receipt.setTradeType("기타 거래");
                receipt.setCancelType(0);
                break;
        }
        // A blank, "0" or "00" installment prints as a lump-sum payment; anything else prints the
        // response's installment followed by months.
        if (mPaymentHelper.data.installment.trim().equals("") || mPaymentHelper.data.installment.trim().equals("0") || mPaymentHelper.data.installment.trim().equals("00")) {
            receipt.setInstallment("일시불");
        } else {
            receipt.setInstallment(spec.inInstallment + " 개월");
        }

        // For H1, H2 and H4 the receipt type is set again from the sent cashAuthType, and the
        // switch further down may set it once more.
        if (mPaymentHelper.data.tranCode.trim().equals("H1") || mPaymentHelper.data.tranCode.trim().equals("H2") || mPaymentHelper.data.tranCode.trim().equals("H4")) {
            receipt.setReceiptType(Util.IntegerToString(mPaymentHelper.data.cashAuthType));
        }

        // The transaction sequence field is filled with the total amount.
        receipt.setTranSeq(Util.IntegerToString(spec.inTotAmt));
        // The amount is the total minus VAT, for example 11000 and 1000 give 10000; without VAT it
        // is the total, and without a total it is 0.
        if (spec.inTotAmt.trim().length() > 0 && spec.inVatAmt.trim().length() > 0) {
            receipt.setAmount(Util.IntegerToString(spec.inTotAmt) - Integer.parseInt(spec.inVatAmt));
        } else if (spec.inTotAmt.trim().length() > 0) {
            receipt.setAmount(Util.IntegerToString(spec.inTotAmt));
        } else
            receipt.setAmount(0);
        // The supply amount always equals the amount computed above.
        receipt.setSupplyAmount(receipt.getAmount());

        if (spec.inVatAmt.trim().length() > 0) {
            receipt.setTax(Util.IntegerToString(spec.inVatAmt));
        }
        if (spec.inSvcAmt.trim().length() > 0) {
            receipt.setService(Util.IntegerToString(spec.inSvcAmt));
        }
        if (spec.inDepositAmt.trim().length() > 0) {
            receipt.setCupDeposit(Util.IntegerToString(spec.inDepositAmt));
        }

        // Cash IC codes take the balance from the last 12 characters of outJanAmt and show the
        // account number in place of a card number.
        if (spec.inTranCode.equals("500000") || spec.inTranCode.equals("400000") || spec.inTranCode.equals("410000")) {
            String janAmt = spec.outJanAmt;
            receipt.setJanAmt(Util.IntegerToString(Util.s_subString(janAmt, janAmt.length() - 12)));
            receipt.setCardNo(spec.outAccountNumber);
        } else if (spec.inTranCode.equals("AC") || spec.inTranCode.equals("RR")) {
            receipt.setCardNo(spec.inBarcodeNumber);
        } else {
            // A K card type with a card number stores the number as given; otherwise a non-blank
            // response card number is stored masked.
            if (spec.inCardNo.trim().length() > 0 && spec.inWCC.equals("K")) {
                receipt.setCardNo(spec.inCardNo);
            } else if (spec.outCardNo.trim().length() > 0) {
                receipt.setCardNo(PosPacket.maskCardNumber(spec.outCardNo));
            }
            if (spec.outJanAmt.trim().length() > 0) {
                receipt.setJanAmt(Util.IntegerToString(spec.outJanAmt));
            }
        }
        Locale korLocale = Locale.KOREA;

        // The date and time come from the device clock at save time, not from the response's
        // approval date.
        Date nDate = new Date();    // 거래 일자
        receipt.setTranDate(new SimpleDateFormat("yyMMdd", korLocale).format(nDate));
        receipt.setTranDateWithTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", korLocale).format(nDate));
        // The cat id stored is the response's inCatID, not the merchant record's.
        receipt.setCatId(spec.inCatID);
        receipt.setApprovalNo(spec.outAuthNo.trim());
        receipt.setPosTime(spec.outVanKey);            //비정규적으로 밴키를 영수증의 POSTIME이라는 곳에 찍는다.
        // Non-cash receipts show acquirer and issuer names joined by "/"; cash receipts use the
        // same auth-type switch as the H1 case above.
        if (!spec.inTranCode.equals("H1") && !spec.inTranCode.equals("H2") && !spec.inTranCode.equals("H4")) {
            receipt.setCardKind(spec.outAccepterName.trim() + "/" + spec.outIssuerName.trim());
        } else {
            switch (spec.inCashAuthType) {
                case "0": // 소비자 소득공제
                    receipt.setReceiptType(0);
                    receipt.setCardKind("소비자 소득공제");
                    break;
                case "1": // 사업자 지출증빙
                    receipt.setReceiptType(2);
                    receipt.setCardKind("사업자 지출증빙");
                    break;
                case "2":
                    receipt.setReceiptType(1);
                    receipt.setCardKind("사업자 지출증빙");
                    break;
            }
        }
        receipt.setCardDetail(spec.inWCC);
        receipt.setAddedPoint(Util.IntegerToString(spec.outAddedPoint));
        receipt.setUsablePoint(Util.IntegerToString(spec.outUsablePoint));
        receipt.setTotalPoint(Util.IntegerToString(spec.outTotalPoint));
        receipt.setSignPath(signFilePath);

        // Receipt type 2, from cash auth type "1", zeroes every amount field, whatever the earlier
        // steps computed.
        if (receipt.getReceiptType() == 2) {
            receipt.setTranSeq(0);
            receipt.setAmount(0);
            receipt.setService(0);
            receipt.setTax(0);
            receipt.setTaxFree(0);
            receipt.setCupDeposit(0);
        }

        // Merchant fields are copied only when non-null, so defaults of the Receipt stay in place
        // for missing ones.
        if (company != null) {
            if (company.getBizName() != null) receipt.setBizName(company.getBizName());
            if (company.getBizAddr() != null) receipt.setBizAddr(company.getBizAddr());
            if (company.getBizNo() != null) receipt.setBizNo(company.getBizNo());
            if (company.getChipName() != null) receipt.setChipName(company.getChipName());
            if (company.getTelNo() != null) receipt.setTelNo(company.getTelNo());
            receipt.setCompanyNo(company.getCompanyNo());
        }
        // The receipt is only saved here; nothing in this activity prints it.
        AppIdProvider.saveReceipt(receipt);
    }


    /**
     * Each timeout prefers its own extra, then the shared inTimeOut, then the DialogType default,
     * and a 0 from either extra also becomes the default.
     */
    private void setTimeout() {
        Intent sourceIntent = getIntent();
        // An explicit -1 is treated the same as a missing extra; for example a missing
        // inReaderTimeout with inTimeOut 30 gives 30.
        readerTimeout = sourceIntent.getIntExtra("inReaderTimeout", -1);
        if (readerTimeout == -1) {
            readerTimeout = sourceIntent.getIntExtra("inTimeOut", DialogType.defaultReaderTimeout);
        }
        // Negative values other than -1 are kept as given.
        readerTimeout = (readerTimeout == 0) ? DialogType.defaultReaderTimeout : readerTimeout;

        signTimeout = sourceIntent.getIntExtra("inSignTimeout", -1);
        if (signTimeout == -1) {
            signTimeout = sourceIntent.getIntExtra("inTimeOut", DialogType.defaultSignTimeout);
        }
        signTimeout = (signTimeout == 0) ? DialogType.defaultSignTimeout : signTimeout;

        serverTimeout = sourceIntent.getIntExtra("inServerTimeout", -1);
        if (serverTimeout == -1) {
            serverTimeout = sourceIntent.getIntExtra("inTimeOut", DialogType.defaultServerTimeout);
        }
        serverTimeout = (serverTimeout == 0) ? DialogType.defaultServerTimeout : serverTimeout;
    }

    /**
     * Turns the result of any device search screen into a reply and closes; this launcher serves
     * FC, FN and FS.
     */
    private final ActivityResultLauncher<Intent> findDeviceLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {

        WelbeniaSpec spec = new WelbeniaSpec(InAppActivity.this);

        // OK replies 0000 with the reader name and software version, 20 a CAT connection failure,
        // 21 and 22 fixed communication and request errors, and any other code a reader connection
        // failure.
        switch (result.getResultCode()) {
            case Activity.RESULT_OK:
                AppLog.d("InAppActivity", "리더기 검색 완료");
                Intent intent = result.getData();
                spec.outReplyCode = "0000";
                spec.outReplyMsg1 = intent.getStringExtra("outReaderName");  // 디바이스 이름
                spec.outReplyMsg2 = intent.getStringExtra("outReaderSW");
                break;
            case 20:
                // When userCanceled is set the flag is cleared and the spec keeps whatever its
                // constructor set, so the reply still goes out, without this failure code.
                if (!userCanceled) {
                    spec.outReplyCode = "77PT";
                    spec.outReplyMsg1 = "CAT 연결 안됨";
                } else userCanceled = false;
                break;
            case 21:
                spec.outReplyCode = "-21";
                spec.outReplyMsg1 = "통신오류 [Socket Connect]";
                break;
            case 22:
                spec.outReplyCode = "-11";
                spec.outReplyMsg1 = "요청 데이터 확인 요망";
                break;
            default: // 리더기 연결 실패
                if (!userCanceled) {
                    spec.outReplyCode = "77PT";
                    spec.outReplyMsg1 = "리더기 연결 안됨";
                } else userCanceled = false;
        }
        // Every result code, including a cancel, ends in a reply and close().
        setResponse(spec);
        close();
    });

    /**
     * Same pattern for the sign pad search: OK returns the pad name, any other result 88PT unless
     * userCanceled was set.
     */
    private final ActivityResultLauncher<Intent> findSignPadLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        WelbeniaSpec spec = new WelbeniaSpec(InAppActivity.this);
        switch (result.getResultCode()) {
            case Activity.RESULT_OK:
                AppLog.d("InAppActivity", "서명패드 검색 완료");
                Intent intent = result.getData();

                spec.outReplyCode = "0000";
                spec.outReplyMsg1 = intent.getStringExtra("outSignPadName");
                break;
            default: // 서명패드 연결 실패
                if (!userCanceled) {
                    spec.outReplyCode = "88PT";
                    spec.outReplyMsg1 = "서명패드 연결 안됨";
                } else userCanceled = false;
        }
        setResponse(spec);
        close();
    });

    /**
     * Handles the sign screen started by signProcess; success hands the image path back to the
     * helper, failure ends the request here.
     */
    private final ActivityResultLauncher<Intent> requestSignLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        WelbeniaSpec spec = new WelbeniaSpec(InAppActivity.this);
        int resultCode = result.getResultCode();
        Intent intent = result.getData();

        // No reply is sent on success; the helper continues the approval and the final answer
        // arrives through mPaymentHelperCallback.
        if (resultCode == RESULT_OK) {
            AppLog.d("InAppActivity", "서명 완료");
            Bundle data = intent.getExtras();
            signFilePath = data.getString("sign_path", "");
            mPaymentHelper.requestSignImage(signFilePath);
        } else {
            String outResCode = intent.getStringExtra("outResCode");
            AppLog.d("InAppActivity", "errorCode : " + outResCode);

            // "PT" also records device 1 as disconnected in DeviceConfig, so later requests see
            // the pad as unavailable.
            if ("PT".equals(outResCode)) {
                // 서명 장치 연결 상태 저장
                DeviceConfig.setDeviceConnected(this, 1, false);
                spec.outReplyCode = "SNPT";
                spec.outReplyMsg1 = "서명 장치 연결 실패";
            } else if ("06".equals(outResCode)) {
                spec.outReplyCode = "SN06";
                spec.outReplyMsg1 = "서명패드 종료 (사용자 취소)";
            } else {
                // Any code other than "PT" or "06" is reported as a timeout, quoting the current
                // signTimeout value in the message.
                spec.outReplyCode = "SN99";
                spec.outReplyMsg1 = "서명패드 종료 (타임아웃 " + signTimeout + "초 경과)";
            }
            // The session is ended before the reply is built, matching the other failure paths.
            mPaymentHelper.endApproval();
            setResponse(spec);
            close();
        }
    });

    /**
     * Called by the helper when a signature is needed; it chooses the sign screen and shows the
     * amount.
     */
    private final PaymentHelper.SignCallback signProcess = new PaymentHelper.SignCallback() {
        @Override
        public void onSignRequest(String reqTime, String signType) {
            Class<?> dst;
            // The hardware sign pad screen is used only when the shared SignPad flag is set and
            // the use_sign_agent preference is off; otherwise the on-screen SignActivity is used.
            boolean isSignPadConnected = Util.getSharedData_Boolean(InAppActivity.this, "SignPad", "SignPadConnected");

            Intent intent;

            if (isSignPadConnected && !PrefsUtils.getBoolean2(InAppActivity.this, "use_sign_agent", false)) {
                dst = SignPadActivity.class;
            } else {
                dst = SignActivity.class;
            }
            intent = new Intent(InAppActivity.this, dst);
            // The first argument is parsed as the amount shown; blank or "0" gives 0.
            int total_amount = (reqTime.trim().equals("") || reqTime.trim().equals("0")) ? 0 : Util.IntegerToString(reqTime);

            // A resolved merchant's business name always replaces the inCompanyName set in
            // onCreate.
            if (company != null) inCompanyName = company.getBizName();
            intent.putExtra("companyname", inCompanyName);
            intent.putExtra("money", total_amount);

            requestSignLauncher.launch(intent);
        }
    };

    /**
     * Lays out a fixed-format receipt from a WelbeniaSpec as EUC-KR text lines in one byte buffer
     * and writes it to the printer device file when accessible, then clears the spec.
     */
    public void doPrint(WelbeniaSpec outData) {
        AppLog.d("ReceiptActivity", "doPrint() Start");
        // Any open dialog is dismissed before the receipt is built.
        DialogUtils.dismissDialog();

        // The whole receipt must fit in 4096 bytes; writing past that throws, is caught by the
        // outer handler, and nothing is printed.
        byte[] value = new byte[4096];
        int idx = 0;
        int size;

        int supplyPriceLen = 0;
        int taxLen = 0;
        int totPriceLen = 0;
        int jangPriceLen = 0;

        int temp = 0;

        try {
            String printValue;

            printValue = "                                          ";
            // 영수증 라인으로 나누어져 있어 한줄씩 출력
            value[idx++] = 0x1b;
            value[idx++] = 0x40;
            value[idx++] = 0x1b;
            value[idx++] = 0x21;
            value[idx++] = 0x00;

            // Each text line is appended by copying its EUC-KR bytes at idx, advancing idx by
            // their length, and then adding a newline byte.
            System.arraycopy(printValue.getBytes("euc-kr"), 0, value, idx, printValue.getBytes("euc-kr").length);
            idx += printValue.getBytes("euc-kr").length;

            value[idx++] = '\n';

            printValue = "[회원용]                  ";
            System.arraycopy(printValue.getBytes("euc-kr"), 0, value, idx, printValue.getBytes("euc-kr").length);
            idx += printValue.getBytes("euc-kr").length;
            value[idx++] = '\n';

            printValue = "================================================";
            System.arraycopy(printValue.getBytes("euc-kr"), 0, value, idx, printValue.getBytes("euc-kr").length);
            idx += printValue.getBytes("euc-kr").length;

            value[idx++] = '\n';

            printValue = "카드사 명: " + outData.outIssuerName;
            System.arraycopy(printValue.getBytes("euc-kr"), 0, value, idx, printValue.getBytes("euc-kr").length);
            idx += printValue.getBytes("euc-kr").length;

            value[idx++] = '\n';

            printValue = "카드 번호: " + PosPacket.maskCardNumber(outData.outCardNo);
            System.arraycopy(printValue.getBytes("euc-kr"), 0, value, idx, printValue.getBytes("euc-kr").length);
            idx += printValue.getBytes("euc-kr").length;

            value[idx++] = '\n';

            if ("D2".equals(outData.inTranCode)) {
                printValue = "거래 유형: 신용취소                       ";
            } else if ("H1".equals(outData.inTranCode)) {
                printValue = "거래 유형: 현금영수증승인            ";
            } else if ("H2".equals(outData.inTranCode)) {
                printValue = "거래 유형: 현금영수증취소            ";
            } else {
                printValue = "거래 유형: 신용승인                       ";
            }
            System.arraycopy(printValue.getBytes("euc-kr"), 0, value, idx, printValue.getBytes("euc-kr").length);
            idx += printValue.getBytes("euc-kr").length;

            value[idx++] = '\n';

            printValue = "거래 일시: " + outData.outAuthDate;
            System.arraycopy(printValue.getBytes("euc-kr"), 0, value, idx, printValue.getBytes("euc-kr").length);
            idx += printValue.getBytes("euc-kr").length;

            value[idx++] = '\n';

            // Only the exact string "00" prints as a lump-sum payment; any other value prints with
            // the months suffix.
            if ("00".equals(outData.inInstallment)) {
                printValue = "할    부 : 일시불                         ";
            } else {
                printValue = "할    부 : " + outData.inInstallment + "개월";
            }
            System.arraycopy(printValue.getBytes("euc-kr"), 0, value, idx, printValue.getBytes("euc-kr").length);
            idx += printValue.getBytes("euc-kr").length;

            value[idx++] = '\n';

            // Amount lines are 28 spaces, a label, then padding of size - (9 + digits) spaces
            // before the value; for example 10000 formats as "10,000" (6 characters) and gets 5
            // spaces.
            size = 20;
            // The supply amount is total minus VAT; both must be plain integers or the parse
            // throws and printing is skipped.
            int tmpPrice = Integer.parseInt(outData.inTotAmt) - Integer.parseInt(outData.inVatAmt);

            supplyPriceLen = makeStringComma(String.valueOf(tmpPrice)).length();

            // A value too long for the width gives a negative count, so the loop adds no padding
            // and the line simply runs longer.
            temp = size - (9 + supplyPriceLen);
            printValue = "";
            for (int i = 0; i < 28; i++) {
                printValue += " ";
            }
            printValue += "금  액:";
            for (int i = 0; i < temp; i++) {
                printValue += " ";
            }
            printValue += makeStringComma(String.valueOf(tmpPrice)) + "원";
            System.arraycopy(printValue.getBytes("euc-kr"), 0, value, idx, printValue.getBytes("euc-kr").length);
            idx += printValue.getBytes("euc-kr").length;

            value[idx++] = '\n';

            taxLen = makeStringComma(outData.inVatAmt).length();
            temp = size - (9 + taxLen);
            printValue = "";
            for (int i = 0; i < 28; i++) {
                printValue += " ";
            }
            printValue += "세  금:";
            for (int i = 0; i < temp; i++) {
                printValue += " ";
            }
            printValue += makeStringComma(outData.inVatAmt) + "원";
            System.arraycopy(printValue.getBytes("euc-kr"), 0, value, idx, printValue.getBytes("euc-kr").length);
            idx += printValue.getBytes("euc-kr").length;

            value[idx++] = '\n';

            totPriceLen = makeStringComma(outData.inTotAmt).length();
            temp = size - (9 + totPriceLen);
            printValue = "";
            for (int i = 0; i < 28; i++) {
                printValue += " ";
            }
            printValue += "합  계:";
            for (int i = 0; i < temp; i++) {
                printValue += " ";
            }
            printValue += makeStringComma(outData.inTotAmt) + "원";
            System.arraycopy(printValue.getBytes("euc-kr"), 0, value, idx, printValue.getBytes("euc-kr").length);
            idx += printValue.getBytes("euc-kr").length;

            value[idx++] = '\n';

            // The balance line appears only when outJanAmt parses to more than zero.
            if (Integer.parseInt(outData.outJanAmt) > 0) {
                jangPriceLen = makeStringComma(outData.outJanAmt).length();
                temp = size - (9 + jangPriceLen);
                printValue = "";
                for (int i = 0; i < 28; i++) {
                    printValue += " ";
                }

                printValue += "잔  액:";
                for (int i = 0; i < temp; i++) {
                    printValue += " ";
                }
                printValue += makeStringComma(outData.outJanAmt) + "원";
                System.arraycopy(printValue.getBytes("euc-kr"), 0, value, idx, printValue.getBytes("euc-kr").length);
                idx += printValue.getBytes("euc-kr").length;

                value[idx++] = '\n';
            }

            printValue = "================================================";
            System.arraycopy(printValue.getBytes("euc-kr"), 0, value, idx, printValue.getBytes("euc-kr").length);
            idx += printValue.getBytes("euc-kr").length;

            value[idx++] = '\n';

            printValue = "승인 번호  : " + outData.outAuthNo;
            System.arraycopy(printValue.getBytes("euc-kr"), 0, value, idx, printValue.getBytes("euc-kr").length);
            idx += printValue.getBytes("euc-kr").length;

            value[idx++] = '\n';

            printValue = "가맹점 번호: 0000000000";
            System.arraycopy(printValue.getBytes("euc-kr"), 0, value, idx, printValue.getBytes("euc-kr").length);
            idx += printValue.getBytes("euc-kr").length;

            value[idx++] = '\n';

            printValue = "매입사 명  : " + outData.outAccepterName;
            System.arraycopy(printValue.getBytes("euc-kr"), 0, value, idx, printValue.getBytes("euc-kr").length);
            idx += printValue.getBytes("euc-kr").length;

            value[idx++] = '\n';

            printValue = "가맹점 명  : 가나다상사(주)";
            System.arraycopy(printValue.getBytes("euc-kr"), 0, value, idx, printValue.getBytes("euc-kr").length);
            idx += printValue.getBytes("euc-kr").length;

            value[idx++] = '\n';

            printValue = "대표자 명  : 홍길동";
            System.arraycopy(printValue.getBytes("euc-kr"), 0, value, idx, printValue.getBytes("euc-kr").length);
            idx += printValue.getBytes("euc-kr").length;

            value[idx++] = '\n';

            printValue = "사업자 번호: 0000000000                  ";
            System.arraycopy(printValue.getBytes("euc-kr"), 0, value, idx, printValue.getBytes("euc-kr").length);
            idx += printValue.getBytes("euc-kr").length;

            value[idx++] = '\n';

            printValue = "가맹점 주소: 예시시 예시구 예시로 1";
            System.arraycopy(printValue.getBytes("euc-kr"), 0, value, idx, printValue.getBytes("euc-kr").length);
            idx += printValue.getBytes("euc-kr").length;

            value[idx++] = '\n';

            printValue = "================================================";
            System.arraycopy(printValue.getBytes("euc-kr"), 0, value, idx, printValue.getBytes("euc-kr").length);
            idx += printValue.getBytes("euc-kr").length;

            value[idx++] = '\n';

            printValue = "                                          ";
            System.arraycopy(printValue.getBytes("euc-kr"), 0, value, idx, printValue.getBytes("euc-kr").length);
            idx += printValue.getBytes("euc-kr").length;

            value[idx++] = '\n';
            value[idx++] = '\n';
            value[idx++] = '\n';
            value[idx++] = '\n';
            value[idx++] = '\n';
            value[idx++] = '\n';

            value[idx++] = 0x1b;
            value[idx++] = 0x69;

            // Only the idx bytes actually written are copied out, so the unused tail of the buffer
            // is never sent.
            byte[] data = new byte[idx];

            System.arraycopy(value, 0, data, 0, idx);

            {
                File fileFd = new File("/dev/usblp0");
                Log.e("A.B.C", "fileFd.canRead() = " + fileFd.canRead());
                Log.e("A.B.C", "fileFd.canWrite() = " + fileFd.canWrite());
                // The write happens only when the device file is both readable and writable;
                // otherwise only a log line records it.
                if (fileFd.canRead() && fileFd.canWrite()) {

                    try {
                        FileOutputStream file = new FileOutputStream("/dev/usblp0");
                        try {
                            file.write(data);
                            file.flush();
                            file.close();
                            Log.d("TAG", "sendData:" + idx);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d("TAG", "find printer:" + "/dev/usblp0");
                } else {
                    Log.e("TAG", "permission deny");
                }
            }
            // The spec is cleared after the attempt whether or not anything was written, but not
            // when an earlier exception aborts the layout.
            outData.Init();
            AppLog.d("ReceiptActivity", "doPrint() End");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Formats a digit string with thousands grouping for the receipt lines; its result length
     * drives the padding in doPrint.
     */
    private String makeStringComma(String value) {
        String strValue;
        int length = value.length();
        long testValue;
        // An empty string returns empty, which keeps a missing amount from reaching the number
        // parse below.
        if (length == 0) {
            return "";
        }
        // The value must be a plain whole number that fits a long; spaces or signs other than a
        // leading minus make it throw, and "1234567" formats as "1,234,567" where the locale
        // groups with commas.
        testValue = Long.parseLong(value);
        DecimalFormat df = new DecimalFormat("###,###");
        strValue = df.format(testValue);
        return strValue;
    }

}
