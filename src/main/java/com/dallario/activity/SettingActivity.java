/*
 * Settings screen for the Bluetooth card reader. The layout rows go through the single onClick,
 * and several public methods taking a View open other screens or query the reader. Connecting uses
 * two launchers: one asks the system to enable Bluetooth and, on RESULT_OK, starts
 * DeviceListActivity through the other, whose result refreshes the battery row. The battery row is
 * shown only for a saved device_name containing BTPR or BTR2000; on resume it also needs a live
 * connection. Reset wipes Realm data and preferences and restarts at TermsActivity in a fresh
 * task.
 */
package com.dallario.activity;

import app.payment.LoadingDialog;

import app.dialog.LogShareDialogFragment;

import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;
import app.receipt.Tag;

import kis.app.DialogUtils;
import kis.app.PrefsUtils;

import logging.Logger2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import kr.co.welbenia.andagent.app.Util.LockRelativeLayout;

import kr.co.welbenia.andagent.R;

import java.util.Locale;

public class SettingActivity extends BaseBluetoothActivity implements View.OnClickListener {
    private LockRelativeLayout readerConnectLayout;
    private LockRelativeLayout logSendLayout;
    private LockRelativeLayout readerBatteryLayout;
    private LockRelativeLayout companyInfoLayout;
    private LockRelativeLayout deviceInfoLayout;
    private LockRelativeLayout resetAppLayout;
    private LockRelativeLayout integrityLayout;

    private SharedPreferences.Editor prefsEditor;

    /**
     * Set from the isAppToApp extra in onCreate; when true, onDestroy disconnects a connected
     * reader.
     */
    private boolean isAppToApp = false;

    /**
     * The result code and data are ignored; the battery row depends only on the device_name
     * preference, whatever the user did in the list.
     */
    private final ActivityResultLauncher<Intent> deviceListLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if(PrefsUtils.getString2(getApplicationContext(), "device_name", "").contains("BTPR")
            || PrefsUtils.getString2(getApplicationContext(), "device_name","").contains("BTR2000")) {
                readerBatteryLayout.setVisibility(View.VISIBLE);
            } else {
                readerBatteryLayout.setVisibility(View.GONE);
            }
        }
    });

    /**
     * A field initialiser, because registerForActivityResult must be called before the activity is
     * started. Only RESULT_OK leads to the device list; any other result, including a refusal,
     * shows a toast and stays here.
     */
    private final ActivityResultLauncher<Intent> enableBluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if(result.getResultCode() == RESULT_OK) {
            Intent intent = new Intent(this, DeviceListActivity.class);
            deviceListLauncher.launch(intent);
        } else {
            Toast.makeText(this, "블루투스를 활성화를 해야 이용할 수 있습니다.", Toast.LENGTH_LONG).show();
        }
    });

    private void initViews() {
        readerConnectLayout = findViewById(R.id.layout_reader_connect);
        companyInfoLayout = findViewById(R.id.layout_company_info);
        deviceInfoLayout = findViewById(R.id.layout_device_info);
        resetAppLayout = findViewById(R.id.layout_reset_app);
        integrityLayout = findViewById(R.id.layout_integrity);
        logSendLayout = findViewById(R.id.layout_log_send);
        readerBatteryLayout = findViewById(R.id.layout_reader_battery);

        readerConnectLayout.setOnClickListener(this);
        companyInfoLayout.setOnClickListener(this);
        deviceInfoLayout.setOnClickListener(this);
        resetAppLayout.setOnClickListener(this);
        integrityLayout.setOnClickListener(this);
        logSendLayout.setOnClickListener( this);

        // A caller extra equal to external, in any letter case, hides the company-information row.
        // Any exception while reading the extra is logged and the rest of the screen still works.
        try {
            String caller = getIntent().getStringExtra("caller");
            if(caller != null && caller.equalsIgnoreCase("external")) {
                companyInfoLayout.setVisibility(View.GONE);
            }
        } catch(Exception e) {
            logging.Logger2.error(e);
        }
    }

    private void showLogSendDialog() {
        LogShareDialogFragment logShareDialogFragment = new LogShareDialogFragment();
        logShareDialogFragment.show(getFragmentManager(), "LogSendDialog");
    }

    private void openDeviceList() {
        LoadingDialog.cancelTopDialog();
        Intent intent = new Intent(this, DeviceListActivity.class);
        deviceListLauncher.launch(intent);
    }

    /**
     * Runs only after two confirmations. The reader is disconnected first, then all Receipt, Item,
     * Company and Tag rows are deleted in one transaction. Next, initial and auto_login are set to
     * false and user_no to -1, and then PrefsUtils.clearAll runs. CLEAR_TASK with NEW_TASK removes
     * every activity in the task, so Back cannot return into the wiped app.
     */
    private void resetApp(View view) {
        DialogUtils.dismissDialog();

        connector.disconnect();

        realm.beginTransaction();
        realm.where(Receipt.class).findAll().deleteAllFromRealm();
        realm.where(Item.class).findAll().deleteAllFromRealm();
        realm.where(Company.class).findAll().deleteAllFromRealm();
        realm.where(Tag.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();

        prefsEditor = prefs.edit();
        prefsEditor.putBoolean("initial", false);
        prefsEditor.putBoolean("auto_login", false);
        prefsEditor.putInt("user_no", -1);
        prefsEditor.apply();

        PrefsUtils.clearAll(getApplicationContext());

        Toast.makeText(this, "앱이 초기화되었습니다.", Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(this, TermsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The second confirmation: the first dialog's confirm leads here, and this dialog's confirm
     * calls resetApp.
     */
    private void confirmResetApp(View view) {
        DialogUtils.dismissDialog();
        DialogUtils.showCancelConfirmDialog(this, "앱을 초기화 시킬 경우, 삭제된 정보는 다시 복구되지 않습니다. 정말 앱을 초기화 시키겠습니까?", view1 -> {
            resetApp(view1);
        }, true);
    }

    /**
     * remainBattery must be a decimal integer string, or Integer.parseInt throws
     * NumberFormatException. The %% prints a literal percent sign, so "87" becomes "배터리 잔량 : 87
     * %".
     */
    private void showBatteryDialog(String remainBattery) {
        Logger2.info("remainBattery : %s", remainBattery);
        new AlertDialog.Builder(SettingActivity.this).setTitle("알림").setCancelable(false).setMessage(
                String.format(Locale.KOREA, "배터리 잔량 : %d %%",Integer.parseInt(remainBattery))
            ).setPositiveButton("확인", null).show();
    }

    /**
     * Posted to the main looper so the dialog is built on the UI thread, whichever thread delivers
     * the battery reply.
     */
    private void showBatteryLevel(String remainBattery) {
        new Handler(Looper.getMainLooper()).post(() -> showBatteryDialog(remainBattery));
    }

    /**
     * The positive button of the not-connected dialog; it hides the battery row because there is
     * no reader to query.
     */
    private void hideReaderBattery(DialogInterface dIalog, int witch) {
        readerBatteryLayout.setVisibility(View.GONE);
    }

    /**
     * 알람/부저/진동 크릭 시
     */
    public void clickAlarmVibrate(View view) {
        startActivity(new Intent(this, AlarmVibrationActivity.class));
    }

    /**
     * 앱버전 확인 크릭
     */
    public void clickAppVersion(View view) {
        startActivity(new Intent(this, AppVersionCheckActivity.class));
    }

    /**
     * 결제리더기 자동연결 세팅
     */
    public void clickSettingAutoConnect(View view) {
        startActivity(new Intent(this, SettingReaderAutoConnectActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int paramInt2, Intent paramIntent) {
        super.onActivityResult(requestCode, paramInt2, paramIntent);
    }

    @Override
    public void onClick(View view) {
        // The checks are separate ifs that compare by reference, so a click acts only for the row
        // it came from. Log sending is posted to run after the current click has been handled.
        if(logSendLayout == view) {
            new Handler().post(() -> {
                showLogSendDialog();
            });
        }

        if(readerConnectLayout == view) {
            // Only values 0 and 1 from checkBluetoothState do anything. Value 1 sends the system
            // enable request through enableBluetoothLauncher; any other value ignores the click.
            if(super.checkBluetoothState() == 0) {
                // A connected reader is disconnected first. The device list opens 500 ms later
                // under a loading dialog, which openDeviceList cancels before launching.
                if(connector.isDeviceConnected() ) {
                    connector.disconnect();
                    LoadingDialog.showReplacing(this, "리더기 연결 해제 중...");
                    new Handler(Looper.getMainLooper()).postDelayed(() -> openDeviceList(), 500);
                } else {
                    Intent deviceListIntent = new Intent(this, DeviceListActivity.class);
                    deviceListLauncher.launch(deviceListIntent);
                }
            } else if(checkBluetoothState() == 1) {
                Intent enableBluetoothIntent = new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBluetoothLauncher.launch(enableBluetoothIntent);
            }
        }

        if(companyInfoLayout == view) {
            startActivity(new Intent(this, CompanyInfomationActivity.class));
        }

        if (deviceInfoLayout == view) {
            startActivity(new Intent(this, DeviceInfoActivity.class));
        }

        if(resetAppLayout == view) {
            DialogUtils.showCancelConfirmDialog(this, "앱을 초기화시키겠습니까? 앱을 초기화할 경우, 회원 가입 정보를 포함한 모든 정보가 삭제됩니다."
                    , this::confirmResetApp, true);
        }

        if(integrityLayout == view) {
            startActivity(new Intent(this, IntegrityActivity.class));
        }
    }

    public void onClickCheckFirmwareInfo(View whichView) {
        connector.checkFirmwareInfo();
    }

    /**
     * The battery query is sent only to a connected reader whose saved name contains BTPR or
     * BTR2000, and its reply goes to showBatteryLevel. Otherwise the not-connected dialog appears,
     * and its button hides the battery row.
     */
    public void onClickCheckReaderBattery(View view) {
        if(connector.isDeviceConnected() &&
                (PrefsUtils.getString2(getApplicationContext(), "device_name", "").contains("BTPR")
                        || PrefsUtils.getString2(getApplicationContext(), "device_name", "").contains("BTR2000")))
            connector.requestBatteryLevel(remainBattery -> showBatteryLevel(remainBattery));
        else
            new AlertDialog.Builder(SettingActivity.this).setTitle("알림").setCancelable(false)
                    .setMessage("리더기에 연결되지 않았습니다.").setPositiveButton("확인", this::hideReaderBattery).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dallario_activity_setting);

        initNavigationbar(true, "블루투스 리더기 설정", null);

        isAppToApp = getIntent().getBooleanExtra("isAppToApp", false);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The reader is disconnected here only on a screen opened with isAppToApp; otherwise the
        // connection is left as it is.
        if(isAppToApp && connector.isDeviceConnected()) {
            connector.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        super.attachCallbacks(this);

        // Unlike the device-list result handler, this check also requires a live connection before
        // showing the battery row.
        if(connector.isDeviceConnected() &&
                (PrefsUtils.getString2(getApplicationContext(), "device_name", "").contains("BTPR")
                || PrefsUtils.getString2(getApplicationContext(), "device_name", "").contains("BTR2000"))) {
            readerBatteryLayout.setVisibility(View.VISIBLE);
        } else {
            readerBatteryLayout.setVisibility(View.GONE);
        }
    }
}
