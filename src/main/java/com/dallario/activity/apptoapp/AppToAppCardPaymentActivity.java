/*
 * Runs a card or barcode payment screen that a user fills in by hand, or that a calling app
 * prefills through the RECEIVE_PAYMENT_DATA bundle, and reports the outcome back through
 * PayBroadcast and ResultBroadcaster. A single TextWatcher keeps the amount, tax-free, fee, VAT
 * and total views in step, and the derived figures are what every reader request sends as base
 * amount, VAT and fee. Reader callbacks from connector drive connection, a chain of readiness
 * requests starting at sendSystemInfo, and then card reading, after which startCardPayment or
 * payByBarcode sends the payment and onPayResult stores a Receipt through Realm and opens
 * AppToAppCancelReceiptActivity. When the caller asks for verification, a PayCheckReceiver waits
 * for its verdict and, on timeout, user cancel or a requestCancel reply, cancels the stored
 * payment, which ends in onCancelPayResult. onDestroy broadcasts a final result to an app-to-app
 * caller unless bluetoothService's shop-name field holds "0000".
 */
package com.dallario.activity.apptoapp;

import app.payment.CardReaderManager;
import app.payment.DialogHelper;
import app.payment.LoadingDialog;
import app.payment.PaymentCallback;

import app.dialog.CountdownDialogFragment;

import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;
import app.receipt.ReceiptText;

import kis.app.DebugLog;
import kis.app.DialogUtils;
import kis.app.FileLogger;
import kis.app.FormatUtil;
import app.util.AppUtils;
import kis.app.PrefsUtils;
import kis.app.ReaderUtils;
import app.util.DisplayUtil;

import broadcast.ResultBroadcaster;

import logging.Logger2;

import pay.PayBroadcast;
import device.DiscoveredDevice;
import device.DeviceType;
import kr.co.welbenia.andagent.inapp.AppErrorCode;
import listener.ActivityClickListener;

import kr.co.welbenia.andagent.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.dallario.Util.LockButton;
import com.dallario.activity.BarcodeScanActivity;
import com.dallario.activity.BaseBluetoothActivity;
import com.dallario.activity.DeviceListActivity;
import com.dallario.activity.IntegrityActivity;
import com.dallario.activity.SignPadActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AppToAppCardPaymentActivity extends BaseBluetoothActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private EditText amountEdit;
    private EditText extraEdit;
    private TextWatcher amountWatcher;
    private EditText taxFreeEdit;
    private EditText feeEdit;
    private LockButton payButton, barcodePayButton;
    private Spinner installmentSpinner;
    private EditText installmentEdit;
    private LinearLayout amountLayout;
    private LinearLayout taxFreeLayout;
    private LinearLayout feeLayout;
    private LinearLayout monthInputLayout;
    private LinearLayout focusLayout;
    /**
     * amountEdits and amountLayouts are parallel lists: index 0 is the amount, 1 the tax-free and
     * 2 the fee, so the focus loop in initViews pairs each field with its layout by index.
     */
    private ArrayList amountEdits;
    private ArrayList amountLayouts;
    private TextView vatText;
    private TextView totalText;
    private TextView statusText;
    /**
     * Set while the watcher rewrites fields itself, so the onTextChanged calls that its own
     * setText triggers return at once instead of recursing.
     */
    private boolean updatingAmounts;
    /**
     * Integer amounts last parsed by the watcher; vatAmount and totalAmount are derived in
     * updateVatAmounts, and reader requests send totalAmount - vatAmount - feeAmount as the base
     * amount with vatAmount and feeAmount alongside.
     */
    private int amount = 0;
    private int vatAmount = 0;
    private int feeAmount = 0;
    private int taxFreeAmount = 0;
    private int totalAmount = 0;
    /**
     * Path of the image returned by SignPadActivity; it stays empty when onClick pays without a
     * signature, and onPayResult stores it on the receipt either way.
     */
    private String signPath = "";
    private View cardInfoView;
    private String pendingUuid = "";
    private String pendingText = "";
    /**
     * Request bundle from the calling app; it stays null in manual mode and is read again for the
     * requested amount, waitTime and every result broadcast.
     */
    private Bundle payData;
    private boolean isAppToApp;
    private boolean deviceFound;
    private boolean usePaymentBarcode;
    private boolean usePaymentVerification;
    /**
     * Created only after a successful payment with verification on; onDestroy unregisters it when
     * set.
     */
    private PayCheckReceiver payCheckReceiver;
    /**
     * True from a user-chosen connect until onData or onCancel clears it; while set,
     * onUserLeaveHint does not abort an app-to-app payment.
     */
    private boolean reconnecting;
    private String payDate = "";
    private String payUuid = "";
    private boolean isOtherCancelable = true;
    /**
     * Receipt to cancel once barcodeRetryLauncher returns a newly scanned barcode.
     */
    private Receipt pendingReceipt;
    /**
     * Months sent to the reader: 0 for the first spinner entry, otherwise spinner position + 1, or
     * the typed number when the last entry is chosen.
     */
    private int installmentMonths;
    private Item user;
    private Company company;

    /**
     * Guard flags against repeated readiness callbacks; onCardErrorRetry resets both before
     * restarting the chain with sendSystemInfo.
     */
    boolean integrityChecked = false;
    boolean keySynced = false;

    /**
     * Launchers are registered as field initializers, which meets the AndroidX rule that
     * registration happens before the activity is started.
     */
    private final ActivityResultLauncher<Intent> enableBluetoothLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onBluetoothEnabledResult);

    private final ActivityResultLauncher<Intent> signPadLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onSignPadResult);

    private final ActivityResultLauncher<Intent> barcodeScanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onBarcodeResult);

    /**
     * Used only after the calling app answers requestCancel in barcode mode: the scanned barcode
     * is used to cancel pendingReceipt, and a result without data does nothing.
     */
    private final ActivityResultLauncher<Intent> barcodeRetryLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getData() != null) {
                        Logger2.info("barcodeOtc : %s", result.getData().getStringExtra("barcodeOtc"));
                        onBarcodeOtcCancel(result.getData().getStringExtra("barcodeOtc"), pendingReceipt);
                    }
                }
            });

    /**
     * The result of DeviceListActivity goes to onEnableBluetoothResult, which loads the store and
     * reports the reader as connected on RESULT_OK.
     */
    private final ActivityResultLauncher<Intent> deviceListLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onEnableBluetoothResult);

    private void initViews() {
        // One watcher serves all three amount fields, so an edit in any of them recomputes every
        // derived value from the current text of all three.
        amountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                if (!updatingAmounts) {
                    updatingAmounts = true;
                    int i4 = 0;
                    // An empty field counts as 0; text that does not parse after comma removal is
                    // replaced by "0" and also counts as 0, and since the guard is already set
                    // that setText does not re-enter.
                    if (amountEdit.getText().toString().length() > 0) {
                        try {
                            i4 = Integer.parseInt(FormatUtil.removeCommas(amountEdit.getText().toString()));
                        } catch (Exception unused) {
                            amountEdit.setText("0");
                        }
                    }

                    int ds = 0;
                    if (taxFreeEdit.getText().toString().length() > 0) {
                        try {
                            ds = Integer.parseInt(FormatUtil.removeCommas(taxFreeEdit.getText().toString()));
                        } catch (Exception unused) {
                            taxFreeEdit.setText("0");
                        }
                    }

                    int fee = 0;
                    if (feeEdit.getText().toString().length() > 0) {
                        try {
                            fee = Integer.parseInt(FormatUtil.removeCommas(feeEdit.getText().toString()));
                        } catch (Exception unused) {
                            feeEdit.setText("0");
                        }
                    }

                    // Tax-free and amount are rewritten in formatted form only when the text
                    // differs, and the cursor is moved to the end so typing continues after the
                    // last digit; the fee field is parsed but never rewritten.
                    String tempStr = AppUtils.formatAmount(Integer.toString(ds));
                    if (!tempStr.equals(taxFreeEdit.getText().toString())) {
                        taxFreeEdit.setText(AppUtils.formatAmount(Integer.toString(ds)));
                        taxFreeEdit.setSelection(taxFreeEdit.length());
                    }

                    tempStr = AppUtils.formatAmount(Integer.toString(i4));
                    if (!tempStr.equals(amountEdit.getText().toString())) {
                        amountEdit.setText(AppUtils.formatAmount(Integer.toString(i4)));
                        amountEdit.setSelection(amountEdit.length());
                    }

                    amount = i4;
                    taxFreeAmount = ds;
                    feeAmount = fee;
                    // The company settings choose the VAT rule; updateVatAmounts shows the worked
                    // numbers for each rule.
                    int ServiceTrue = company.getExemptedTaxpayer();
                    int ServiceType = company.getTaxAddType();
                    updateVatAmounts(ServiceTrue, ServiceType);
                    vatText.setText(AppUtils.formatAmount(Integer.toString(vatAmount)));
                    totalText.setText(AppUtils.formatAmount(Integer.toString(totalAmount)));
                    updatingAmounts = false;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
        amountEdits = new ArrayList();
        amountLayouts = new ArrayList();
        statusText = findViewById(R.id.tv_reader_status);
        extraEdit = findViewById(R.id.et_extra_info);
        totalText = findViewById(R.id.tv_total_amount);
        vatText = findViewById(R.id.tv_vat_amount);
        cardInfoView = findViewById(R.id.card_info_layout);
        amountEdit = findViewById(R.id.et_amount);
        taxFreeEdit = findViewById(R.id.et_tax_free);
        feeEdit = findViewById(R.id.et_fee);
        installmentEdit = findViewById(R.id.installment_input);
        amountEdits.add(amountEdit);
        amountEdits.add(taxFreeEdit);
        amountEdits.add(feeEdit);
        amountLayout = findViewById(R.id.amount_layout);
        taxFreeLayout = findViewById(R.id.tax_free_layout);
        feeLayout = findViewById(R.id.fee_layout);
        monthInputLayout = findViewById(R.id.month_input_layout);
        amountLayouts.add(amountLayout);
        amountLayouts.add(taxFreeLayout);
        amountLayouts.add(feeLayout);
        payButton = findViewById(R.id.pay_button);
        installmentSpinner = findViewById(R.id.installment_spinner);
        // This runs before setPayInfoFromIntent assigns isAppToApp, so at this point isAppToApp is
        // still false and the label follows the company settings.
        updateVatLabel();
        payButton.setOnClickListener(this);
        // Thirteen entries: index 0 is the lump-sum label, indexes 1 to 11 stand for 2 to 12
        // months, and index 12 is the direct-input entry that startCardPayment and payByBarcode
        // read as 13.
        ArrayAdapter arrayAdapter =
                new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                        new String[]{"일시불", "2개월", "3개월", "4개월", "5개월", "6개월",
                                "7개월", "8개월", "9개월", "10개월", "11개월", "12개월",
                                "직접입력"});
        installmentSpinner.setAdapter(arrayAdapter);
        installmentSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView adapterView, View view, int i, long j) {
                        installmentSpinner.setSelection(i);
                        DebugLog.error("spinner position => " + i);
                        // Only the last entry, index 12, shows the free month field, whose text
                        // replaces the month count when a payment starts.
                        if (i == 12) {
                            monthInputLayout.setVisibility(View.VISIBLE);
                        } else {
                            monthInputLayout.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView adapterView) {
                    }
                });
        // Each field highlights its own layout by setting the layout's selected state while the
        // field has focus.
        for (int i = 0; i < amountEdits.size(); i++) {
            final EditText editText = (EditText) amountEdits.get(i);
            final LinearLayout linearLayout = (LinearLayout) amountLayouts.get(i);
            editText.setOnFocusChangeListener((view, z) -> setFocusHighlight(linearLayout, view, z));
        }
        amountEdit.addTextChangedListener(amountWatcher);
        taxFreeEdit.addTextChangedListener(amountWatcher);
        feeEdit.addTextChangedListener(amountWatcher);
    }

    /**
     * Battery text from refreshReaderState is shown through setBatteryLevel; any exception there
     * is printed and the status view is left as it was.
     */
    private void setStatusText(String str) {
        TextView textView = statusText;
        if (textView != null) {
            try {
                setBatteryLevel(textView, str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs validateAmount first; the scan result goes to onBarcodeResult, which pays with the
     * scanned value through payByBarcode without checking the reader connection.
     */
    public void onClickBarcodePayment(View view) {
        if (validateAmount()) {
            Intent intent = new Intent(this, BarcodeScanActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            barcodeScanLauncher.launch(intent);
        }
    }

    /**
     * The dismiss-only handlers below close the current DialogUtils dialog and keep the screen
     * open so the user can correct input or retry.
     */
    private static void onInvalidAmountClick(View v) {
        DialogUtils.dismissDialog();
    }

    private static void onNoAmountClick(View v) {
        DialogUtils.dismissDialog();
    }

    private static void onSmallAmountClick(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * Clears both guard flags so the whole readiness chain can run again from sendSystemInfo after
     * the terminal ID is cleared in onCardReadError.
     */
    private void onCardErrorRetry(View v) {
        DialogUtils.dismissDialog();
        integrityChecked = false;
        keySynced = false;
        connector.sendSystemInfo();
    }

    /**
     * Opens IntegrityActivity after an integrity failure; an app-to-app payment keeps this screen,
     * so its result is still reported when it finishes later.
     */
    private void onIntegrityFailClick(View v) {
        DialogUtils.dismissDialog();
        Intent intent = new Intent(this, IntegrityActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
        if (!isAppToApp) {
            finish();
        }
    }

    private static void onCardReadErrorClick(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * Unlike onPayFailDismiss, confirming here closes the screen, which makes onDestroy send its
     * final broadcast in app-to-app mode.
     */
    private void onPayFailClick(View view) {
        DialogUtils.dismissDialog();
        finish();
    }

    private static void onPayFailDismiss(View view) {
        DialogUtils.dismissDialog();
    }

    private static void onSignFailClick(View view) {
        DialogUtils.dismissDialog();
    }

    private static void onDiscoverCompleteClick(View view) {
        DialogUtils.dismissDialog();
    }

    /**
     * Handles the outcome of a cancel request built by createPayCallback; on success it records a
     * new cancel receipt beside the original, and on failure it reports the reader's text and
     * closes on confirm.
     */
    private void onCancelPayResult(Receipt receipt, boolean z, boolean z2, ReceiptText receiptText) {
        if (z2) {
            bluetoothService.clear();
            bluetoothService = receiptText;
            // The new receipt, the cancel mark on the original and the copy are all done in one
            // Realm write transaction; setCancelYn must sit inside it because a managed Receipt,
            // such as the one copyToRealm returned in onPayResult, can only be changed there.
            realm.beginTransaction();
            Receipt receipt2 = new Receipt();
            DebugLog.error("receipts.size => " + getReceiptId());
            // The new id is getReceiptId() + 1, so with 41 as the current value the cancel receipt
            // gets 42.
            receipt2.setReceiptId(getReceiptId() + 1);
            receipt2.setTradeType("신용카드 취소");
            DateFormat format = new SimpleDateFormat("yyMMdd", Locale.KOREA);
            Date date = new Date();
            receipt2.setTranDate(format.format(date));
            receipt2.setTranDateWithTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA).format(date));
            // copyReceiptFields leaves id, trade type and dates alone, so the values just set on
            // receipt2 survive the copy.
            Receipt copyReceiptFields = copyReceiptFields(receipt, receipt2);
            // The customer UUID is carried over only when realm.getVersion() is above 0, matching
            // the same check in onPayResult.
            if (realm.getVersion() > 0) {
                copyReceiptFields.setCustomerUuid(receipt.getCustomerUuid());
            }
            receipt.setCancelYn(true);
            realm.copyToRealm(copyReceiptFields);
            realm.commitTransaction();
            Bundle bundle = this.payData;
            // Reports success with the shop-name and cash text of the cancel result, then opens
            // the receipt screen for the new cancel receipt and finishes.
            PayBroadcast.sendResult(bundle, this, "success", PayBroadcast.SUCCESS_CODE, ResultBroadcaster.buildErrorResult(this.payUuid, bluetoothService.getShopName(), bluetoothService.getCashText()));
            Intent intent = new Intent(this, AppToAppCancelReceiptActivity.class);
            intent.putExtra("receipt_id", copyReceiptFields.getReceiptId());
            intent.putExtra("payInstant", 1);
            intent.putExtra("isPayComplete", true);
            startActivity(intent);
            finish();
            return;
        }
        String cashText = receiptText.getCashText();
        Bundle bundle2 = this.payData;
        PayBroadcast.sendResult(bundle2, this, "fail", PayBroadcast.FAIL_CODE, ResultBroadcaster.buildErrorResult(this.payUuid, receiptText.getShopName(), cashText));
        DialogUtils.showDialogIfNotShowing(this, "[결제 실패]\n" + cashText, getString(R.string.confirm), this::onPayFailClick, false).show();
    }

    /**
     * Cancels a barcode payment with a newly scanned barcode: the result callback is set before
     * the request so the reply reaches onCancelPayResult, and the request carries the stored
     * approval number and today's yyMMdd date.
     */
    private void onBarcodeOtcCancel(String str, Receipt receipt) {
        if (receipt != null) {
            connector.setResultCallback(createPayCallback(false, str, receipt));
            DateFormat format = new SimpleDateFormat("yyMMdd", Locale.KOREA);
            connector.requestBarcodeCancel(str, installmentMonths, totalAmount - vatAmount - feeAmount, vatAmount, feeAmount,
                    receipt.getApprovalNo(), format.format(new Date()));
            return;
        }
        // Without a receipt there is nothing to cancel, so the caller gets a fail result built
        // from fixed text and the screen closes.
        PayBroadcast.sendResult(payData, this, "fail", PayBroadcast.FAIL_CODE, ResultBroadcaster.buildErrorResult(payUuid, "8888", "이전 결제 영수증 조회 실패"));
        finish();
    }

    /**
     * On a successful read, a second string containing "[BLE_PAY]" sets the third argument of
     * startCardPayment, which onPayResult later uses to mask the card number from the read value.
     */
    private void onCardReadResult(boolean z, boolean z2, String str, String str2) {
        if (z) {
            if (str2 == null || !str2.contains("[BLE_PAY]")) {
                startCardPayment(z2, str, false);
            } else {
                startCardPayment(z2, str, true);
            }

        } else {
            onCardReadError(str2);
        }
    }

    /**
     * Confirming the not-connected dialog starts discovery behind a loading dialog; found devices
     * arrive in onCoupon and the end of the search in onDiscoverComplete.
     */
    private void onReaderConnectDialogConnect(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        LoadingDialog.showReplacing(this, "리더기 검색 중....");
        connector.startDiscovery();
    }

    private void onReaderConnectDialogExit(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        finish();
    }

    /**
     * Parameters arrive reordered by createCardCallback: z is the "[BLE_PAY]" flag, str the read
     * or barcode value, z2 the read flag from onCardReadResult, and z3 whether the reader
     * approved.
     */
    private void onPayResult(boolean z, String str, boolean z2, boolean z3, ReceiptText receiptText) {
        DialogHelper.dismissDialog();
        // The reader's result replaces bluetoothService so later broadcasts, including the one in
        // onDestroy, report this payment.
        bluetoothService = receiptText;
        if (z3) {
            try {
                // Without verification the caller gets the card result here; with verification on
                // it is sent below as a verify request instead.
                if (isAppToApp && !usePaymentVerification) {
                    ResultBroadcaster.broadcastResult(payData, getApplicationContext(), ResultBroadcaster.buildCardResult(payUuid, bluetoothService));
                }
                Intent intent = new Intent(this, AppToAppCancelReceiptActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                Receipt receipt = new Receipt();
                // The fee is parsed again from the field text with commas removed; unparsable text
                // is logged and stored as 0.
                if (feeEdit.getText().toString().length() != 0) {
                    try {
                        receipt.setService(Integer.parseInt(feeEdit.getText().toString().replace(",", "")));
                    } catch (Exception e) {
                        Logger2.logException(e);
                        receipt.setService(0);
                    }
                } else {
                    receipt.setService(0);
                }
                // Same id rule as in onCancelPayResult: getReceiptId() + 1.
                receipt.setReceiptId(getReceiptId() + 1);
                receipt.setTradeType("신용카드 승인");
                // Month values 0 and 1 print as lump sum, exactly 13 takes the text of the free
                // month field, and any other value prints as the number, e.g. 6 gives "6 개월".
                if (installmentMonths < 2) {
                    receipt.setInstallment("일시불");
                } else if (installmentMonths == 13) {
                    receipt.setInstallment(installmentEdit.getText().toString() + " 개월");
                } else {
                    receipt.setInstallment(installmentMonths + " 개월");
                }
                // Example with amount 11000, tax-free 0, fee 500 and VAT included: total 11500,
                // VAT 1000, supply 10000 and amount 10000.
                receipt.setTotalAmount(totalAmount);
                receipt.setSupplyAmount(amount - taxFreeAmount - vatAmount);
                receipt.setAmount(amount - vatAmount);
                receipt.setTax(vatAmount);
                receipt.setTaxFree(taxFreeAmount);
                try {
                    receipt.setJanAmt(Integer.parseInt(bluetoothService.getApprovalNo()));
                } catch (Exception unused) {
                    receipt.setJanAmt(0);
                }
                receipt.setCardNo(bluetoothService.getMemoText());
                DateFormat format = new SimpleDateFormat("yyMMdd", Locale.KOREA);
                Date date = new Date();
                receipt.setTranDate(format.format(date));
                receipt.setTranDateWithTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA).format(date));
                receipt.setBizAddr(company.getBizAddr());
                receipt.setBizNo(company.getBizNo());
                receipt.setCatId(company.getCatId());
                receipt.setChipName(company.getChipName());
                receipt.setTelNo(company.getTelNo());
                receipt.setApprovalNo(bluetoothService.getShopNo());
                receipt.setBizName(company.getBizName());
                // The card kind is built from two reader fields joined with "/" after trimming
                // each.
                receipt.setCardKind(bluetoothService.getCountText().trim() + "/" + bluetoothService.getApprovalDate().trim());
                receipt.setCompanyNo(company.getCompanyNo());
                receipt.setSignPath(signPath);
                String str2 = "-";
                // The card number is masked from the read value when z is set or in barcode mode,
                // e.g. "1234567890123456" gives "1234-56**-****-3456"; the value needs at least 16
                // characters, otherwise the exception lands in the catch below.
                if (z || usePaymentBarcode) {
                    receipt.setCardNo(str.substring(0, 4) + str2 + str.substring(4, 6) + "**-****-" + str.substring(12, 16));
                } else {
                    // Otherwise only the first six characters of getChangeText are kept, e.g.
                    // "1234-56**-****-****".
                    String str3 = bluetoothService.getChangeText();
                    receipt.setCardNo(str3.substring(0, 4) + str2 + str3.substring(4, 6) + "**" + str2 + "****" + str2 + "****");
                }
                // The extra card, customer and payment-type fields are written only when
                // realm.getVersion() is above 0.
                if (realm.getVersion() > 0) {
                    receipt.setCustomerUuid(payUuid);
                    receipt.setCardAccepterName(bluetoothService.getCountText());
                    receipt.setCardAccepterCode(bluetoothService.getItemText());
                    receipt.setCardIssuerName(bluetoothService.getApprovalDate());
                    receipt.setCardIssuerCode(bluetoothService.getPosNo());
                    receipt.setCardMerchantRegNo(bluetoothService.getCardNo());
                    receipt.setMemo("");
                    if (usePaymentBarcode) {
                        receipt.setPaymentTypeText(DeviceType.CARD_BARCODE_OTC.getCode());
                    } else {
                        receipt.setPaymentTypeText(DeviceType.CARD_READER_DEVICE.getCode());
                    }
                    if (isAppToApp) {
                        // The requested amount comes straight from the caller's bundle, which may
                        // differ from the formatted fields if the caller sent it in another type.
                        receipt.setRequestAmount(payData.getInt("amount", 0));
                    }
                }
                receipt.setOtherCancelable(isOtherCancelable);
                receipt.setAppToApp(true);
                // The receipt is replaced by the managed copy that copyToRealm returns, so the id
                // passed on and the object handed to PayCheckReceiver are the stored one.
                realm.beginTransaction();
                receipt = realm.copyToRealm(receipt);
                realm.commitTransaction();
                intent.putExtra("receipt_id", receipt.getReceiptId());
                intent.putExtra("payInstant", 1);
                intent.putExtra("isPayComplete", true);
                // Vibration length is the stored seconds times 1000, so 1.5 gives 1500
                // milliseconds; nothing vibrates when the system returns no vibrator.
                if (PrefsUtils.getBoolean2(getApplicationContext(), "use_pay_complete_alarm", false)) {
                    float floatPref = PrefsUtils.getFloat2(getApplicationContext(), "use_pay_complete_alarm_second");
                    Vibrator vibrator = (Vibrator) getSystemService("vibrator");
                    if (vibrator != null) {
                        vibrator.vibrate((long) (floatPref * 1000L));
                    }
                }
                // Without verification the screen moves straight to the receipt and finishes;
                // otherwise it stays until PayCheckReceiver gets a verdict or its wait ends.
                if (!usePaymentVerification) {
                    startActivity(intent);
                    finish();
                    return;
                }
                // The verify request carries the same card result that would otherwise have been
                // broadcast above.
                PayBroadcast.sendVerifyRequest(payData, getApplicationContext(), ResultBroadcaster.buildCardResult(payUuid, bluetoothService));
                registerPayCheckReceiver(payUuid, receipt, z2, str, installmentMonths, (totalAmount - vatAmount) - feeAmount, vatAmount, feeAmount,
                        receipt.getTranDate(), z);
            } catch (Exception e2) {
                Logger2.logException(e2);
                FileLogger.log("", e2.getMessage());
                Toast.makeText(this, AppErrorCode.ERROR_APP.getMessage(), Toast.LENGTH_LONG).show();
                finishAffinity();
            }
        } else {
            // A declined payment keeps the screen open: any current dialog is closed first so the
            // failure dialog can be shown, and confirming it only dismisses.
            String cashText = receiptText.getCashText();
            if (DialogUtils.isDialogShowing()) {
                DialogUtils.dismissDialog();
            }
            DialogUtils.showDialogIfNotShowing(this, "[결제 실패]\n" + cashText, getString(R.string.confirm), AppToAppCardPaymentActivity::onPayFailDismiss, false).show();
        }
    }

    private static void setFocusHighlight(LinearLayout layout, View view, boolean hasFocus) {
        if (hasFocus) {
            layout.setSelected(true);
        } else {
            layout.setSelected(false);
        }
    }

    /**
     * Marks reconnecting before connecting so onUserLeaveHint leaves the payment alone until
     * onData or onCancel reports the outcome.
     */
    private void onDeviceConnectClick(String address, String deviceName, View view) {
        LoadingDialog.cancelTopDialog();
        DialogUtils.dismissDialog();
        reconnecting = true;
        connector.connect(address, deviceName);
    }

    /**
     * Declining the found device stops discovery, clears the connector state and lets the user
     * pick a reader in DeviceListActivity.
     */
    private void onDeviceConnectCancel(View view) {
        connector.cancelDiscovery();
        connector.clearState();
        LoadingDialog.cancelTopDialog();
        DialogUtils.dismissDialog();
        Intent intent = new Intent(this, DeviceListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        deviceListLauncher.launch(intent);
    }

    private static void onKeyInjectionErrorClick(View view) {
        DialogUtils.dismissDialog();
    }

    private static void onKeySyncErrorClick(View view) {
        DialogUtils.dismissDialog();
    }

    private static void onMutualAuthErrorClick(View view) {
        DialogUtils.dismissDialog();
    }

    private static void onSystemInfoErrorClick(View view) {
        DialogUtils.dismissDialog();
    }

    private static void onTimeoutClick(View view) {
        DialogUtils.dismissDialog();
    }

    /**
     * Closes every activity in the task, not just this one.
     */
    private void onExitAppClick(View view) {
        DialogUtils.dismissDialog();
        finishAffinity();
    }

    /**
     * RESULT_OK is -1; any other result, including back, ends the screen with a toast because
     * payment needs a reader.
     */
    private void onEnableBluetoothResult(ActivityResult result) {
        if (result.getResultCode() == -1) {
            connector.setStore(FormatUtil.loadStore(getApplicationContext(), realm));
            bluetoothConnected();
        } else {
            Toast.makeText(this, "리더기를 연결 해야 이용할 수 있습니다.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * After Bluetooth is enabled the reader connection starts through connectReader; a refusal
     * ends the screen.
     */
    private void onBluetoothEnabledResult(ActivityResult result) {
        if (result.getResultCode() == -1) {
            connectReader();
        } else {
            Toast.makeText(this, "블루투스를 활성화를 해야 이용할 수 있습니다.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Only RESULT_OK is handled; other results leave the screen waiting for another pay tap.
     */
    private void onSignPadResult(ActivityResult result) {
        if (result.getResultCode() == -1) {
            try {
                signPath = result.getData().getStringExtra("sign_path");
                // The BMP path is the JPEG path with its extension swapped, so "sign.jpeg" becomes
                // "sign.bmp" in the same folder.
                String bmpFilePath = signPath.replace(".jpeg", ".bmp");
                Logger2.info("bmpFilePath : %s", bmpFilePath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inDither = false;
                options.inSampleSize = 1;
                options.inScaled = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // The decoded signature is resized to 128 by 64 pixels without filtering; a null
                // decode or missing data throws here and shows the sign failure dialog instead of
                // paying.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeFile(signPath, options), 128,
                        64, false);
                AppUtils.saveBitmapAsImage(scaledBitmap, bmpFilePath);
                // The BMP path is handed to the connector before payCard, so the payment request
                // can use the signature.
                connector.setPendingKeyPath(bmpFilePath);
                connector.payCard(totalAmount - vatAmount - feeAmount, vatAmount, feeAmount);
            } catch (Exception e) {
                Logger2.logException(e);
                DialogUtils.showDialogIfNotShowing(this, "서명 이미지 생성 실패\n다시 시도해 주세요.", "확인", AppToAppCardPaymentActivity::onSignFailClick, false).show();
            }
        }
    }

    /**
     * Missing data, for example after back, leaves the screen as it was.
     */
    private void onBarcodeResult(ActivityResult result) {
        if (result.getData() != null) {
            Logger2.info("barcodeOtc : %s", result.getData().getStringExtra("barcodeOtc"));
            payByBarcode(result.getData().getStringExtra("barcodeOtc"));
        }
    }

    private void payByBarcode(String barcodeOtc) {
        // Position to months: 0 stays 0, 5 becomes 6, and 12 becomes 13, which means the typed
        // field is used instead, e.g. "24" gives 24.
        int selectedItemPosition = installmentSpinner.getSelectedItemPosition();
        installmentMonths = selectedItemPosition;
        if (selectedItemPosition != 0) {
            selectedItemPosition++;
            installmentMonths = selectedItemPosition;
        }
        // Non-numeric text in the free month field stops the payment with a toast before any
        // request is sent.
        if (installmentMonths == 13) {
            try {
                installmentMonths = Integer.parseInt(installmentEdit.getText().toString());
            } catch (Exception unused) {
                Toast.makeText(this, "할부개월에는 숫자만 입력해 주세요.", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The callback is set before the request so the reply reaches onPayResult; both flags are
        // false, so the card number is masked from the barcode value in barcode mode.
        connector.setResultCallback(createCardCallback(false, false, barcodeOtc));
        connector.requestBarcodePayment(barcodeOtc, installmentMonths, totalAmount - vatAmount - feeAmount, vatAmount, feeAmount);
    }

    /**
     * Picks the dialog by the connector's last error code; every other code is stored in
     * bluetoothService so the final broadcast reports it.
     */
    private void onCardReadError(String str) {
        byte lastErrorCode = connector.getLastErrorCode();
        // For codes -47 and -46 the stored DEFAULT_READER_TID is cleared and confirming runs
        // onCardErrorRetry, which restarts the readiness chain.
        if (lastErrorCode == -47 || lastErrorCode == -46) {
            DebugLog.debug("@@@@@@@@ 해당 가맹점 단말기 아님 ...@@@@@@@@@");
            PrefsUtils.putString2(this, "DEFAULT_READER_TID", "");
            DialogUtils.showDialogIfNotShowing(this, connector.getErrorMessage(lastErrorCode), "확인", this::onCardErrorRetry, false);
        } else if (lastErrorCode == -5) {
            DialogUtils.showDialogIfNotShowing(this,
                    str + "\n" + getString(R.string.warn_integrity_ban),
                    "확인", this::onIntegrityFailClick, false).show();
        } else {
            // The code is stored as "77" plus two hex digits of the byte; for example -3 formats
            // as "FD", giving "77FD".
            bluetoothService.setShopName("77" + String.format("%02X", connector.getLastErrorCode()));
            bluetoothService.setCashText(str);
            try {
                DialogUtils.showBlockingDialog(this, String.format("%s\n[%s]", bluetoothService.getShopName(), str), AppToAppCardPaymentActivity::onCardReadErrorClick);
            } catch (Exception e) {
                Logger2.logException(e);
            }
        }
    }

    /**
     * Reads the caller's request, fills and locks the amount fields, and then starts the reader
     * connection unless barcode payment was requested.
     */
    private void setPayInfoFromIntent(Intent intent) {
        Logger2.info("setPayInfoFromCallAppToApp");
        // isAppToApp is set before the fields are filled, so the watcher fired by the setText
        // calls below already uses the app-to-app VAT rule.
        isAppToApp = intent.getBooleanExtra("isAppToApp", false);
        if (isAppToApp) {
            payData = intent.getBundleExtra("RECEIVE_PAYMENT_DATA");
            // A missing bundle finishes the screen, but the Bluetooth check at the end of this
            // method still runs.
            if (payData == null) {
                finish();
            } else {
                payUuid = payData.getString("uuid", "");
                usePaymentBarcode = payData.getBoolean("usePaymentBarcode", false);
                usePaymentVerification = payData.getBoolean("usePaymentVerification", false);

                barcodePayButton = findViewById(R.id.barcode_pay_button);
                // In barcode mode only the barcode button is offered; the card pay button is
                // hidden.
                if (usePaymentBarcode) {
                    barcodePayButton.setVisibility(View.VISIBLE);
                    payButton.setVisibility(View.GONE);
                }
                try {
                    // Bundle.getInt returns 0 when the key is absent or holds another type, so a 0
                    // falls back to parsing the value's string form through
                    // FormatUtil.parseAmount; this applies to all four values.
                    int i = payData.getInt("amount", 0);
                    if (i == 0) {
                        i = FormatUtil.parseAmount(String.valueOf(payData.get("amount")));
                    }
                    int i2 = payData.getInt("taxFree", 0);
                    if (i2 == 0) {
                        i2 = FormatUtil.parseAmount(String.valueOf(payData.get("taxFree")));
                    }
                    int i3 = payData.getInt("fee", 0);
                    if (i3 == 0) {
                        i3 = FormatUtil.parseAmount(String.valueOf(payData.get("fee")));
                    }
                    int i4 = payData.getInt("installment", 0);
                    if (i4 == 0) {
                        i4 = FormatUtil.parseAmount(String.valueOf(payData.get("installment")));
                    }
                    isOtherCancelable = payData.getBoolean("isOtherCancelable", true);

                    // Each setText triggers the shared watcher, which recomputes VAT and total
                    // after every field.
                    amountEdit.setText(String.valueOf(i));
                    taxFreeEdit.setText(String.valueOf(i2));
                    feeEdit.setText(String.valueOf(i3));
                    installmentEdit.setText(String.valueOf(i4));
                    // Months map back to spinner positions: 0 or 1 leaves the lump-sum entry, 3
                    // selects position 2, and anything above 12 selects the direct-input entry
                    // whose field already holds the number, e.g. 24.
                    if (i4 > 1) {
                        if (i4 > 12) {
                            installmentSpinner.setSelection(12);
                        } else {
                            installmentSpinner.setSelection(i4 - 1);
                        }
                    }

                    // Focus moves to focus_layout so no locked field keeps the cursor, and all
                    // inputs are disabled so only the caller's values can be paid.
                    for (int i5 = 0; i5 < amountEdits.size(); i5++) {
                        ((EditText) amountEdits.get(i5)).clearFocus();
                    }

                    findViewById(R.id.focus_layout).requestFocus();
                    amountEdit.setEnabled(false);
                    taxFreeEdit.setEnabled(false);
                    feeEdit.setEnabled(false);
                    installmentSpinner.setEnabled(false);
                    installmentEdit.setEnabled(false);
                    cardInfoView.setVisibility(View.VISIBLE);
                    amountLayout.setVisibility(View.VISIBLE);

                    // The fee row is shown only for a positive fee.
                    if (i3 > 0) {
                        feeLayout.setVisibility(View.VISIBLE);
                    } else {
                        feeLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    Logger2.logException(e);
                    bluetoothService.setShopName(AppErrorCode.EMPTY_PAY_INFO.getCode());
                    bluetoothService.setCashText(AppErrorCode.EMPTY_PAY_INFO.getMessage());
                    DialogUtils.showBlockingDialog(this, "금액 및 할부 요청 인자를 확인해주세요", this::onExitAppClick);
                }
                FileLogger.log("", "결제금액 : " + amountEdit.getText().toString());
            }
        }
        // Barcode mode never connects the reader; state 0 connects at once, state 1 asks the
        // system to enable Bluetooth, and other states do nothing here.
        if (!usePaymentBarcode) {
            if (checkBluetoothState() == 0) {
                connectReader();
            } else if (checkBluetoothState() == 1) {
                Intent enableIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                enableIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                enableBluetoothLauncher.launch(enableIntent);
            }
        }
    }

    /**
     * Maps the spinner to months as payByBarcode does, then sends the card request with the
     * current derived amounts.
     */
    private void startCardPayment(boolean z, String str, boolean z2) {
        int i = installmentSpinner.getSelectedItemPosition();
        installmentMonths = i;
        if (i != 0) {
            i += 1;
            installmentMonths = i;
        }
        if (installmentMonths == 13) {
            try {
                installmentMonths = Integer.parseInt(this.installmentEdit.getText().toString());
            } catch (Exception unused) {
                Toast.makeText(this, "할부개월에는 숫자만 입력해 주세요.", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The callback is set before the request so the result reaches onPayResult with these
        // flags.
        this.connector.setResultCallback(createCardCallback(z, z2, str));
        this.payDate = new SimpleDateFormat("yyMMdd", Locale.KOREA).format(new Date());
        this.connector.requestCardPayment(z, str, this.installmentMonths,
                (this.totalAmount - this.vatAmount) - this.feeAmount, this.vatAmount, this.feeAmount);
    }

    /**
     * Swaps the argument order for onPayResult: this method's z becomes its third argument and z2
     * its first.
     */
    private CardReaderManager.ResultCallback createCardCallback(boolean z, boolean z2, String str) {
        return (boolean z3, ReceiptText receiptText) -> {
            this.onPayResult(z2, str, z, z3, receiptText);
        };
    }

    /**
     * The transaction id is not used by the returned callback; every cancel reply goes to
     * onCancelPayResult with the given receipt.
     */
    private CardReaderManager.ResultCallback createPayCallback(boolean isWebApp, String transactionId, Receipt receipt) {
        return (success, result) -> onCancelPayResult(receipt, isWebApp, success, result);
    }

    /**
     * Success requests key download and sets keySynced, so a repeated success callback is ignored
     * until onCardErrorRetry clears the flag.
     */
    @Override
    public void onCardResult(boolean z, String str) {
        Logger2.info("onKeySync");
        if (keySynced) return;
        if (z) {
            keySynced = true;
            connector.requestKeyDownload();
        } else if (!DialogUtils.isDialogShowing()) {
            DialogUtils.showDialog(this, "리더기 오류", str, AppToAppCardPaymentActivity::onKeySyncErrorClick);
        }
    }

    /**
     * Success moves the readiness chain on to sendIntegrityCheck; a failure shows a reader error
     * unless a dialog is already up.
     */
    @Override
    public void onPointResult(boolean z, String str) {
        if (z) {
            connector.sendIntegrityCheck();
        } else {
            DebugLog.error("onMutualAuth Error" + str);
            if (!DialogUtils.isDialogShowing()) {
                DialogUtils.showDialog(this, "리더기 오류", str, AppToAppCardPaymentActivity::onMutualAuthErrorClick);
            }
        }
    }

    /**
     * The no-device dialog appears only when there is no saved device, onCoupon found nothing
     * supported, and no other dialog is showing.
     */
    @Override
    public void onDiscoverComplete() {
        Logger2.info("onDiscoverComplete");
        LoadingDialog.cancelTopDialog();
        if (!connector.hasSavedDevice() && !deviceFound && !DialogUtils.isDialogShowing()) {
            DialogUtils.showBlockingDialog(this, getString(R.string.no_device), AppToAppCardPaymentActivity::onDiscoverCompleteClick);
        }
    }

    /**
     * Clears reconnecting and moves the connected handling onto the main thread, since it touches
     * views and dialogs.
     */
    @Override
    public void onData(int i, byte[] bArr) {
        Logger2.info("onConnected");
        reconnecting = false;
        new Handler(getMainLooper()).post(this::onConnectedMainThread);
    }

    private void onConnectedMainThread() {
        LoadingDialog.cancelTopDialog();
        bluetoothConnected();
        refreshReaderState();
    }

    /**
     * Shows the sign-pad timeout message unless another dialog is already showing.
     */
    @Override
    public void onFinish() {
        DebugLog.error("onTimeout");
        if (!DialogUtils.isDialogShowing()) {
            DialogUtils.showBlockingDialog(this, getString(R.string.timeout_sign_pad), AppToAppCardPaymentActivity::onTimeoutClick);
        }
    }

    /**
     * Closes the loading dialogs right away and posts the read result to the main thread for
     * onCardReadResult.
     */
    @Override
    public void onRequest(boolean z, boolean z2, String str, String str2) {
        Logger2.info("onCardReading");
        DialogHelper.dismissDialog();
        LoadingDialog.cancelTopDialog();
        new Handler(Looper.getMainLooper()).post(() -> onCardReadResult(z, z2, str, str2));
    }

    /**
     * Clears reconnecting so onUserLeaveHint can act again, and updates the icon on the main
     * thread.
     */
    @Override
    public void onCancel() {
        reconnecting = false;
        new Handler(getMainLooper()).post(this::onDisconnectedMainThread);
    }

    private void onDisconnectedMainThread() {
        Logger2.info("onDisconnected");
        LoadingDialog.cancelTopDialog();
        setDisconnectedIcon();
    }

    /**
     * Success starts sendInitialKeySync once; integrityChecked makes later successes do nothing,
     * and a failure is ignored here.
     */
    @Override
    public void onCouponResult(boolean z, String str) {
        Logger2.info("onIntegrityCheck");
        DebugLog.error("onIntegrity Check");
        if (integrityChecked) return;
        if (z) {
            integrityChecked = true;
            connector.sendInitialKeySync();
        }
    }

    /**
     * The system info text is only written to the debug log; success continues the readiness chain
     * with sendMutualF1.
     */
    @Override
    public void onMembershipResult(boolean z, String str) {
        if (z) {
            String str2 =
                    ("-- SYSTEM INFO --\n" + "HW Model : " + connector.getModelName() + "\n")
                            + "HW Version : " + connector.getFirmwareVersion() + "\n";
            String str3 = (str2 + "HW Serial : " + connector.getSerialNumber() + "\n") + "HW ID : " + connector.getDeviceId() + "\n";
            String str4 = (str3 + "SW Model : " + connector.getAppIdentifier() + "\n") + "SW Version : " + connector.getAppVersion() + "\n";
            DebugLog.debug("msg => " + str4);
            connector.sendMutualF1();
        } else {
            DebugLog.error("onSystemInfo Error" + str);
            if (!DialogUtils.isDialogShowing()) {
                DialogUtils.showDialog(this, "리더기 오류", "리더기 정보 가져오기 실패", AppToAppCardPaymentActivity::onSystemInfoErrorClick);
            }
        }
    }

    /**
     * Success sends the payment with the current derived amounts; failure shows a reader error
     * unless a dialog is already up.
     */
    @Override
    public void onPointUsage(boolean z, String str) {
        Logger2.info("onKeyInjection");
        if (z) {
            connector.payCard(totalAmount - vatAmount - feeAmount, vatAmount, feeAmount);
        } else if (!DialogUtils.isDialogShowing()) {
            DialogUtils.showDialog(this, "리더기 오류", str, AppToAppCardPaymentActivity::onKeyInjectionErrorClick);
        }
    }

    @Override
    public void onError(String str) {
        LoadingDialog.cancelTopDialog();
        onCardReadError(str);
    }

    /**
     * The first supported device found sets deviceFound, offers a connect dialog and stops
     * discovery; unsupported names are ignored.
     */
    @Override
    public void onCoupon(DiscoveredDevice discoveredDevice) {
        String address;
        String name;
        Logger2.info("onDiscoverOneDevice : %s", ReaderUtils.isSupportedDevice(0, discoveredDevice.getName()));
        if (ReaderUtils.isSupportedDevice(0, discoveredDevice.getName())) {
            deviceFound = true;
            address = discoveredDevice.getAddress();
            name = discoveredDevice.getName();
            DialogHelper.dismissDialog();
            if (!DialogUtils.isDialogShowing()) {
                DialogUtils.showCenteredDialogCancelable(this, String.format(getString(R.string.connect), name), "연결",
                        btn -> onDeviceConnectClick(address, name, btn), "취소",
                        this::onDeviceConnectCancel, false);
            }
            connector.cancelDiscovery();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With a connected reader, only the pay button starts anything, and only after validateAmount;
     * without a connection any click here offers to connect or exit.
     */
    @Override
    public void onClick(View view) {
        if (connector.isDeviceConnected()) {
            if (payButton == view && validateAmount()) {
                // If the company allows paying without a signature and the total is at most 50000,
                // payment starts at once; otherwise the sign pad result starts it in
                // onSignPadResult.
                if (company.isNosignUse() && totalAmount <= 50000) {
                    connector.payCard(totalAmount - vatAmount - feeAmount, vatAmount, feeAmount);
                    return;
                }
                Intent intent = new Intent(this, SignPadActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.putExtra("money", totalAmount);
                intent.putExtra("bizName", company.getBizName());
                signPadLauncher.launch(intent);
            }
            return;
        }

        new androidx.appcompat.app.AlertDialog.Builder(this).setCancelable(false).setTitle("알림").setMessage("리더기와 연결이 되지 않았습니다.")
                .setPositiveButton("연결", (dialogInterface, i) -> onReaderConnectDialogConnect(dialogInterface, i))
                .setNegativeButton("종료", (dialogInterface, i) -> onReaderConnectDialogExit(dialogInterface, i))
                .show();
    }

    /**
     * Sets up the shared connector state and callbacks before initViews and setPayInfoFromIntent,
     * because the latter may start the reader connection.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Logger2.info("onCreate");
        setContentView(R.layout.activity_appto_payment_card);
        // bluetoothService starts empty, which lets onDestroy tell a screen that never got a
        // result from one that did.
        bluetoothService.clear();
        deviceFound = false;
        if (getIntent().hasExtra("customerAppUUID")) {
            FileLogger.log("", String.format("=========카드 결제 화면 진입 [%s]========= ", getIntent().getStringExtra("customerAppUUID")));
        } else {
            FileLogger.log("", "=========카드 결제 화면 진입=========");
        }
        // The company is looked up only when an Item with sequenceNo 1 exists; its getQuantity
        // value is matched against company_no.
        if (user == null) {
            user = (Item) realm.where(Item.class).equalTo("sequenceNo", 1).findFirst();
        }
        if (user != null) {
            company = (Company) realm.where(Company.class).equalTo("company_no", user.getQuantity()).findFirst();
        }
        CardReaderManager.showPendingTransactions(this);
        initNavigationbar(true, "카드결제", null);
        focusLayout = findViewById(R.id.focus_layout);
        focusLayout.setOnClickListener(new ActivityClickListener(this));
        connector.setStore(FormatUtil.loadStore(getApplicationContext(), realm));
        attachCallbacks(this);
        ((TextView) findViewById(R.id.tv_shop_name)).setText(connector.getStore().getDownloadPw());
        initViews();
        setPayInfoFromIntent(getIntent());
    }

    /**
     * In app-to-app mode the receiver is unregistered first, with any exception printed and
     * ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        FileLogger.log("", "=========카드 결제 화면 종료=========");
        if (isAppToApp) {
            try {
                if (payCheckReceiver != null) {
                    unregisterReceiver(payCheckReceiver);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Unless the shop-name field holds "0000", the caller gets a final result; an empty field
        // is first filled with CANCEL_PAY_APP_FINISH, so a caller is never left without a code.
        if (isAppToApp && !"0000".equals(bluetoothService.getShopName())) {
            if ("".equalsIgnoreCase(bluetoothService.getShopName())) {
                bluetoothService.setShopName(AppErrorCode.CANCEL_PAY_APP_FINISH.getCode());
                bluetoothService.setCashText(AppErrorCode.CANCEL_PAY_APP_FINISH.getMessage());
            }
            ResultBroadcaster.broadcastResult(payData, getApplicationContext(), ResultBroadcaster.buildCardResult(payUuid, bluetoothService));
        }
        // Only app-to-app mode disconnects the reader, but the connector state is cleared in both
        // modes.
        if (isAppToApp) {
            connector.disconnect();
        }
        connector.clearState();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        ((TextView) view).setTextColor(DisplayUtil.getColor(this, R.color.black));
        ((TextView) view).setTextSize(DisplayUtil.spToPx(15, this));
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Any new intent delivered to this activity finishes it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger2.info("[ACTION_MAIN] CardPaymentActivity onNewIntent ");
        finish();
    }

    /**
     * Callbacks are attached again each time the screen returns to the foreground, as in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        attachCallbacks(this);
    }

    /**
     * Leaving the app during an app-to-app payment disconnects and finishes with
     * CANCEL_PAY_APP_FINISH_USER_LEAVE, which onDestroy then broadcasts because the field is not
     * empty.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (isAppToApp && !reconnecting) {
            connector.disconnect();
            bluetoothService.setShopName(AppErrorCode.CANCEL_PAY_APP_FINISH_USER_LEAVE.getCode());
            bluetoothService.setCashText(AppErrorCode.CANCEL_PAY_APP_FINISH_USER_LEAVE.getMessage());
            finish();
        }
    }

    /**
     * Copies amounts, card, company and acceptor fields from source to target; id, trade type,
     * dates and customer UUID are left for the caller, and an exception midway returns a partly
     * filled target after logging.
     */
    public Receipt copyReceiptFields(Receipt source, Receipt target) {
        try {
            target.setTotalAmount(source.getTotalAmount());
            target.setSupplyAmount(source.getSupplyAmount());
            target.setRequestAmount(source.getRequestAmount());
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
            target.setMemo(source.getMemo());
            target.setCardAccepterName(source.getCardAccepterName());
            target.setCardAccepterCode(source.getCardAccepterCode());
            target.setCardIssuerName(source.getCardIssuerName());
            target.setCardIssuerCode(source.getCardIssuerCode());
            target.setCardMerchantRegNo(source.getCardMerchantRegNo());
            target.setPaymentTypeText(source.paymentTypeOrNone());
        } catch (Exception e) {
            Logger2.logException(e);
        }
        return target;
    }

    /**
     * App-to-app mode always shows the VAT-included label; otherwise exempt flag 0 shows the
     * tax-free row with an included or separate label by taxAddType, 1 hides the row, and other
     * values leave the view as it is.
     */
    private void updateVatLabel() {
        TextView feeLabel = findViewById(R.id.fee_label);
        if (isAppToApp) {
            feeLabel.setText("* 부가세 포함 (부가세 계산 시 면세, 봉사료 제외)");
            return;
        }
        if (company.getExemptedTaxpayer() == 0) {
            taxFreeLayout.setVisibility(View.VISIBLE);
            if (company.getTaxAddType() == 0) {
                feeLabel.setText("* 부가세 포함 (부가세 계산 시 면세, 봉사료 제외)");
            } else {
                feeLabel.setText("* 부가세 별도 (부가세 계산 시 면세, 봉사료 제외)");
            }
        } else if (company.getExemptedTaxpayer() == 1) {
            taxFreeLayout.setVisibility(View.GONE);
            feeLabel.setText("부가세 비사용으로 부가세 계산 되지 않음.");
        }
    }

    /**
     * Checks run in order: amount below tax-free, zero amount, then the installment limit; each
     * failure shows a blocking dialog and returns false.
     */
    private boolean validateAmount() {
        TextView installmentText = (TextView) installmentSpinner.getSelectedView();
        if (amount - taxFreeAmount < 0) {
            DialogUtils.showBlockingDialog(this, "입력 금액이 면세금액보다 작습나다", AppToAppCardPaymentActivity::onInvalidAmountClick);
            return false;
        } else if (amount == 0) {
            DialogUtils.showBlockingDialog(this, "금액을 설정해주세요", AppToAppCardPaymentActivity::onNoAmountClick);
            return false;
        } else if (totalAmount >= 50000 || installmentText.getText().toString().equals("일시불")) {
            return true;
        } else {
            DialogUtils.showBlockingDialog(this, "5만원 미만 금액은 할부가 되지 않습니다.", AppToAppCardPaymentActivity::onSmallAmountClick);
            return false;
        }
    }

    /**
     * The battery status is shown only for saved device names containing "BTPR" or "BTR2000" while
     * connected; other names hide it.
     */
    private void refreshReaderState() {
        if (PrefsUtils.getString2(getApplicationContext(), "device_name", "").contains("BTPR") || PrefsUtils.getString2(getApplicationContext(), "device_name", "").contains("BTR2000")) {
            if (connector.isDeviceConnected()) {
                statusText.setVisibility(View.VISIBLE);
                connector.requestBatteryLevel(status -> setStatusText(status));
            }
        } else {
            statusText.setVisibility(View.GONE);
        }
    }

    /**
     * A connected reader only refreshes its status; without one, a saved device is reconnected
     * through ensureConnected, and with none saved a discovery starts behind a loading dialog.
     */
    private void connectReader() {
        updateConnectionIcon(connector);
        if (!connector.isDeviceConnected()) {
            if (!connector.hasSavedDevice()) {
                LoadingDialog.showReplacing(this, getString(R.string.routing_connect_reader));
                connector.startDiscovery();
            } else {
                connector.ensureConnected();
            }
        } else {
            refreshReaderState();
        }
    }

    // Taxable part is amount minus tax-free; VAT is either extracted from it (included) or added on top (separate)
    private void updateVatAmounts(int i, int i2) {
        // Example with amount 11000 and tax-free 0: included gives VAT 11000 - round(10000.0) =
        // 1000 and total 11000 + fee; separate gives VAT 11000 / 10 = 1100 and total 12100 + fee;
        // with amount 1000 included, 1000 / 1.1 rounds to 909 so VAT is 91.
        if (isAppToApp) {
            vatAmount = amount - taxFreeAmount - (int) Math.round((amount - taxFreeAmount) / 1.1);
            totalAmount = amount + feeAmount;
        } else if (i == 0) {
            if (i2 == 0) {
                vatAmount = amount - taxFreeAmount - (int) Math.round((amount - taxFreeAmount) / 1.1);
                totalAmount = amount + feeAmount;
            } else if (i2 == 1) {
                vatAmount = (amount - taxFreeAmount) / 10;
                totalAmount = amount + vatAmount + feeAmount;
            } else {
                vatAmount = amount - taxFreeAmount - (int) Math.round((amount - taxFreeAmount) / 1.1);
                totalAmount = amount + feeAmount;
            }
        } else {
            vatAmount = 0;
            totalAmount = amount + feeAmount;
        }
    }

    /**
     * Waits for the calling app's verdict on a stored payment: success opens the receipt screen,
     * while a requestCancel reply, the countdown ending or the user cancelling starts a cancel of
     * that payment.
     */
    private class PayCheckReceiver extends BroadcastReceiver {
        private String uuid;
        private Receipt receipt;
        private boolean cancelable;
        private String message;
        private int amount;
        private int taxFree;
        private int service;
        private int installmentMonths;
        private String extraInfo;
        private boolean usePaymentVerification;
        private CountdownDialogFragment waitDialog;

        /**
         * The store is loaded into the connector here, before any cancel request can be sent.
         */
        public PayCheckReceiver(String uuid) {
            this.uuid = uuid;
            connector.setStore(FormatUtil.loadStore(getApplicationContext(), realm));
        }

        /**
         * Replaces the activity's UI callbacks with one that reacts only to a card read result and
         * a retry, then asks the reader to read the card for the cancel.
         */
        private void startPayCheck() {
            AppToAppCardPaymentActivity.this.connector.setUiCallback(new PaymentCallback() {
                @Override
                public void onCardResult(boolean b, String s) {
                }

                @Override
                public void onPointResult(boolean b, String s) {
                }

                @Override
                public void onDiscoverComplete() {
                }

                @Override
                public void onData(int i, byte[] bytes) {
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onRequest(boolean success, boolean hasCoupon, String approvalNo, String couponNo) {
                    // A successful read sends the cancel with the stored approval number, and its
                    // reply goes to onCancelPayResult through createPayCallback.
                    if (success) {
                        AppToAppCardPaymentActivity.this.connector.setResultCallback(
                                AppToAppCardPaymentActivity.this.createPayCallback(usePaymentVerification, "", receipt));
                        AppToAppCardPaymentActivity.this.connector.requestCardCancel(hasCoupon,
                                approvalNo, amount, taxFree, service, installmentMonths,
                                receipt.getApprovalNo(), extraInfo);
                    } else {
                        // A failed read reports a fail result using "77" plus the hex error byte,
                        // e.g. "77FD" for -3, with the fourth callback argument as the message.
                        String shopName = "77" + String.format("%02X", AppToAppCardPaymentActivity.this.connector.getLastErrorCode());
                        Bundle bundle = AppToAppCardPaymentActivity.this.payData;
                        AppToAppCardPaymentActivity pA = AppToAppCardPaymentActivity.this;
                        java.util.HashMap broadcastData = ResultBroadcaster.buildErrorResult(pA.payUuid, shopName, couponNo);
                        PayBroadcast.sendResult(bundle, pA, "fail", PayBroadcast.FAIL_CODE, broadcastData);
                    }
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onCouponResult(boolean b, String s) {
                }

                @Override
                public void onMembershipResult(boolean b, String s) {
                }

                @Override
                public void onRetry() {
                    AppToAppCardPaymentActivity.this.setDisconnectedIcon();
                }

                @Override
                public void onPointUsage(boolean b, String s) {
                }

                @Override
                public void onError(String s) {
                }

                @Override
                public void onCoupon(DiscoveredDevice discoveredDevice) {
                }
            });
            // The read request is sent after the callback is replaced, so its result arrives in
            // the handler above.
            AppToAppCardPaymentActivity.this.connector.requestCardRead(taxFree, service, installmentMonths);
        }

        /**
         * The countdown length comes from the caller's waitTime, defaulting to 20 when absent or
         * when there is no bundle; the same dialog object is reused while waitDialog is set.
         */
        private void showWaitDialog() {
            if (waitDialog == null) {
                waitDialog = new CountdownDialogFragment();
                Bundle args = new Bundle();
                if (payData != null) {
                    args.putInt("waitTime", payData.getInt("waitTime", 20));
                } else {
                    args.putInt("waitTime", 20);
                }
                waitDialog.setArguments(args);
            }
            waitDialog.setListeners(this::onWaitTimeout, this::onWaitCancel);
            waitDialog.show(getSupportFragmentManager(), "paycheckDialog");
        }

        /**
         * Logs the incoming intent as a URI before checking it; logging errors are caught so they
         * cannot block the verdict.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                DebugLog.debug(intent.toUri(0));
            } catch (Exception e) {
                Logger2.logException(e);
            }
            String checkUuid = intent.getStringExtra("uuid");
            String checkResult = intent.getStringExtra("payCheckResult");
            // A verdict for another payment, or one of no known kind, leaves the wait running.
            // "requestCancel" may come without a uuid.
            if (PayBroadcast.ACTION_PAY_CHECK.equals(action)
                    && (checkUuid == null ? "requestCancel".equals(checkResult) : uuid.equals(checkUuid))
                    && ("success".equals(checkResult) || "requestCancel".equals(checkResult))) {
                dismissWaitDialog();
                // A success verdict reports the stored card result back as a check result, then
                // opens the receipt screen for the stored receipt and finishes.
                if ("success".equals(checkResult)) {
                    PayBroadcast.sendCheckResult(payData, AppToAppCardPaymentActivity.this, "success", PayBroadcast.SUCCESS_CODE,
                            ResultBroadcaster.buildCardResult(payUuid, bluetoothService));
                    Intent cancelIntent = new Intent(AppToAppCardPaymentActivity.this, AppToAppCancelReceiptActivity.class);
                    cancelIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    cancelIntent.putExtra("receipt_id", receipt.getReceiptId());
                    cancelIntent.putExtra("payInstant", 1);
                    cancelIntent.putExtra("isPayComplete", true);
                    startActivity(cancelIntent);
                    finish();
                } else {
                    // A requestCancel verdict cancels the payment: barcode mode needs a new
                    // barcode scan, which barcodeRetryLauncher passes to onBarcodeOtcCancel; card
                    // mode reads the card again.
                    Toast.makeText(AppToAppCardPaymentActivity.this, "상호 검증 실패로 인한 결제 취소", Toast.LENGTH_LONG).show();
                    if (usePaymentBarcode) {
                        pendingReceipt = receipt;
                        Intent barcodeIntent = new Intent(AppToAppCardPaymentActivity.this, BarcodeScanActivity.class);
                        barcodeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        barcodeRetryLauncher.launch(barcodeIntent);
                    } else {
                        startPayCheck();
                    }
                }
            }
        }

        /**
         * Stores what a later cancel needs and shows the countdown at once, so the wait starts
         * before the broadcast receiver is registered.
         */
        public void setPayParams(Receipt receipt, boolean otherCancelable, String memo, int amount,
                                 int taxFree, int service, int installmentMonths, String extraInfo,
                                 boolean usePaymentVerification) {
            this.receipt = receipt;
            this.cancelable = otherCancelable;
            this.message = memo;
            this.amount = amount;
            this.taxFree = taxFree;
            this.service = service;
            this.installmentMonths = installmentMonths;
            this.extraInfo = extraInfo;
            this.usePaymentVerification = usePaymentVerification;
            showWaitDialog();
        }

        /**
         * The timeout listener is removed before dismissing so the countdown cannot also start a
         * cancel once a verdict has ended the wait.
         */
        private void dismissWaitDialog() {
            if (waitDialog != null) {
                waitDialog.setTimeoutListener(null);
                waitDialog.dismissAllowingStateLoss();
                waitDialog = null;
            }
        }

        /**
         * When the wait runs out with no verdict, the payment is cancelled through a new card
         * read.
         */
        private void onWaitTimeout() {
            waitDialog.dismissAllowingStateLoss();
            startPayCheck();
        }

        /**
         * A user cancel during the wait closes the dialog and cancels the payment the same way as
         * a timeout.
         */
        private void onWaitCancel(DialogInterface dialog, int which) {
            dialog.dismiss();
            dismissWaitDialog();
            startPayCheck();
        }
    }

    private void registerPayCheckReceiver(String uuid, Receipt receipt, boolean otherCancelable,
                                          String memo, int amount, int taxFree, int service,
                                          int installmentMonths, String extraInfo, boolean usePaymentVerification) {
        // The receiver is kept in a field so onDestroy can unregister it; it listens only for
        // PayBroadcast.ACTION_PAY_CHECK.
        payCheckReceiver = new PayCheckReceiver(uuid);
        payCheckReceiver.setPayParams(receipt, otherCancelable, memo, amount, taxFree, service,
                installmentMonths, extraInfo, usePaymentVerification);

        IntentFilter intF = new IntentFilter();
        intF.addAction(PayBroadcast.ACTION_PAY_CHECK);
        // the calling app sends ACTION_PAY_CHECK: from API 33 the receiver must be registered as exported
        if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(payCheckReceiver, intF, RECEIVER_EXPORTED); else
        registerReceiver(payCheckReceiver, intF);
    }
}
