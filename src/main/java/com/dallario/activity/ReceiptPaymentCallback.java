/*
 * Receives card reader events for a payment started from ReceiptActivity and turns a successful
 * card read into a payment request for the receipt's total. onData starts a card payment when
 * showProgress is set. onRequest posts the read result to the handler, where onCardReadResult
 * either calls PaymentHandler.requestPayment or shows the error. onFinish and onRetry end the flow
 * through blocking dialogs that finish the activity, and onRetry opens the settings screen first.
 * The remaining callbacks have empty bodies.
 */
package com.dallario.activity;

import app.payment.PaymentCallback;
import app.payment.PaymentHandler;
import app.payment.CardReaderManager;

import kis.app.DialogUtils;
import kis.app.DebugLog;

import kr.co.welbenia.andagent.R;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import device.DiscoveredDevice;

class ReceiptPaymentCallback implements PaymentCallback
{
    final ReceiptActivity activity;
    final CardReaderManager service;
    final Intent intent;
    final String type;
    final boolean showProgress;
    final Handler handler;

    ReceiptPaymentCallback(ReceiptActivity activity, Handler handler, Intent intent, CardReaderManager service, String type, boolean showProgress) {
        this.activity = activity;
        this.handler = handler;
        this.intent = intent;
        this.service = service;
        this.type = type;
        this.showProgress = showProgress;
    }

    private static void dismissDialog(View view) {
        DialogUtils.dismissDialog();
    }

    /**
     * The intent and service parameters receive the same values as the fields. payBundle is
     * created when missing, so the intent carries a non-null bundle under RECEIVE_PAYMENT_DATA. A
     * signature is requested unless the reader reported skipSignature.
     */
    private void onCardReadResult(boolean success, Intent intent, CardReaderManager service, String type, String cardData, boolean skipSignature, String errorMessage) {
        if (success) {
            int totalAmount = activity.receipt.getTotalAmount();
            if (activity.payBundle == null) {
                activity.payBundle = new Bundle();
            }

            intent.putExtra("RECEIVE_PAYMENT_DATA", activity.payBundle);

            PaymentHandler.requestPayment(activity.realm, service, activity, intent, type, cardData, totalAmount, "S", !skipSignature);
        }
        else {
            DialogUtils.showBlockingDialog(activity, errorMessage, view -> dismissDialog(view));
        }
    }

    private void openSettings(View view) {
        DialogUtils.dismissDialog();

        Intent settingIntent = new Intent(activity, SettingActivity.class);
        // Opens settings, then finishes the receipt screen.
        settingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        activity.startActivity(settingIntent);
        activity.finish();
    }

    private void exitActivity(View view) {
        DialogUtils.dismissDialog();
        activity.finish();
    }

    @Override
    public void onCardResult(boolean success, String message) {

    }

    @Override
    public void onPointResult(boolean success, String message) {

    }

    @Override
    public void onDiscoverComplete() {

    }

    @Override
    public void onData(int code, byte[] data) {
        DebugLog.debug("\uc5f0\uacb0 \uc131\uacf5");
        // Without showProgress, a connection starts no card payment here.
        if (showProgress)
            activity.connector.payCard(100, 0, 0);
    }

    @Override
    public void onFinish() {
        DebugLog.debug("on Timeout");
        ReceiptActivity activity = this.activity;
        ReceiptPaymentCallback receiver = this;
        // After the timeout message, the dialog's only button closes the receipt screen.
        DialogUtils.showBlockingDialog(activity, activity.getString(R.string.iso_message_fail_100), view -> receiver.exitActivity(view));
    }

    @Override
    public void onRequest(boolean status, boolean skipSignature, String cardData, String errorMessage) {
        DebugLog.debug("Card Reading" + status);
        DebugLog.debug("data " + cardData);

        // Moves the read result to the handler's thread before it touches the activity or shows
        // dialogs.
        handler.post(() -> onCardReadResult(status, intent, service, type, cardData, skipSignature, errorMessage));
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onCoupon(DiscoveredDevice device) {

    }

    @Override
    public void onCouponResult(boolean success, String message) {

    }

    @Override
    public void onError(String script) {

    }

    @Override
    public void onMembershipResult(boolean success, String message) {

    }

    @Override
    public void onRetry() {
        // Marks the reader as disconnected in the activity before the dialog that leads to
        // settings.
        activity.setDisconnectedIcon();

        ReceiptPaymentCallback report = this;
        DialogUtils.showBlockingDialog(activity, "\ube14\ub8e8\ud22c\uc2a4\uac00 \ud604\uc7ac \uc5f0\uacb0\ub418\uc5b4\uc788\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.\n\uc124\uc815\uc5d0\uc11c \ube14\ub8e8\ud22c\uc2a4\ub97c \uc5f0\uacb0\ud574 \uc8fc\uc138\uc694.", view -> report.openSettings(view));
    }

    @Override
    public void onPointUsage(boolean success, String message) {

    }
}
