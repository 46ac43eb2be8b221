/*
 * Completes a receipt print: when the printer replies, it closes the loading dialog, logs the
 * reply as hex, and ends the print activity with RESULT_OK.
 */
package com.dallario.activity.apptoapp.transparent;

import app.ble.PrintCallback;

import app.payment.LoadingDialog;

import kis.app.ReaderUtils;

import logging.Logger2;

import android.app.Activity;
import android.widget.Toast;

class ReceiptSendCallback implements PrintCallback {
    final TransparentPrintActivity activity;

    ReceiptSendCallback(TransparentPrintActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onData(byte[] byt) {
        LoadingDialog.cancelTopDialog();
        Logger2.info("CBP2000 프린트" + ReaderUtils.bytesToHex(byt));
        Toast.makeText(activity, "출력 전송 완료", Toast.LENGTH_SHORT).show();
        // Any reply counts as success, because the bytes are only logged and never checked.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
