/*
 * Shows the connected card reader's model, serial, firmware and version details, and runs a reader
 * key download started from one of two buttons. A key download is a chain of callbacks: onClick
 * resets the flags, stores the mode and sends the first mutual step. A successful onPointResult
 * then sends the integrity check, and a successful onCouponResult sends the initial or refresh key
 * sync for that mode. Several reader callbacks post to the main thread before touching views or
 * dialogs. onMembershipResult fills in the info fields, and the status listener reports failures
 * from the connector's result callback.
 */
package com.dallario.activity;

import app.payment.DialogHelper;
import app.payment.LoadingDialog;
import app.payment.CardReaderManager;

import app.receipt.ReceiptText;

import kis.app.DialogUtils;
import kis.app.FormatUtil;

import logging.Logger2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import kr.co.welbenia.andagent.app.Util.LockRelativeLayout;

import kr.co.welbenia.andagent.R;

/**
 * 리더기 정보를 보여주고, 리더기 키 다운로드를 요청할 때 사용하는 Activity.
 */
public class ReaderActivity extends BaseBluetoothActivity implements View.OnClickListener
{
    private LockRelativeLayout newKeyButton;
    private LockRelativeLayout refreshKeyButton;
    private TextView modelView;
    private TextView deviceIdView;
    private TextView firmwareView;
    private TextView pmkDateView;
    private TextView versionView;
    private TextView statusView;
    /**
     * Registered with the connector in onCreate and removed in onDestroy; only failures reach the
     * user, through onResponse.
     */
    private CardReaderManager.ResultCallback statusListener = (success, receipt) -> onResponse(success, receipt);

    /**
     * These three flags are all reset in onClick, and each one lets its step run only once per
     * button press.
     */
    private boolean mutualAuthDone = false;
    private boolean integrityPassed = false;
    private boolean connected = false;
    // 1: 신규 키 다운로드, 2: 키 갱신
    private int keyMode = 0;

    /**
     * Looks up the two key buttons and six info fields; both buttons use this activity as click
     * listener, and onClick tells them apart by identity.
     */
    private void bindViews7() {
        newKeyButton = (LockRelativeLayout)findViewById(R.id.relativeNewKeyDownBtn);
        refreshKeyButton = (LockRelativeLayout)findViewById(R.id.relativeRefreshKeyDownBtn);

        modelView = (TextView)findViewById(R.id.textModelInfo);
        deviceIdView = (TextView)findViewById(R.id.textDeviceId);
        firmwareView = (TextView)findViewById(R.id.textFirmwareText);
        pmkDateView = (TextView)findViewById(R.id.textPMKText);
        versionView = (TextView)findViewById(R.id.textVersion);
        statusView = (TextView)findViewById(R.id.textReaderStatus);

        newKeyButton.setOnClickListener(this);
        refreshKeyButton.setOnClickListener(this);
    }

    private static void dismissError(View view) {
        DialogUtils.dismissDialog();
    }

    private static void dismissConnectError(View view) {
        DialogUtils.dismissDialog();
    }

    /**
     * Runs on the main thread via onCardResult. The connected flag lets only the first success per
     * button press request a key download; later results just close the progress dialog. Failures
     * show the message in a dialog that can only be dismissed.
     */
    private void onConnectResult(boolean success, String message) {
        DialogHelper.dismissDialog();

        if (connected) {
            return;
        }

        if (success) {
            connected = true;
            connector.requestKeyDownload();
        } else {
            DialogUtils.showDialog(this, "\ub9ac\ub354\uae30 \uc624\ub958", message, view -> dismissConnectError(view));
        }
    }

    private static void dismissRefreshError(View view) {
        DialogUtils.dismissDialog();
    }

    private void showErrorMessage(String message) {
        DialogUtils.showDialog(this, "\ub9ac\ub354\uae30 \uc624\ub958", message, view -> dismissRefreshError(view));
    }

    private static void dismissInfoError(View view) {
        DialogUtils.dismissDialog();
    }

    /**
     * Runs on the main thread after onMembershipResult and closes both kinds of progress dialog.
     * On success it copies the connector's values into the six fields. The PMK date is read from
     * the ITRON preferences under the serial number plus "_PMKDATE": serial ABC reads key
     * ABC_PMKDATE, and the field is empty when nothing is stored.
     */
    private void updateSystemInfo(boolean success) {
        DialogHelper.dismissDialog();
        LoadingDialog.cancelTopDialog();
        if (success) {
            SharedPreferences sharedPreferences = this.getSharedPreferences("ITRON", MODE_PRIVATE);
            String str2 = sharedPreferences.getString((connector.getSerialNumber() + "_PMKDATE"), "");

            Logger2.log("PMKDate => " + str2);
            modelView.setText(connector.getModelName());
            deviceIdView.setText(connector.getSerialNumber());
            firmwareView.setText(connector.getFirmwareVersion());
            versionView.setText(connector.getAppIdentifier());
            statusView.setText(connector.getAppVersion());
            pmkDateView.setText(str2);
        } else {
            DialogUtils.showDialog(this, "\ub9ac\ub354\uae30 \uc624\ub958", "\ub9ac\ub354\uae30 \uc815\ubcf4 \uac00\uc838\uc624\uae30 \uc2e4\ud328", view -> dismissInfoError(view));
        }
    }

    private static void dismissNotice(View view) {
        DialogUtils.dismissDialog();
    }

    private void showErrorDialog(String message) {
        DialogUtils.showBlockingDialog(this, message, view -> dismissNotice(view));
    }

    /**
     * Lets callers on any thread show the blocking error dialog on the main thread.
     */
    private void postErrorDialog(String message) {
        new Handler(Looper.getMainLooper()).post(() -> showErrorDialog(message));
    }

    /**
     * Result listener for the connector: successes are ignored, and on failure the receipt's cash
     * text is used as the error message.
     */
    private void onResponse(boolean success, ReceiptText receipt) {
        if (!success) {
            postErrorDialog(receipt.getCashText());
        }
    }

    private void exitAfterDismiss(View view) {
        DialogUtils.dismissDialog();
        finish();
    }

    private static void dismissIntegrityError(View view) {
        DialogUtils.dismissDialog();
    }

    /**
     * On success, marks the integrity check as passed and sends the key sync that matches keyMode.
     * Mode 1 sends the initial sync and mode 2 the refresh sync. Any other value, such as the
     * initial 0 before a click, sends nothing.
     */
    private void onIntegrityResult(boolean success, String message) {
        if (success) {
            integrityPassed = true;
            int mode = keyMode;
            if (mode == 1) {
                Logger2.log("send Initial Key Sync");
                connector.sendInitialKeySync();
                return;
            }
            if (mode == 2) {
                Logger2.log("send Refresh Key Sync");
                connector.sendRefreshKeySync();
            }
        } else {
            DialogUtils.showDialog(this, "\ub9ac\ub354\uae30 \uc624\ub958", message, view -> dismissIntegrityError(view));
        }
    }

    /**
     * Closes the notice shown by onPointUsage and requests the reader's system info again.
     */
    private void dismissAndRequestStatus(View view) {
        DialogUtils.dismissDialog();
        connector.sendSystemInfo();
    }

    @Override
    public void onCardResult(boolean isSuccess, String errorMessage) {
        ReaderActivity activity = this;
        // Moves to the main thread, where onConnectResult updates the connected flag and shows
        // dialogs.
        new Handler(Looper.getMainLooper()).post(() -> activity.onConnectResult(isSuccess, errorMessage));
    }

    public void clickCheckBattery(View view) {

    }

    /**
     * Mutual authentication step. On success the integrity check follows only once per button press, because
     * mutualAuthDone is cleared again in onClick.
     */
    @Override
    public void onPointResult(boolean isSuccess, String errorMessage) {
        Logger2.log("onMutualAuth");
        if (isSuccess) {
            if (!mutualAuthDone) {
                mutualAuthDone = true;
                connector.sendIntegrityCheck();
            }
            return;
        } else {
            ReaderActivity activity = this;
            // Failures are posted to the main thread and shown with showErrorMessage, and no
            // integrity check is sent.
            new Handler(Looper.getMainLooper()).post(() -> activity.showErrorMessage(errorMessage));
        }
    }

    @Override
    public void onData(int length, byte[] data) {
        Logger2.log("onConnected");
        // If this progress dialog is cancelled, a blocking dialog is shown whose button finishes
        // the activity; onConfirm does nothing.
        DialogHelper.showDialog(this, "\ub9ac\ub354\uae30 \uc815\ubcf4\ub97c \ubc1b\uc544\uc635\ub2c8\ub2e4", 15, new DialogHelper.DialogCallback() {
            @Override
            public void onConfirm() {

            }

            @Override
            public void onCancel() {
                DialogUtils.showBlockingDialog(ReaderActivity.this,
                        "\ub9ac\ub354\uae30\uc640 \ud1b5\uc2e0\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.\n\uc571 \uc885\ub8cc \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogUtils.dismissDialog();
                                finish();
                            }
                        });
            }
        });

        // updateSystemInfo, reached from onMembershipResult, is what closes this progress dialog
        // again.
        connector.sendSystemInfo();
    }

    @Override
    public void onCouponResult(boolean isSuccess, String errorMessage) {
        Logger2.log("onIntegrityCheck : isIntegrity = " + integrityPassed);
        // Results that arrive after integrityPassed is set are dropped until onClick clears the
        // flag.
        if (!integrityPassed) {
            ReaderActivity activity = this;
            new Handler(Looper.getMainLooper()).post(() -> activity.onIntegrityResult(isSuccess, errorMessage));
        }
    }

    @Override
    public void onError(String error) {

    }

    @Override
    public void onMembershipResult(boolean isSuccess, String errorMessage) {
        Logger2.log("onSystemInfo");
        ReaderActivity activity = this;
        new Handler(getMainLooper()).post(() -> activity.updateSystemInfo(isSuccess));
    }

    @Override
    public void onPointUsage(boolean isSuccess, String errorMessage) {
        if (!isSuccess) {
            DialogUtils.showDialog(this, "\ub9ac\ub354\uae30 \uc624\ub958", errorMessage, view -> dismissError(view));
            return;
        }

        ReaderActivity activity = this;
        // Success still shows errorMessage, as the notice text, and the notice's button requests
        // system info again.
        DialogUtils.showDialog(this, "\ub9ac\ub354\uae30 \uc54c\ub9bc", errorMessage, view -> activity.dismissAndRequestStatus(view));
    }

    @Override
    public void onClick(View v) {
        // Resets the per-press flags first, so each press can run the whole chain again, even
        // after an earlier press stopped midway.
        connected = false;
        integrityPassed = false;
        mutualAuthDone = false;

        // Reloads the store before any request, as the QR scan screen does in onCreate.
        connector.setStore(FormatUtil.loadStore(this.getApplicationContext(), realm));

        // Nothing is sent while the reader is disconnected, and keyMode keeps its previous value.
        if (!connector.isDeviceConnected()) {
            Toast.makeText(this, "\ub9ac\ub354\uae30 \uc5f0\uacb0 \uc0c1\ud0dc \ud655\uc778 \ud544\uc694", Toast.LENGTH_SHORT).show();
            return;
        }

        if (v == newKeyButton) {
            Logger2.log("clicked newKeyDownBtn");
            keyMode = 1;
            connector.sendMutualF1();
        }

        if (v == refreshKeyButton) {
            Logger2.log("clicked refreshKeyDownBtn");
            keyMode = 2;
            connector.sendMutualF1();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        initNavigationbar(true, "\ub9ac\ub354\uae30", null);

        bindViews7();
        attachCallbacks(this);
        connector.setResultCallback(statusListener);

        // With no reader connected and no connection in progress, the only option offered is a
        // dialog that finishes the activity. While a connection is in progress, nothing is shown
        // or sent here.
        if (!connector.isDeviceConnected()) {
            if (!connector.isConnecting()) {
                ReaderActivity activity = this;
                DialogUtils.showBlockingDialog(this, "\ub9ac\ub354\uae30\uac00 \uc5f0\uacb0\ub418\uc5b4\uc788\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. \n\uc124\uc815\uc5d0\uc11c \ube14\ub8e8\ud22c\uc2a4\ub97c \uc5f0\uacb0\ud574 \uc8fc\uc138\uc694.", view -> activity.exitAfterDismiss(view));
            }
        }
        else {
            connector.sendSystemInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger2.log("onDestroy");
        // Detaches the listener registered in onCreate and clears the connector's state when the
        // screen is destroyed.
        connector.setResultCallback(null);
        connector.clearState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attaches this activity as callback target again each time it returns to the front, as
        // onCreate did.
        attachCallbacks(this);
    }
}
