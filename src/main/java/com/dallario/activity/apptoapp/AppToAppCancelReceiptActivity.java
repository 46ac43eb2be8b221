/*
 * Shows one stored payment receipt from the local Realm database and runs its cancellation. The
 * screen can be opened inside the app with a receipt_id, or by another app that passes a
 * RECEIVE_PAYMENT_DATA bundle describing the original approval. onCreate reads the extras,
 * loadReceiptData finds or rebuilds the Receipt and fills the views, and setupCardReader wires the
 * reader callbacks; the cancel button then routes through startReceiptCancel to a sign pad, a
 * barcode scan, a simple-pay scan or a card read. Each successful cancel handler writes a new
 * cancel Receipt in one Realm transaction, flags the original, may broadcast the outcome to the
 * calling app, and reopens this activity on the new receipt. The print and share paths render the
 * same on-screen values for a reader printer, a JavaPOS printer, a packet printer or an image.
 */
package com.dallario.activity.apptoapp;

import app.payment.CardReaderManager;
import app.payment.CompanyInfo;
import app.payment.DialogHelper;
import app.payment.LoadingDialog;
import app.payment.PaymentCallback;
import app.payment.SimplePayRequests;

import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;
import app.receipt.ReceiptText;

import kis.app.BmpWriter;
import kis.app.DebugLog;
import kis.app.DialogUtils;
import kis.app.FileLogger;
import kis.app.FormatUtil;
import app.util.AppUtils;
import kis.app.PrefsUtils;

import broadcast.ResultBroadcaster;

import logging.Logger2;

import app.ble.BluetoothPrinterManager;

import app.printer.BluetoothLink;
import app.printer.ReceiptPrinter;

import kr.co.welbenia.andagent.inapp.AppErrorCode;

import device.DiscoveredDevice;
import device.DeviceType;

import util.FileUtil;

import kr.co.welbenia.andagent.R;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.fenvilia.config.editor.BXLConfigLoader;
import com.dallario.Util.LockButton;
import com.dallario.Util.LockRelativeLayout;
import com.dallario.activity.BarcodeScanActivity;
import com.dallario.activity.BaseBluetoothActivity;
import com.dallario.activity.CardReadingActivity;
import com.dallario.activity.DeviceListActivity;
import com.dallario.activity.IntegrityActivity;
import com.dallario.activity.QrcodeScanActivity;
import com.dallario.activity.SettingActivity;
import com.dallario.activity.SignPadActivity;

import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import jpos.JposException;
import jpos.POSPrinter;
import jpos.config.JposEntry;

import kr.co.welbenia.lib.WelbeniaSpec;

/**
 * The realm, connector and bluetoothService members used throughout are not declared here and come
 * from BaseBluetoothActivity. Each reader request in this class installs its own handler with
 * connector.setResultCallback right before calling the connector, and onCreate and onNewIntent
 * reset that handler to null. bluetoothService holds the last result text and code, which the
 * result handlers replace and onBackPressed reports.
 */
public class AppToAppCancelReceiptActivity extends BaseBluetoothActivity {
    private TextView subInfoText;
    private RelativeLayout subInfoLayout;
    private LockButton cancelButton;
    private LockButton confirmButton;
    private LockRelativeLayout printButton;
    private LockRelativeLayout shareButton;
    private TextView cardKindText;
    private TextView installmentText;
    private TextView cardNoText;
    private TextView tranDateText;
    private TextView amountText;
    private TextView vatText;
    private TextView serviceText;
    private TextView totalText;
    private TextView approvalNoText;
    private TextView acquirerText;
    private TextView bizNoText;
    private TextView catIdText;
    private TextView ownerNameText;
    private TextView telNoText;
    private TextView bizNameText;
    private TextView merchantNoText;
    private TextView addressText;
    private TextView titleText;
    private TextView cardNoLabel;
    private TextView cardKindLabel;
    private TextView balanceText;
    private TextView pointText;
    private TextView taxFreeText;
    private TextView batteryText;
    private RelativeLayout signLayout;
    private RelativeLayout merchantNoLayout;
    private ImageView signImage;
    /**
     * Receipt currently shown and the source of every cancel request. It comes from Realm queries
     * in loadReceiptData, so it is a managed object, and the setCancelYn calls on it sit inside
     * write transactions.
     */
    Receipt receipt;
    private RelativeLayout installmentLayout;
    private RelativeLayout balanceLayout;
    private RelativeLayout acquirerLayout;
    private RelativeLayout vatLayout;
    private RelativeLayout serviceLayout;
    private RelativeLayout totalLayout;
    private RelativeLayout pointLayout;
    private RelativeLayout taxFreeLayout;
    private LinearLayout receiptLayout;
    /**
     * Copies of the shown receipt's approval number and transaction date, taken in
     * loadReceiptData. requestCancelApproval sends both to the reader, and all three print or
     * share builders print approvalNo.
     */
    private String approvalNo;
    private String tranDate;
    private BXLConfigLoader configLoader;
    private POSPrinter posPrinter;
    /**
     * Launcher for CardReadingActivity or QrcodeScanActivity, started from onInputDeviceSelected;
     * onReaderResult closes this screen with RESULT_OK when the child reports success.
     */
    private final ActivityResultLauncher<Intent> readerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onReaderResult(result));
    /**
     * Set by startCancelFlow before a card or masked cash cancel. The reader callback's
     * onMembershipResult checks it and sends sendMutualF1 when it is true; otherwise it only logs
     * system info.
     */
    boolean isCancelling = false;
    /**
     * Set to "card", "cash" or "point" from the trade type in loadReceiptData. It stays empty for
     * other types, including a cash receipt cancel. setupCardReader auto-connects the reader only
     * when it is "card".
     */
    private String paymentType = "";
    /**
     * Receipt key and flag from the launching intent. A receipt_id of 0 means no direct lookup.
     * payInstant 1 is passed when this screen reopens itself after a cancel, and together with
     * isPayComplete it hides the cancel button.
     */
    private int receipt_id = 0;
    private int payInstant = 0;
    private String cardKindName = "";
    private String acquirerName = "";
    /**
     * Bundle from a calling app and its "uuid" value; both go to ResultBroadcaster with every
     * result. onCreate may first fill customerUuid from customerAppUUID, but readIntentExtras
     * overwrites it in app-to-app mode.
     */
    Bundle paymentData = null;
    private String customerUuid = "";
    private boolean isAppToApp = false;
    /**
     * Cash receipt identity number after masking in loadReceiptData. It stays empty unless the
     * stored number was 10 or 11 characters long, and it is sent in cash cancel broadcasts.
     */
    private String maskedIdentity = "";
    private boolean isPayComplete = false;
    private String extraMessage = "";
    /**
     * Path of the JPEG signature that SignPadActivity returned in this session. The cancel
     * handlers put it on the new cancel receipt only when it is non-empty.
     */
    private String signPath = null;
    /**
     * Receives the simple-pay cancel answer from SimplePayRequests.requestCancel, which
     * requestSimplePayCancel issues after a barcode scan. On success, the outPayType in the
     * returned spec decides the trade type written on the cancel receipt.
     */
    private final SimplePayRequests.ResultCallback simplePayCallback = new SimplePayRequests.ResultCallback() {
        // Closes the screen with result code 1, which is Activity.RESULT_FIRST_USER, so the
        // launching activity does not get RESULT_OK.
        private void closeWithCancel() {
            DialogUtils.dismissDialog();
            AppToAppCancelReceiptActivity.this.setResult(1);
            AppToAppCancelReceiptActivity.this.finish();
        }

        // Posts closeWithCancel to a Handler on the current thread's looper. The dialog's click
        // callback therefore returns before the dialog is dismissed and the activity finishes.
        private void onErrorClick(View view) {
            new Handler().post(() -> closeWithCancel());
        }

        @Override
        public void onResult(boolean success, String code, String message, WelbeniaSpec spec) {
            if (success) {
                try {
                    // The calling app is notified before the database write. If the write below
                    // throws, the broadcast has already gone out and only the error dialog
                    // follows.
                    if (AppToAppCancelReceiptActivity.this.isAppToApp) {
                        ResultBroadcaster.broadcastResult(AppToAppCancelReceiptActivity.this.paymentData,
                                AppToAppCancelReceiptActivity.this.getApplicationContext(),
                                ResultBroadcaster.buildSpecResult(AppToAppCancelReceiptActivity.this.customerUuid, spec));
                    }
                    // One write transaction covers creating the cancel receipt and flagging the
                    // original. The original is Realm-managed, and Realm allows changes to managed
                    // objects only inside a transaction.
                    AppToAppCancelReceiptActivity.this.realm.beginTransaction();
                    Receipt cancelReceipt = new Receipt();
                    // The new receipt takes one more than the value getReceiptId returns. Every
                    // receipt this class creates uses this numbering.
                    cancelReceipt.setReceiptId(AppToAppCancelReceiptActivity.this.getReceiptId() + 1);
                    Locale locale = Locale.KOREA;
                    // The cancel receipt is dated now. tranDate uses the six-digit yyMMdd pattern
                    // that loadReceiptData later compares against, and tranDateWithTime holds the
                    // full date and time shown on screen; both use the Korean locale.
                    DateFormat format = new SimpleDateFormat("yyMMdd", locale);
                    Date date = new Date();
                    cancelReceipt.setTranDate(format.format(date));
                    cancelReceipt.setTranDateWithTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", locale).format(date));
                    AppToAppCancelReceiptActivity activity = AppToAppCancelReceiptActivity.this;
                    // copyReceiptFields copies amounts, card and merchant data, signPath and
                    // receipt type, but not tradeType or dates. The dates set above therefore
                    // survive, and tradeType is chosen below.
                    Receipt copied = activity.copyReceiptFields(activity.receipt, cancelReceipt);
                    // Realm.getVersion returns the schema version. Only when it is above 0 are
                    // customerUuid and the payment type text written, the same guard
                    // copyReceiptFields uses for its extra fields.
                    if (AppToAppCancelReceiptActivity.this.realm.getVersion() > 0L) {
                        copied.setCustomerUuid(AppToAppCancelReceiptActivity.this.customerUuid);
                        copied.setPaymentTypeText(AppToAppCancelReceiptActivity.this.receipt.paymentTypeOrNone());
                    }
                    // Flags the original inside this transaction. When the original is shown
                    // again, loadReceiptData hides its cancel button and paints its approval
                    // number red.
                    AppToAppCancelReceiptActivity.this.receipt.setCancelYn(true);
                    // outPayType, after trim(), picks the label and DeviceType code. For example
                    // "KKO" gives the KakaoPay cancel label and KAKAO_PAY, and any code not listed
                    // falls to the generic simple-pay cancel with TOTAL_SIMPLE_PAY. A null
                    // outPayType throws inside the try and ends in the error dialog.
                    if ("APP".equals(spec.outPayType.trim())) {
                        copied.setTradeType("앱카드 취소");
                        copied.setPaymentTypeText(DeviceType.APP_CARD.getCode());
                    } else if ("KKO".equals(spec.outPayType.trim())) {
                        copied.setTradeType("카카오페이 취소");
                        copied.setPaymentTypeText(DeviceType.KAKAO_PAY.getCode());
                    } else if ("SGP".equals(spec.outPayType.trim())) {
                        copied.setTradeType("SSG페이 취소");
                        copied.setPaymentTypeText(DeviceType.SSG_PAY.getCode());
                    } else if ("ZRP".equals(spec.outPayType.trim())) {
                        copied.setTradeType("제로페이 취소");
                        copied.setPaymentTypeText(DeviceType.ZERO_PAY.getCode());
                    } else if ("LPY".equals(spec.outPayType.trim())) {
                        copied.setTradeType("L페이 취소");
                        copied.setPaymentTypeText(DeviceType.L_PAY.getCode());
                    } else if ("ALP".equals(spec.outPayType.trim())) {
                        copied.setTradeType("알리페이 취소");
                        copied.setPaymentTypeText(DeviceType.ALI_PAY.getCode());
                    } else if ("WEP".equals(spec.outPayType.trim())) {
                        copied.setTradeType("위챗페이 취소");
                        copied.setPaymentTypeText(DeviceType.WE_CHAT_PAY.getCode());
                    } else {
                        copied.setTradeType("간편결제 취소");
                        copied.setPaymentTypeText(DeviceType.TOTAL_SIMPLE_PAY.getCode());
                    }
                    // A signature captured in this session replaces the path copied from the
                    // original. Without a new signature, the cancel receipt keeps the original's
                    // signPath.
                    if (!TextUtils.isEmpty(AppToAppCancelReceiptActivity.this.signPath)) {
                        copied.setSignPath(AppToAppCancelReceiptActivity.this.signPath);
                    }
                    AppToAppCancelReceiptActivity.this.realm.copyToRealm(copied);
                    Logger2.info(copied.toString());
                    AppToAppCancelReceiptActivity.this.realm.commitTransaction();
                    // This instance finishes and a fresh one opens on the new cancel receipt.
                    // isPayComplete makes loadReceiptData load that receipt by receipt_id, and
                    // payInstant 1 hides its cancel button.
                    Intent intent = new Intent(AppToAppCancelReceiptActivity.this, AppToAppCancelReceiptActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    intent.putExtra("receipt_id", copied.getReceiptId());
                    intent.putExtra("payInstant", 1);
                    intent.putExtra("isPayComplete", true);
                    AppToAppCancelReceiptActivity.this.finish();
                    AppToAppCancelReceiptActivity.this.startActivity(intent);
                } catch (Exception e) {
                    Logger2.error(e);
                    String errorText = AppToAppCancelReceiptActivity.this.bluetoothService.getCashText().trim();
                    Context context = AppToAppCancelReceiptActivity.this;
                    DialogUtils.showDialogIfNotShowing(context, errorText, context.getString(R.string.ok),
                            view -> onErrorClick(view), false).show();
                }
            } else {
                // On a refused cancel, an open dialog is replaced by a long toast with the
                // message; otherwise a plain AlertDialog with a close button shows it. In both
                // cases the screen stays open.
                Logger2.info("[결제 취소 실패]\n%s", message);
                if (DialogUtils.isDialogShowing()) {
                    DialogUtils.dismissDialog();
                    Toast.makeText(AppToAppCancelReceiptActivity.this,
                            "[결제 취소 실패]\n" + message, Toast.LENGTH_LONG).show();
                } else {
                    new androidx.appcompat.app.AlertDialog.Builder(AppToAppCancelReceiptActivity.this)
                            .setMessage("[결제 취소 실패]\n" + message).setPositiveButton("닫기", null).show();
                }
            }
        }
    };
    private final ActivityResultLauncher<Intent> barcodeLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onBarcodeScanResult(result));
    /**
     * Handles the SignPadActivity result from startCancelFlow and startReceiptCancel. It stores
     * the signature and then sends the cancel down the path that fits the receipt's payment type.
     */
    private final ActivityResultLauncher<Intent> signPadLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult activityResult) {
            // -1 is Activity.RESULT_OK. If the signer backs out, nothing happens and no cancel
            // request is sent.
            if (activityResult.getResultCode() == -1) {
                try {
                    String stringExtra = activityResult.getData().getStringExtra("sign_path");
                    // The signature is saved as a 128 by 64 bitmap next to the JPEG, with the
                    // extension swapped; for example sign.jpeg becomes sign.bmp. If decoding or
                    // saving throws, the error is only logged, signPath and pendingKeyPath keep
                    // their old values, and the routing below still runs.
                    String replace = stringExtra.replace(".jpeg", ".bmp");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    options.inDither = false;
                    options.inSampleSize = 1;
                    options.inScaled = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    AppUtils.saveBitmapAsImage(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(stringExtra, options), 128, 64, true), replace);
                    // requestSimplePayCancel reads pendingKeyPath back and passes it to
                    // SimplePayRequests.requestCancel.
                    AppToAppCancelReceiptActivity.this.connector.setPendingKeyPath(replace);
                    AppToAppCancelReceiptActivity.this.signPath = stringExtra;
                } catch (Exception e) {
                    Logger2.error(e);
                }
                // After signing, the payment type picks the next step. A barcode-OTC card payment
                // starts a barcode scan. Any type outside the seven simple-pay codes listed asks
                // the reader for a card. The listed simple-pay types open the scanner, whose
                // result goes to requestSimplePayCancel.
                if (DeviceType.CARD_BARCODE_OTC.getCode().equals(AppToAppCancelReceiptActivity.this.receipt.paymentTypeOrNone())) {
                    AppToAppCancelReceiptActivity.this.launchBarcodeScan();
                } else if (!DeviceType.TOTAL_SIMPLE_PAY.getCode().equals(AppToAppCancelReceiptActivity.this.receipt.paymentTypeOrNone())
                        && !DeviceType.KAKAO_PAY.getCode().equals(AppToAppCancelReceiptActivity.this.receipt.paymentTypeOrNone())
                        && !DeviceType.SSG_PAY.getCode().equals(AppToAppCancelReceiptActivity.this.receipt.paymentTypeOrNone())
                        && !DeviceType.L_PAY.getCode().equals(AppToAppCancelReceiptActivity.this.receipt.paymentTypeOrNone())
                        && !DeviceType.APP_CARD.getCode().equals(AppToAppCancelReceiptActivity.this.receipt.paymentTypeOrNone())
                        && !DeviceType.ALI_PAY.getCode().equals(AppToAppCancelReceiptActivity.this.receipt.paymentTypeOrNone())
                        && !DeviceType.WE_CHAT_PAY.getCode().equals(AppToAppCancelReceiptActivity.this.receipt.paymentTypeOrNone())) {
                    AppToAppCancelReceiptActivity.this.connector.requestCardRead(AppToAppCancelReceiptActivity.this.receipt.getAmount(),
                            AppToAppCancelReceiptActivity.this.receipt.getTax(), 0);
                } else {
                    AppToAppCancelReceiptActivity.this.launchSimplePayScan();
                }
            }
        }
    });
    private final ActivityResultLauncher<Intent> deviceListLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onDeviceListResult(result));

    /**
     * Opens BarcodeScanActivity through barcodeLauncher. onBarcodeScanResult takes the
     * "barcodeOtc" extra it returns and hands it to requestSimplePayCancel.
     */
    private void launchBarcodeScan() {
        Intent intent = new Intent(this, BarcodeScanActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        this.barcodeLauncher.launch(intent);
    }

    /**
     * Turns the reader's last error code into a dialog. Code -46 clears the stored
     * DEFAULT_READER_TID preference and offers a button that sends system info to the reader. Code
     * -5 offers a button that opens IntegrityActivity and finishes this screen. Any other code is
     * kept in bluetoothService for onBackPressed to report and is shown in a blocking dialog.
     */
    private void handleReaderError(String message) {
        byte errorCode = connector.getLastErrorCode();
        if (errorCode == -46) {
            DebugLog.debug("@@@@@@@@ 해당 가맹점 단말기 아님 ...@@@@@@@@@");
            PrefsUtils.putString2(this, "DEFAULT_READER_TID", "");
            DialogUtils.showDialogIfNotShowing(this, getString(R.string.msg_not_store_terminal), "확인",
                    view -> onTerminalMismatchClick(view), false);
        } else if (errorCode == -5) {
            DialogUtils.showDialogIfNotShowing(this, getString(R.string.msg_integrity_fail), "확인",
                    view -> openIntegrityScreen(view), false).show();
        } else {
            // The code is stored as "77" plus two hex digits. A negative byte is formatted as its
            // unsigned value, so -3 becomes "FD" and the stored shop name "77FD". The message goes
            // into the cash text next to it.
            bluetoothService.setShopName("77" + String.format("%02X", connector.getLastErrorCode()));
            bluetoothService.setCashText(message);
            DialogUtils.showBlockingDialog(this, message, view -> dismissReaderError(view));
        }
    }

    /**
     * Uses the same BarcodeScanActivity and launcher as launchBarcodeScan, so both scans end in
     * onBarcodeScanResult and then requestSimplePayCancel.
     */
    private void launchSimplePayScan() {
        Intent intent = new Intent(this, BarcodeScanActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        this.barcodeLauncher.launch(intent);
    }

    /**
     * Runs from the reader callback once a card has been read. A credit card approval is cancelled
     * with the read card data, the parsed installment and the stored amounts, approval number and
     * date; its answer goes to onCardCancelResult. A cash receipt approval is cancelled with the
     * read data in place of an identity number; its answer goes to onCashApprovalCancelResult.
     * Other trade types send nothing.
     */
    private void requestCancelApproval(boolean isMutual, String cardData) {
        boolean equals = this.receipt.getTradeType().equals("신용카드 승인");
        if (equals) {
            // Any installment text other than the lump-sum label is read from its first two
            // characters. "12 개월" gives 12, and "3 개월" gives "3 ", which trims to 3.
            int installment = !this.receipt.getInstallment().equals("일시불")
                    ? Integer.parseInt(this.receipt.getInstallment().substring(0, 2).trim()) : 0;
            this.connector.setResultCallback((success, result) -> onCardCancelResult(success, result));
            this.connector.requestCardCancel(isMutual, cardData, installment, this.receipt.getAmount(),
                    this.receipt.getTax(), this.receipt.getService(), this.approvalNo, this.tranDate);
        } else if (this.receipt.getTradeType().equals("현금영수증 승인")) {
            // Receipt types 1 and 2 are sent as personal cash receipts and every other type as
            // non-personal. This matches the titles set in loadReceiptData.
            boolean personal = this.receipt.getReceiptType() == 1 || this.receipt.getReceiptType() == 2;
            this.connector.setResultCallback((success, result) -> onCashApprovalCancelResult(success, result));
            this.connector.requestCashReceiptCancel(isMutual, cardData, personal, "", this.receipt.getAmount(), this.receipt.getTax(),
                    this.receipt.getService(), this.approvalNo, this.tranDate, "1");
        }
    }

    /**
     * Renders the on-screen receipt as 32-column text for printReceiptToDevice. Optional rows
     * follow the visibility of their layouts, so a row hidden on screen is also left off the
     * paper. This text includes the merchant number but not the tax-free amount, the reverse of
     * printReceiptPos.
     */
    private String buildReceiptText() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.titleText.getText().toString());
        sb.append("\n");
        sb.append(receiptSeparator());
        sb.append(formatReceiptLine(this.cardKindLabel.getText().toString(), this.cardKindText.getText().toString()));
        if (this.installmentLayout.getVisibility() == View.VISIBLE) {
            sb.append(formatReceiptLine("할부", this.installmentText.getText().toString()));
        }
        sb.append(formatReceiptLine(this.cardNoLabel.getText().toString(), this.cardNoText.getText().toString()));
        sb.append(formatReceiptLine("거래일시", this.tranDateText.getText().toString()));
        sb.append(receiptSeparator());
        sb.append(formatReceiptLine("금액", this.amountText.getText().toString()));
        if (this.vatLayout.getVisibility() == View.VISIBLE) {
            sb.append(formatReceiptLine("부가세", this.vatText.getText().toString()));
        }
        if (this.serviceLayout.getVisibility() == View.VISIBLE) {
            sb.append(formatReceiptLine("봉사료", this.serviceText.getText().toString()));
        }
        if (this.totalLayout.getVisibility() == View.VISIBLE) {
            sb.append(formatReceiptLine("합계", this.totalText.getText().toString()));
        }
        if (this.pointLayout.getVisibility() == View.VISIBLE) {
            sb.append(formatReceiptLine("발생/가용/누적", this.pointText.getText().toString()));
        }
        if (this.balanceLayout.getVisibility() == View.VISIBLE) {
            sb.append(formatReceiptLine("카드잔액", this.balanceText.getText().toString()));
        }
        sb.append(receiptSeparator());
        sb.append(formatReceiptLine("승인번호", this.approvalNo));
        if (this.acquirerLayout.getVisibility() == View.VISIBLE) {
            sb.append(formatReceiptLine("매입사명", this.acquirerText.getText().toString()));
        }
        return sb.append(formatReceiptLine("사업자 번호", this.bizNoText.getText().toString()))
                .append(formatReceiptLine("대표자명", this.ownerNameText.getText().toString()))
                .append(formatReceiptLine("전화번호", this.telNoText.getText().toString()))
                .append(formatReceiptLine("가맹점명", this.bizNameText.getText().toString()))
                .append(formatReceiptLine("가맹점번호", this.merchantNoText.getText().toString()))
                .append(formatReceiptLine("주소  ", this.addressText.getText().toString())).append(receiptSeparator()).toString();
    }

    /**
     * Looks up every view field. It must run before loadReceiptData and the print builders, which
     * dereference these fields; onNewIntent calls it again.
     */
    private void bindViews() {
        this.cancelButton = (LockButton) findViewById(R.id.btn_cancel);
        this.printButton = (LockRelativeLayout) findViewById(R.id.btn_print);
        this.shareButton = (LockRelativeLayout) findViewById(R.id.btn_share);
        this.cardKindText = (TextView) findViewById(R.id.tv_card_kind);
        this.installmentText = (TextView) findViewById(R.id.tv_installment);
        this.cardNoText = (TextView) findViewById(R.id.tv_card_no);
        this.tranDateText = (TextView) findViewById(R.id.tv_tran_date);
        this.amountText = (TextView) findViewById(R.id.tv_amount);
        this.vatText = (TextView) findViewById(R.id.tv_vat);
        this.serviceText = (TextView) findViewById(R.id.tv_service);
        this.taxFreeText = (TextView) findViewById(R.id.tv_tax_free);
        this.totalText = (TextView) findViewById(R.id.tv_total);
        this.approvalNoText = (TextView) findViewById(R.id.tv_approval_no);
        this.acquirerText = (TextView) findViewById(R.id.tv_acquirer);
        this.bizNoText = (TextView) findViewById(R.id.tv_biz_no);
        this.ownerNameText = (TextView) findViewById(R.id.tv_owner_name);
        this.telNoText = (TextView) findViewById(R.id.tv_tel_no);
        this.bizNameText = (TextView) findViewById(R.id.tv_biz_name);
        this.merchantNoText = (TextView) findViewById(R.id.tv_merchant_no);
        this.catIdText = (TextView) findViewById(R.id.tv_cat_id);
        this.addressText = (TextView) findViewById(R.id.tv_address);
        this.titleText = (TextView) findViewById(R.id.tv_title);
        this.cardNoLabel = (TextView) findViewById(R.id.tv_card_no_label);
        this.installmentLayout = (RelativeLayout) findViewById(R.id.layout_installment);
        this.cardKindLabel = (TextView) findViewById(R.id.tv_card_kind_label);
        this.balanceText = (TextView) findViewById(R.id.tv_balance);
        this.balanceLayout = (RelativeLayout) findViewById(R.id.layout_balance);
        this.acquirerLayout = (RelativeLayout) findViewById(R.id.layout_acquirer);
        this.confirmButton = (LockButton) findViewById(R.id.btn_confirm);
        this.receiptLayout = (LinearLayout) findViewById(R.id.layout_receipt);
        this.signLayout = (RelativeLayout) findViewById(R.id.layout_sign);
        this.signImage = (ImageView) findViewById(R.id.iv_sign);
        this.pointText = (TextView) findViewById(R.id.tv_point);
        this.vatLayout = (RelativeLayout) findViewById(R.id.layout_vat);
        this.serviceLayout = (RelativeLayout) findViewById(R.id.layout_service);
        this.totalLayout = (RelativeLayout) findViewById(R.id.layout_total);
        this.pointLayout = (RelativeLayout) findViewById(R.id.layout_point);
        this.taxFreeLayout = (RelativeLayout) findViewById(R.id.layout_tax_free);
        this.subInfoLayout = (RelativeLayout) findViewById(R.id.layout_sub_info);
        this.subInfoText = (TextView) findViewById(R.id.tv_sub_info);
        this.merchantNoLayout = (RelativeLayout) findViewById(R.id.layout_merchant_no);
        this.batteryText = (TextView) findViewById(R.id.tv_battery);
    }

    /**
     * Closes with RESULT_FIRST_USER after a failed cash receipt cancel. onCashCancelErrorClick
     * posts it so the dialog click handler returns first.
     */
    private void finishWithCashCancelError() {
        DialogUtils.dismissDialog();
        setResult(1);
        finish();
    }

    private void onCashCancelErrorClick(View view) {
        new Handler().post(() -> finishWithCashCancelError());
    }

    /**
     * Handles the answer to requestCashCancel, which cancels a cash receipt by its stored identity
     * number. The old bluetoothService is cleared and replaced by the result, so later reads of
     * cash text and shop name, including those in onBackPressed, see this answer. Only a
     * successful cancel is broadcast to a calling app.
     */
    private void onCashCancelResult(boolean success, ReceiptText result) {
        this.bluetoothService.clear();
        this.bluetoothService = result;
        if (success) {
            if (this.isAppToApp) {
                String kind;
                String identify;
                // The receipt type maps to the label and identity code sent to the calling app:
                // type 1 gives code "1", type 2 gives "3", type 3 gives "2", and any other type
                // sends both empty.
                if (this.receipt.getReceiptType() == 1) {
                    kind = " 소득공제(개인)";
                    identify = "1";
                } else if (this.receipt.getReceiptType() == 2) {
                    kind = "자진발급";
                    identify = "3";
                } else if (this.receipt.getReceiptType() == 3) {
                    kind = "지출증빙(사업자)";
                    identify = "2";
                } else {
                    kind = "";
                    identify = "";
                }
                ResultBroadcaster.broadcastResult(this.paymentData, getApplicationContext(),
                        ResultBroadcaster.buildFullResult(this.customerUuid, this.maskedIdentity, kind, identify, this.bluetoothService));
            }
            // Follows the same write sequence as the other success handlers: a new id, the trade
            // type, the current dates, the copied fields, then the original flagged inside the
            // transaction. Unlike the card handler, this one does not copy the payment type text.
            this.realm.beginTransaction();
            Receipt cancelReceipt = new Receipt();
            cancelReceipt.setReceiptId(getReceiptId() + 1);
            cancelReceipt.setTradeType("현금영수증 취소");
            Locale locale = Locale.KOREA;
            DateFormat format = new SimpleDateFormat("yyMMdd", locale);
            Date date = new Date();
            cancelReceipt.setTranDate(format.format(date));
            cancelReceipt.setTranDateWithTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", locale).format(date));
            Receipt copied = copyReceiptFields(this.receipt, cancelReceipt);
            if (this.realm.getVersion() > 0L) {
                copied.setCustomerUuid(this.customerUuid);
            }
            this.receipt.setCancelYn(true);
            this.realm.copyToRealm(copied);
            this.realm.commitTransaction();
            // A short toast confirms the cancel, then the screen reopens on the new cancel receipt
            // with isPayComplete and payInstant 1.
            Toast.makeText(this, "[취소성공] 현금영수증", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, AppToAppCancelReceiptActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.putExtra("receipt_id", copied.getReceiptId());
            intent.putExtra("payInstant", 1);
            intent.putExtra("isPayComplete", true);
            finish();
            startActivity(intent);
        } else {
            // The failure dialog prefixes the trimmed cash text with a cancel-failed label. Its
            // button closes the screen with RESULT_FIRST_USER through onCashCancelErrorClick.
            DialogUtils.showDialogIfNotShowing(this, "취소 실패 : " + this.bluetoothService.getCashText().trim(),
                    getString(R.string.ok), view -> onCashCancelErrorClick(view), false).show();
        }
    }

    /**
     * Cancels a cash receipt without reading a card. It sends isMutual true, empty card data, and
     * the receipt's stored identity number, approval number and date. startCashCancel posts this
     * call so it runs after startCancelFlow returns.
     */
    private void requestCashCancel() {
        boolean personal = this.receipt.getReceiptType() == 1 || this.receipt.getReceiptType() == 2;
        DebugLog.debug("receipt amount =>" + this.receipt.getAmount());
        DebugLog.debug("receipt card no => " + this.receipt.getCardNo());
        this.connector.setResultCallback((success, result) -> onCashCancelResult(success, result));
        this.connector.requestCashReceiptCancel(true, "", personal, this.receipt.getCardNo(), this.receipt.getAmount(),
                this.receipt.getTax(), this.receipt.getService(), this.receipt.getApprovalNo(), this.receipt.getTranDate(), "1");
    }

    /**
     * findViewById returns null when the layout lacks tv_battery, and the update is skipped in
     * that case. Errors from setBatteryLevel are printed and ignored.
     */
    private void updateDeviceStatus(String status) {
        TextView view = this.batteryText;
        if (view != null) {
            try {
                setBatteryLevel(view, status);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Button of the reader-needed dialog in startReceiptCancel. It asks the connector to connect;
     * the user must then press cancel again.
     */
    private void onReconnectClick(View view) {
        DialogUtils.dismissDialog();
        this.connector.ensureConnected();
    }

    private void onExitClick(View view) {
        DialogUtils.dismissDialog();
        finish();
    }

    /**
     * Starts a card read only if the reader is connected when this posted call runs. Otherwise
     * nothing is requested.
     */
    private void requestPayment() {
        if (this.connector.isDeviceConnected()) {
            this.connector.requestCardRead(this.receipt.getAmount(), this.receipt.getTax(), 0);
        }
    }

    /**
     * Continues a cancel that startReceiptCancel posted, by trade type. A credit card approval
     * goes straight to a card read or through the sign pad first. A cash receipt approval with a
     * masked number reads the card again, while one with a full stored number is cancelled from
     * stored data. Membership and point approvals ask which input device to use, and any other
     * trade type does nothing.
     */
    private void startCancelFlow() {
        DebugLog.debug(this.receipt.getPaymentType());
        if (this.receipt.getTradeType().equals("신용카드 승인")) {
            // The total leaves out the service charge, and the no-signature rule below compares
            // this sum. For example, 45455 plus 4545 equals 50000, which still skips the signature
            // when the store allows it.
            int total = this.receipt.getAmount() + this.receipt.getTax();
            // The store record is found through the Item with sequenceNo 1, whose quantity holds
            // the company_no. A missing Item or Company throws here.
            Item user = this.realm.where(Item.class).equalTo("sequenceNo", 1).findFirst();
            Company company = this.realm.where(Company.class).equalTo("company_no", user.getQuantity()).findFirst();
            this.isCancelling = true;
            DialogUtils.dismissDialog();
            // 서명 생략 설정이면서 5만원 이하인 경우 서명 없이 바로 취소
            if (company.isNosignUse() && 50000 >= total) {
                if (this.connector.isDeviceConnected()) {
                    this.connector.requestCardRead(this.receipt.getAmount(), this.receipt.getTax(), 0);
                }
            } else {
                Intent intent = new Intent(this, SignPadActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.putExtra("bizName", company.getBizName());
                intent.putExtra("money", total);
                intent.putExtra("text", "카드결제를 취소하시겠습니까?");
                this.signPadLauncher.launch(intent);
            }
        } else if (this.receipt.getTradeType().equals("현금영수증 승인")) {
            // A number ending in four asterisks is not used as the identity. Instead the connector
            // connects and requestPayment is posted to run after this method; the reader's answer
            // then reaches requestCancelApproval through the callback from setupCardReader.
            if (this.receipt.getCardNo().endsWith("****")) {
                this.isCancelling = true;
                DebugLog.debug("Post Execute");
                this.connector.ensureConnected();
                new Handler().post(() -> requestPayment());
            } else {
                DebugLog.debug("Receipt cancel");
                startCashCancel();
            }
            DialogUtils.dismissDialog();
        } else if (this.receipt.getTradeType().equals("멤버십 사용 승인")
                || this.receipt.getTradeType().equals("멤버십 적립 승인")
                || this.receipt.getTradeType().equals("포인트 사용 승인")
                || this.receipt.getTradeType().equals("포인트 적립 승인")) {
            // Membership and point cancels leave this flow here. The chosen input device decides
            // between a reader read and a QR scan.
            showInputDeviceDialog();
        }
    }

    /**
     * Button of the -46 dialog in handleReaderError. It closes the dialog and sends system info to
     * the reader.
     */
    private void onTerminalMismatchClick(View view) {
        DialogUtils.dismissDialog();
        this.connector.sendSystemInfo();
    }

    /**
     * Button of the -5 dialog. It opens IntegrityActivity and closes this screen.
     */
    private void openIntegrityScreen(View view) {
        Intent intent = new Intent(this, IntegrityActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
        finish();
    }

    private static void dismissReaderError(View view) {
        DialogUtils.dismissDialog();
    }

    private void onBarcodeResult(String barcode) {
        requestSimplePayCancel(barcode);
    }

    /**
     * The printer picker returns RESULT_OK after a choice, and printReceipt then runs its routing
     * again from the start.
     */
    private void onDeviceListResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == -1) {
            printReceipt();
        }
    }

    private static void dismissPrintComplete(View view) {
        DialogUtils.dismissDialog();
    }

    /**
     * Prints on the reader-attached printer, used when device_name contains BTPR. Text from
     * buildReceiptText goes first, then the signature bitmap under a heading when the signature
     * row is visible; errors in the signature part are logged and printing continues. Blank lines,
     * a feed and the special command end the job before the loading dialog gives way to a
     * completion dialog.
     */
    private void printReceiptToDevice() {
        new BluetoothLink(this);
        ReceiptPrinter receiptPrinter = new ReceiptPrinter(this);
        receiptPrinter.printText((byte) 48, (byte) 0, (byte) 48, 0, buildReceiptText(), false);
        receiptPrinter.feedLines(1);
        if (this.signLayout.getVisibility() == View.VISIBLE) {
            try {
                Bitmap decodeFile = BitmapFactory.decodeFile(this.receipt.getSignPath());
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                decodeFile.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                // The image printed is the .bmp whose path replaces "jpeg" with "bmp" in the
                // stored signature path, the same naming the sign-pad handler and shareReceiptData
                // use when they write it.
                File file = new File(this.receipt.getSignPath().replace("jpeg", "bmp"));
                receiptPrinter.printText((byte) 48, (byte) 0, (byte) 48, 0, "서명\n", false);
                receiptPrinter.printImage(file, (byte) 49, 51, true);
                receiptPrinter.feedLines(1);
            } catch (Exception e) {
                Logger2.error(e);
                FileLogger.log("", e.getLocalizedMessage());
            }
        }
        receiptPrinter.printText((byte) 48, (byte) 0, (byte) 48, 0, "\n\n\n", false);
        receiptPrinter.feedLines(1);
        receiptPrinter.sendSpecialCommand();
        LoadingDialog.cancelTopDialog();
        DialogUtils.showBlockingDialog(this, "영수증 출력이 완료되었습니다.", view -> dismissPrintComplete(view));
    }

    private static void dismissPosPrintComplete(View view) {
        DialogUtils.dismissDialog();
    }

    private static void dismissPrintError(View view) {
        DialogUtils.dismissDialog();
    }

    /**
     * Prints through JavaPOS on the entry that configurePrinter registered. It opens, claims and
     * enables the device, prints rows mirroring the screen, then releases and closes it. The row
     * and separator helpers catch their own JposException, so only failures in open, claim,
     * enable, the title, the signature or the trailing lines reach the failure dialog. Unlike
     * buildReceiptText, it prints the tax-free row and leaves out the merchant number.
     */
    private void printReceiptPos(String logicalName) {
        try {
            this.posPrinter.open(logicalName);
            this.posPrinter.claim(0);
            this.posPrinter.setDeviceEnabled(true);
            this.posPrinter.printNormal(2, this.titleText.getText().toString() + "\n");
            printSeparatorLine();
            printReceiptRow(this.cardKindLabel.getText().toString(), this.cardKindText.getText().toString());
            if (this.installmentLayout.getVisibility() == View.VISIBLE) {
                printReceiptRow("할부", this.installmentText.getText().toString());
            }
            printReceiptRow(this.cardNoLabel.getText().toString(), this.cardNoText.getText().toString());
            printReceiptRow("거래일시", this.tranDateText.getText().toString());
            printSeparatorLine();
            printReceiptRow("금액", this.amountText.getText().toString());
            if (this.vatLayout.getVisibility() == View.VISIBLE) {
                printReceiptRow("부가세", this.vatText.getText().toString());
            }
            if (this.serviceLayout.getVisibility() == View.VISIBLE) {
                printReceiptRow("봉사료", this.serviceText.getText().toString());
            }
            if (this.taxFreeLayout.getVisibility() == View.VISIBLE) {
                printReceiptRow("면세금액", this.taxFreeText.getText().toString());
            }
            if (this.totalLayout.getVisibility() == View.VISIBLE) {
                printReceiptRow("합계", this.totalText.getText().toString());
            }
            if (this.pointLayout.getVisibility() == View.VISIBLE) {
                printReceiptRow("발생/가용/누적", this.pointText.getText().toString());
            }
            if (this.balanceLayout.getVisibility() == View.VISIBLE) {
                printReceiptRow("카드잔액", this.balanceText.getText().toString());
            }
            printSeparatorLine();
            printReceiptRow("승인번호", this.approvalNo);
            if (this.acquirerLayout.getVisibility() == View.VISIBLE) {
                printReceiptRow("매입사명", this.acquirerText.getText().toString());
            }
            printReceiptRow("사업자 번호", this.bizNoText.getText().toString());
            printReceiptRow("대표자명", this.ownerNameText.getText().toString());
            printReceiptRow("전화번호", this.telNoText.getText().toString());
            printReceiptRow("가맹점명", this.bizNameText.getText().toString());
            printReceiptRow("주소  ", this.addressText.getText().toString());
            printSeparatorLine();
            if (this.signLayout.getVisibility() == View.VISIBLE) {
                this.posPrinter.printNormal(2, "서명\n");
                // The first printBitmap argument is an int built from four bytes in ByteBuffer's
                // default big-endian order. The bitmap is the decoded stored signature, printed at
                // the printer's receipt line width.
                ByteBuffer allocate = ByteBuffer.allocate(4);
                allocate.put((byte) 2);
                allocate.put((byte) 50);
                allocate.put((byte) 0);
                allocate.put((byte) 0);
                Bitmap bitmap = BitmapFactory.decodeFile(this.receipt.getSignPath());
                this.posPrinter.printBitmap(allocate.getInt(0), bitmap, this.posPrinter.getRecLineWidth(), -1);
            }
            this.posPrinter.printNormal(2, "\n\n\n\n");
            this.posPrinter.release();
            this.posPrinter.close();
            LoadingDialog.cancelTopDialog();
            DialogUtils.showBlockingDialog(this, "영수증 출력이 완료되었습니다.", view -> dismissPosPrintComplete(view));
        } catch (JposException e) {
            Logger2.error(e);
            LoadingDialog.cancelTopDialog();
            DialogUtils.showBlockingDialog(this, "영수증 출력 실패하였습니다.\n프린트 전원을 확인해 주세요.",
                    view -> dismissPrintError(view));
        }
    }

    /**
     * Builds label/value lines for the packet printer, used when the reader's device type is 3000,
     * and sends them with the title and an optional signature image. A line labelled "-" marks a
     * separator and an empty pair gives the leading blank line; the address is split into a label
     * line and a value line.
     */
    private void shareReceiptData() {
        ArrayList arrayList = new ArrayList<>();
        arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine("", ""));
        arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine(this.cardKindLabel.getText().toString(), this.cardKindText.getText().toString()));
        if (this.installmentLayout.getVisibility() == View.VISIBLE) {
            arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine("할부", this.installmentText.getText().toString()));
        }
        arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine(this.cardNoLabel.getText().toString(), this.cardNoText.getText().toString()));
        arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine("거래일시", this.tranDateText.getText().toString()));
        arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine("-", ""));
        arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine("금액", this.amountText.getText().toString()));
        if (this.vatLayout.getVisibility() == View.VISIBLE) {
            arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine("부가세", this.vatText.getText().toString()));
        }
        if (this.serviceLayout.getVisibility() == View.VISIBLE) {
            arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine("봉사료", this.serviceText.getText().toString()));
        }
        if (this.totalLayout.getVisibility() == View.VISIBLE) {
            arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine("합계", this.totalText.getText().toString()));
        }
        if (this.pointLayout.getVisibility() == View.VISIBLE) {
            arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine("발생/가용/누적", this.pointText.getText().toString()));
        }
        if (this.balanceLayout.getVisibility() == View.VISIBLE) {
            arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine("카드잔액", this.balanceText.getText().toString()));
        }
        arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine("-", ""));
        arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine("승인번호", this.approvalNo));
        if (this.acquirerLayout.getVisibility() == View.VISIBLE) {
            arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine("매입사명", this.acquirerText.getText().toString()));
        }
        arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine("사업자 번호", this.bizNoText.getText().toString()));
        arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine("대표자명", this.ownerNameText.getText().toString()));
        arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine("전화번호", this.telNoText.getText().toString()));
        arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine("가맹점명", this.bizNameText.getText().toString()));
        arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine("가맹점번호", this.merchantNoText.getText().toString()));
        arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine("주소", ""));
        arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine("", this.addressText.getText().toString()));
        arrayList.add(BluetoothPrinterManager.PrintLineFactory.createLine("-", ""));
        String currentSignPath = this.receipt.getSignPath();
        byte[] bArr = null;
        // When a signature path is stored, the signature is scaled to 128 by 64, saved beside the
        // JPEG with a .bmp extension, and that file's bytes are sent. Any failure is logged, and
        // the packet then goes out with a null image.
        if (currentSignPath != null && !"".equals(this.receipt.getSignPath())) {
            try {
                String jpegPath = this.receipt.getSignPath();
                String replace = jpegPath.replace(".jpeg", ".bmp");
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inDither = false;
                options.inSampleSize = 1;
                options.inScaled = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                AppUtils.saveBitmapAsImage(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(jpegPath, options), 128, 64, true), replace);
                bArr = FileUtil.readBytes(new File(replace));
                Logger2.info("imageByte size : " + bArr.length);
            } catch (Exception e) {
                Logger2.error(e);
            }
        }
        // The lines, the image bytes and a ReceiptPrintCallback built with this activity go to the
        // shared BluetoothPrinterManager; that callback handles completion.
        BluetoothPrinterManager.getInstance(getApplicationContext())
                .sendPacket(this.titleText.getText().toString(), arrayList, bArr, new AppToAppCancelReceiptActivity$ReceiptPrintCallback(this));
    }

    private void onReaderMissingClose(View view) {
        DialogUtils.dismissDialog();
        finish();
    }

    /**
     * Item 0 reads the card with the reader; any other item opens QrcodeScanActivity through
     * readerLauncher. Both intents carry the receipt's card kind with a cancel suffix, plus its
     * date, approval number, amount and id.
     */
    private void onInputDeviceSelected(DialogInterface dialogInterface, int which) {
        Class<?> target = which == 0 ? CardReadingActivity.class : QrcodeScanActivity.class;
        Intent intent = new Intent(this, target);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        String type = this.receipt.getCardKind() + " 취소";
        intent.putExtra("type", type);
        intent.putExtra("tranDate", this.receipt.getTranDate());
        intent.putExtra("approvalNo", this.receipt.getApprovalNo());
        intent.putExtra("money", this.receipt.getAmount());
        intent.putExtra("receiptId", this.receipt.getReceiptId());
        // With the reader already connected, a read starts at once with payCard(100, 0, 0).
        // Otherwise a connection is requested, a blocking dialog shows if that call returns false,
        // and reconnecting becomes true. No read is started here in that case; CancelCardCallback
        // receives the reconnecting flag along with the intent and type.
        if (which == 0) {
            boolean reconnecting;
            if (this.connector.isDeviceConnected()) {
                reconnecting = false;
            } else {
                if (!this.connector.ensureConnected()) {
                    DialogUtils.showBlockingDialog(this,
                            "리더기가 연결되어있지 않습니다. \n 설정에서 블루투스를 연결해 주세요.",
                            view -> onReaderMissingClose(view));
                }
                reconnecting = true;
            }
            CardReaderManager manager = this.connector;
            Handler handler = new Handler();
            this.connector.setUiCallback(new AppToAppCancelReceiptActivity$CancelCardCallback(this, handler, intent, manager, type, reconnecting));
            // 이미 연결된 경우 바로 카드 읽기 요청
            if (!reconnecting) {
                this.connector.payCard(100, 0, 0);
            }
        } else {
            this.readerLauncher.launch(intent);
        }
    }

    /**
     * Print button handler. Confirming calls onPrintConfirm, which closes the dialog and runs
     * printReceipt.
     */
    private void confirmPrintReceipt(View view) {
        DialogUtils.showCancelConfirmDialog(this, "영수증을 출력하시겠습니까?", view1 -> onPrintConfirm(view1), true);
    }

    private void onRegenFailedClose(View view) {
        DialogUtils.dismissDialog();
        finish();
    }

    private void onCancelTypeErrorClose(View view) {
        DialogUtils.dismissDialog();
        finish();
    }

    private void onRequestIdErrorClose(View view) {
        DialogUtils.dismissDialog();
        finish();
    }

    private void onCancelConfirmed(View view) {
        startReceiptCancel();
    }

    /**
     * Cancel button handler. Confirming calls startReceiptCancel.
     */
    private void confirmCancelPayment(View view) {
        DialogUtils.showCancelConfirmDialog(this, "결제를 취소하시겠습니까?", view1 -> onCancelConfirmed(view1), false);
    }

    /**
     * Shares a screenshot of the receipt layout. On API 29 and later, the bitmap is saved through
     * FormatUtil.saveToGallery under a title built from the business name and transaction date and
     * time, and the returned Uri is shared. On older releases it is written as a JPEG into the
     * app's external Pictures folder, registered with MediaStore and shared through FileProvider.
     */
    private void shareReceiptImage(View view) {
        DebugLog.debug("sendBtn Clicked");
        Bitmap bitmap = AppUtils.captureView(this.receiptLayout);
        if (Build.VERSION.SDK_INT >= 29) {
            String title = String.format("%s %s", this.receipt.getBizName(), this.receipt.getTranDateWithTime());
            Uri uri = FormatUtil.saveToGallery(this, "/receipt_" + title + ".jpg", title, bitmap);
            Intent intent = new Intent("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.SUBJECT", "영수증 공유하기");
            intent.putExtra("android.intent.extra.STREAM", uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/jpeg");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent.createChooser(intent, "영수증 보내기").addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "영수증 보내기"));
        } else {
            File file;
            try {
                Bitmap scaleBitmap = BmpWriter.scaleBitmap(bitmap);
                String storagePath = "";
                try {
                    if (getExternalFilesDir(Environment.DIRECTORY_PICTURES) != null) {
                        File externalFilesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        Objects.requireNonNull(externalFilesDir, Environment.getExternalStorageDirectory().getAbsolutePath());
                        storagePath = externalFilesDir.getAbsolutePath();
                    }
                } catch (Exception e) {
                    storagePath = e.getLocalizedMessage();
                    e.printStackTrace();
                }
                // The file name carries a yyyy-MM-dd_HH:mm:ss timestamp in the Korean locale, so
                // shares made in different seconds get separate files.
                String fileName = "/receipt_" + new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.KOREA).format(new Date()) + ".jpg";
                FileOutputStream fileOutputStream = new FileOutputStream(storagePath + fileName);
                scaleBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                file = new File(storagePath + fileName);
                Logger2.info("[image] storagePath  : %s", storagePath);
                Logger2.info("[image] filename : %s", fileName);
                Logger2.info("[image] file.getAbsolutePath() : %s", file.getAbsolutePath());
                ContentValues contentValues = new ContentValues();
                contentValues.put("_display_name", fileName);
                contentValues.put("mime_type", "image/*");
                contentValues.put("_data", file.getAbsolutePath());
                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            } catch (Exception e) {
                Logger2.error(e);
                Toast.makeText(this, "영수증 이미지 생성에 실패하였습니다.", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // The app's FileProvider authority exposes the file, and
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read it. If the chooser
                // cannot start, only a toast is shown.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.SUBJECT", "영수증 공유하기");
                intent.putExtra("android.intent.extra.STREAM",
                        FileProvider.getUriForFile(getApplicationContext(), "kr.co.welbenia.andagent.fileprovider", file));
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/jpeg");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(Intent.createChooser(intent, "영수증 보내기"));
            } catch (Exception e) {
                Logger2.error(e);
                Toast.makeText(this, "영수증 공유를 위한 공유앱 호출에 실패하였습니다. ", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onPrintConfirm(View view) {
        DialogUtils.dismissDialog();
        printReceipt();
    }

    private void finishWithCardCancelError() {
        DialogUtils.dismissDialog();
        setResult(1);
        finish();
    }

    private void onCardCancelErrorClick(View view) {
        new Handler().post(() -> finishWithCardCancelError());
    }

    /**
     * A RESULT_OK from the reader or QR screen ends this screen with RESULT_OK and an empty
     * intent. Any other result leaves it open.
     */
    private void onReaderResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == -1) {
            setResult(-1, new Intent());
            finish();
        }
    }

    /**
     * Only the returned data is checked, not the result code, and a scan with no data does
     * nothing. The barcode reaches requestSimplePayCancel 300 ms later on the current looper.
     */
    private void onBarcodeScanResult(ActivityResult activityResult) {
        if (activityResult.getData() != null) {
            String stringExtra = activityResult.getData().getStringExtra("barcodeOtc");
            new Handler().postDelayed(() -> onBarcodeResult(stringExtra), 300L);
        }
    }

    /**
     * Handles the reader's answer to a credit card cancel from requestCancelApproval. The result
     * replaces bluetoothService, and the progress dialog closes before anything else.
     */
    private void onCardCancelResult(boolean success, ReceiptText result) {
        this.bluetoothService.clear();
        this.bluetoothService = result;
        DialogHelper.dismissDialog();
        // The calling app is notified before success is checked, so a failed card cancel is
        // reported too. onCashCancelResult, by contrast, reports only success.
        if (this.isAppToApp) {
            ResultBroadcaster.broadcastResult(this.paymentData, getApplicationContext(),
                    ResultBroadcaster.buildCardResult(this.customerUuid, this.bluetoothService));
        }
        if (success) {
            this.realm.beginTransaction();
            Receipt cancelReceipt = new Receipt();
            cancelReceipt.setReceiptId(getReceiptId() + 1);
            cancelReceipt.setTradeType("신용카드 취소");
            Locale locale = Locale.KOREA;
            DateFormat format = new SimpleDateFormat("yyMMdd", locale);
            Date date = new Date();
            cancelReceipt.setTranDate(format.format(date));
            cancelReceipt.setTranDateWithTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", locale).format(date));
            Receipt copied = copyReceiptFields(this.receipt, cancelReceipt);
            if (this.realm.getVersion() > 0L) {
                copied.setCustomerUuid(this.customerUuid);
                copied.setPaymentTypeText(this.receipt.paymentTypeOrNone());
            }
            this.receipt.setCancelYn(true);
            // A signature from this session overrides the path copied from the original. With
            // none, the original's signPath stays on the cancel receipt.
            String currentSignPath = this.signPath;
            if (currentSignPath != null && currentSignPath.length() > 0) {
                copied.setSignPath(this.signPath);
            }
            this.realm.copyToRealm(copied);
            this.realm.commitTransaction();
            // This instance finishes and a fresh one opens on the cancel receipt in its completed,
            // non-cancellable form.
            Intent intent = new Intent(this, AppToAppCancelReceiptActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.putExtra("receipt_id", copied.getReceiptId());
            intent.putExtra("payInstant", 1);
            intent.putExtra("isPayComplete", true);
            finish();
            startActivity(intent);
        } else {
            // On failure, the trimmed cash text is shown. The dialog button closes the screen with
            // RESULT_FIRST_USER through onCardCancelErrorClick.
            DialogUtils.showDialogIfNotShowing(this, this.bluetoothService.getCashText().trim(), getString(R.string.ok),
                    view -> onCardCancelErrorClick(view), false).show();
        }
    }

    private void onCashApprovalCancelErrorClose(View view) {
        DialogUtils.dismissDialog();
        setResult(1);
        finish();
    }

    /**
     * Handles the reader's answer to a cash receipt cancel that used read card data. Like the card
     * handler, it broadcasts to a calling app before checking success, using the same receipt-type
     * mapping as onCashCancelResult.
     */
    private void onCashApprovalCancelResult(boolean success, ReceiptText result) {
        this.bluetoothService.clear();
        this.bluetoothService = result;
        if (this.isAppToApp) {
            String kind;
            String identify;
            if (this.receipt.getReceiptType() == 1) {
                kind = " 소득공제(개인)";
                identify = "1";
            } else if (this.receipt.getReceiptType() == 2) {
                kind = "자진발급";
                identify = "3";
            } else if (this.receipt.getReceiptType() == 3) {
                kind = "지출증빙(사업자)";
                identify = "2";
            } else {
                kind = "";
                identify = "";
            }
            ResultBroadcaster.broadcastResult(this.paymentData, getApplicationContext(),
                    ResultBroadcaster.buildFullResult(this.customerUuid, this.maskedIdentity, kind, identify, this.bluetoothService));
        }
        if (success) {
            this.realm.beginTransaction();
            Receipt cancelReceipt = new Receipt();
            cancelReceipt.setReceiptId(getReceiptId() + 1);
            cancelReceipt.setTradeType("현금영수증 취소");
            Locale locale = Locale.KOREA;
            DateFormat format = new SimpleDateFormat("yyMMdd", locale);
            Date date = new Date();
            cancelReceipt.setTranDate(format.format(date));
            cancelReceipt.setTranDateWithTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", locale).format(date));
            Receipt copied = copyReceiptFields(this.receipt, cancelReceipt);
            // Here the original is flagged before the schema-version check, but still inside the
            // open transaction. This handler also copies the payment type text, which
            // onCashCancelResult does not.
            this.receipt.setCancelYn(true);
            if (this.realm.getVersion() > 0L) {
                copied.setCustomerUuid(this.customerUuid);
                copied.setPaymentTypeText(this.receipt.paymentTypeOrNone());
            }
            this.realm.copyToRealm(copied);
            this.realm.commitTransaction();
            Intent intent = new Intent(this, AppToAppCancelReceiptActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.putExtra("receipt_id", copied.getReceiptId());
            intent.putExtra("payInstant", 1);
            intent.putExtra("isPayComplete", true);
            finish();
            startActivity(intent);
        } else {
            DialogUtils.showDialogIfNotShowing(this, this.bluetoothService.getCashText().trim(), getString(R.string.ok),
                    view -> onCashApprovalCancelErrorClose(view), false).show();
        }
    }

    /**
     * Runs printReceiptToDevice 2000 ms later on the current looper. The loading dialog shown by
     * printReceipt stays up until then.
     */
    private void schedulePrintToDevice() {
        new Handler().postDelayed(() -> printReceiptToDevice(), 2000L);
    }

    /**
     * Registers the chosen Bluetooth printer in the JavaPOS config and schedules printing. If the
     * config file cannot be opened, a new one is created. Old entries are then removed so only the
     * entry added next remains; errors in each step are logged without stopping the next.
     */
    private void configurePrinter(String logicalName, String address) {
        BXLConfigLoader loader = this.configLoader = new BXLConfigLoader(this);
        try {
            loader.openFile();
        } catch (Exception e) {
            Logger2.error(e);
            this.configLoader.newFile();
        }
        this.posPrinter = new POSPrinter(this);
        try {
            for (JposEntry jposEntry : this.configLoader.getEntries()) {
                this.configLoader.removeEntry(jposEntry.getLogicalName());
            }
        } catch (Exception e) {
            Logger2.error(e);
        }
        try {
            // The entry's logical name comes from the printer_logical preference and its address
            // from printer_address. printReceiptPos opens the printer by that same logical name.
            this.configLoader.addEntry(logicalName, 2, logicalName, 0, address);
            this.configLoader.saveFile();
        } catch (Exception e) {
            Logger2.error(e);
        }
        // Printing runs 1000 ms later on the current looper, on the freshly created POSPrinter.
        new Handler().postDelayed(() -> printReceiptPos(logicalName), 1000L);
    }

    /**
     * Runs shareReceiptData 2000 ms later on the current looper, after printReceipt has shown its
     * loading dialog.
     */
    private void scheduleShareReceiptData() {
        new Handler().postDelayed(() -> shareReceiptData(), 2000L);
    }

    /**
     * Right-aligns the value so the line fills 32 columns, counting each OTHER_LETTER character,
     * such as Hangul, as two columns. Example: label "금액" costs 4, leaving 28; value "10,000 원"
     * has one Hangul character, leaving 27, so the format becomes "%s%27s\n". A line whose width
     * comes out below the value's length is not padded at all.
     */
    private String formatReceiptLine(String label, String value) {
        int totalWidth = 32;
        // 한글 등 2바이트 문자 너비 보정
        for (int idx = 0; idx < label.length(); idx++) {
            if (Character.getType(label.charAt(idx)) == Character.OTHER_LETTER) {
                totalWidth -= 2;
            } else {
                totalWidth--;
            }
        }
        for (int idx = 0; idx < value.length(); idx++) {
            if (Character.getType(value.charAt(idx)) == Character.OTHER_LETTER) {
                totalWidth--;
            }
        }
        return String.format("%s%" + totalWidth + "s\n", label, value);
    }

    /**
     * Sends a simple-pay cancel with the scanned barcode and the stored amounts. The total here
     * includes the service charge, unlike the sign-pad threshold in startReceiptCancel. The
     * isZeroPay flag is true only for ZERO_PAY receipts. The pending key path set by the sign-pad
     * handler goes along, and the answer reaches simplePayCallback.
     */
    private void requestSimplePayCancel(String barcode) {
        Logger2.info("requestCancelSimplePay : %s", barcode);
        int installment = !this.receipt.getInstallment().equals("일시불")
                ? Integer.parseInt(this.receipt.getInstallment().substring(0, 2).trim()) : 0;
        int total = this.receipt.getAmount() + this.receipt.getTax() + this.receipt.getService();
        boolean equalsIgnoreCase = DeviceType.ZERO_PAY.getCode().equalsIgnoreCase(this.receipt.paymentTypeOrNone());
        Logger2.warn("제로페이 취소 여부 :%s", equalsIgnoreCase);
        // For AliPay and WeChat Pay receipts, the scanned barcode is sent in the approval-number
        // position and the stored card number in the barcode position. All other types send the
        // barcode as the barcode and the stored approval number.
        if (!DeviceType.ALI_PAY.getCode().equals(this.receipt.paymentTypeOrNone())
                && !DeviceType.WE_CHAT_PAY.getCode().equals(this.receipt.paymentTypeOrNone())) {
            SimplePayRequests.requestCancel(this, equalsIgnoreCase, this.receipt.getCatId(), barcode, installment, total,
                    this.receipt.getTax(), this.receipt.getService(), this.receipt.getApprovalNo(), this.receipt.getTranDate(),
                    this.connector.getPendingKeyPath(), this.simplePayCallback);
        } else {
            SimplePayRequests.requestCancel(this, equalsIgnoreCase, this.receipt.getCatId(), this.receipt.getCardNo(), installment,
                    total, this.receipt.getTax(), this.receipt.getService(), barcode, this.receipt.getTranDate(),
                    this.connector.getPendingKeyPath(), this.simplePayCallback);
        }
    }

    /**
     * A 32-dash line, matching the 32-column width used by formatReceiptLine.
     */
    private String receiptSeparator() {
        return "--------------------------------\n";
    }

    /**
     * Battery status is shown only when the saved device_name contains BTPR or BTR2000 and the
     * reader is connected. Other names hide the view. The level arrives asynchronously through
     * updateDeviceStatus.
     */
    private void updateDeviceStatusView() {
        if (!PrefsUtils.getString2(getApplicationContext(), "device_name", "").contains("BTPR")
                && !PrefsUtils.getString2(getApplicationContext(), "device_name", "").contains("BTR2000")) {
            this.batteryText.setVisibility(View.GONE);
        } else if (this.connector.isDeviceConnected()) {
            this.batteryText.setVisibility(View.VISIBLE);
            this.connector.requestBatteryLevel(status -> updateDeviceStatus(status));
        }
    }

    /**
     * In app-to-app mode a missing RECEIVE_PAYMENT_DATA bundle finishes the activity, and onCreate
     * stops right after because isFinishing is true. isPayComplete is read from getIntent(), not
     * from the intent argument.
     */
    private void readIntentExtras(Intent intent) {
        this.isAppToApp = intent.getBooleanExtra("isAppToApp", false);
        this.isPayComplete = getIntent().getBooleanExtra("isPayComplete", false);
        Logger2.info("isAppToApp : %s", this.isAppToApp);
        if (this.isAppToApp) {
            if ((this.paymentData = getIntent().getBundleExtra("RECEIVE_PAYMENT_DATA")) == null) {
                finish();
                return;
            }
            this.customerUuid = this.paymentData.getString("uuid", "");
        }
    }

    /**
     * Chooses a printer from saved preferences in this order. A connected reader whose name
     * contains BTPR prints on the reader, after that reader's address and name are saved as the
     * printer preferences. A connected reader of device type 3000 uses the packet printer. A saved
     * logical printer name containing SPP uses JavaPOS. Otherwise the device list opens so a
     * printer can be picked, and onDeviceListResult calls this method again.
     */
    private void printReceipt() {
        String deviceName = PrefsUtils.getString2(getApplicationContext(), "device_name", "");
        String printerLogical = PrefsUtils.getString2(getApplicationContext(), "printer_logical", "");
        String printerAddress = PrefsUtils.getString2(getApplicationContext(), "printer_address", "");
        if (deviceName.contains("BTPR") && this.connector.isDeviceConnected()) {
            LoadingDialog.showReplacing(this, "영수증 출력중...");
            PrefsUtils.putString2(getApplicationContext(), "printer_address",
                    PrefsUtils.getString2(getApplicationContext(), "device_address", ""));
            PrefsUtils.putString2(getApplicationContext(), "printer_logical", deviceName);
            schedulePrintToDevice();
        } else if (this.connector.getDeviceType() == 3000 && this.connector.isDeviceConnected()) {
            LoadingDialog.showReplacing(this, "영수증 출력중...");
            scheduleShareReceiptData();
        } else if (printerLogical.contains("SPP")) {
            LoadingDialog.showReplacing(this, "영수증 출력중...");
            configurePrinter(printerLogical, printerAddress);
        } else {
            Intent intent = new Intent(this, DeviceListActivity.class);
            intent.putExtra("printer", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            this.deviceListLauncher.launch(intent);
        }
    }

    /**
     * Resolves which Receipt to show and fills every view from it. In app-to-app mode before
     * completion, the receipt is searched by the caller's approval number and date, and rebuilt
     * from the bundle when it is missing or its amount differs. A receipt_id from the intent then
     * overrides that choice. Finally the trade type decides titles, labels, signs and row
     * visibility, and the buttons get their listeners even when no receipt was found.
     */
    private void loadReceiptData() {
        if (this.isAppToApp && !this.isPayComplete) {
            // Every bundle entry is written to the debug log before the lookup.
            for (String key : this.paymentData.keySet()) {
                DebugLog.debug(String.format("BUNDLE_DATA %s : %s", key, String.valueOf(this.paymentData.get(key))));
            }
            try {
                String requestApprovalNo = this.paymentData.getString("approvalNo", "");
                String approvalDate = this.paymentData.getString("approvalDate", "");
                String bizNo = this.paymentData.getString("bizNo", "");
                String serialNo = this.paymentData.getString("serialNo", "");
                String downPasswordNo = this.paymentData.getString("downPasswordNo", "");
                int amount = this.paymentData.getInt("amount", 0);
                this.paymentData.getString("uuid", "");
                DebugLog.debug("@@@@@@@@@@@@@@@ 취소 영수증 조회  : " + requestApprovalNo + "//" + approvalDate
                        + " @@@@@@@@@@@@@@@@@@@@@@");
                // 카드 승인번호는 8자리로 0 채움
                if (requestApprovalNo.length() != 8 && this.paymentData.getString("type", "").equals("card")) {
                    int length = 8 - requestApprovalNo.length();
                    for (int j = 0; j < length; j++) {
                        requestApprovalNo = "0" + requestApprovalNo;
                    }
                }
                // An eight-digit yyyyMMdd date is reformatted to yyMMdd, the form this class
                // stores as tranDate. A parse failure is logged and the date is used unchanged.
                if (approvalDate.length() == 8) {
                    try {
                        Locale locale = Locale.KOREA;
                        DateFormat format = new SimpleDateFormat("yyMMdd", locale);
                        approvalDate = format.format(new SimpleDateFormat("yyyyMMdd", locale).parse(approvalDate));
                    } catch (Exception e) {
                        Logger2.error(e);
                    }
                }
                // The first lookup matches approval number and a tran_date containing the date. If
                // it finds nothing, a store matching bizNo, serialNum and downloadPw narrows the
                // next search by its cat_id; without such a store, the search uses bizNo, approval
                // number and date.
                if ((this.receipt = this.realm.where(Receipt.class).equalTo("approval_no", requestApprovalNo)
                        .contains("tran_date", approvalDate).findFirst()) == null) {
                    Company company = this.realm.where(Company.class).equalTo("bizNo", bizNo).equalTo("serialNum", serialNo)
                            .equalTo("downloadPw", downPasswordNo).findFirst();
                    if (company != null) {
                        this.receipt = this.realm.where(Receipt.class).equalTo("biz_no", bizNo).equalTo("cat_id", company.getCatId())
                                .equalTo("approval_no", requestApprovalNo).contains("tran_date", approvalDate).findFirst();
                    } else {
                        this.receipt = this.realm.where(Receipt.class).equalTo("biz_no", bizNo).equalTo("approval_no", requestApprovalNo)
                                .contains("tran_date", approvalDate).findFirst();
                    }
                }
                Receipt found = this.receipt;
                // A receipt is rebuilt when none was found, or when the caller sent a non-zero
                // amount that differs from the stored total. For example, a bundle amount of 11000
                // against a stored total of 10000 triggers a rebuild, while an amount of 0 skips
                // the comparison.
                if (found == null || (amount != 0 && found.getTotalAmount() != amount)) {
                    DebugLog.debug("@@@@@@@@@@@@@@@ 영수증 재생성 진입 @@@@@@@@@@@@@@@@@@@@@@");
                    if (!copyBundleToReceipt(this.paymentData)) {
                        DialogUtils.showBlockingDialog(this,
                                "앱에 저장되지 않은 거래건에 대한 취소요청입니다\ncancelType 인자가 제대로 설정되었는지 확인하세요.",
                                view -> onCancelTypeErrorClose(view));
                        return;
                    }
                    // After a rebuild, the exact approval number and date are queried again and
                    // the last match becomes the shown receipt. If that query is empty, any
                    // receipt found earlier stays in place.
                    RealmResults<Receipt> findAll = this.realm.where(Receipt.class).equalTo("approval_no", requestApprovalNo)
                            .equalTo("tran_date", approvalDate).findAll();
                    if (findAll != null && findAll.size() > 0) {
                        this.receipt = findAll.last();
                    }
                    if (this.receipt == null) {
                        DialogUtils.showBlockingDialog(this,
                                "앱에 저장되지 않은 거래건 요청에 대하여\n영수증 재생성에 실패하였습니다",
                                view -> onRegenFailedClose(view));
                        return;
                    }
                    DebugLog.debug("@@@@@@@@@@@@@@@ 영수증 재생성 성공 @@@@@@@@@@@@@@@@@@@@@@");
                }
            } catch (Exception e) {
                Logger2.error(e);
                DialogUtils.showBlockingDialog(this, "요청인자를 확인해주세요", view -> onRequestIdErrorClose(view));
            }
        }
        // After a completed cancel the receipt is always reloaded by receipt_id. Otherwise an
        // in-app launch with a positive receipt_id loads it directly; an app-to-app launch without
        // one keeps the receipt found above.
        if (this.isPayComplete) {
            if (this.payInstant == 1) {
                this.cancelButton.setVisibility(View.GONE);
            }
            this.receipt = this.realm.where(Receipt.class).equalTo("receipt_id", this.receipt_id).findFirst();
        } else if (this.receipt_id > 0) {
            this.receipt = this.realm.where(Receipt.class).equalTo("receipt_id", this.receipt_id).findFirst();
        }
        Receipt current = this.receipt;
        if (current != null) {
            try {
                // A card kind of the form acquirer/kind splits into both names, for example "A/B"
                // gives acquirer "A" and kind "B". Without a slash both names take the whole
                // value. A null value throws, and the catch sets both names from getCardKind.
                String[] parts = current.getCardKind().split("/");
                String first = this.acquirerName = parts[0];
                if (parts.length > 1) {
                    this.cardKindName = parts[1];
                } else {
                    this.cardKindName = first;
                }
            } catch (Exception e) {
                Logger2.error(e);
                this.acquirerName = this.receipt.getCardKind();
                this.cardKindName = this.receipt.getCardKind();
            }
            this.cardKindText.setText(this.cardKindName);
            this.installmentText.setText("일시불");
            // Cash identity numbers are masked: 11 characters keep the first three and last four,
            // so "abcdefghijk" shows as "abc****hijk". 10 characters keep the first three and last
            // four around three asterisks, so "abcdefghij" shows as "abc***ghij". Other lengths
            // show as stored.
            if (this.receipt.getTradeType().contains("현금")) {
                if (this.receipt.getCardNo().length() == 11) {
                    String masked = this.maskedIdentity = this.receipt.getCardNo().substring(0, 3) + "****" + this.receipt.getCardNo().substring(7);
                    this.cardNoText.setText(masked);
                } else if (this.receipt.getCardNo().length() == 10) {
                    String masked = this.maskedIdentity = this.receipt.getCardNo().substring(0, 3) + "***" + this.receipt.getCardNo().substring(6);
                    this.cardNoText.setText(masked);
                } else {
                    this.cardNoText.setText(this.receipt.getCardNo());
                }
            } else {
                this.cardNoText.setText(this.receipt.getCardNo());
            }
            this.tranDateText.setText(this.receipt.getTranDateWithTime());
            this.tranDate = this.receipt.getTranDate();
            this.approvalNo = this.receipt.getApprovalNo();
            // A stored signature path makes the signature row visible and loads the file through
            // Glide, sized to 800 by 500. The print builders check this row's visibility before
            // printing a signature.
            if (this.receipt.getSignPath() != null && this.receipt.getSignPath().length() != 0) {
                this.signLayout.setVisibility(View.VISIBLE);
                File file = new File(this.receipt.getSignPath());
                Glide.with(this).load(file).override(800, 500).into(this.signImage);
            }
            // The first trade-type switch sets title, first-column label and paymentType. Cash
            // receipt titles depend on receipt type 1, 2 or 3, and any other type keeps the
            // layout's title. Membership and point types hide the tax, service, total and
            // installment rows and show the point row.
            if (this.receipt.getTradeType().equals("현금영수증 승인")) {
                this.paymentType = "cash";
                if (this.receipt.getReceiptType() == 1) {
                    this.titleText.setText("현금(소비자) 승인");
                } else if (this.receipt.getReceiptType() == 2) {
                    this.titleText.setText("현금(자진발급) 승인");
                } else if (this.receipt.getReceiptType() == 3) {
                    this.titleText.setText("현금(지출증빙) 승인");
                }
                this.cardKindLabel.setText("거래종류");
                this.acquirerLayout.setVisibility(View.GONE);
            } else if (this.receipt.getTradeType().equals("현금영수증 취소")) {
                if (this.receipt.getReceiptType() == 1) {
                    this.titleText.setText("현금(소비자) 취소");
                } else if (this.receipt.getReceiptType() == 2) {
                    this.titleText.setText("현금(자진발급) 취소");
                } else if (this.receipt.getReceiptType() == 3) {
                    this.titleText.setText("현금(지출증빙) 취소");
                }
                this.cardKindLabel.setText("거래종류");
                this.acquirerLayout.setVisibility(View.GONE);
            } else if (this.receipt.getTradeType().equals("신용카드 승인") || this.receipt.getTradeType().equals("신용카드 취소")) {
                this.paymentType = "card";
                this.titleText.setText(this.receipt.getTradeType());
                this.cardKindLabel.setText("카드종류");
            } else if (this.receipt.getTradeType().equals("멤버십 적립 승인")
                    || this.receipt.getTradeType().equals("멤버십 사용 승인")
                    || this.receipt.getTradeType().equals("포인트 사용 승인")
                    || this.receipt.getTradeType().equals("포인트 적립 승인")
                    || this.receipt.getTradeType().equals("멤버십 사용 취소")
                    || this.receipt.getTradeType().equals("멤버십 적립 취소")
                    || this.receipt.getTradeType().equals("포인트 사용 취소")
                    || this.receipt.getTradeType().equals("포인트 적립 취소")) {
                this.paymentType = "point";
                this.titleText.setText(this.receipt.getTradeType());
                this.cardKindLabel.setText("거래종류");
                this.acquirerLayout.setVisibility(View.GONE);
                this.vatLayout.setVisibility(View.GONE);
                this.serviceLayout.setVisibility(View.GONE);
                this.totalLayout.setVisibility(View.GONE);
                this.installmentLayout.setVisibility(View.GONE);
                this.pointLayout.setVisibility(View.VISIBLE);
            }
            // The installment text is overwritten here with the stored value for every trade type,
            // replacing the lump-sum default set earlier.
            this.installmentText.setText(this.receipt.getInstallment());
            // A positive remaining balance shows the card balance row. A zero or negative balance
            // leaves that row as the layout defines it.
            if (this.receipt.getJanAmt() > 0) {
                this.balanceLayout.setVisibility(View.VISIBLE);
                this.balanceText.setText(String.format(Locale.KOREA, "%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getJanAmt()))));
            }
            // The second switch fills the amounts. The amount row shows amount minus tax-free, and
            // the total is amount plus tax plus service. Example: amount 10091, tax 909, service
            // 0, tax-free 1000 shows an amount of 9091 and a total of 11000. Approvals already
            // flagged as cancelled hide the cancel button and turn the approval number red.
            if (this.receipt.getTradeType().equals("신용카드 승인")) {
                TextView textView = this.amountText;
                Locale locale = Locale.KOREA;
                textView.setText(String.format(locale, "%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getAmount() - this.receipt.getTaxFree()))));
                this.vatText.setText(String.format(locale, "%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getTax()))));
                if (this.receipt.getService() == 0) {
                    this.serviceText.setText("0원");
                } else {
                    this.serviceText.setText(String.format(locale, "%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getService()))));
                }
                if (this.receipt.getTaxFree() == 0) {
                    this.taxFreeText.setText("0원");
                } else {
                    this.taxFreeText.setText(String.format(locale, "%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getTaxFree()))));
                }
                this.totalText.setText(String.format(locale, "%s 원",
                        AppUtils.formatAmount(Integer.toString(this.receipt.getAmount() + this.receipt.getTax() + this.receipt.getService()))));
                this.cardNoLabel.setText("카드번호");
                this.installmentLayout.setVisibility(View.VISIBLE);
                if (this.receipt.isCancelYn()) {
                    this.cancelButton.setVisibility(View.GONE);
                    this.approvalNoText.setTextColor(Color.RED);
                }
            } else if (this.receipt.getTradeType().equals("신용카드 취소")) {
                // Cancel receipts show each positive amount with a leading minus, and zero or
                // negative amounts as zero. The cancel button is always hidden for them.
                if (this.receipt.getAmount() > 0) {
                    this.amountText.setText(String.format(Locale.KOREA, "-%s 원",
                            AppUtils.formatAmount(Integer.toString(this.receipt.getAmount() - this.receipt.getTaxFree()))));
                } else {
                    this.amountText.setText("0원");
                }
                if (this.receipt.getTax() > 0) {
                    this.vatText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getTax()))));
                } else {
                    this.vatText.setText("0원");
                }
                if (this.receipt.getService() > 0) {
                    this.serviceText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getService()))));
                } else {
                    this.serviceText.setText("0원");
                }
                if (this.receipt.getTaxFree() > 0) {
                    this.taxFreeText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getTaxFree()))));
                } else {
                    this.taxFreeText.setText("0원");
                }
                this.totalText.setText(String.format(Locale.KOREA, "-%s 원",
                        AppUtils.formatAmount(Integer.toString(this.receipt.getAmount() + this.receipt.getTax() + this.receipt.getService()))));
                this.cancelButton.setVisibility(View.GONE);
                this.cardNoLabel.setText("카드번호");
                this.installmentLayout.setVisibility(View.VISIBLE);
            } else if (this.receipt.getTradeType().equals("현금영수증 승인")) {
                TextView textView = this.amountText;
                Locale locale = Locale.KOREA;
                textView.setText(String.format(locale, "%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getAmount() - this.receipt.getTaxFree()))));
                this.vatText.setText(String.format(locale, "%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getTax()))));
                this.serviceText.setText(String.format(locale, "%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getService()))));
                this.totalText.setText(String.format(locale, "%s 원",
                        AppUtils.formatAmount(Integer.toString(this.receipt.getAmount() + this.receipt.getTax() + this.receipt.getService()))));
                this.cardNoLabel.setText("식별정보");
                this.installmentLayout.setVisibility(View.GONE);
                if (this.receipt.isCancelYn()) {
                    this.cancelButton.setVisibility(View.GONE);
                    this.approvalNoText.setTextColor(Color.RED);
                }
                if (this.receipt.getTaxFree() > 0) {
                    this.taxFreeText.setText(String.format(locale, "%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getTaxFree()))));
                } else {
                    this.taxFreeText.setText("0원");
                }
            } else if (this.receipt.getTradeType().equals("현금영수증 취소")) {
                if (this.receipt.getAmount() > 0) {
                    this.amountText.setText(String.format(Locale.KOREA, "-%s 원",
                            AppUtils.formatAmount(Integer.toString(this.receipt.getAmount() - this.receipt.getTaxFree()))));
                } else {
                    this.amountText.setText("0 원");
                }
                if (this.receipt.getTax() > 0) {
                    this.vatText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getTax()))));
                } else {
                    this.vatText.setText("0 원");
                }
                if (this.receipt.getService() > 0) {
                    this.serviceText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getService()))));
                } else {
                    this.serviceText.setText("0 원");
                }
                if (this.receipt.getTaxFree() > 0) {
                    this.taxFreeText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getTaxFree()))));
                } else {
                    this.taxFreeText.setText("0원");
                }
                this.totalText.setText(String.format(Locale.KOREA, "-%s 원",
                        AppUtils.formatAmount(Integer.toString(this.receipt.getAmount() + this.receipt.getTax() + this.receipt.getService()))));
                this.cancelButton.setVisibility(View.GONE);
                this.cardNoLabel.setText("식별정보");
                this.installmentLayout.setVisibility(View.GONE);
            } else if (this.receipt.getTradeType().equals("멤버십 사용 승인")
                    || this.receipt.getTradeType().equals("멤버십 적립 승인")
                    || this.receipt.getTradeType().equals("포인트 사용 승인")
                    || this.receipt.getTradeType().equals("포인트 적립 승인")) {
                TextView textView = this.amountText;
                Locale locale = Locale.KOREA;
                textView.setText(String.format(locale, "%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getAmount()))));
                if (this.receipt.isCancelYn()) {
                    this.cancelButton.setVisibility(View.GONE);
                    this.approvalNoText.setTextColor(Color.RED);
                }
                // For membership and point approvals, the point row shows supply amount, tax and
                // service in that order, separated by slashes.
                this.pointText.setText(String.format(locale, "%s 원/ %s 원/ %s원",
                        AppUtils.formatAmount(Integer.toString(this.receipt.getSupplyAmount())),
                        AppUtils.formatAmount(Integer.toString(this.receipt.getTax())),
                        AppUtils.formatAmount(Integer.toString(this.receipt.getService()))));
            } else if (this.receipt.getTradeType().equals("멤버십 사용 취소")
                    || this.receipt.getTradeType().equals("멤버십 적립 취소")
                    || this.receipt.getTradeType().equals("포인트 사용 취소")
                    || this.receipt.getTradeType().equals("포인트 적립 취소")) {
                this.amountText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getAmount()))));
                this.cancelButton.setVisibility(View.GONE);
                String supply = AppUtils.formatAmount(Integer.toString(this.receipt.getSupplyAmount())) + " /";
                String vat = AppUtils.formatAmount(Integer.toString(this.receipt.getTax())) + " /";
                String fee = AppUtils.formatAmount(Integer.toString(this.receipt.getService())) + " ";
                // For membership and point cancels, a minus is prepended to each of the three
                // point figures that is negative.
                String summary = (this.receipt.getSupplyAmount() < 0 ? "-" + supply : supply)
                        + (this.receipt.getTax() < 0 ? "-" + vat : vat)
                        + (this.receipt.getService() < 0 ? "-" + fee : fee);
                this.pointText.setText(summary);
            } else {
                // Any other trade type, such as a simple-pay approval or cancel, uses its trade
                // type as the title. Types containing the approval word get the credit card
                // approval layout, and types containing the cancel word get the credit card cancel
                // layout.
                this.titleText.setText(this.receipt.getTradeType());
                if (this.receipt.getTradeType().contains("승인")) {
                    TextView textView = this.amountText;
                    Locale locale = Locale.KOREA;
                    textView.setText(String.format(locale, "%s 원",
                            AppUtils.formatAmount(Integer.toString(this.receipt.getAmount() - this.receipt.getTaxFree()))));
                    this.vatText.setText(String.format(locale, "%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getTax()))));
                    if (this.receipt.getService() == 0) {
                        this.serviceText.setText("0원");
                    } else {
                        this.serviceText.setText(String.format(locale, "%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getService()))));
                    }
                    if (this.receipt.getTaxFree() == 0) {
                        this.taxFreeText.setText("0원");
                    } else {
                        this.taxFreeText.setText(String.format(locale, "%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getTaxFree()))));
                    }
                    this.totalText.setText(String.format(locale, "%s 원",
                            AppUtils.formatAmount(Integer.toString(this.receipt.getAmount() + this.receipt.getTax() + this.receipt.getService()))));
                    this.cardNoLabel.setText("카드번호");
                    this.installmentLayout.setVisibility(View.VISIBLE);
                    if (this.receipt.isCancelYn()) {
                        this.cancelButton.setVisibility(View.GONE);
                        this.approvalNoText.setTextColor(Color.RED);
                    }
                } else if (this.receipt.getTradeType().contains("취소")) {
                    if (this.receipt.getAmount() > 0) {
                        this.amountText.setText(String.format(Locale.KOREA, "-%s 원",
                                AppUtils.formatAmount(Integer.toString(this.receipt.getAmount() - this.receipt.getTaxFree()))));
                    } else {
                        this.amountText.setText("0원");
                    }
                    if (this.receipt.getTax() > 0) {
                        this.vatText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getTax()))));
                    } else {
                        this.vatText.setText("0원");
                    }
                    if (this.receipt.getService() > 0) {
                        this.serviceText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getService()))));
                    } else {
                        this.serviceText.setText("0원");
                    }
                    if (this.receipt.getTaxFree() > 0) {
                        this.taxFreeText.setText(String.format(Locale.KOREA, "-%s 원", AppUtils.formatAmount(Integer.toString(this.receipt.getTaxFree()))));
                    } else {
                        this.taxFreeText.setText("0원");
                    }
                    this.totalText.setText(String.format(Locale.KOREA, "-%s 원",
                            AppUtils.formatAmount(Integer.toString(this.receipt.getAmount() + this.receipt.getTax() + this.receipt.getService()))));
                    this.cancelButton.setVisibility(View.GONE);
                    this.cardNoLabel.setText("카드번호");
                    this.installmentLayout.setVisibility(View.VISIBLE);
                }
            }
            this.approvalNoText.setText(this.receipt.getApprovalNo());
            this.acquirerText.setText(this.acquirerName);
            this.bizNoText.setText(this.receipt.getBizNo());
            this.ownerNameText.setText(this.receipt.getChipName());
            this.telNoText.setText(this.receipt.getTelNo());
            this.bizNameText.setText(this.receipt.getBizName());
            // The merchant number row appears only when a non-empty merchant registration number
            // is stored, and the shown value is trimmed.
            if (this.receipt.getCardMerchantRegNo() != null && !this.receipt.getCardMerchantRegNo().equals("")) {
                this.merchantNoLayout.setVisibility(View.VISIBLE);
                this.merchantNoText.setText(this.receipt.getCardMerchantRegNo().trim());
            } else {
                this.merchantNoLayout.setVisibility(View.GONE);
            }
            try {
                // The cat id keeps its first two characters and everything from index 6, for
                // example "ABCDEFGHIJ" shows as "AB****GHIJ". A value shorter than six characters,
                // or a null one, throws and shows eight asterisks instead.
                this.catIdText.setText(String.format("%s****%s", this.receipt.getCatId().substring(0, 2), this.receipt.getCatId().substring(6)));
            } catch (Exception e) {
                this.catIdText.setText("********");
            }
            this.addressText.setText(this.receipt.getBizAddr());
            // These visibility rules run after the trade-type branches and override them: the
            // service and tax-free rows show only for non-zero amounts.
            if (this.receipt.getService() == 0) {
                this.serviceLayout.setVisibility(View.GONE);
            } else {
                this.serviceLayout.setVisibility(View.VISIBLE);
            }
            if (this.receipt.getTaxFree() == 0) {
                this.taxFreeLayout.setVisibility(View.GONE);
            } else {
                this.taxFreeLayout.setVisibility(View.VISIBLE);
            }
        }
        // The listeners are set even when no receipt was found. Pressing cancel with a null
        // receipt would then fail in startReceiptCancel.
        this.cancelButton.setOnClickListener(view -> confirmCancelPayment(view));
        this.shareButton.setOnClickListener(view -> shareReceiptImage(view));
        this.printButton.setOnClickListener(view -> confirmPrintReceipt(view));
        Logger2.info("receipt %s", String.valueOf(this.receipt));
    }

    /**
     * Copies the original receipt's amounts, card, merchant and signature data onto a new cancel
     * receipt and returns the same target object. Trade type, id and dates are left for the
     * caller. The six card issuer and acquirer fields are copied only when the Realm schema
     * version is above 0. An exception stops the copy midway, is logged, and the partly filled
     * target is still returned.
     */
    public Receipt copyReceiptFields(Receipt source, Receipt target) {
        try {
            target.setSupplyAmount(source.getSupplyAmount());
            target.setRequestAmount(source.getRequestAmount());
            target.setTotalAmount(source.getTotalAmount());
            target.setAmount(source.getAmount());
            target.setService(source.getService());
            target.setTaxFree(source.getTaxFree());
            target.setTax(source.getTax());
            target.setCardNo(source.getCardNo());
            target.setApprovalNo(source.getApprovalNo());
            target.setBizAddr(source.getBizAddr());
            target.setBizName(source.getBizName());
            target.setBizNo(source.getBizNo());
            target.setCardKind(source.getCardKind());
            target.setCatId(source.getCatId());
            target.setChipName(source.getChipName());
            target.setCompanyNo(source.getCompanyNo());
            target.setInstallment(source.getInstallment());
            target.setJanAmt(source.getJanAmt());
            target.setTelNo(source.getTelNo());
            target.setSignPath(source.getSignPath());
            target.setReceiptType(source.getReceiptType());
            if (this.realm.getVersion() > 0L) {
                target.setMemo(source.getMemo());
                target.setCardAccepterName(source.getCardAccepterName());
                target.setCardAccepterCode(source.getCardAccepterCode());
                target.setCardIssuerName(source.getCardIssuerName());
                target.setCardIssuerCode(source.getCardIssuerCode());
                target.setCardMerchantRegNo(source.getCardMerchantRegNo());
            }
        } catch (Exception e) {
            Logger2.error(e);
        }
        return target;
    }

    /**
     * Prepares the reader for a cancel. It sends the store info, installs the PaymentCallback that
     * routes reader events to this activity, and, for app-to-app card receipts, starts a
     * connection. onCreate calls it only when the cancel button is visible.
     */
    public void setupCardReader() {
        DebugLog.debug("SETTING SAFECARD READER");
        Receipt receipt = this.receipt;
        CompanyInfo companyInfo = FormatUtil.loadStore(getApplicationContext(), this.realm);
        if (receipt != null) {
            // The store info sent to the reader takes the receipt's cat id in its bizNo slot.
            // Without a receipt, the stored value is left as loaded.
            companyInfo.setBizNo(receipt.getCatId());
        }
        this.connector.setStore(companyInfo);
        this.connector.setUiCallback(new PaymentCallback() {
            private void dismissTimeoutDialog(View view) {
                DialogUtils.dismissDialog();
            }

            private void handleCardRead(boolean success, boolean isMutual, String cardData, String message) {
                if (success) {
                    AppToAppCancelReceiptActivity.this.requestCancelApproval(isMutual, cardData);
                } else {
                    AppToAppCancelReceiptActivity.this.handleReaderError(message);
                }
            }

            private void openSettings(View view) {
                DialogUtils.dismissDialog();
                Intent intent = new Intent(AppToAppCancelReceiptActivity.this, SettingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                AppToAppCancelReceiptActivity.this.startActivity(intent);
                AppToAppCancelReceiptActivity.this.finish();
            }

            private void notifyDisconnected() {
                AppToAppCancelReceiptActivity.this.setDisconnectedIcon();
            }

            private void closeScreen() {
                DialogUtils.dismissDialog();
                AppToAppCancelReceiptActivity.this.finish();
            }

            private void onPointUsageErrorClick(View view) {
                new Handler().post(() -> closeScreen());
            }

            private void onCardResultErrorClick(View view) {
                DialogUtils.dismissDialog();
                AppToAppCancelReceiptActivity.this.finish();
            }

            // Success requests a key download from the reader. A failure shows its message unless
            // a dialog is already open, and the dialog's button closes the screen.
            @Override
            public void onCardResult(boolean success, String message) {
                if (success) {
                    AppToAppCancelReceiptActivity.this.connector.requestKeyDownload();
                } else if (!DialogUtils.isDialogShowing()) {
                    Context context = AppToAppCancelReceiptActivity.this;
                    DialogUtils.showDialogIfNotShowing(context, message, context.getString(R.string.ok),
                            view -> onCardResultErrorClick(view), false).show();
                }
            }

            // Success triggers the initial key sync; a failure is only logged.
            @Override
            public void onPointResult(boolean success, String message) {
                if (success) {
                    AppToAppCancelReceiptActivity.this.connector.sendInitialKeySync();
                } else {
                    DebugLog.debug("onMutualAuth Error" + message);
                }
            }

            @Override
            public void onDiscoverComplete() {
            }

            // Treated as the connected event: the connection icon is updated and a card read for
            // the receipt's amount and tax is requested.
            @Override
            public void onData(int cmd, byte[] data) {
                DebugLog.debug("onConnected");
                AppToAppCancelReceiptActivity.this.bluetoothConnected();
                AppToAppCancelReceiptActivity.this.connector.requestCardRead(AppToAppCancelReceiptActivity.this.receipt.getAmount(),
                        AppToAppCancelReceiptActivity.this.receipt.getTax(), 0);
            }

            // Shows a blocking "cannot read the card" dialog unless another dialog is already
            // open.
            @Override
            public void onFinish() {
                if (!DialogUtils.isDialogShowing()) {
                    DialogUtils.showBlockingDialog(AppToAppCancelReceiptActivity.this, "카드를 읽을 수 없습니다.",
                            view -> dismissTimeoutDialog(view));
                }
                DebugLog.debug("onTimeOut");
            }

            // Carries the card read result. The progress dialog closes, and handleCardRead is
            // posted to the main looper because the reader may call back on another thread;
            // success leads to requestCancelApproval and failure to handleReaderError.
            @Override
            public void onRequest(boolean success, boolean isMutual, String cardData, String message) {
                DebugLog.debug("onCardReading");
                DialogHelper.dismissDialog();
                new Handler(Looper.getMainLooper()).post(() -> handleCardRead(success, isMutual, cardData, message));
            }

            // Only switches the connection icon to disconnected, on the main looper.
            @Override
            public void onCancel() {
                new Handler(AppToAppCancelReceiptActivity.this.getMainLooper()).post(() -> notifyDisconnected());
            }

            @Override
            public void onCouponResult(boolean success, String message) {
                DebugLog.logStack("PAY", "onIntegrityCheck", false);
                DebugLog.debug("onIntegrity Check");
            }

            // On success, a cancel in progress (isCancelling) sends sendMutualF1. Otherwise the
            // reader's model, firmware, serial, id and app details are gathered into one debug log
            // message. Failures are only logged.
            @Override
            public void onMembershipResult(boolean success, String message) {
                if (success) {
                    DebugLog.debug("send Mutual F1");
                    AppToAppCancelReceiptActivity activity = AppToAppCancelReceiptActivity.this;
                    if (activity.isCancelling) {
                        activity.connector.sendMutualF1();
                    } else {
                        String output = "-- SYSTEM INFO --\nHW Model : " + AppToAppCancelReceiptActivity.this.connector.getModelName() + "\n";
                        output = output + "HW Version : " + AppToAppCancelReceiptActivity.this.connector.getFirmwareVersion() + "\n";
                        output = output + "HW Serial : " + AppToAppCancelReceiptActivity.this.connector.getSerialNumber() + "\n";
                        output = output + "HW ID : " + AppToAppCancelReceiptActivity.this.connector.getDeviceId() + "\n";
                        output = output + "SW Model : " + AppToAppCancelReceiptActivity.this.connector.getAppIdentifier() + "\n";
                        output = output + "SW Version : " + AppToAppCancelReceiptActivity.this.connector.getAppVersion() + "\n";
                        DebugLog.debug("msg => " + output);
                    }
                } else {
                    DebugLog.debug("onSystemInfo Error" + message);
                }
            }

            // Marks the reader disconnected and, if no dialog is open, shows a dialog whose button
            // opens SettingActivity and closes this screen.
            @Override
            public void onRetry() {
                AppToAppCancelReceiptActivity.this.setDisconnectedIcon();
                if (!DialogUtils.isDialogShowing()) {
                    DialogUtils.showBlockingDialog(AppToAppCancelReceiptActivity.this,
                            "리더기가 연결되어 있지 않습니다.\n설정에서 리더기를 연결해 주세요.",
                            view -> openSettings(view));
                }
            }

            // Only failures react, with a dialog that closes the screen after the click returns.
            @Override
            public void onPointUsage(boolean success, String message) {
                if (!success) {
                    Context context = AppToAppCancelReceiptActivity.this;
                    DialogUtils.showDialogIfNotShowing(context, message, context.getString(R.string.ok),
                            view -> onPointUsageErrorClick(view), false).show();
                }
            }

            // Closes any loading dialog and lets handleReaderError map the connector's last error
            // code to a dialog.
            @Override
            public void onError(String message) {
                LoadingDialog.cancelTopDialog();
                AppToAppCancelReceiptActivity.this.handleReaderError(message);
            }

            @Override
            public void onCoupon(DiscoveredDevice couponData) {
            }
        });
        // Auto-connect happens only for a receipt with a payment type, shown as a card payment
        // (paymentType "card"), in app-to-app mode while the reader is not connected.
        Receipt current = this.receipt;
        if (current != null && current.getPaymentType() != null && this.paymentType.equals("card")) {
            DebugLog.debug("SETTING SAFECARD READER AUTO CONNECT");
            if (this.isAppToApp && !this.connector.isDeviceConnected()) {
                this.connector.ensureConnected();
            }
        }
    }

    /**
     * Entry point after the cancel is confirmed; it picks the first step from payment type, amount
     * and reader state. The sign pad opens when the amount plus tax exceeds 50000; for example,
     * 45455 plus 4545 equals 50000 and goes straight to the scan. Card and cash paths are posted
     * to startCancelFlow so this method returns first.
     */
    public void startReceiptCancel() {
        DialogUtils.dismissDialog();
        // This branch runs when the reader is connected, or when the receipt is neither a credit
        // card approval nor a cash approval with a masked number; only those two need the reader.
        // The else branches below therefore handle a disconnected reader for such receipts.
        if (!this.receipt.getTradeType().equals("신용카드 승인")
                && (!this.receipt.getTradeType().equals("현금영수증 승인") || !this.receipt.getCardNo().endsWith("****"))
                || this.connector.isDeviceConnected()) {
            // A barcode-OTC card payment is signed on the sign pad above 50000 and otherwise
            // scanned at once; a ZeroPay receipt is always scanned directly.
            if (DeviceType.CARD_BARCODE_OTC.getCode().equals(this.receipt.paymentTypeOrNone())) {
                if (50000 < this.receipt.getAmount() + this.receipt.getTax()) {
                    Intent intent = new Intent(this, SignPadActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    intent.putExtra("bizName", this.receipt.getBizName());
                    intent.putExtra("money", this.receipt.getAmount() + this.receipt.getTax());
                    intent.putExtra("text", "카드결제를 취소하시겠습니까?");
                    this.signPadLauncher.launch(intent);
                } else {
                    launchBarcodeScan();
                }
            } else if (DeviceType.ZERO_PAY.getCode().equals(this.receipt.paymentTypeOrNone())) {
                launchSimplePayScan();
            } else if (!DeviceType.TOTAL_SIMPLE_PAY.getCode().equals(this.receipt.paymentTypeOrNone())
                    && !DeviceType.KAKAO_PAY.getCode().equals(this.receipt.paymentTypeOrNone())
                    && !DeviceType.SSG_PAY.getCode().equals(this.receipt.paymentTypeOrNone())
                    && !DeviceType.L_PAY.getCode().equals(this.receipt.paymentTypeOrNone())
                    && !DeviceType.APP_CARD.getCode().equals(this.receipt.paymentTypeOrNone())
                    && !DeviceType.ALI_PAY.getCode().equals(this.receipt.paymentTypeOrNone())
                    && !DeviceType.WE_CHAT_PAY.getCode().equals(this.receipt.paymentTypeOrNone())) {
                new Handler().post(() -> startCancelFlow());
            } else if (50000 < this.receipt.getAmount() + this.receipt.getTax()) {
                Intent intent = new Intent(this, SignPadActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.putExtra("bizName", this.receipt.getBizName());
                intent.putExtra("money", this.receipt.getAmount() + this.receipt.getTax());
                intent.putExtra("text", "카드결제를 취소하시겠습니까?");
                this.signPadLauncher.launch(intent);
            } else {
                launchSimplePayScan();
            }
        } else if (DeviceType.CARD_BARCODE_OTC.getCode().equals(this.receipt.paymentTypeOrNone())) {
            Item user = this.realm.where(Item.class).equalTo("sequenceNo", 1).findFirst();
            Company company = this.realm.where(Company.class).equalTo("company_no", user.getQuantity()).findFirst();
            if (company.isNosignUse() && 50000 < this.receipt.getAmount() + this.receipt.getTax()) {
                Intent intent = new Intent(this, SignPadActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.putExtra("bizName", company.getBizName());
                intent.putExtra("money", this.receipt.getAmount() + this.receipt.getTax());
                intent.putExtra("text", "카드결제를 취소하시겠습니까?");
                this.signPadLauncher.launch(intent);
            } else {
                launchBarcodeScan();
            }
        } else {
            DialogUtils.showCenteredDialogCancelable(this, "리더기 연결이 필요합니다.", "연결",
                    view -> onReconnectClick(view), "종료", view -> onExitClick(view), false).show();
        }
    }

    public boolean copyBundleToReceipt(Bundle bundle) {
        String cashReceiptNo = "";
        // The "type" key wins, with "cancelType" as the fallback. An empty or missing value is
        // treated like "card", because only a non-card type enters the cash and point branch.
        String type = bundle.getString("type", bundle.getString("cancelType", ""));
        Item user = this.realm.where(Item.class).equalTo("sequenceNo", 1).findFirst();
        Company company = this.realm.where(Company.class).equalTo("company_no", user.getQuantity()).findFirst();
        String requestApprovalNo = bundle.getString("approvalNo", "");
        String approvalDate = bundle.getString("approvalDate", "");
        // An 8-digit yyyyMMdd date is stored as yyMMdd, the form every receipt keeps and the
        // lookup after regeneration reads.
        if (approvalDate.length() == 8) {
            approvalDate = approvalDate.substring(2);
        }
        // Zero-padding of the approval number depends on the "type" key alone, so a request that
        // sends only cancelType "card" keeps its number unpadded. For example, "1234" with type
        // "card" becomes "00001234".
        if (requestApprovalNo.length() != 8 && bundle.getString("type", "").equals("card")) {
            int length = 8 - requestApprovalNo.length();
            for (int j = 0; j < length; j++) {
                requestApprovalNo = "0" + requestApprovalNo;
            }
        }
        String lumpSum = "일시불";
        if (type != null && !type.equalsIgnoreCase("card")) {
            if (type.equalsIgnoreCase("cash")) {
                int amount;
                try {
                    amount = bundle.getInt("amount");
                } catch (Exception e) {
                    DebugLog.errorFormat(e.getMessage(), e);
                    amount = 0;
                }
                int taxFree;
                try {
                    taxFree = bundle.getInt("taxFree");
                } catch (Exception e) {
                    DebugLog.errorFormat(e.getMessage(), e);
                    taxFree = 0;
                }
                int fee;
                try {
                    fee = bundle.getInt("fee");
                } catch (Exception e) {
                    DebugLog.errorFormat(e.getMessage(), e);
                    fee = 0;
                }
                String cashReceiptType = bundle.getString("cashReceiptType");
                if (cashReceiptType == null) {
                    cashReceiptType = "personal";
                }
                String requestCashReceiptNo = bundle.getString("cashReceiptNo");
                if (requestCashReceiptNo != null) {
                    cashReceiptNo = requestCashReceiptNo;
                }
                // The VAT is taken as one eleventh of the taxable part with integer division, and
                // the stored amount is what remains after VAT and fee. Example: amount 11000,
                // tax-free 1000 and fee 0 give VAT 909 and a stored amount of 10091.
                int vat = (amount - taxFree) / 11;
                this.realm.where(Receipt.class).findAll();
                Receipt cashReceipt = new Receipt();
                cashReceipt.setReceiptId(getReceiptId() + 1);
                cashReceipt.setTradeType("현금영수증 승인");
                cashReceipt.setInstallment("일시불");
                cashReceipt.setAmount(amount - vat - fee);
                cashReceipt.setTax(vat);
                cashReceipt.setTaxFree(taxFree);
                cashReceipt.setService(fee);
                // Only "personal", which is also the default when the key is missing, becomes
                // receipt type 1; any other value becomes type 3.
                if (cashReceiptType.equalsIgnoreCase("personal")) {
                    cashReceipt.setReceiptType(1);
                } else {
                    cashReceipt.setReceiptType(3);
                }
                cashReceipt.setCardNo(cashReceiptNo);
                cashReceipt.setTranDate(approvalDate);
                cashReceipt.setTranDateWithTime(approvalDate);
                cashReceipt.setBizAddr(company.getBizAddr());
                cashReceipt.setBizNo(company.getBizNo());
                cashReceipt.setCatId(company.getCatId());
                cashReceipt.setChipName(company.getChipName());
                cashReceipt.setTelNo(company.getTelNo());
                cashReceipt.setApprovalNo(requestApprovalNo);
                cashReceipt.setCompanyNo(company.getCompanyNo());
                cashReceipt.setBizName(company.getBizName());
                cashReceipt.setCardKind("현금 영수증");
                this.realm.beginTransaction();
                this.realm.copyToRealm(cashReceipt);
                this.realm.commitTransaction();
                return true;
            }
            if (type.equalsIgnoreCase("point")) {
                String pointType = bundle.getString("pointType");
                String pointTypeString = bundle.getString("pointTypeString");
                // A known pointType code fills a missing display name, for example "ok" or "skt",
                // and the name is written back into the bundle. An unknown code leaves the name
                // empty, and the method then returns false.
                if (pointType != null && pointType.length() > 0 && (pointTypeString == null || pointTypeString.length() == 0)) {
                    if (pointType.equalsIgnoreCase("ok")) {
                        pointTypeString = "OK캐쉬백 사용";
                    } else if (pointType.equalsIgnoreCase("skt")) {
                        pointTypeString = "SKT T멤버십";
                    } else if (pointType.equalsIgnoreCase("lgt")) {
                        pointTypeString = "LG U+멤버십";
                    } else if (pointType.equalsIgnoreCase("kt")) {
                        pointTypeString = "KT 올레클럽";
                    }
                    bundle.putString("pointTypeString", pointTypeString);
                }
                if (pointTypeString != null && pointTypeString.length() >= 1) {
                    int point;
                    try {
                        point = bundle.getInt("point");
                    } catch (Exception e) {
                        DebugLog.errorFormat(e.getMessage(), e);
                        point = 0;
                    }
                    this.realm.where(Receipt.class).findAll();
                    Receipt pointReceipt = new Receipt();
                    pointReceipt.setReceiptId(getReceiptId() + 1);
                    // A name containing the earn word becomes a point-earn approval, a name
                    // containing "OK" becomes a point-use approval, and any other name becomes a
                    // membership-use approval.
                    if (pointTypeString.contains("적립")) {
                        pointReceipt.setTradeType("포인트 적립 승인");
                    } else if (pointTypeString.contains("OK")) {
                        pointReceipt.setTradeType("포인트 사용 승인");
                    } else {
                        pointReceipt.setTradeType("멤버십 사용 승인");
                    }
                    pointReceipt.setCardKind(pointTypeString);
                    pointReceipt.setCardNo("****-****-****-****");
                    pointReceipt.setTranDate(approvalDate);
                    pointReceipt.setTranDateWithTime(approvalDate);
                    pointReceipt.setBizAddr(company.getBizAddr());
                    pointReceipt.setBizNo(company.getBizNo());
                    pointReceipt.setCatId(company.getCatId());
                    pointReceipt.setChipName(company.getChipName());
                    pointReceipt.setTelNo(company.getTelNo());
                    pointReceipt.setApprovalNo(requestApprovalNo);
                    pointReceipt.setBizName(company.getBizName());
                    pointReceipt.setCompanyNo(company.getCompanyNo());
                    pointReceipt.setAmount(point);
                    pointReceipt.setTax(0);
                    pointReceipt.setService(0);
                    pointReceipt.setUsablePoint(0);
                    pointReceipt.setTotalPoint(0);
                    pointReceipt.setAddedPoint(0);
                    this.realm.beginTransaction();
                    this.realm.copyToRealm(pointReceipt);
                    this.realm.commitTransaction();
                    return true;
                }
            }
            return false;
        }
        this.realm.where(Receipt.class).findAll();
        int installment;
        try {
            installment = bundle.getInt("installment", 0);
        } catch (Exception e) {
            DebugLog.errorFormat(e.getMessage(), e);
            installment = 0;
        }
        int amount;
        try {
            amount = bundle.getInt("amount", 0);
        } catch (Exception e) {
            DebugLog.errorFormat(e.getMessage(), e);
            amount = 0;
        }
        int taxFree;
        try {
            taxFree = bundle.getInt("taxFree", 0);
        } catch (Exception e) {
            DebugLog.errorFormat(e.getMessage(), e);
            taxFree = 0;
        }
        int fee;
        try {
            fee = bundle.getInt("fee", 0);
        } catch (Exception e) {
            DebugLog.errorFormat(e.getMessage(), e);
            fee = 0;
        }
        // Uses the same one-eleventh VAT split as the cash branch, with the fee also deducted from
        // the stored amount.
        int vat = (amount - taxFree) / 11;
        Receipt cardReceipt = new Receipt();
        cardReceipt.setReceiptId(getReceiptId() + 1);
        cardReceipt.setTradeType("신용카드 승인");
        // A non-zero installment count becomes text such as "3 개월", which requestCancelApproval
        // and requestSimplePayCancel later parse back from the first two characters.
        cardReceipt.setInstallment(installment != 0 ? installment + " 개월" : lumpSum);
        cardReceipt.setAmount(amount - vat - fee);
        cardReceipt.setTax(vat);
        cardReceipt.setTaxFree(taxFree);
        cardReceipt.setService(fee);
        cardReceipt.setJanAmt(0);
        cardReceipt.setCardNo("******");
        cardReceipt.setTranDate(approvalDate);
        cardReceipt.setTranDateWithTime(approvalDate);
        cardReceipt.setBizAddr(company.getBizAddr());
        cardReceipt.setBizNo(company.getBizNo());
        cardReceipt.setCatId(company.getCatId());
        cardReceipt.setChipName(company.getChipName());
        cardReceipt.setTelNo(company.getTelNo());
        cardReceipt.setApprovalNo(requestApprovalNo);
        cardReceipt.setBizName(company.getBizName());
        cardReceipt.setCardKind("N/A");
        cardReceipt.setCompanyNo(company.getCompanyNo());
        cardReceipt.setCardNo("****-****-****-****");
        cardReceipt.setSignPath(null);
        // usePaymentBarcode marks the receipt as barcode-OTC. A recognised simplePayType code then
        // overrides both trade type and payment type; for example "ZRP" gives a ZeroPay approval
        // with ZERO_PAY.
        if (bundle.getBoolean("usePaymentBarcode", false)) {
            cardReceipt.setPaymentTypeText(DeviceType.CARD_BARCODE_OTC.getCode());
        }
        if (!TextUtils.isEmpty(bundle.getString("simplePayType", ""))) {
            if ("APP".equals(bundle.getString("simplePayType", ""))) {
                cardReceipt.setTradeType("앱카드 승인");
                cardReceipt.setPaymentTypeText(DeviceType.APP_CARD.getCode());
            } else if ("KKO".equals(bundle.getString("simplePayType", ""))) {
                cardReceipt.setTradeType("카카오페이 승인");
                cardReceipt.setPaymentTypeText(DeviceType.KAKAO_PAY.getCode());
            } else if ("SGP".equals(bundle.getString("simplePayType", ""))) {
                cardReceipt.setTradeType("SSG페이 승인");
                cardReceipt.setPaymentTypeText(DeviceType.SSG_PAY.getCode());
            } else if ("ZRP".equals(bundle.getString("simplePayType", ""))) {
                cardReceipt.setTradeType("제로페이 승인");
                cardReceipt.setPaymentTypeText(DeviceType.ZERO_PAY.getCode());
            } else if ("LPY".equals(bundle.getString("simplePayType", ""))) {
                cardReceipt.setTradeType("L페이 승인");
                cardReceipt.setPaymentTypeText(DeviceType.L_PAY.getCode());
            } else if ("ALP".equals(bundle.getString("simplePayType", ""))) {
                cardReceipt.setTradeType("알리페이 승인");
                cardReceipt.setPaymentTypeText(DeviceType.ALI_PAY.getCode());
            } else if ("WEP".equals(bundle.getString("simplePayType", ""))) {
                cardReceipt.setTradeType("위챗페이 승인");
                cardReceipt.setPaymentTypeText(DeviceType.WE_CHAT_PAY.getCode());
            }
        }
        DebugLog.debug("GENERATED : " + cardReceipt.toString());
        this.realm.beginTransaction();
        this.realm.copyToRealm(cardReceipt);
        this.realm.commitTransaction();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The back press first runs the default handling, then reports an unfinished app-to-app cancel
     * to the calling app unless the stored code is "0000". An empty code is first replaced by the
     * APP_FINISH code and message.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (this.isAppToApp && !this.isPayComplete && !"0000".equals(this.bluetoothService.getShopName())) {
            if ("".equalsIgnoreCase(this.bluetoothService.getShopName())) {
                ReceiptText result = this.bluetoothService;
                AppErrorCode errorCode = AppErrorCode.APP_FINISH;
                result.setShopName(errorCode.getCode());
                this.bluetoothService.setCashText(errorCode.getMessage());
            }
            ResultBroadcaster.broadcastResult(this.paymentData, getApplicationContext(),
                    ResultBroadcaster.buildCardResult(this.customerUuid, this.bluetoothService));
        }
    }

    /**
     * Setup order matters. bluetoothService is cleared before any result arrives, the views are
     * bound before loadReceiptData fills them, and readIntentExtras may finish the activity, which
     * stops the rest of setup.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_apptoapp_cancel_receipt);
        initNavigationbar(true, "영수증", null);
        DebugLog.debug("onCreate");
        FileLogger.log("", "=========== 영수증 화면 진입 =====================");
        if (getIntent().hasExtra("customerAppUUID")) {
            this.customerUuid = getIntent().getStringExtra("customerAppUUID");
        }
        this.bluetoothService.clear();
        this.receipt_id = getIntent().getIntExtra("receipt_id", 0);
        this.payInstant = getIntent().getIntExtra("payInstant", 0);
        this.connector.setResultCallback(null);
        updateConnectionIcon(this.connector);
        bindViews();
        readIntentExtras(getIntent());
        if (isFinishing()) {
            return;
        }
        loadReceiptData();
        // The reader is set up only for receipts that can still be cancelled. Cancelled approvals,
        // cancel receipts and completed reopenings hide the button in loadReceiptData, so no
        // reader callback is installed for them.
        if (this.cancelButton.getVisibility() != View.GONE) {
            try {
                setupCardReader();
            } catch (Exception e) {
                Logger2.error(e);
            }
        }
        // Battery status is queried only in in-app mode with a connected reader.
        if (!this.isAppToApp && this.connector.isDeviceConnected()) {
            updateDeviceStatusView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.isAppToApp) {
            this.connector.clearState();
        }
        this.connector.clearState();
    }

    /**
     * Runs when this activity receives a new intent. It optionally vibrates for the configured
     * number of seconds, for example 1.5 seconds gives 1500 ms, then stores the new receipt_id and
     * payInstant and rebinds the view fields.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.connector.setResultCallback(null);
        if (PrefsUtils.getBoolean2(getApplicationContext(), "use_pay_complete_alarm", false)) {
            float vibrateSeconds = PrefsUtils.getFloat2(getApplicationContext(), "use_pay_complete_alarm_second");
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate((long) (vibrateSeconds * 1000L));
            }
        }
        this.receipt_id = intent.getIntExtra("receipt_id", 0);
        this.payInstant = intent.getIntExtra("payInstant", 0);
        bindViews();
    }

    /**
     * Refreshes the connection icon and reattaches the base class callbacks each time the screen
     * returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateConnectionIcon(this.connector);
        attachCallbacks(this);
    }

    /**
     * Each JposException is logged here, so a failed separator does not abort printReceiptPos.
     */
    public void printSeparatorLine() {
        try {
            this.posPrinter.printNormal(2, "--------------------------------\n");
        } catch (JposException e) {
            Logger2.error(e);
        }
    }

    /**
     * Uses the same 32-column width rule as formatReceiptLine, but prints the line on the JavaPOS
     * printer. Each row catches its own JposException, so one failed row does not stop the receipt
     * or trigger the failure dialog in printReceiptPos.
     */
    public void printReceiptRow(String label, String value) {
        int totalWidth = 32;
        try {
            for (int idx = 0; idx < label.length(); idx++) {
                if (Character.getType(label.charAt(idx)) == Character.OTHER_LETTER) {
                    totalWidth -= 2;
                } else {
                    totalWidth--;
                }
            }
            for (int idx = 0; idx < value.length(); idx++) {
                if (Character.getType(value.charAt(idx)) == Character.OTHER_LETTER) {
                    totalWidth--;
                }
            }
            DebugLog.debug("cnt => " + totalWidth);
            this.posPrinter.printNormal(2, String.format("%s%" + totalWidth + "s\n", label, value));
        } catch (JposException e) {
            Logger2.error(e);
        }
    }

    /**
     * Posts requestCashCancel to the current looper, so it runs after startCancelFlow has
     * dismissed its dialog and returned.
     */
    public void startCashCancel() {
        new Handler().post(() -> requestCashCancel());
    }

    /**
     * Offers reader reading as item 0 and QR or barcode recognition as item 1.
     * onInputDeviceSelected receives the chosen index.
     */
    public void showInputDeviceDialog() {
        CharSequence[] items = {"리더기 리딩", "QR/바코드 인식"};
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Dialog));
        builder.setTitle("입력장치 선택");
        builder.setItems(items, (dialogInterface, which) -> onInputDeviceSelected(dialogInterface, which));
        builder.show();
    }
}
