/*
 * Sends back the response bytes of a Bluetooth print request from the receipt screen. It closes
 * the top loading dialog and logs the response as hex.
 */
package com.dallario.activity.apptoapp;

import app.ble.PrintCallback;

import app.payment.LoadingDialog;

import kis.app.ReaderUtils;

import logging.Logger2;

class PrintResultCallback implements PrintCallback {
    final RecentPaymentReceiptActivity activity;

    PrintResultCallback(RecentPaymentReceiptActivity activity) {
        this.activity = activity;
    }

    @Override public void onData(byte[] response) {
        LoadingDialog.cancelTopDialog();
        Logger2.info("CBP2000 프린트" + ReaderUtils.bytesToHex(response));
    }
}
