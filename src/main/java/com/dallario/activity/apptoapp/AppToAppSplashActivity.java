/*
 * Runs the entry flow for a call from another app, in a fixed order of steps. onCreate clears the
 * shared reply fields, reads the caller's extras into appToAppBundle and wipes stored data when
 * the item or company table is empty. initReaderCheck then either routes to settings or checks the
 * required extras and starts checkPermissions. After permissions and network pass, initCompany
 * rejects a duplicate pay request and either reuses a complete stored Company or downloads the
 * merchant, and both paths meet in saveUserAndStart. A card request without payment barcode goes
 * through the Bluetooth check and reader discovery, where the PaymentCallback from
 * startReaderConnection resumes the flow. The flags isStopReaderScan, isFindConnectedDevice,
 * isConnectRequested and isNextStep are shared by the callbacks, dialogs and lifecycle methods.
 */
package com.dallario.activity.apptoapp;

import welbenia.merchant.MerchantInfoFetcher;

import app.payment.CardReaderManager;
import app.payment.CompanyDbHelper;
import app.payment.CompanyInfo;
import app.payment.DialogHelper;
import app.payment.LoadingDialog;
import app.payment.PaymentCallback;

import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;
import app.receipt.Tag;

import kis.app.DebugLog;
import kis.app.DialogUtils;
import kis.app.FileLogger;
import kis.app.PrefsUtils;
import kis.app.ReaderUtils;

import kr.co.welbenia.andagent.inapp.AppErrorCode;
import reply.ReplyConstants;

import device.DiscoveredDevice;

import broadcast.ResultBroadcaster;

import app.dialog.ActionDialogFragment;

import logging.Logger2;

import kr.co.welbenia.andagent.R;

import io.realm.RealmResults;

import com.dallario.activity.BaseBluetoothActivity;
import com.dallario.activity.DeviceListActivity;
import com.dallario.activity.SettingActivity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Entry screen for calls from another app. It validates the request extras, checks permissions and
 * network, and loads or downloads the merchant. For card payments it also connects the card
 * reader. It then hands off to the screen for the requested mode and type. Every exit that does
 * not hand off records a AppErrorCode in ReplyConstants, which onDestroy broadcasts back to the
 * caller.
 */
public class AppToAppSplashActivity extends BaseBluetoothActivity {
    /**
     * Request type, copied from the "type" extra in checkPermissions. saveUserAndStart compares it
     * case-insensitively with "card" to decide whether a reader must be connected before moving
     * on.
     */
    private String payType = "";

    private TextView messageView;

    /**
     * Set only by startActivityWithUuid. Once it is true, onDestroy neither disconnects the reader
     * nor broadcasts a reply, because the next screen received the request bundle.
     */
    private boolean isNextStep;
    /**
     * True once discovery has seen the address saved as the last used reader. requestDeviceConnect
     * then connects that address directly instead of working from foundDevices. Connect failure
     * and disconnect reset it.
     */
    private boolean isFindConnectedDevice;

    /**
     * Only one spinner is kept: showProgressDialog replaces it and dismissProgress hides it.
     */
    private ProgressDialog progressDialog;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Discovered readers as "name/address" strings, kept free of repeats by addUniqueDevice.
     * requestDeviceConnect offers a direct connect only when exactly one entry is left.
     */
    private ArrayList foundDevices = new ArrayList<>();
    /**
     * The caller's "uuid" extra. It is forwarded to the next screen as customerAppUUID and used
     * for the reply in onDestroy, and it stays empty when no extras came.
     */
    private String appUuid = "";
    /**
     * Extras of the launching intent, or null when there were none. The flow adds requestTime and
     * pointTypeString to it, and hands the whole bundle on as RECEIVE_PAYMENT_DATA.
     */
    private Bundle appToAppBundle = null;

    private final ActivityResultLauncher deviceListLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onDeviceListResult(result));

    private boolean usePaymentBarcode = false;

    /**
     * Set when discovery is stopped, either by the cancel button on the scan spinner or because
     * the saved reader was found. requestDeviceConnect connects the saved reader only while it is
     * set, and clears it when it does.
     */
    private boolean isStopReaderScan;

    /**
     * True from the moment a connect is started until the callback reports the connection, a
     * failure, a timeout or a disconnect. onData moves on only while it is set, and
     * onUserLeaveHint leaves the screen open while it is set.
     */
    private boolean isConnectRequested = false;

    // Bluetooth Enable Launcher
    private final ActivityResultLauncher enableBluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onBluetoothEnableResult(result));

    /**
     * Turning Bluetooth on starts reader discovery. A refusal shows a dialog whose button records
     * REFUSE_ENABLE_BLUETOOTH and closes the task.
     */
    private void onBluetoothEnableResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            startReaderConnection();
        } else {
            DialogUtils.showDialogIfNotShowing(this, getString(R.string.bluetooth_enable_title),
                    getString(R.string.bluetooth_enable_message), view -> onRefuseBluetoothClick(view),
                    false).show();
        }
    }

    private final ActivityResultLauncher bluetoothCheckLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onBluetoothCheckResult(result));

    private void onBluetoothCheckResult(ActivityResult result) {
        checkBluetoothAndLocation();
    }

    /**
     * Result of DeviceListActivity, which is opened when no single reader could be picked or a
     * connect failed. RESULT_OK continues to the chosen screen. Any other result records
     * CANCEL_DEVICE_SCAN and closes, so onDestroy sends that code back.
     */
    private void onDeviceListResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            startNextProcess();
        } else {
            Toast.makeText(this, getString(R.string.device_select_canceled), Toast.LENGTH_LONG).show();
            AppErrorCode errorCode = AppErrorCode.CANCEL_DEVICE_SCAN;
            ReplyConstants.code = errorCode.getCode();
            ReplyConstants.message = errorCode.getMessage();
            finish();
        }
    }

    /**
     * Three outcomes are possible. A uuid starting with "setting", or a mode of "setting", opens
     * SettingActivity. callAppFinish closes the task. Otherwise bizNo, serialNo and downPasswordNo
     * must all be non-empty before permissions are checked. The checks run in that order, so a
     * request missing both bizNo and serialNo reports EMPTY_BIZ_NO.
     */
    private void initReaderCheck() {
        Logger2.debug("initReaderCheck start");

        // readIntentExtras already finished the activity when no extras were passed
        if (appToAppBundle == null) {
            return;
        }

        if ((appToAppBundle.getString("uuid", "").startsWith("setting")) || (appToAppBundle.getString("mode", "").equalsIgnoreCase("setting"))) {
            Intent intent = new Intent(this, SettingActivity.class);
            // FLAG_ACTIVITY_NO_USER_ACTION keeps onUserLeaveHint from firing on this screen during
            // the launch, which would otherwise record a user-leave cancel. The other launches in
            // this class carry the flag for the same reason.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.putExtra("caller", "external");
            // startActivityWithUuid sets isNextStep, so the finish that follows sends no reply
            // from onDestroy.
            startActivityWithUuid(intent);
            finish();
        } else {
            if (appToAppBundle.getBoolean("callAppFinish", false)) {
                try {
                    DialogHelper.dismissDialog();
                } catch (Exception e) {
                    Logger2.error(e);
                }
                // No code is set on this path. onCreate has cleared ReplyConstants.code, so
                // onDestroy fills in APP_FINISH before broadcasting.
                finishAffinity();
                return;
            }

            messageView = findViewById(R.id.message_text);

            // The back button from the base screen is hidden and unhooked for the whole splash
            // flow.
            backButton.setVisibility(View.INVISIBLE);
            backButton.setOnClickListener(null);

            if (appToAppBundle.getString("bizNo", "").equals("")) {
                AppErrorCode errorCode = AppErrorCode.EMPTY_BIZ_NO;
                ReplyConstants.code = errorCode.getCode();
                ReplyConstants.message = errorCode.getMessage();
                Toast.makeText(this, ReplyConstants.message, Toast.LENGTH_SHORT).show();
                // finishAffinity closes every activity of this task. onDestroy then broadcasts the
                // code recorded just above, and the same holds for the two branches below.
                finishAffinity();
            } else if (appToAppBundle.getString("serialNo", "").equals("")) {
                AppErrorCode errorCode = AppErrorCode.EMPTY_SERIAL_NO;
                ReplyConstants.code = errorCode.getCode();
                ReplyConstants.message = errorCode.getMessage();
                Toast.makeText(this, ReplyConstants.message, Toast.LENGTH_SHORT).show();
                finishAffinity();
            } else if (appToAppBundle.getString("downPasswordNo", "").equals("")) {
                AppErrorCode errorCode = AppErrorCode.EMPTY_DOWNLOAD_PWD;
                ReplyConstants.code = errorCode.getCode();
                ReplyConstants.message = errorCode.getMessage();
                Toast.makeText(this, ReplyConstants.message, Toast.LENGTH_SHORT).show();
                finishAffinity();
            } else {
                checkPermissions();
            }
        }
    }

    /**
     * Returns true only for mode "pay" with duplicateTrans set, and only when two lookups both
     * succeed. A stored Company must match bizNo, serialNo and downPasswordNo. At least one
     * Receipt must then match that company's catId along with bizNo, amount, uuid and tranDate.
     * Every other case, including a missing company, returns false and the request goes on.
     */
    private boolean isDuplicateTransaction() {
        Logger2.trace("mAppToAppBundle.getBoolean(duplicateTrans) : %s", appToAppBundle.getBoolean("duplicateTrans", false));
        Logger2.trace("mAppToAppBundle.getString(bizNo) : %s", appToAppBundle.getString("bizNo", ""));
        Logger2.trace("mAppToAppBundle.getInt(amount) : %s", appToAppBundle.getInt("amount", 0));
        Logger2.trace("mAppToAppBundle.getString(uuid) : %s", appToAppBundle.getString("uuid", ""));
        Logger2.trace("mAppToAppBundle.getString(tranDate) : %s", appToAppBundle.getString("tranDate", ""));
        Logger2.trace("mAppToAppBundle.getString(mode) : %s", appToAppBundle.getString("mode", ""));

        if (appToAppBundle.getString("mode", "").equalsIgnoreCase("pay")) {
            // Bundle.getBoolean returns the default when the value was stored as a String, and
            // getString returns the default when it was a Boolean. Checking both accepts either
            // form of the flag.
            if ((appToAppBundle.getBoolean("duplicateTrans", false)) || ("true".equals(appToAppBundle.getString("duplicateTrans", "false")))) {
                Logger2.trace("중복거래체크 실행");

                int tax = appToAppBundle.getInt("taxFree", 0);
                int amt = appToAppBundle.getInt("amount", 0);

                Company company = realm.where(Company.class)
                        .equalTo("bizNo", appToAppBundle.getString("bizNo", ""))
                        .equalTo("serialNum", appToAppBundle.getString("serialNo", ""))
                        .equalTo("downloadPw", appToAppBundle.getString("downPasswordNo", ""))
                        .findFirst();

                if (company == null) {
                    return false;
                }

                // All five fields must match exactly. For example, a second call with the same
                // bizNo, amount 1000, uuid and tranDate as a stored receipt under the same catId
                // counts as a duplicate. The same call with a different tranDate does not.
                RealmResults<Receipt> receipts = realm.where(Receipt.class)
                        .equalTo("biz_no",  appToAppBundle.getString("bizNo", ""))
                        .equalTo("cat_id", company.getCatId())
                        .equalTo("requestAmount", appToAppBundle.getInt("amount", 0))
                        .equalTo("customerUuid", appToAppBundle.getString("uuid", ""))
                        .equalTo("tran_date", appToAppBundle.getString("tranDate", ""))
                        .findAll();

                if (receipts.size() > 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a new call starts without the code an earlier call left behind
        ReplyConstants.code = "";
        ReplyConstants.message = "";

        setContentView(R.layout.activity_app_to_app_splash);

        FileLogger.log("", "@@@@@@@@@@@@ KIS MOBILE 호출 @@@@@@@@@@@@");
        FileLogger.log("", " OS ver [" + Build.VERSION.SDK_INT + "]");
        FileLogger.log("", " Device [" + Build.MODEL + "][" + Build.MANUFACTURER + "]");

        // Discovery state starts clean for each call of this screen.
        isStopReaderScan = false;

        initNavigationbar(true, "App to App 호출", null);

        // This must run first, because it sets appToAppBundle and appUuid, which every later step
        // and onDestroy read. On null extras it calls finish, yet onCreate still continues, and
        // initReaderCheck then returns early.
        this.readIntentExtras();
        foundDevices.clear();
        // Runs before initReaderCheck, so the company lookup in initCompany sees the cleared
        // tables and downloads the merchant again.
        resetDataIfEmpty();

        this.initReaderCheck();

    }

    /**
     * When either table is empty, the receipts, items, companies and tags are all deleted in one
     * transaction and the login preferences are reset. A half-filled store therefore never feeds
     * the company lookup.
     */
    private void resetDataIfEmpty() {
        RealmResults<Item> itemRealmResults = realm.where(Item.class).findAll();
        RealmResults<Company> companies = realm.where(Company.class).findAll();

        if ((itemRealmResults.isEmpty()) || (companies.isEmpty())) { // 두 db가 둘중에 하나라도 파일이 없는 경우에는 로그아웃

            realm.beginTransaction();

            realm.where(Receipt.class).findAll().deleteAllFromRealm();

            realm.where(Item.class).findAll().deleteAllFromRealm();

            realm.where(Company.class).findAll().deleteAllFromRealm();

            realm.where(Tag.class).findAll().deleteAllFromRealm();

            realm.commitTransaction();

            // 설정 초기화
            prefsEditor = prefs.edit();
            prefsEditor.putBoolean("auto_login", false);
            prefsEditor.putBoolean("initial", false);
            // A user_no of -1 is the reset value; saveUserAndStart writes 1 once a company is
            // stored.
            prefsEditor.putInt("user_no", -1);
            prefsEditor.apply();

            PrefsUtils.clearAll(getApplicationContext());
        }
    }

    /**
     * Asks whether to connect the one reader that was found. The prompt is skipped while any
     * DialogUtils dialog is up, so repeated discovery results do not stack prompts. The connect
     * button goes to onReconnectClick, and the other button records REFUSE_DEVICE_CONNECT and
     * closes the task.
     */
    private void connectFoundDevice(final String deviceName, final String deviceAddress) {
        Logger2.trace("connectFindDevice()");

        if (!DialogUtils.isDialogShowing()) {
            DialogUtils.showTwoButtonDialog(this,
                    String.format(getString(R.string.connect_device_confirm),
                            deviceName),
                    "연결",
                    "종료",
                    view -> onReconnectClick(deviceAddress, deviceName, view),
                    view -> onRefuseConnectClick(view),
                    false);
        }
    }

    /**
     * Closes the top LoadingDialog and this screen's own spinner. It runs before each new dialog
     * and each screen change, and leaves progressDialog alone when it is null or already hidden.
     */
    private void dismissProgress() {
        LoadingDialog.cancelTopDialog();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Chooses the next screen. Mode "cancel", compared case-insensitively, wins over any type.
     * After that the type is compared case-sensitively with card, cash, point, simplePay and
     * zeroPay, so "Card" falls through to the invalid-type dialog. Each handoff goes through
     * startActivityWithUuid and then finishes this screen.
     */
    private void startNextProcess() {
        Logger2.info("NEXT PROCESS !!!");

        // This local shadows the field and reads the type straight from the bundle.
        String payType = appToAppBundle.getString("type", "");

        if (appToAppBundle.getString("mode", "").equalsIgnoreCase("cancel")) {
            // For a cancel, pointTypeString is set only when pointType is present and non-empty.
            // "SKT" maps like "skt" because the comparison ignores case, while an unlisted code
            // stores an empty string, and the cancel screen opens in every case.
            String type = appToAppBundle.getString("pointType");
            if (type != null && type.length() > 0) {
                String str;
                if (type.equalsIgnoreCase("ok")) {
                    str = "OK캐쉬백 사용";
                } else if (type.equalsIgnoreCase("skt")) {
                    str = "SKT T멤버십";
                } else if (type.equalsIgnoreCase("lgt")) {
                    str = "LG U+멤버십";
                } else if (type.equalsIgnoreCase("kt")) {
                    str = "KT 올레클럽";
                } else {
                    str = "";
                }

                appToAppBundle.putString("pointTypeString", str);
            }

            Intent intent = new Intent(AppToAppSplashActivity.this, AppToAppCancelReceiptActivity.class);
            // NEW_TASK together with CLEAR_TASK starts the target as the root of a fresh task and
            // clears the activities that were in it, and the same flags are used for every handoff
            // below.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityWithUuid(intent);
            finish();
        } else if (payType.equals("card")) {
            Intent intent = new Intent(AppToAppSplashActivity.this, AppToAppCardPaymentActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityWithUuid(intent);
            finish();
        } else if (payType.equals("cash")) {
            Intent intent = new Intent(AppToAppSplashActivity.this, com.dallario.activity.CashPaymentActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityWithUuid(intent);
            finish();
        } else if (payType.equals("point")) {
            String type = appToAppBundle.getString("pointType", "");
            String str2 = "";
            if (type.equalsIgnoreCase("ok")) {
                str2 = "OK캐쉬백 사용";
            } else if (type.equalsIgnoreCase("skt")) {
                str2 = "SKT T멤버십";
            } else if (type.equalsIgnoreCase("lgt")) {
                str2 = "LG U+멤버십";
            } else if (type.equalsIgnoreCase("kt")) {
                str2 = "KT 올레클럽";
            }

            // Unlike a cancel, a point payment needs a known pointType. A missing or unlisted
            // code, such as "xyz", stores an empty string and stops at the invalid-point-type
            // dialog instead of opening the point screen.
            appToAppBundle.putString("pointTypeString", str2);
            if (str2.length() < 1) {
                DialogUtils.showBlockingDialog(this,
                        getString(R.string.invalid_point_type),
                        view -> onSkipPointClick(view));
            } else {
                Intent intent = new Intent(AppToAppSplashActivity.this, AppToAppPointPaymentActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivityWithUuid(intent);
                finish();
            }
        } else if ("simplePay".equals(payType)) {
            Intent intent = new Intent(AppToAppSplashActivity.this, AppToAppSimplePayActivity.class);
            // Simple pay and zero pay share one screen, and isZeroPay tells it which of the two to
            // run.
            intent.putExtra("isZeroPay", false);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityWithUuid(intent);
            finish();
        } else if ("zeroPay".equals(payType)) {
            Intent intent = new Intent(AppToAppSplashActivity.this, AppToAppSimplePayActivity.class);
            intent.putExtra("isZeroPay", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityWithUuid(intent);
            finish();
        } else {
            DialogUtils.showBlockingDialog(this,
                    getString(R.string.invalid_pay_type),
                    view -> onUnknownTypeClick(view));
        }
    }

    /**
     * A stored company counts as usable only when it has a non-empty catId, bizName, downloadPw,
     * telNo, bizAddr and serialNum. Otherwise the merchant is fetched, and the flow continues
     * asynchronously in onShopInfoDownloaded. Either way it ends in saveUserAndStart. A duplicate
     * pay request stops at a blocking dialog before any lookup.
     */
    private void initCompany() {
        DebugLog.error("initCompany");

        dismissProgress();

        if (appToAppBundle != null) {
            if (isDuplicateTransaction()) {
                dismissProgress();

                DialogUtils.showBlockingDialog(this,
                        getString(R.string.duplicate_transaction),
                        view -> onDuplicateTransactionClick(view));
            } else {
                showProgressDialog(getString(R.string.loading_shop_info), null, false);

                String bizNo = appToAppBundle.getString("bizNo", "");
                String serialNo = appToAppBundle.getString("serialNo", "");
                String downloadPw = appToAppBundle.getString("downPasswordNo", "");
                // localNo defaults to "02" when the caller leaves it out.
                String localNo = appToAppBundle.getString("localNo", "02");

                final Company company = CompanyDbHelper.findCompany(realm, bizNo, downloadPw, serialNo);

                if ((company == null) || (TextUtils.isEmpty(company.getCatId())) || (TextUtils.isEmpty(company.getBizName())) || (TextUtils.isEmpty(company.getDownloadPw())) || (TextUtils.isEmpty(company.getTelNo())) || (TextUtils.isEmpty(company.getBizAddr())) || (TextUtils.isEmpty(company.getSerialNum()))) {
                    DebugLog.error("WELBENIA 가맹점 정보 다운로드 진행 : " + bizNo);
                    MerchantInfoFetcher.getInstance().fetchMerchantInfo(this, bizNo, serialNo, downloadPw, localNo, (resultCode, message, companyInfo) -> onShopInfoDownloaded(bizNo, downloadPw, serialNo, resultCode, message, companyInfo));
                } else {
                    Logger2.debug("기존에 있는 연동 가맹점 : " + bizNo + "/" + company.getCatId());

                    // Both paths hand saveUserAndStart a CompanyInfo; here it is filled from the
                    // stored row instead of a download.
                    CompanyInfo info = new CompanyInfo();
                    info.setBizNo(company.getCatId());
                    info.setSerialNum(company.getChipName());
                    info.setPhone(company.getBizAddr());
                    info.setDownloadPw(company.getBizName());
                    info.setUserName(company.getBizName());
                    info.setAddress(company.getTelNo());
                    info.setEmail(company.getWorkingKey());

                    saveUserAndStart(info, company, bizNo, downloadPw, serialNo);
                }
            }
        } else {
            // A null bundle shows a blocking payment-data error, and its button disconnects the
            // reader and closes the task.
            dismissProgress();
            FileLogger.log("", "결제 정보 전달 오류");
            DialogUtils.showBlockingDialog(this,
                    getString(R.string.payment_data_error),
                    view -> onPaymentErrorClick(view));
        }
    }

    /**
     * isConnectRequested is set before connecting, so that onData continues to startNextProcess
     * once the reader reports in. If a reader is already connected, the screen closes instead.
     */
    private void onReconnectClick(String deviceAddress, String deviceName, View v) {
        DialogUtils.dismissDialog();
        dismissProgress();
        isConnectRequested = true;
        if (connector.isDeviceConnected()) {
            finish();
        } else {
            connector.connect(deviceAddress, deviceName);
        }
    }

    private void onRefuseConnectClick(View v) {
        DialogUtils.dismissDialog();
        AppErrorCode errorCode = AppErrorCode.REFUSE_DEVICE_CONNECT;
        ReplyConstants.code = errorCode.getCode();
        ReplyConstants.message = errorCode.getMessage();
        FileLogger.log("", "=====================================");
        finishAffinity();
    }

    /**
     * No reply code is set here, so onDestroy reports APP_FINISH unless an earlier step recorded a
     * code.
     */
    private void onSkipPointClick(View v) {
        connector.disconnect();
        DialogUtils.dismissDialog();
        finish();
    }

    /**
     * As with the point dialog, closing here leaves the reply code to onDestroy.
     */
    private void onUnknownTypeClick(View v) {
        connector.disconnect();
        DialogUtils.dismissDialog();
        finish();
    }

    /**
     * The download counts as failed when info is null or when any of bizNo, downloadPw, phone,
     * userName or serialNum is empty. The decision rests on these fields alone. When the device is
     * offline, the network warning replaces the message in the log and the toast. A failure
     * records FAIL_DOWNLOAD_SHOP_INFO and closes.
     */
    private void onShopInfoDownloaded(String bizNo, String downloadPw, String serialNo, int errorCode, String errorMessage, CompanyInfo info) {
        if ((info == null) || (TextUtils.isEmpty(info.getBizNo())) || (TextUtils.isEmpty(info.getDownloadPw())) || (TextUtils.isEmpty(info.getPhone())) || (TextUtils.isEmpty(info.getUserName())) || (TextUtils.isEmpty(info.getSerialNum()))) {

            if (!isInternetConnected()) {
                errorMessage = "네트워크 상태가 불안정합니다. 네트워크를 확인 후 다시 시도해주세요.";
            }

            FileLogger.log("", errorMessage);

            AppErrorCode errorCode2 = AppErrorCode.FAIL_DOWNLOAD_SHOP_INFO;
            ReplyConstants.code = errorCode2.getCode();
            ReplyConstants.message = errorCode2.getMessage();

            Toast.makeText(this, "가맹점 정보 다운 실패\n" + errorMessage, Toast.LENGTH_LONG).show();
            finish();
        } else {
            saveUserAndStart(info, null, bizNo, downloadPw, serialNo);
        }
    }

    private void onPaymentErrorClick(View v) {
        connector.disconnect();
        DialogUtils.dismissDialog();
        finishAffinity();
    }

    /**
     * The duplicate is reported to the caller as DUPLICATION_TRANSACTIONS, and the reader is
     * released first.
     */
    private void onDuplicateTransactionClick(View v) {
        connector.disconnect();

        AppErrorCode errorCode = AppErrorCode.DUPLICATION_TRANSACTIONS;
        ReplyConstants.code = errorCode.getCode();
        ReplyConstants.message = errorCode.getMessage();

        DialogUtils.dismissDialog();
        finishAffinity();
    }

    private void onRefuseBluetoothClick(View v) {
        DialogUtils.dismissDialog();

        AppErrorCode errorCode = AppErrorCode.REFUSE_ENABLE_BLUETOOTH;
        ReplyConstants.message = errorCode.getMessage();
        ReplyConstants.code = errorCode.getCode();

        finishAffinity();
    }

    /**
     * Stops discovery and marks the scan as stopped. The screen closes with CANCEL_DEVICE_SCAN
     * only when isLocationRequired is true, and otherwise it stays open.
     */
    private void onCancelScanClick(DialogInterface dialog, int id) {
        isStopReaderScan = true;
        connector.cancelDiscovery();

        if (isLocationRequired()) {
            AppErrorCode errorCode = AppErrorCode.CANCEL_DEVICE_SCAN;
            ReplyConstants.code = errorCode.getCode();
            ReplyConstants.message = errorCode.getMessage();

            finish();
        }
    }

    /**
     * A non-zero result from checkBluetoothState asks the system to turn Bluetooth on, and the
     * answer arrives in onBluetoothEnableResult. Zero goes straight to reader discovery.
     */
    private void checkBluetoothAndLocation() {
        Logger2.trace("processCheckBluetoothAndLocation()");
        if (checkBluetoothState() != 0) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            enableBluetoothLauncher.launch(enableBtIntent);
        } else {
            this.startReaderConnection();
        }
    }

    /**
     * Each entry is appended, and the list is then rebuilt through a HashSet, which drops repeats
     * but not their order. For example, A/1, B/2, A/1 becomes two entries in no fixed order.
     */
    private void addUniqueDevice(DiscoveredDevice device) {
        Logger2.trace("removeDuplicate()");
        this.foundDevices.add(device.getName() + "/" + device.getAddress());
        if (this.foundDevices.size() > 1) {
            HashSet set = new HashSet<>(this.foundDevices);
            this.foundDevices.clear();
            this.foundDevices.addAll(set);
        }
    }

    /**
     * This works in two modes. When the saved reader was found, it connects only if an address is
     * given and isStopReaderScan is set. The empty address from onDiscoverComplete therefore does
     * nothing, and the delayed call from the discovery handler does the connect. Otherwise exactly
     * one found reader gets a confirmation prompt. With none or several, the device list opens,
     * but only when isLocationRequired is false.
     */
    private void requestDeviceConnect(boolean flag, String deviceAddress, String deviceName) {
        Logger2.trace("[requestDeviceConnec1t] isStopReaderScan : %s | isFindConnectedDevice : %s", isStopReaderScan, isFindConnectedDevice);
        Logger2.trace("[requestDeviceConnec2t] isStopReaderScan : %s", isStopReaderScan);
        Logger2.trace("[requestDeviceConnec3t] address : %s | name : %s", deviceAddress, deviceName);

        if (isFindConnectedDevice) {
            if (!TextUtils.isEmpty(deviceAddress) && isStopReaderScan) {
                isConnectRequested = true;
                isStopReaderScan = false;

                this.dismissProgress();
                if (this.connector.isDeviceConnected()) {
                    finish();
                    return;
                }

                this.connector.connect(deviceAddress, deviceName);
            }
        } else {
            this.dismissProgress();
            if (foundDevices.size() == 1) {
                if (!this.connector.isDeviceConnected()) {
                    // Entries have the form "name/address" built by addUniqueDevice, so part 0 is
                    // the name and part 1 the address.
                    String[] deviceInfo = ((String) foundDevices.get(0)).split("/");
                    this.connectFoundDevice(deviceInfo[0], deviceInfo[1]);
                }
            } else if (!isLocationRequired()) {
                if (!isFindConnectedDevice) {
                    Intent intent = new Intent(this, DeviceListActivity.class);
                    intent.putExtra("isAppToApp", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    this.deviceListLauncher.launch(intent);
                }
            }
        }
    }

    /**
     * Stamps requestTime as "yyyy-MM-dd HH:mm:ss" in the Korean locale. It then writes all extras
     * to the file log except serialNo and downPasswordNo, which appear only inside checkValue.
     * With no extras it only calls finish.
     */
    private void readIntentExtras() {
        this.appToAppBundle = this.getIntent().getExtras();
        if (this.appToAppBundle == null) {
            finish();
        } else {
            this.appUuid = this.appToAppBundle.getString("uuid", "");
            this.usePaymentBarcode = this.appToAppBundle.getBoolean("usePaymentBarcode", false);
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
            this.appToAppBundle.putString("requestTime", dateFormat.format(new Date()));


            try{
                StringBuilder sb = new StringBuilder();

                String serialNo = kr.co.welbenia.andagent.scr.util.Util.leftPad(this.appToAppBundle.getString("serialNo", "empty"), "0", 4);
                long currentTimeMillis = System.currentTimeMillis();
                // the download password is masked so it never reaches the log
                String checkValue = serialNo + currentTimeMillis + "000" + "****";

                sb.append("앱호출 인자 : ");
                sb.append(String.format("[checkValue]:[%s]", new Object[]{checkValue}));

                for (String string : this.appToAppBundle.keySet()) {
                    if (!"serialNo".equals(string) && !"downPasswordNo".equals(string)) {
                        // A null extra value throws here, and the catch drops the whole log line
                        // while the request goes on.
                        sb.append(String.format(", [%s]:[%s]", new Object[]{string, this.appToAppBundle.get(string).toString()}));
                    }
                }

                FileLogger.log("", sb.toString());
            }catch(Exception e ){
                Logger2.error(e);
            }
        }
    }

    /**
     * Repairs and saves the company, then records its company number in the quantity of the first
     * Item row, creating that row with sequence 1 if the table is empty. user_no becomes 1. The
     * call then goes on to startNextProcess, except for card requests without payment barcode,
     * which first go through the Bluetooth and reader steps.
     */
    private void saveUserAndStart(CompanyInfo companyInfo, Company company, String bizNo, String downloadPw, String serialNo) {
        this.dismissProgress();

        CompanyDbHelper.fixRealmData(realm);

        RealmResults<Item> items = realm.where(Item.class).findAll();

        final Company savedCompany = CompanyDbHelper.saveCompany(realm, bizNo, downloadPw, serialNo, companyInfo);

        if (items.size() == 0) {
            realm.beginTransaction();
            Item item = new Item();
            item.setSequenceNo(1);
            item.setQuantity(savedCompany.getCompanyNo());
            realm.copyToRealmOrUpdate(item);
            realm.commitTransaction();
        } else {
            realm.beginTransaction();
            final Item savedUser = items.get(0);
            savedUser.setQuantity(savedCompany.getCompanyNo());
            realm.copyToRealmOrUpdate(savedUser);
            realm.commitTransaction();
        }
        prefsEditor = prefs.edit();

        prefsEditor.putInt("user_no", 1);
        prefsEditor.apply();
        // A non-empty DEFAULT_READER_TID preference takes precedence over the merchant's catId as
        // the reader's catId.
        if (!"".equals(PrefsUtils.getString2(this, "DEFAULT_READER_TID", ""))) {
            CardReaderManager.setCatId(PrefsUtils.getString2(this, "DEFAULT_READER_TID", ""));
        } else {
            CardReaderManager.setCatId(savedCompany.getCatId());
        }
        // With payment barcode the reader steps are skipped, even for a card request.
        if (appToAppBundle.getBoolean("usePaymentBarcode", false)) {
            startNextProcess();
        } else {
            if ("card".equalsIgnoreCase(this.payType)) {
                checkBluetoothAndLocation();
                return;
            }
            startNextProcess();
        }
    }

    /**
     * Replaces any dialog that is showing with a spinner that the back key cannot dismiss. The
     * optional cancel button is placed in the positive slot, since -1 is
     * DialogInterface.BUTTON_POSITIVE. Errors while showing are logged rather than thrown.
     */
    private void showProgressDialog(String message, DialogInterface.OnClickListener cancelClickListener, boolean showCancel) {
        this.dismissProgress();

        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            if (showCancel) {
                progressDialog.setButton(-1, "취소", cancelClickListener);
            }
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Exception e) {
            Logger2.error(e);
        }
    }

    /**
     * isNextStep is set before the launch, so the finish each caller makes next sends no reply.
     * The target receives the caller uuid, the full request bundle including the added requestTime
     * and pointTypeString, and the isAppToApp marker.
     */
    private void startActivityWithUuid(Intent intent) {
        Logger2.trace("ACTION_MAIN [startActivityAddUuid]");
        isNextStep = true;
        intent.putExtra("customerAppUUID", appUuid);
        intent.putExtra("RECEIVE_PAYMENT_DATA", appToAppBundle);
        intent.putExtra("isAppToApp", true);
        dismissProgress();
        startActivity(intent);
    }

    /**
     * The callback is installed before discovery starts, so that scan and connection events reach
     * this screen. An already connected reader skips discovery and goes straight to the next
     * screen. Otherwise a scanning spinner with a cancel button is shown while discovery runs.
     */
    private void startReaderConnection() {
        try {
            connector.setUiCallback(new PaymentCallback() {
                @Override
                public void onDiscoverComplete() {
                    Logger2.trace("[onDiscoverComplete]isStopReaderScan : %s", Boolean.valueOf(AppToAppSplashActivity.this.isStopReaderScan));
                    AppToAppSplashActivity.this.requestDeviceConnect(true, "", "");
                }

                @Override
                public void onCoupon(DiscoveredDevice device) {
                    Logger2.trace("onDiscoverOneDevice");
                    if (ReaderUtils.isSupportedDevice(0, device.getName())) {
                        if (AppToAppSplashActivity.this.connector.hasSavedDevice()) {
                            String address = PrefsUtils.getString2(AppToAppSplashActivity.this.getApplicationContext(), "device_address", "");
                            String name = PrefsUtils.getString2(AppToAppSplashActivity.this.getApplicationContext(), "device_name", "");
                            if (address.equals(device.getAddress())) {
                                Logger2.trace("기존 연결 장치 찾음");
                                AppToAppSplashActivity.this.connector.cancelDiscovery();
                                AppToAppSplashActivity.this.isStopReaderScan = true;
                                AppToAppSplashActivity.this.isFindConnectedDevice = true;
                                AppToAppSplashActivity.this.foundDevices.clear();
                                // The connect runs on the main thread 300 ms later, after
                                // cancelDiscovery has been issued.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> reconnectSavedDevice(address, name), 300L);
                                return;
                            }
                            Logger2.trace("기존 연결 장치 못찾음");
                            AppToAppSplashActivity.this.addUniqueDevice(device);
                            return;
                        }
                        Logger2.trace("기존 연결 장치 없음");
                        AppToAppSplashActivity.this.addUniqueDevice(device);
                    }
                }

               private void reconnectSavedDevice(String address, String name) {
                   AppToAppSplashActivity.this.requestDeviceConnect(false, address, name);
               }

                @Override
                public void onData(int event, byte[] data) {
                    Logger2.trace("onConnected");
                    AppToAppSplashActivity.this.dismissProgress();
                    if (AppToAppSplashActivity.this.isConnectRequested) {
                        AppToAppSplashActivity.this.isConnectRequested = false;
                        AppToAppSplashActivity.this.startNextProcess();
                    }
                }

                @Override
                public void onCardResult(boolean flag, String s) {

                }

                @Override
                public void onMembershipResult(boolean flag, String s) {

                }

                @Override
                public void onCouponResult(boolean flag, String s) {

                }

                @Override
                public void onPointUsage(boolean flag, String s) {

                }

                @Override
                public void onPointResult(boolean flag, String s) {

                }

                @Override
                public void onRequest(boolean success, boolean isAcceptable, String approvalNo, String cardNumber) {

                }

                @Override
                public void onRetry() {
                    Logger2.trace("onConnectFail");
                    AppToAppSplashActivity.this.setDisconnectedIcon();
                    AppToAppSplashActivity.this.isConnectRequested = false;
                    AppToAppSplashActivity.this.dismissProgress();
                    AppToAppSplashActivity.this.isFindConnectedDevice = false;
                    Toast.makeText(AppToAppSplashActivity.this, "리더기 연결 실패", Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(AppToAppSplashActivity.this, DeviceListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    AppToAppSplashActivity.this.deviceListLauncher.launch(intent);
                }

                @Override
                public void onFinish() {
                    AppToAppSplashActivity.this.isConnectRequested = false;
                    AppToAppSplashActivity.this.dismissProgress();
                    AppToAppSplashActivity.this.connector.cancelDiscovery();
                    if (!DialogUtils.isDialogShowing()) {
                        DialogUtils.showBlockingDialog(AppToAppSplashActivity.this,
                                AppToAppSplashActivity.this.getString(R.string.device_connect_timeout),
                                view -> onConnectTimeoutConfirm(view));
                    }
                }

                private void onConnectTimeoutConfirm(View v) {
                    AppErrorCode errorCode = AppErrorCode.FAIL_DEVICE_CONNECT_TIMEOUT;
                    ReplyConstants.message = errorCode.getMessage();
                    ReplyConstants.code = errorCode.getCode();
                    DialogUtils.dismissDialog();
                    AppToAppSplashActivity.this.finish();
                }

                @Override
                public void onCancel() {
                    Logger2.trace("onDisconnected");
                    AppToAppSplashActivity.this.isConnectRequested = false;
                    AppToAppSplashActivity.this.isFindConnectedDevice = false;
                    AppToAppSplashActivity.this.dismissProgress();
                    Toast.makeText(AppToAppSplashActivity.this, "리더기 연결 해제", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(String message) {
                }
            });

            if (this.connector.isDeviceConnected()) {
                this.startNextProcess();
                return;
            }
            this.showProgressDialog("리더기 검색 중 ... ", (dialog, id) -> this.onCancelScanClick(dialog, id), true);
            this.connector.startDiscovery();
        } catch (Exception e) {
            Logger2.error(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger2.trace("onActivityResult()");
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        this.finish();
    }

    /**
     * Asks for the location, storage and camera permissions. When any of them is missing, an
     * explanation dialog comes first, and its action starts the request. Once all are granted, old
     * log files are removed, and without network a blocking dialog closes the task. With network
     * the flow goes on to initCompany. A denial records REFUSE_PERMISSION and closes the task.
     */
    protected void checkPermissions() {
        this.payType = appToAppBundle.getString("type", "");
        DebugLog.error("권한 체크 시작 !!");

        TedPermission.Builder checkBuilder = TedPermission.create().setPermissionListener(new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                app.payment.FileLogger.deleteOldLogsAsync(AppToAppSplashActivity.this.getApplicationContext());

                if (!isInternetConnected()) {
                    DialogUtils.showBlockingDialog(AppToAppSplashActivity.this,
                            AppToAppSplashActivity.this.getString(R.string.network_unavailable),
                            view -> onNoInternetConfirm(view));
                } else {
                    initCompany();
                }
            }

            @Override
            public void onPermissionDenied(List deniedPermissions) {
                AppErrorCode errorCode = AppErrorCode.REFUSE_PERMISSION;
                ReplyConstants.code = errorCode.getCode();
                ReplyConstants.message = errorCode.getMessage();

                Toast.makeText(AppToAppSplashActivity.this, "일부 권한 허용 하지 않음", Toast.LENGTH_SHORT).show();
                AppToAppSplashActivity.this.finishAffinity();
            }

            private void onNoInternetConfirm(View v) {
                AppToAppSplashActivity.this.connector.disconnect();
                DialogUtils.dismissDialog();
                AppToAppSplashActivity.this.finishAffinity();
            }
        }).setDeniedMessage("권한을 설정하지 않으시면, 서비스를 이용하실 수 없습니다.\n\n[설정] > [권한]에서 권한을 설정해주세요.").setPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");

        DebugLog.error("권한 최초 체크 - SDK OVER 23");
        if ((ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED)) {
            ActionDialogFragment actionDialog = new ActionDialogFragment();
            actionDialog.setActionListener(checkBuilder::check);
            actionDialog.show(getSupportFragmentManager(), actionDialog.getTag());
        } else {
            DebugLog.error("Ted UnCheck");

            checkBuilder.check();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger2.trace("[ACTION_MAIN] onDestroy");
        dismissProgress();
        if (LoadingDialog.hasActiveDialogs()) {
            LoadingDialog.cancelTopDialog();
        }

        Log.d("ACTION_MAIN", "[onDestroy] isNextStep : " + this.isNextStep);

        if (!isNextStep) {
            if (this.connector.isDeviceConnected()) {
                this.connector.disconnect();
            }

            // 직접 닫는 경우가 아닌 결과 값이 없는 경우
            if ("".equals(ReplyConstants.code)) {
                AppErrorCode errorCode = AppErrorCode.APP_FINISH;

                ReplyConstants.code = errorCode.getCode();
                ReplyConstants.message = errorCode.getMessage();
            }
            ResultBroadcaster.broadcastResult(appToAppBundle, this.getApplicationContext(), ResultBroadcaster.buildDefaultResult(appUuid));
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        if (!isConnectRequested) {
            this.connector.disconnect();

            AppErrorCode errorCode = AppErrorCode.CANCEL_PAY_APP_FINISH_USER_LEAVE;
            ReplyConstants.code = errorCode.getCode();
            ReplyConstants.message = errorCode.getMessage();
            this.finish();
        }
    }
}
