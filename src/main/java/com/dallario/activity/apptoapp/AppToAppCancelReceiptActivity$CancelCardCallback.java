/*
 * Drives the card-reading step of cancelling a receipt by reacting to reader events from the card
 * reader connector. When the reader reports a connection in onData, it can immediately ask for a
 * card, depending on the flag it was built with. The card-read outcome from onRequest is posted to
 * the supplied handler, and on success it goes to PaymentHandler.requestPayment with the receipt
 * amount and the activity's payment bundle attached. A timeout closes the activity, and a lost
 * Bluetooth link sends the user to SettingActivity. The remaining callbacks are deliberately
 * empty.
 */
package com.dallario.activity.apptoapp;

import app.payment.CardReaderManager;
import app.payment.PaymentCallback;
import app.payment.PaymentHandler;

import kis.app.DebugLog;
import kis.app.DialogUtils;

import device.DiscoveredDevice;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.dallario.activity.SettingActivity;

import kr.co.welbenia.andagent.R;

class AppToAppCancelReceiptActivity$CancelCardCallback implements PaymentCallback {
   final AppToAppCancelReceiptActivity activity;

   final Handler handler;

   final Intent intent;

   final CardReaderManager cardReader;

   final String payType;

   /**
    * When true, a card request is issued as soon as onData reports the reader connected; when
    * false, the connection event is only logged.
    */
   final boolean requestCardOnConnect;

   AppToAppCancelReceiptActivity$CancelCardCallback(AppToAppCancelReceiptActivity activity, Handler handler, Intent intent, CardReaderManager cardReader, String payType, boolean requestCardOnConnect) {
      this.activity = activity;
      this.handler = handler;
      this.intent = intent;
      this.cardReader = cardReader;
      this.payType = payType;
      this.requestCardOnConnect = requestCardOnConnect;
   }

   @Override
   public void onDiscoverComplete() {
   }

   @Override
   public void onData(int percent, byte[] data) {
      DebugLog.debug("연결 성공");
      if (this.requestCardOnConnect) {
         this.activity.connector.payCard(100, 0, 0);
      }
   }

   @Override
   public void onFinish() {
      DebugLog.debug("on Timeout");
      DialogUtils.showBlockingDialog(this.activity, this.activity.getString(R.string.reader_timeout), v -> this.finishActivity(v));
   }

   @Override
   public void onRequest(boolean success, boolean isSwipe, String data, String errorMsg) {
      DebugLog.debug("Card Reading" + success);
      DebugLog.debug("data " + data);
      // Result handling is moved onto the handler's thread before it shows dialogs or touches the
      // activity's fields. The captured fields are passed through unchanged.
      this.handler.post(() -> this.onCardReadResult(success, this.intent, this.cardReader, this.payType, data, isSwipe, errorMsg));
   }

   /**
    * On success it charges the receipt's amount through PaymentHandler, with the last argument
    * true only for a non-swiped read. On failure it shows the reader's error message in a dialog
    * that just closes.
    */
   private void onCardReadResult(boolean success, Intent intent, CardReaderManager cardReader, String payType, String data, boolean isSwipe, String errorMsg) {
      if (success) {
         int amount = this.activity.receipt.getAmount();
         // The bundle is created lazily so that the RECEIVE_PAYMENT_DATA extra is never null when
         // the payment request reads it.
         if (this.activity.paymentData == null) {
            this.activity.paymentData = new Bundle();
         }

         intent.putExtra("RECEIVE_PAYMENT_DATA", this.activity.paymentData);
         PaymentHandler.requestPayment(this.activity.realm, cardReader, this.activity, intent, payType, data, amount, "S", !isSwipe);
      } else {
         DialogUtils.showBlockingDialog(this.activity, errorMsg, v2 -> dismissDialog(v2));
      }
   }

   private static void dismissDialog(View v) {
      DialogUtils.dismissDialog();
   }

   @Override
   public void onCoupon(DiscoveredDevice device) {
   }

   @Override
   public void onPointResult(boolean success, String data) {
   }

   @Override
   public void onPointUsage(boolean success, String data) {
   }

   @Override
   public void onCouponResult(boolean success, String data) {
   }

   @Override
   public void onCardResult(boolean success, String data) {
   }

   @Override
   public void onError(String errorMsg) {
   }

   @Override
   public void onRetry() {
      // The icon is updated first so the screen shows the disconnected state while the blocking
      // dialog waits.
      this.activity.setDisconnectedIcon();
      DialogUtils.showBlockingDialog(this.activity, "블루투스가 현재 연결되어있지 않습니다.\n설정에서 블루투스를 연결해 주세요.", v -> this.openSettings(v));
   }

   /**
    * Finishing after starting SettingActivity means the user does not come back to this
    * half-finished cancel screen.
    */
   private void openSettings(View v) {
      DialogUtils.dismissDialog();
      Intent intent = new Intent(this.activity, SettingActivity.class);
      intent.addFlags(262144);
      this.activity.startActivity(intent);
      this.activity.finish();
   }

   @Override
   public void onCancel() {
   }

   @Override
   public void onMembershipResult(boolean success, String data) {
   }

   /**
    * Button handler for the timeout dialog; it leaves the screen because no card read can proceed.
    */
   private void finishActivity(View v) {
      DialogUtils.dismissDialog();
      this.activity.finish();
   }
}
