/*
 * Prints receipt bytes supplied by another app on a Bluetooth printer, first finding and
 * connecting the reader when needed. onCreate asks for location permissions; once they are
 * granted, checkPrinterState either prints at once, rechecks an existing connection, or starts
 * discovery. Discovery callbacks collect devices into discoveredDevices and offer the first whose
 * name contains C1IT. When discovery ends with nothing chosen, a device list is shown instead.
 * startPrint sends the "receiptDataBytes" extra after a short delay, and ReceiptSendCallback ends
 * the activity with RESULT_OK once the printer replies.
 */
package com.dallario.activity.apptoapp.transparent;

import com.dallario.activity.BaseBluetoothActivity;

import app.ble.BluetoothPrinterManager;

import dialog.DeviceSearchDialog;

import app.dialog.ActionDialogFragment;

import app.payment.LoadingDialog;

import kis.app.DebugLog;
import kis.app.DialogUtils;
import kis.app.FileLogger;
import kis.app.PrefsUtils;
import kis.app.ReaderUtils;

import kr.co.welbenia.andagent.inapp.AppErrorCode;
import reply.ReplyConstants;

import device.DiscoveredDevice;

import logging.Logger2;

import kr.co.welbenia.andagent.R;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import java.util.List;

public class TransparentPrintActivity extends BaseBluetoothActivity {
    /**
     * Registered as a field initialiser because androidx requires registerForActivityResult before
     * the activity starts. Results go to onSafecardResult.
     */
    private final ActivityResultLauncher safecardLauncher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            result -> onSafecardResult(result)
    );
    /**
     * Set by onCoupon on the first C1IT match. While it is true, onDiscoverComplete shows no
     * device list.
     */
    private boolean isReaderFound = false;
    /**
     * Set when the user accepts the connect dialog, so that discovery completing during the
     * connection opens no device list.
     */
    private boolean isConnecting = false;
    /**
     * Maps name to address for each discovered device that has both. A repeated name keeps the
     * latest address. This map is passed to DeviceSearchDialog.
     */
    private final Bundle discoveredDevices = new Bundle();
    /**
     * Set once onDiscoverComplete has run, so a later cancel can show the device list itself.
     */
    private boolean isDiscoveryComplete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("landscape".equals(getIntent().getStringExtra("screenOrientation"))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        setContentView(R.layout.apptoapp_empty_layout);

        attachCallbacks(this);
        // All further work starts from the permission callbacks.
        requestPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FileLogger.log("", "=========프린트 화면 종료=========");
    }

    private void startPrint() {
        LoadingDialog.cancelTopDialog();
        // Without the byte extra, the request ends with RESULT_FIRST_USER and no response bundle.
        if (getIntent().hasExtra("receiptDataBytes")) {
            Toast.makeText(this, "프린트 출력 전송", Toast.LENGTH_SHORT).show();
            // The timed dialog calls onPrintFailed when it expires. Sending is posted 500 ms later
            // on the main thread.
            LoadingDialog.showWithTimeout(this, "출력 중...", 15, false, this::onPrintFailed);

            new Handler(getMainLooper()).postDelayed(this::sendReceiptData, 500);
        } else {
            Toast.makeText(this, "영수증 데이터 누락", Toast.LENGTH_SHORT).show();
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }

    private void onSafecardResult(ActivityResult o) {
        // Only RESULT_OK keeps the activity open. Any other code ends the request.
        if (o.getResultCode() == RESULT_OK) {
            DebugLog.debug("transparentSafecardReader 재 생성");
        } else {
            Toast.makeText(this, "리더기를 연결 해야 이용할 수 있습니다.", Toast.LENGTH_LONG).show();
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }

    private void requestPermissions() {
        Logger2.info("checkAppPermission");

        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                app.payment.FileLogger.deleteOldLogsAsync(getApplicationContext());
                checkPrinterState();
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                // Denial stores the error in the static ReplyConstants fields rather than in an
                // activity result, then finishes.
                ReplyConstants.code = AppErrorCode.REFUSE_PERMISSION.getCode();
                ReplyConstants.message = AppErrorCode.REFUSE_PERMISSION.getMessage();
                Toast.makeText(TransparentPrintActivity.this, "일부 권한 허용 하지 않음", Toast.LENGTH_SHORT).show();
                finish();
            }
        };

        TedPermission.Builder builder = TedPermission.create()
                .setPermissionListener(permissionListener)
                .setDeniedMessage("권한을 설정하지 않으시면, 서비스를 이용하실 수 없습니다." +
                        "\n\n[설정] > [권한]에서 권한을 설정해주세요.")
                .setPermissions(
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
                );

        DebugLog.debug("권한 최초 체크 - SDK OVER 23");
        int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        // When both location permissions are already held, the check runs at once. Otherwise
        // ActionDialogFragment is shown first, and its action starts the check.
        if (coarseLocationPermission == PackageManager.PERMISSION_GRANTED
                && fineLocationPermission == PackageManager.PERMISSION_GRANTED
        ) {
            DebugLog.debug("Ted UnCheck");

            builder.check();
        } else {
            ActionDialogFragment mActionDialogFragment = new ActionDialogFragment();
            mActionDialogFragment.setActionListener(builder::check);
            mActionDialogFragment.show(getSupportFragmentManager(), mActionDialogFragment.getTag());
        }
    }

    private void checkPrinterState() {
        // For device type 3000, a live printer link prints at once. A connected reader goes
        // through onData, so the same delayed check runs. Otherwise discovery starts, unless the
        // adapter is already discovering. Other device types always start discovery.
        if (connector.getDeviceType() == 3000) {
            LoadingDialog.showReplacing(this, "프린트 내역 확인 중...");
            if (BluetoothPrinterManager.getInstance(getApplicationContext()).isConnected()) {
                // the printer link is up: print the caller's bytes (startPrint ends the request)
                startPrint();
            } else if (connector.isDeviceConnected()) {
                onData(-1, null);
            } else {
                if (!android.bluetooth.BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                    Toast.makeText(this, String.format("%s 연결 실패", PrefsUtils.getString2(getApplicationContext(), "device_name", "")), Toast.LENGTH_SHORT).show();
                    LoadingDialog.showReplacing(this, "리더기 검색중");
                    connector.startDiscovery();
                }
            }
        } else {
            LoadingDialog.showReplacing(this, "리더기 검색중");
            connector.startDiscovery();
        }
    }

    private void onReaderConnectedCheck() {
        LoadingDialog.cancelTopDialog();
        // Runs 1000 ms after onData. If the printer link is still missing, the request ends with
        // FAIL_DEVICE_CONNECT.
        if (BluetoothPrinterManager.getInstance(getApplicationContext()).isConnected()) {
            Toast.makeText(this, "리더기 연결", Toast.LENGTH_SHORT).show();
            startPrint();
        } else {
            Toast.makeText(this, "리더기 연결이 해제되었습니다.", Toast.LENGTH_SHORT).show();

            Intent replyIntent = new Intent();
            Bundle b = new Bundle();
            b.putString("outReplyCode", AppErrorCode.FAIL_DEVICE_CONNECT.getCode());
            b.putString("outDisplayMsg", AppErrorCode.FAIL_DEVICE_CONNECT.getMessage());
            replyIntent.putExtra("response", b);

            setResult(RESULT_FIRST_USER, replyIntent);
            finish();
        }
    }

    private void onReaderDisconnectedResult() {
        LoadingDialog.cancelTopDialog();
        Toast.makeText(this, "리더기 연결이 해제되었습니다.", Toast.LENGTH_SHORT).show();

        Intent replyIntent = new Intent();
        Bundle b = new Bundle();
        // Same reply shape as the failed connection check, but with DISCONNECT_DEVICE.
        b.putString("outReplyCode", AppErrorCode.DISCONNECT_DEVICE.getCode());
        b.putString("outDisplayMsg", AppErrorCode.DISCONNECT_DEVICE.getMessage());
        replyIntent.putExtra("response", b);

        setResult(RESULT_FIRST_USER, replyIntent);
        finish();
    }

    private void connectToDiscoveredReader(String name, String address) {
        // An empty name or address from the device list ends the request without a response
        // bundle.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(address)) {
            Toast.makeText(this, "리더기를 연결해야 합니다.\n리더기 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
            setResult(RESULT_FIRST_USER);
            finish();
        } else {
            connector.connect(address, name);
        }
    }

    private void onConnectClicked(String address, String name, View v) {
        // Discovery is cancelled before connecting. isConnecting stays true, so a later
        // onDiscoverComplete shows no list.
        isConnecting = true;
        connector.cancelDiscovery();
        LoadingDialog.cancelTopDialog();
        DialogUtils.dismissDialog();
        connector.connect(address, name);
    }

    /**
     * Clearing both flags lets the next onDiscoverComplete show the device list, or shows it now if
     * discovery has already completed.
     */
    private void onCancelClicked(View v) {
        isConnecting = false;
        isReaderFound = false;
        DialogUtils.dismissDialog();
        if (isDiscoveryComplete) {
            onDiscoverComplete();
        }
    }

    /**
     * Timeout callback from the loading dialog in startPrint. It ends the request with
     * RESULT_FIRST_USER.
     */
    private void onPrintFailed(DialogInterface dialog) {
        dialog.dismiss();
        Toast.makeText(this, "출력 실패", Toast.LENGTH_SHORT).show();
        setResult(RESULT_FIRST_USER);
        finish();
    }

    private void sendReceiptData() {
        // Checks the connector, not BluetoothPrinterManager. When it is not connected, nothing is
        // sent and no result is set here.
        if (connector.isDeviceConnected()) {
            BluetoothPrinterManager.getInstance(getApplicationContext())
                    .sendPlain(getIntent().getByteArrayExtra("receiptDataBytes"), new ReceiptSendCallback(this));
        } else {
            Toast.makeText(this, "리더기 연결 안됨", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDiscoverComplete() {
        Logger2.info("onDiscoverComplete()");
        isDiscoveryComplete = true;
        LoadingDialog.cancelTopDialog();
        Logger2.info("isFoundReader : %s", isReaderFound);
        // The list is shown only when no C1IT device was offered and no connection is pending.
        if (!isReaderFound && !isConnecting) {
            DeviceSearchDialog deviceSearchDialog = DeviceSearchDialog.newInstance(discoveredDevices, "c1it");
            deviceSearchDialog.setOnDeviceSelectedListener((name, address) -> connectToDiscoveredReader(name, address));
            // Showing a fragment after the state is saved would throw, so the dialog is skipped in
            // that case.
            if (!getSupportFragmentManager().isStateSaved() && !deviceSearchDialog.isAdded()) {
                deviceSearchDialog.show(getSupportFragmentManager(), deviceSearchDialog.getTag());
            }
        }
    }

    @Override
    public void onData(int connectResult, byte[] pairingReq) {
        Logger2.info("onConnected()");

        // Posts the check 1000 ms later on the main looper. checkPrinterState also calls this
        // method with -1 and null, and neither argument is read.
        new Handler(getMainLooper()).postDelayed(this::onReaderConnectedCheck, 1000);
    }

    @Override
    public void onCancel() {
        Log.d("TransparentPrint", "onDisconnected()");

        // A disconnection always ends the request, with the reply built on the main thread.
        new Handler(getMainLooper()).post(this::onReaderDisconnectedResult);
    }

    @Override
    public void onError(String errMsg) {

    }

    @Override
    public void onCoupon(DiscoveredDevice device) {
        // The support check is only logged. Selection below uses the name alone.
        Logger2.info("onDiscoverOneDevice : %s", ReaderUtils.isSupportedDevice(0, device.getName()));

        if (!TextUtils.isEmpty(device.getName()) && !TextUtils.isEmpty(device.getAddress())) {
            discoveredDevices.putString(device.getName(), device.getAddress());
        }

        // The match is case-sensitive. The flag is set even when another dialog is already showing
        // and no prompt appears, which also keeps the device list from appearing later.
        if (!isReaderFound && device.getName() != null && device.getName().contains("C1IT")) {
            isReaderFound = true;
            final String mAddress = device.getAddress();
            final String name = device.getName();

            if (!DialogUtils.isDialogShowing()) {
                DialogUtils.showCenteredDialogCancelable(this,
                        String.format(getString(R.string.connectDeviceFormat), name),
                        "연결", v -> onConnectClicked(mAddress, name, v),
                        "취소", v -> onCancelClicked(v), false);
            }
        }
    }
}
