/*
 * Settings screen that wires a column of LockRelativeLayout rows to other screens, an app reset, a
 * system log upload and a device firmware update. Most rows dispatch through onClick. A device
 * update runs in stages: a hand-built chooser writes the dev or real server choice into the static
 * serverMode, checkAndStartDownload checks that the matching device is present,
 * startDownloadOfType asks a PaymentHelper for device info, and downloadListener.onDeviceInfo
 * copies the reply's file fields into an intent that starts the UpdateDevice service. The log
 * upload shows a horizontal ProgressDialog, sends from a worker thread, and lets ProgressListener
 * update that dialog through getProgressDialog. The app reset asks twice, wipes four Realm tables
 * and the preferences, then restarts the task at the terms screen.
 */
package kr.co.welbenia.andagent.app.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.card.session.CardReaderBase;
import app.cardreader.PaymentHelper;
import zalnoto.CatPacket;
import zalnoto.TextPadder;
import app.data.PosPacket;
import app.device.config.DeviceConfig;

import io.realm.Realm;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.Util.LockRelativeLayout;
import kr.co.welbenia.andagent.tms.UpdateDevice;
import kr.co.welbenia.lib.WelbeniaSpec;

import logtransfer.LogSender;

import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;
import app.receipt.Tag;

import ui2.ConfirmDialog;

import app.util.AppLog;
import kis.app.DebugLog;
import kis.app.DialogUtils;
import kis.app.PrefsUtils;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Device identity taken from the last onDeviceInfo reply; serialNumber has every '#' removed.
     */
    private String serialNumber;
    private int readerType;
    private String modelName;

    /**
     * File description from the last device-info reply; only fileIndex and fileVersion are passed
     * on to the update service.
     */
    private String fileIndex;
    private String fileVersion;
    private String fileChecksum;
    private String fileTag;
    private String fileDate;

    /**
     * Setting rows bound in initViews; reserveButton and hiddenButton get no click listener there.
     */
    private LockRelativeLayout scrButton;
    private LockRelativeLayout signPadButton;
    private LockRelativeLayout subScrButton;
    private LockRelativeLayout companyInfoButton;
    private LockRelativeLayout readerInfoButton;
    private LockRelativeLayout initButton;
    private LockRelativeLayout integrityButton;
    private LockRelativeLayout sendLogButton;
    private LockRelativeLayout hiddenButton;
    private LockRelativeLayout deviceUpdateButton;
    private LockRelativeLayout reserveButton;

    /**
     * Static so the static dismissDialog callback can reach it; holds the most recent
     * device-update chooser and keeps that reference after it is dismissed.
     */
    private static ConfirmDialog dialog;
    /**
     * Replaced on each download check, so downloadListener.endApproval always acts on the most
     * recently created helper.
     */
    private PaymentHelper appDownloader;

    private SharedPreferences.Editor prefEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // context must be assigned before initViews, which hands it to PaymentHelper when the
        // launch intent asks for a download.
        initNavigationbar(true, "설정", null);
        context = this;
        initViews();
    }

    /**
     * Called after enableOption or disableOption stores a value; its body is empty.
     */
    public void refreshOptions() {
    }

    private void initViews() {
        scrButton = (LockRelativeLayout) findViewById(R.id.setting_scr);
        signPadButton = (LockRelativeLayout) findViewById(R.id.setting_signpad);
        subScrButton = (LockRelativeLayout) findViewById(R.id.sub_setting_scr);
        companyInfoButton = (LockRelativeLayout) findViewById(R.id.company_information);
        readerInfoButton = (LockRelativeLayout) findViewById(R.id.reader_information);
        initButton = (LockRelativeLayout) findViewById(R.id.init_app_btn);
        integrityButton = (LockRelativeLayout) findViewById(R.id.integrity_btn);
        sendLogButton = (LockRelativeLayout) findViewById(R.id.transfer_btn);
        reserveButton = (LockRelativeLayout) findViewById(R.id.btn_reserve);
        hiddenButton = (LockRelativeLayout) findViewById(R.id.setting_scr_hidden);
        deviceUpdateButton = (LockRelativeLayout) findViewById(R.id.setting_device_fw);
        // These rows start hidden, yet several still get click listeners below, so showing them
        // again needs no other wiring.
        deviceUpdateButton.setVisibility(View.GONE);

        scrButton.setVisibility(View.GONE);
        signPadButton.setVisibility(View.GONE);
        subScrButton.setVisibility(View.GONE);
        hiddenButton.setVisibility(View.GONE);
        scrButton.setOnClickListener(this);
        signPadButton.setOnClickListener(this);
        companyInfoButton.setOnClickListener(this);
        readerInfoButton.setOnClickListener(this);
        initButton.setOnClickListener(this);
        integrityButton.setOnClickListener(this);
        sendLogButton.setOnClickListener(this);
        subScrButton.setOnClickListener(this);
        deviceUpdateButton.setOnClickListener(this);
        // Any failure while reading the launch intent or starting the download is only logged, so
        // the screen still opens.
        try {
            Intent intent = getIntent();

            String caller = intent.getStringExtra("caller");
            // When launched with caller "external", the company info and app reset rows are
            // hidden.
            if (caller != null && caller.equalsIgnoreCase("external")) {
                companyInfoButton.setVisibility(View.GONE);
                initButton.setVisibility(View.GONE);
            }

            // An intent whose FILE_FW_SU extra equals its own key asks for an immediate device
            // download, using the readerClass, FILE_INDEX and FILE_VERSION extras, the same keys
            // onDeviceInfo puts on the UpdateDevice intent.
            String pRenewal = intent.getStringExtra("FILE_FW_SU");
            if ("FILE_FW_SU".equals(pRenewal)) {
                AppLog.d("SettingActivity", "Call_APPDown() Call");
                appDownloader = new PaymentHelper(context, downloadListener, false);
                downloadInfo = new PosPacket();
                // PosPacket fields are reused here: counter holds the device class, dateCode the
                // file index and installment the file version.
                downloadInfo.counter = intent.getIntExtra("readerClass", 0);
                downloadInfo.dateCode = intent.getStringExtra("FILE_INDEX");
                downloadInfo.installment = intent.getStringExtra("FILE_VERSION");
                appDownloader.sendAppDown(downloadInfo);
                // downloadInfo is cleared straight after the request is sent.
                downloadInfo.reset();
            }
        } catch (Exception e) {
            AppLog.d("SettingActivity", e.getMessage());
        }
    }

    public void clickAppVersion(View view) {
        Intent intent = new Intent(this, AppVersionCheckActivity.class);
        startActivity(intent);
    }

    public void clickSettingApp(View view) {
        Intent intent = new Intent(this, SettingAppConfigActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request 10002, the scanner search started from onClick, is handled, and only by
        // logging a success.
        switch (requestCode) {
            case 10002:
                if (resultCode == RESULT_OK) {
                    DebugLog.debug("GOGO");
                }
                break;
            default:
        }
    }

    @Override
    public void onClick(View view) {
        if (sendLogButton == view) {
            // A Handler made here posts to the current (UI) thread, so the transfer dialog opens
            // after this click handler returns.
            Handler handler = new Handler();
            handler.post(() -> runLogTransfer());
        }
        if (scrButton == view) {
            Intent intent = new Intent(SettingActivity.this, FindSCRActivity.class);
            startActivityForResult(intent, 10002);
        }

        if (signPadButton == view) {
            Intent intent = new Intent(SettingActivity.this, FindSignPadActivity.class);
            startActivity(intent);
        }

        if (subScrButton == view) {
            Intent intent = new Intent(SettingActivity.this, FindSubSCRActivity.class);
            startActivity(intent);
        }

        if (companyInfoButton == view) {
            Intent intent = new Intent(SettingActivity.this, CompanyInfomationActivity.class);
            startActivity(intent);
        }

        if (readerInfoButton == view) {
            Intent intent = new Intent(SettingActivity.this, ReaderInfoActivity.class);
            startActivity(intent);
        }
        // The reset takes two confirmations: this dialog leads to confirmResetApp, which warns
        // again before resetApp runs.
        if (initButton == view) {
            DialogUtils.showCancelConfirmDialog(this, "앱을 초기화시키겠습니까? 앱을 초기화할 경우, 회원 가입 정보를 포함한 모든 정보가 삭제됩니다.", this::confirmResetApp, true);
        }
        if (integrityButton == view) {
            Intent intent = new Intent(SettingActivity.this, IntegrityListActivity.class);
            startActivity(intent);
        }
        if (deviceUpdateButton == view) {
            // Cleared before the chooser opens; the reader and sign-pad error callbacks clear it
            // as well.
            CardReaderBase.cancelOnTimeout = false;
            try {
                LinearLayout parentRl = new LinearLayout(context);
                parentRl.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                parentRl.setGravity(Gravity.CENTER_HORIZONTAL);
                parentRl.setOrientation(LinearLayout.VERTICAL);
                parentRl.setPadding(100, 50, 100, 10);

                LinearLayout rllr = new LinearLayout(context);
                rllr.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                rllr.setGravity(Gravity.CENTER_HORIZONTAL);
                rllr.setOrientation(LinearLayout.HORIZONTAL);
                rllr.setPadding(0, 0, 0, 20);
                parentRl.addView(rllr);

                TextView message = new TextView(context);
                message.setText("디바이스 업데이트 하시겠습니까?");
                message.setTextSize(19.0f);
                message.setPadding(0, 0, 0, 0);
                rllr.addView(message);

                LinearLayout lldm = new LinearLayout(context);
                lldm.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                lldm.setGravity(Gravity.CENTER_HORIZONTAL);
                lldm.setOrientation(LinearLayout.HORIZONTAL);
                lldm.setPadding(0, 0, 0, 20);
                parentRl.addView(lldm);

                // Both buttons are added to lldm, so each click listener unchecks the other to
                // keep a single choice; dev starts checked.
                RadioGroup versionSelector = new RadioGroup(context);
                final RadioButton selDev = new RadioButton(context);
                selDev.setText("개발");
                selDev.setPadding(0, 0, 80, 0);
                selDev.setChecked(true);
                final RadioButton selProd = new RadioButton(context);
                selProd.setText("운영");
                selProd.setPadding(0, 0, 0, 0);
                selDev.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selProd.setChecked(false);
                    }
                });
                selProd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selDev.setChecked(false);
                    }
                });
                lldm.addView(selDev);
                lldm.addView(selProd);

                // One params object with a 30px bottom margin is shared by both device buttons.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 30);

                Button rdButton = new Button(context);
                rdButton.setText("리더기");
                rdButton.setBackground(ContextCompat.getDrawable(context, R.drawable.draw_radius_corner_white));
                // Each button reads the dev choice only at click time, then asks for confirmation
                // before anything is downloaded.
                rdButton.setOnClickListener((view1) -> selectReaderUpdate(selDev, view1));
                parentRl.addView(rdButton, params);

                Button mpsButton = new Button(context);
                mpsButton.setText("멀티 패드");
                mpsButton.setBackground(ContextCompat.getDrawable(context, R.drawable.draw_radius_corner_white));
                mpsButton.setOnClickListener((view1) -> selectMultiPadUpdate(selDev, view1));
                parentRl.addView(mpsButton, params);

                // The close button dismisses through the static dialog field, which is assigned
                // just below.
                ConfirmDialog dlg = new ConfirmDialog(context, parentRl, "닫기", (view1) -> dismissDialog(view1));
                dlg.setCancelable(true);
                dlg.show();

                // Kept so confirmReaderUpdate and confirmMultiPadUpdate can close this chooser
                // once their confirmation is accepted.
                dialog = dlg;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void runLogTransfer() {
        startLogTransfer();
    }

    public void selectReceiptPrt(View view) {
        showOptionDialog("전표 선택 발급 설정", "use_select_receipt_prt", false);
    }

    /**
     * Closes the first confirmation before the second, final warning opens.
     */
    private void confirmResetApp(View view) {
        DialogUtils.dismissDialog();
        DialogUtils.showCancelConfirmDialog(this, "앱을 초기화 시킬 경우, 삭제된 정보는 다시 복구되지 않습니다. 정말 앱을 초기화 시키겠습니까?", this::resetApp, true);
    }

    private void resetApp(View view) {
        DialogUtils.dismissDialog();

        // All four tables are deleted in one transaction; if any delete throws, finally cancels
        // the still-open transaction so nothing is removed, and the Realm is closed in either
        // case.
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            realm.where(Receipt.class).findAll().deleteAllFromRealm();
            realm.where(Item.class).findAll().deleteAllFromRealm();
            realm.where(Company.class).findAll().deleteAllFromRealm();
            realm.where(Tag.class).findAll().deleteAllFromRealm();
            realm.commitTransaction();
        } finally {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }

        // Preferences are reset only after the database: first-run and auto-login flags go false
        // and user_no becomes -1, then PrefsUtils.clearAll runs.
        prefEditor = mPref.edit();
        prefEditor.putBoolean("initial", false);
        prefEditor.putBoolean("auto_login", false);
        prefEditor.putInt("user_no", -1);
        prefEditor.apply();

        PrefsUtils.clearAll(getApplicationContext());

        Toast.makeText(this, "앱이 초기화되었습니다.", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, TermsActivity.class);
        // NEW_TASK together with CLEAR_TASK drops every activity in the task, so Back cannot reach
        // screens that showed the deleted data; finish also ends this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Builds a use / not-use dialog for one boolean preference; the button matching
     * PrefsUtils.getBoolean2(optName, defaultValue) gets the blue background and white text, the
     * other white and gray. selectReceiptPrt calls it for use_select_receipt_prt with false as the
     * default.
     */
    private void showOptionDialog(String message, String optName, boolean defaultValue) {
        LinearLayout parentRl = new LinearLayout(context);
        parentRl.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        parentRl.setGravity(Gravity.CENTER_HORIZONTAL);
        parentRl.setOrientation(LinearLayout.VERTICAL);
        parentRl.setPadding(100, 80, 100, 50);

        TextView message1 = new TextView(context);
        message1.setText(message);
        message1.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 100);
        parentRl.addView(message1, params);

        Button enableBtn = new Button(context);
        enableBtn.setText("사용");
        enableBtn.setOnClickListener(view -> enableOption(optName, view));
        if (PrefsUtils.getBoolean2(context, optName, defaultValue)) {
            enableBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.draw_radius_corner_bluebk));
            enableBtn.setTextColor(Color.WHITE);
        } else {
            enableBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.draw_radius_corner_white));
            enableBtn.setTextColor(Color.GRAY);
        }
        // A fresh params object with a 30px bottom margin replaces the 100px one used for the
        // message, and both option buttons share it.
        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 30);
        parentRl.addView(enableBtn, params);

        Button disableBtn = new Button(context);
        disableBtn.setText("미사용");
        if (PrefsUtils.getBoolean2(context, optName, defaultValue)) {
            disableBtn.setTextColor(Color.GRAY);
            disableBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.draw_radius_corner_white));
        } else {
            disableBtn.setTextColor(Color.WHITE);
            disableBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.draw_radius_corner_bluebk));
        }
        disableBtn.setOnClickListener(view -> disableOption(optName, view));
        parentRl.addView(disableBtn, params);

        // Shown through DialogUtils, so enableOption, disableOption and the cancel button all
        // close it with DialogUtils.dismissDialog.
        DialogUtils.showGroupDialog(context, parentRl, "취소", view -> closeDialog(view), false);
    }

    private static void closeDialog(View view) {
        DialogUtils.dismissDialog();
    }

    /**
     * Stores true under optName, then closes the option dialog; disableOption does the same with
     * false.
     */
    private void enableOption(String optName, View view) {
        PrefsUtils.putBoolean2(context, optName, true);
        refreshOptions();
        DialogUtils.dismissDialog();
    }

    private void disableOption(String optName, View view) {
        PrefsUtils.putBoolean2(context, optName, false);
        refreshOptions();
        DialogUtils.dismissDialog();
    }

    /**
     * Static so it can serve as the chooser's close callback; does nothing until a chooser has
     * been shown once.
     */
    private static void dismissDialog(View view) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Runs on the worker thread started in startLogTransfer; ProgressListener posts progress back
     * to the UI thread itself.
     */
    private void sendSystemLog() {
        LogSender.send(this, new ProgressListener(this));
    }

    private void startLogTransfer() {
        // The dialog must exist before the thread starts, because ProgressListener reads it
        // through getProgressDialog; it is not cancelable, so it stays up until
        // ProgressListener.onDone dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("시스템 로그 ACME서버로 전송 중...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        Thread thread = new Thread(() -> sendSystemLog());
        thread.start();
    }

    private void selectReaderUpdate(RadioButton selDev, View view) {
        // serverMode is static and is read later by confirmReaderUpdate and onDeviceInfo, so it is
        // set before the confirmation: dev checked gives "dev", otherwise "real".
        serverMode = selDev.isChecked() ? "dev":"real";

        DialogUtils.showCancelConfirmDialog(this, "리더기를 업데이트 하시겠습니까?", this::confirmReaderUpdate, true);
    }

    /**
     * Closes the confirmation and then the chooser before checking device class 0, the reader.
     */
    private void confirmReaderUpdate(View view) {
        DialogUtils.dismissDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        checkAndStartDownload(0, serverMode);
    }

    private void selectMultiPadUpdate(RadioButton selDev, View view) {
        serverMode = selDev.isChecked() ? "dev":"real";

        DialogUtils.showCancelConfirmDialog(this, "멀티 패드를 업데이트 하시겠습니까?", this::confirmMultiPadUpdate, true);
    }

    /**
     * Same flow as confirmReaderUpdate, but for device class 2, the multi pad.
     */
    private void confirmMultiPadUpdate(View view) {
        AppLog.d("SettingActivity", "멀티 패드");
        DialogUtils.dismissDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        checkAndStartDownload(2, serverMode);
    }
    // deviceClass: 0 reader, 1 sub reader, 2 multi pad, 3 sign pad
    private void checkAndStartDownload(int deviceClass, String serverMode) {
        // Loads the settings for the class and creates a new PaymentHelper whose replies go to
        // downloadListener before the presence check; a class outside 0-3 does nothing further.
        DeviceConfig deviceConfig = new DeviceConfig();
        deviceConfig.loadReaderSettings(context, deviceClass);
        appDownloader = new PaymentHelper(context, downloadListener, false);
        if (deviceClass == 0) {
            if (DeviceConfig.isDeviceConnected(context)) {
                startDownloadOfType(deviceClass);
            } else {
                showNotConnectedAlert("리더기");
            }
        } else if (deviceClass == 1) {
            if (DeviceConfig.isSubDeviceConnected(context)) {
                startDownloadOfType(deviceClass);
            } else {
                showNotConnectedAlert("서브 리더기");
            }
        } else if (deviceClass == 2) {
            // Class 2 is gated by DeviceConfig.isSignPadMode rather than by a connection check.
            if (DeviceConfig.isSignPadMode(context)) {
                startDownloadOfType(deviceClass);
            } else {
                showNotConnectedAlert("멀티 패드");
            }
        } else if (deviceClass == 3) {
            if (DeviceConfig.isSignPadConnected(context)) {
                startDownloadOfType(deviceClass);
            } else {
                showNotConnectedAlert("서명 패드");
            }
        }
    }
    /**
     * Example: showNotConnectedAlert("리더기") shows "연결된 리더기가 없습니다." with a single OK button.
     */
    private void showNotConnectedAlert(String deviceName) {

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("알림").setMessage("연결된 " + deviceName + "가 없습니다.");
        ad.setPositiveButton("확인", null);
        ad.create().show();
    }

    /**
     * Set to this in onCreate; every dialog, toast and PaymentHelper in this class is built with
     * it.
     */
    private Context context;

    private ProgressDialog progressDialog;
    /**
     * Request packet for the update download; written by initViews and by onDeviceInfo.
     */
    public PosPacket downloadInfo;

    /**
     * Static so the choice carries from the chooser to the callbacks; null until a device button
     * is clicked, then "dev" or "real".
     */
    public static String serverMode;
    /**
     * Receives every PaymentHelper reply, both for downloads started from the launch intent and
     * for those started from the chooser.
     */
    private final PaymentHelper.PaymentCallback downloadListener = new PaymentHelper.PaymentCallback() {
        @Override
        public void onReaderError(String errMessage, String sendingAMessage) {
            CardReaderBase.cancelOnTimeout = false;

            AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
            builder.setTitle("알림").setMessage("리더기/멀티 패드 정보 조회 실패");
            builder.setPositiveButton(android.R.string.ok, null).setCancelable(true).create().show();
        }

        @Override
        public void onServerError(int errorId, String errString) {

        }

        @Override
        public void onApprovalResult(WelbeniaSpec welbenia) {
            // Success code "0000" and any other code both show outReplyMsg1 in the same way, and
            // endApproval runs after either.
            if ("0000".equals(welbenia.outReplyCode)) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setTitle("알림").setMessage(welbenia.outReplyMsg1);
                builder.setPositiveButton(android.R.string.ok, null).setCancelable(true).create().show();
            } else {

                final AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setTitle("알림").setMessage(welbenia.outReplyMsg1);
                builder.setPositiveButton(android.R.string.ok, null).setCancelable(true).create().show();
            }
            appDownloader.endApproval();
        }

        @Override
        public void onSignError(String errStatus, String errMessage) {
            CardReaderBase.cancelOnTimeout = false;

            AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
            builder.setTitle("알림").setMessage("서명 패드 정보 조회 실패");
            builder.setPositiveButton(android.R.string.ok, null).setCancelable(true).create().show();
        }

        @Override
        public void onDeviceInfo(PosPacket mPosPacket) {
            // counter carries the device class: 0 reader, 1 sub reader, 2 multi pad, any other
            // value sign pad.
            Toast.makeText(context, (((mPosPacket.counter == 0) ? "리더기"
                    : (mPosPacket.counter == 1) ? "서브 리더기"
                    : (mPosPacket.counter == 2) ? "멀티 패드"
                    : "서명 패드") + " 정보 조회 완료"), Toast.LENGTH_LONG)
                    .show();

            readerType = mPosPacket.counter;
            // Every '#' is removed, so "AB12##" becomes "AB12", and the cleaned value is written
            // back into the packet.
            serialNumber = mPosPacket.issuerCode.replace("#", "");
            mPosPacket.issuerCode = serialNumber;
            modelName = mPosPacket.timeText;

            fileIndex = mPosPacket.dateCode;
            fileVersion = mPosPacket.installment;
            fileChecksum = mPosPacket.dateText;
            fileTag = mPosPacket.itemName;
            fileDate = mPosPacket.infoText;

            // The class, file index and file version are copied into a new packet, because
            // mPosPacket is reset when this method ends.
            downloadInfo = new PosPacket();
            downloadInfo.counter = readerType;
            downloadInfo.dateCode = fileIndex;
            downloadInfo.installment = fileVersion;

            Intent intent = new Intent(context, UpdateDevice.class);
            intent.setAction("Start");

            // These extras match the keys initViews reads, plus the server choice and FILE_SERIAL.
            intent.putExtra("server", serverMode);
            intent.putExtra("readerClass", readerType);
            intent.putExtra("FILE_INDEX", fileIndex);
            intent.putExtra("FILE_VERSION", fileVersion);
            // FILE_SERIAL is fileVersion passed through TextPadder.pad with "0" and a length of 6.
            intent.putExtra("FILE_SERIAL", TextPadder.pad(fileVersion, "0", 6));

            // On API 33 and above the service starts only if notification permission is already
            // granted; otherwise the permission is requested with code 101 and this reply starts
            // nothing. API 26-32 use startForegroundService, and older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                            (Activity) context,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            101
                    );
                } else {
                    context.startForegroundService(intent);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
            mPosPacket.reset();
        }

        @Override
        public void onCatResult(CatPacket catPacket) {
        }

        @Override
        public void onCatError(String i, String errMessage) {
        }
    };

    /**
     * appDownloader must already exist, which checkAndStartDownload makes sure of before calling
     * this.
     */
    public void startDownloadOfType(int type) {

        // The "!" trade code is set on the helper's data before the info request. The reply comes back
        // through downloadListener.
        appDownloader.data.tranCode = "!";
        appDownloader.readerInfo(type);
    }

    /**
     * Package-level accessor for ProgressListener; returns null until startLogTransfer has run.
     */
    static ProgressDialog getProgressDialog(SettingActivity settingActivity) {
        return settingActivity.progressDialog;
    }
}
