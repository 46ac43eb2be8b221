/*
 * Closes the top loading dialog once the printer returns a response, then logs the response bytes
 * as hex.
 */
package com.dallario.activity.apptoapp;

import app.ble.PrintCallback;

import app.payment.LoadingDialog;

import kis.app.ReaderUtils;

import logging.Logger2;

class AppToAppCancelReceiptActivity$ReceiptPrintCallback implements PrintCallback {
   final AppToAppCancelReceiptActivity activity;

   AppToAppCancelReceiptActivity$ReceiptPrintCallback(AppToAppCancelReceiptActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onData(byte[] responseData) {
      LoadingDialog.cancelTopDialog();
      Logger2.log("CBP2000 프린트" + ReaderUtils.bytesToHex(responseData));
   }
}
