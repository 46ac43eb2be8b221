/*
 * Collects a point amount and starts a point payment, either through a Bluetooth card reader or
 * through a QR/barcode scan screen. onCreate has two sources: an app-to-app request fills a locked
 * amount and type from its RECEIVE_PAYMENT_DATA bundle, while a direct launch lets the user type,
 * with a TextWatcher keeping amount and the formatted field in step. The pay button opens a
 * chooser. The QR branch launches QrcodeScanActivity through qrLauncher, and the card branch
 * stores pendingIntent and savedPointType, attaches this activity as reader callback, then
 * connects or discovers a reader before calling payCard. The reader callbacks (onData, onCoupon,
 * onDiscoverComplete, onRequest) continue that flow, and onRequest posts to mainHandler, which
 * hands the read data to PaymentHandler.requestPayment.
 */
package com.dallario.activity.apptoapp;

import app.payment.DialogHelper;
import app.payment.PaymentHandler;

import kis.app.DebugLog;
import kis.app.DialogUtils;
import kis.app.FileLogger;
import kis.app.FormatUtil;
import app.util.AppUtils;
import kis.app.PrefsUtils;
import kis.app.ReaderUtils;

import kr.co.welbenia.andagent.inapp.AppErrorCode;

import broadcast.ResultBroadcaster;

import logging.Logger2;

import kr.co.welbenia.andagent.R;

import listener.ActivityClickListener;

import device.DiscoveredDevice;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallario.Util.LockButton;
import com.dallario.activity.BaseBluetoothActivity;
import com.dallario.activity.CardReadingActivity;
import com.dallario.activity.QrcodeScanActivity;
import com.dallario.activity.ReaderActivity;

public class AppToAppPointPaymentActivity extends BaseBluetoothActivity {
   /**
    * It is set from the intent's "type" extra, or in app-to-app mode from the bundle's
    * "pointTypeString". It is used as the navigation title and forwarded to the next screen.
    */
   private String pointType = "";

   /**
    * Only the text watcher updates this from the input field. onPayClick refuses any value of 0 or
    * below.
    */
   private int amount = 0;

   private LockButton payButton;

   private EditText amountInput;

   private TextView amountLabel;

   private TextWatcher amountWatcher;

   private RelativeLayout rootLayout;

   /**
    * Set when onCoupon finds a supported reader; it stops onDiscoverComplete from showing the
    * "reader not found" dialog.
    */
   private boolean confirmed = false;

   /**
    * Caller's request id, read from the app-to-app bundle and echoed back in the error broadcast.
    */
   private String uuid = "";

   /**
    * Null until onCreate runs. It holds the caller's bundle in app-to-app mode, or a fresh empty
    * bundle otherwise, and is forwarded under RECEIVE_PAYMENT_DATA to whichever screen handles the
    * payment.
    */
   private Bundle paymentData = null;

   private boolean fromAppToApp = false;

   private final ActivityResultLauncher qrLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> AppToAppPointPaymentActivity.handleQrResult(this, (ActivityResult) result));

   /**
    * It is initialised from pointType's initial empty value at construction, and overwritten in
    * the card branch so handleCardReadResult charges the type chosen at that moment.
    */
   private String savedPointType = this.pointType;

   /**
    * Only the card branch sets this, when the reader was not yet connected, so that onData starts
    * the card request once the connection comes up.
    */
   private boolean connectPending = false;

   /**
    * It is replaced in onReaderChosen by a handler on the calling thread's looper, and onRequest
    * posts through it.
    */
   private Handler mainHandler = new Handler(Looper.getMainLooper());

   /**
    * Built in onReaderChosen's card branch and consumed by handleCardReadResult, which adds the
    * payment extras just before use.
    */
   private Intent pendingIntent = null;

   /**
    * Launched in the card branch when checkBluetoothState() returns 1. Its result goes to
    * onCardReaderResult.
    */
   private final ActivityResultLauncher bluetoothEnableLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> AppToAppPointPaymentActivity.handleBluetoothEnableResult(this, (ActivityResult) result));

   private final ActivityResultLauncher bluetoothSettingLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> AppToAppPointPaymentActivity.handleBluetoothSettingResult(this, (ActivityResult) result));

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.apptoapp_point_payment);
      FileLogger.log("", "=============== 포인트 결제 화면 진입 ======================");
      this.bluetoothService.clear();
      // App-to-app mode; a missing bundle leaves paymentData null, which the later getInt call
      // turns into an exception caught as an invalid request.
      if (this.getIntent().getBooleanExtra("isAppToApp", false)) {
         this.fromAppToApp = true;
         this.paymentData = this.getIntent().getBundleExtra("RECEIVE_PAYMENT_DATA");
         if (this.paymentData != null) {
            this.uuid = this.paymentData.getString("uuid", "");
         }
      } else {
         this.fromAppToApp = false;
         this.paymentData = new Bundle();
      }

      this.rootLayout = this.findViewById(R.id.pointPaymentContainer);
      this.payButton = this.findViewById(R.id.pointPayButton);
      this.amountInput = this.findViewById(R.id.pointAmountInput);
      this.amountLabel = this.findViewById(R.id.pointAmountText);
      // Typing "1000" parses to 1000, the label shows the formatted value, and the field is
      // rewritten when its text differs from that. The rewrite re-enters onTextChanged, and the
      // equality check stops further rewrites; the caret is then moved to the end. An empty field
      // gives 0. Digits beyond int range make parseInt throw, which is not caught here.
      this.amountWatcher = new TextWatcher() {
         public void afterTextChanged(Editable s) {
         }

         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (AppToAppPointPaymentActivity.this.amountInput.length() > 0) {
               String valueStr = AppToAppPointPaymentActivity.this.amountInput.getText().toString();
               valueStr = valueStr.replace(",", "");
               AppToAppPointPaymentActivity.this.amount = Integer.parseInt(valueStr);
            } else {
               AppToAppPointPaymentActivity.this.amount = 0;
            }

            AppToAppPointPaymentActivity.this.amountLabel.setText(AppUtils.formatAmount(Integer.toString(AppToAppPointPaymentActivity.this.amount)));
            // re-format the input with thousands separators when it differs
            if (!AppToAppPointPaymentActivity.this.amountInput.getText().toString().equals(AppUtils.formatAmount(Integer.toString(AppToAppPointPaymentActivity.this.amount)))) {
               AppToAppPointPaymentActivity.this.amountInput.setText(AppUtils.formatAmount(Integer.toString(AppToAppPointPaymentActivity.this.amount)));
               AppToAppPointPaymentActivity.this.amountInput.setSelection(AppToAppPointPaymentActivity.this.amountInput.getText().toString().length());
            }
         }
      };
      this.amountInput.addTextChangedListener(this.amountWatcher);
      this.payButton.setOnClickListener(v -> this.onPayClick(v));
      this.rootLayout.setOnClickListener(new ActivityClickListener(this));

      // getExtras() can be null, and the resulting exception is only logged, leaving pointType
      // unchanged.
      try {
         this.pointType = this.getIntent().getExtras().getString("type");
      } catch (Exception e) {
         Logger2.error(e);
      }

      if (this.fromAppToApp) {
         try {
            // Bundle.getInt returns 0 when the key is missing or holds a String, so a zero falls
            // back to parsing the string form of "point".
            int defaultPoint = this.paymentData.getInt("point");
            if (defaultPoint == 0) {
               defaultPoint = FormatUtil.parseAmount(this.paymentData.getString("point"));
            }

            this.pointType = this.paymentData.getString("pointTypeString");
            // setText runs the watcher, so amount is set from the preset value; disabling the
            // field keeps the caller's amount fixed.
            this.amountInput.setText(String.valueOf(defaultPoint));
            this.amountInput.setEnabled(false);
            this.findViewById(R.id.pointPaymentContainer).requestFocus();
         } catch (Exception e) {
            Logger2.error(e);
            // report the invalid request back to the calling app
            this.bluetoothService.setShopName(AppErrorCode.EMPTY_PAY_INFO.getCode());
            this.bluetoothService.setCashText(AppErrorCode.EMPTY_PAY_INFO.getMessage());
            ResultBroadcaster.broadcastResult(this.paymentData, this.getApplicationContext(), ResultBroadcaster.buildCardResult(this.uuid, this.bluetoothService));
            DialogUtils.showBlockingDialog(this, "요청 인자를 확인해주세요", v -> this.exitToHome(v));
         }
      }

      this.initNavigationbar(true, this.pointType, null);
      this.connector.setStore(FormatUtil.loadStore(this.getApplicationContext(), this.realm));
      this.updateConnectionIcon(this.connector);
      ((TextView) this.findViewById(R.id.merchantName)).setText(this.connector.getStore().getDownloadPw());
   }

   /**
    * finishAffinity closes this activity together with those below it in the same task.
    */
   private void exitToHome(View v) {
      DialogUtils.dismissDialog();
      this.finishAffinity();
   }

   @Override
   protected void onResume() {
      super.onResume();
      this.updateConnectionIcon(this.connector);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      super.onActivityResult(requestCode, resultCode, intent);
   }

   private void onPayClick(View view) {
      if (this.amount <= 0) {
         DialogUtils.showBlockingDialog(this, "금액을 입력해주세요", v2 -> dismissAmountError(v2));
      } else {
         this.showReaderChooser();
      }
   }

   private static void dismissAmountError(View v) {
      DialogUtils.dismissDialog();
   }

   /**
    * The index follows the options order in showReaderChooser. In the card branch, state is saved
    * and attachCallbacks is called before any connector call, so reader events reach this
    * activity. With a connected reader, payCard runs at once. Otherwise checkBluetoothState() 0
    * connects a saved device or starts discovery, 1 asks the system to enable Bluetooth, and any
    * other value does nothing yet.
    */
   private void onReaderChosen(DialogInterface dialog, int which) {
      // 0: card reader, otherwise QR/barcode scan
      Class nextActivity = which == 0 ? CardReadingActivity.class : QrcodeScanActivity.class;
      Intent intent = new Intent(this, nextActivity);
      intent.putExtra("type", this.pointType);
      intent.putExtra("money", this.amount);
      if (which != 0) {
         intent.putExtra("RECEIVE_PAYMENT_DATA", this.paymentData);
         intent.putExtra("isAppToApp", this.fromAppToApp);
         this.qrLauncher.launch(intent);
      } else {
         this.savedPointType = this.pointType;
         this.mainHandler = new Handler();
         this.pendingIntent = intent;
         this.attachCallbacks(this);
         if (this.connector.isDeviceConnected()) {
            this.connector.payCard(100, 0, 0);
         } else {
            this.connectPending = true;
            if (this.checkBluetoothState() == 0) {
               if (!this.connector.isDeviceConnected()) {
                  if (!this.connector.hasSavedDevice()) {
                     this.connector.startDiscovery();
                  } else {
                     this.connector.ensureConnected();
                  }
               } else {
                  this.connector.payCard(100, 0, 0);
               }
            } else if (this.checkBluetoothState() == 1) {
               Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
               this.bluetoothEnableLauncher.launch(enableBtIntent);
            }
         }
      }

   }

   /**
    * RESULT_OK from the scan screen is passed on to this activity's caller and the screen closes.
    * Any other result closes it only in app-to-app mode, after disconnecting the reader; a direct
    * launch stays open for another try.
    */
   private void onQrResult(ActivityResult result) {
      if (result.getResultCode() == -1) {
         this.setResult(-1);
         this.finish();
      } else if (this.fromAppToApp) {
         this.connector.disconnect();
         this.finish();
      }

   }

   /**
    * Static bridges let the launcher lambdas registered during field initialisation call the
    * private handlers.
    */
   public static void handleQrResult(AppToAppPointPaymentActivity activity, ActivityResult result) {
      activity.onQrResult(result);
   }

   public static void handleBluetoothEnableResult(AppToAppPointPaymentActivity activity, ActivityResult result) {
      activity.onCardReaderResult(result);
   }

   public static void handleBluetoothSettingResult(AppToAppPointPaymentActivity activity, ActivityResult result) {
      activity.onBluetoothSettingResult(result);
   }

   /**
    * After the Bluetooth enable request. On RESULT_OK it reloads the store and connects or
    * discovers. connectPending is already true from the card branch, so onData will request the
    * card.
    */
   private void onCardReaderResult(ActivityResult result) {
      if (result.getResultCode() == -1) {
         this.connector.setStore(FormatUtil.loadStore(this.getApplicationContext(), this.realm));
         if (!this.connector.hasSavedDevice()) {
            this.connector.startDiscovery();
         } else {
            this.connector.ensureConnected();
         }
      } else {
         Toast.makeText(this, "카드 리딩은 블루투스를 활성화를 해야 이용할 수 있습니다.", 1).show();
      }

   }

   /**
    * Any result other than RESULT_OK closes the screen.
    */
   private void onBluetoothSettingResult(ActivityResult result) {
      if (result.getResultCode() == -1) {
         this.connector.setStore(FormatUtil.loadStore(this.getApplicationContext(), this.realm));
      } else {
         Toast.makeText(this, "블루투스를 설정하셔야 이용하실 수 있습니다", 0).show();
         this.finish();
      }

   }

   /**
    * Item 0 must stay the card reader, because onReaderChosen branches on the index.
    */
   public void showReaderChooser() {
      CharSequence[] options = new CharSequence[] { "리더기 리딩", "QR/바코드 인식" };
      AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Dialog));
      builder.setTitle("입력장치 선택");
      builder.setItems(options, (dialog, which) -> this.onReaderChosen(dialog, which));
      builder.show();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      this.connector.clearState();
      FileLogger.log("", "=====================================");
   }

   private void startReaderActivity() {
      Intent intent = new Intent(this, ReaderActivity.class);
      this.startActivity(intent);
      this.finish();
   }

   /**
    * Success sends the read data, savedPointType and amount to PaymentHandler through
    * pendingIntent. For reader error -46 the stored DEFAULT_READER_TID is emptied, and after the
    * dialog ReaderActivity opens; other failures just show the message.
    */
   private void handleCardReadResult(boolean success, String data, boolean isSwipe, String errorMsg) {
      if (success) {
         String savedPayType = this.savedPointType;
         this.pendingIntent.putExtra("RECEIVE_PAYMENT_DATA", this.paymentData);
         this.pendingIntent.putExtra("isAppToApp", this.fromAppToApp);
         PaymentHandler.requestPayment(this.realm, this.connector, this, this.pendingIntent, savedPayType, data, this.amount, "S", !isSwipe);
      } else if (this.connector.getLastErrorCode() == -46) {
         // reader does not belong to this merchant: clear the stored reader TID
         PrefsUtils.putString2(this, "DEFAULT_READER_TID", "");
         DialogUtils.showBlockingDialog(this, "해당 가맹점의 리더기가 아닙니다.\n최초키 설정을 다시하세요.", v -> this.retryReaderAfterDelay(v));
      } else {
         DialogUtils.showBlockingDialog(this, errorMsg, v2 -> dismissReaderError(v2));
      }

   }

   private static void dismissReaderError(View v) {
      DialogUtils.dismissDialog();
   }

   private void retryReaderAfterDelay(View v) {
      DialogUtils.dismissDialog();
      // After a 3000 ms delay ReaderActivity is started and this screen finishes.
      new Handler().postDelayed(() -> this.startReaderActivity(), 3000L);
   }

   private void finishOnNoReader(View v) {
      DialogUtils.dismissDialog();
      this.finish();
   }

   private void connectReader(String deviceName, String deviceAddress, View v) {
      DialogUtils.dismissDialog();
      this.connector.connect(deviceName, deviceAddress);
   }

   /**
    * Called when discovery ends; without a confirmed supported device, it tells the user and
    * closes the screen.
    */
   @Override
   public void onDiscoverComplete() {
      if (!this.confirmed) {
         DialogUtils.showBlockingDialog(this, this.getString(R.string.reader_not_found), v -> this.finishOnNoReader(v));
      }

   }

   /**
    * Logged as a connection success; the card request is sent only when the card branch left
    * connectPending set.
    */
   @Override
   public void onData(int percent, byte[] data) {
      DebugLog.debug("연결 성공");
      this.bluetoothConnected();
      if (this.connectPending) {
         this.connector.payCard(100, 0, 0);
      }

   }

   /**
    * Reader timeout; the dialog only closes, leaving the screen open for another try.
    */
   @Override
   public void onFinish() {
      DebugLog.debug("on Timeout");
      DialogUtils.showBlockingDialog(this, "리더기가 응답하지 않습니다.", v -> dismissTimeoutDialog(v));
   }

   private static void dismissTimeoutDialog(View v) {
      DialogUtils.dismissDialog();
   }

   @Override
   public void onRequest(boolean success, boolean isSwipe, String data, String errorMsg) {
      DebugLog.debug("Card Reading" + success);
      DebugLog.debug("data " + data);
      // The progress dialog is closed before the result is handled on mainHandler's thread.
      DialogHelper.dismissDialog();
      this.mainHandler.post(() -> this.handleCardReadResult(success, data, isSwipe, errorMsg));
   }

   /**
    * Called for each discovered device. Every device passing ReaderUtils.isSupportedDevice marks
    * confirmed, stops discovery and asks before connecting; connectReader runs only if the user
    * confirms.
    */
   @Override
   public void onCoupon(DiscoveredDevice device) {
      if (ReaderUtils.isSupportedDevice(0, device.getAddress())) {
         this.confirmed = true;
         String deviceName = device.getName();
         String deviceAddress = device.getAddress();
         DialogUtils.showCancelConfirmDialog(this, String.format("[%s] 리더기와 연결하시겠습니까?", deviceAddress), v -> this.connectReader(deviceName, deviceAddress, v), true);
         this.connector.cancelDiscovery();
      }

   }

   @Override
   public void onError(String errorMsg) {
   }

   /**
    * Only the connection icon is updated; no dialog or navigation follows.
    */
   @Override
   public void onCancel() {
      this.setDisconnectedIcon();
   }
}
