/*
 * When the printer sends data back, closes the topmost loading dialog and logs the received bytes
 * as hex.
 */
package com.dallario.activity;

import app.ble.PrintCallback;

import app.payment.LoadingDialog;

import kis.app.ReaderUtils;

import logging.Logger2;

class ReceiptPrintCallback implements PrintCallback
{
    final ReceiptActivity activity;

    ReceiptPrintCallback(ReceiptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onData(byte[] data) {
        LoadingDialog.cancelTopDialog();
        Logger2.log("CBP2000 \ud504\ub9b0\ud2b8" + ReaderUtils.bytesToHex(data));
    }
}
