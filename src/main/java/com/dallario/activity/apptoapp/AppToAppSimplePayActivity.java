/*
 * Runs a barcode payment approval screen that a person can open, or that another app can open by
 * passing amounts in an intent bundle. onCreate loads the stored user row and its company from
 * realm, builds the fields in initViews, then readPayInfoFromIntent fills and locks them in
 * app-to-app mode. A shared TextWatcher keeps saleAmount, taxFreeAmount, serviceFee, vatAmount and
 * totalAmount in step with the fields. The pay button runs validateInput, then either the
 * signature pad followed by the barcode scanner, or the scanner alone, and the scanned code goes
 * to SimplePayRequests.requestApproval. handlePaymentResult stores a Receipt and opens the receipt
 * screen; in app-to-app mode the outcome is broadcast back, with bluetoothService's shop name
 * acting as the status shared with onDestroy and onUserLeaveHint.
 */
package com.dallario.activity.apptoapp;

import app.payment.CardReaderManager;
import app.payment.DialogHelper;
import app.payment.SimplePayRequests;

import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;

import kis.app.DebugLog;
import kis.app.DialogUtils;
import kis.app.FileLogger;
import kis.app.FormatUtil;
import app.util.AppUtils;
import kis.app.PrefsUtils;
import app.util.DisplayUtil;

import broadcast.ResultBroadcaster;
import logging.Logger2;

import androidx.activity.result.contract.ActivityResultContracts;

import kr.co.welbenia.andagent.inapp.AppErrorCode;
import listener.ActivityClickListener;
import device.DeviceType;

import kr.co.welbenia.andagent.R;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dallario.Util.LockButton;
import com.dallario.activity.BaseBluetoothActivity;
import com.dallario.activity.BarcodeScanActivity;
import com.dallario.activity.SignPadActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kr.co.welbenia.lib.WelbeniaSpec;

/**
 * The activity's own onItemSelected only restyles spinner text; the installment spinner is given a
 * separate anonymous listener in initViews.
 */
public class AppToAppSimplePayActivity extends BaseBluetoothActivity implements AdapterView.OnItemSelectedListener {

    private EditText amountField;
    private EditText taxFreeField;
    private EditText feeField;
    private EditText installmentField;
    private Spinner installmentSpinner;
    /**
     * Parallel lists: index 0 is the sale field, 1 the tax-free field and 2 the fee field, and
     * initViews pairs each field with the layout at the same index for focus highlighting.
     */
    private ArrayList amountFields;
    private ArrayList amountLayouts;
    private LinearLayout amountLayout;
    private LinearLayout backLayout;
    private LinearLayout feeLayout;
    private LinearLayout installmentLayout;
    private LinearLayout taxFreeLayout;
    private LockButton hiddenLockButton;
    private LockButton payLockButton;
    /**
     * Bound to the view with id feeDivider; it is hidden with the fee row when the company has no
     * service charge and shown again in app-to-app mode.
     */
    private View installmentSection;
    private TextView serviceChargeView;
    private TextView totalView;



    /**
     * Whole-currency amounts copied from the fields by amountWatcher; vatAmount and totalAmount
     * come from computeAmounts and are what validation, the approval request and the receipt use.
     */
    private int saleAmount = 0;
    private int vatAmount = 0;
    private int serviceFee = 0;
    private int taxFreeAmount = 0;
    private int totalAmount = 0;
    /**
     * Set by requestPaymentBarcode: 0 for lump sum, otherwise a month count, taken from
     * installmentField when the manual-entry spinner row is picked.
     */
    private int installmentMonths;
    /**
     * signBmpPath is the 128x64 signature bitmap handed to the approval request, and signJpegPath
     * is the original capture stored on the receipt; both stay empty when no signature was
     * collected.
     */
    private String signBmpPath = "";
    private String signJpegPath = "";





    /**
     * Re-entrancy guard for amountWatcher, whose own setText calls would otherwise call
     * onTextChanged again.
     */
    private boolean updatingText = false;
    /**
     * user is the realm Item with sequenceNo 1; its quantity selects the Company row whose
     * settings drive tax, service charge and the receipt header.
     */
    private Item user = null;
    private Company company = null;

    /**
     * Taken from the caller's RECEIVE_PAYMENT_DATA extra; the bundle and uuid are passed back in
     * every result broadcast.
     */
    private Bundle payBundle = null;
    private String payUuid = "";

    /**
     * isAppToApp switches to caller-supplied, locked amounts and result broadcasting; isZeroPay
     * skips the signature step, changes card-number masking, and is reassigned from the pay type
     * of each approved result.
     */
    private boolean isAppToApp = false;
    private boolean isZeroPay = false;
    /**
     * Registered as field initializers so they exist before the activity starts, as
     * registerForActivityResult requires; barcode results go to handleBarcodeResult and signature
     * results to handleSignResult.
     */
    private final ActivityResultLauncher barcodeLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleBarcodeResult(result)
    );
    private final ActivityResultLauncher signLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleSignResult(result)
    );
    private TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        // Attached to all three amount fields, so any edit re-reads all of them. Text is parsed
        // after removing commas; an unparsable field is reset to "0" and counts as 0 for this
        // pass, and an empty field counts as 0.
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            if (updatingText) {
                return;
            }
            // Set before any setText below so the nested callbacks return at once.
            updatingText = true;
            int amount = 0;
            if (amountField.getText().toString().length() > 0) {
                try {
                    amount = Integer.parseInt(FormatUtil.removeCommas(amountField.getText().toString()));
                } catch (Exception e) {
                    amountField.setText("0");
                }
            }
            int freeAmount = 0;
            if (taxFreeField.getText().toString().length() > 0) {
                try {
                    freeAmount = Integer.parseInt(FormatUtil.removeCommas(taxFreeField.getText().toString()));
                } catch (Exception e2) {
                    taxFreeField.setText("0");
                }
            }
            int fee = 0;
            if (feeField.getText().toString().length() > 0) {
                try {
                    fee = Integer.parseInt(FormatUtil.removeCommas(feeField.getText().toString()));
                } catch (Exception e3) {
                    feeField.setText("0");
                }
            }
            // Rewrites a field only when its formatted form differs, then moves the cursor to the
            // end; the fee field is not reformatted here.
            if (!AppUtils.formatAmount(Integer.toString(freeAmount)).equals(taxFreeField.getText().toString())) {
                taxFreeField.setText(AppUtils.formatAmount(Integer.toString(freeAmount)));
                taxFreeField.setSelection(taxFreeField.length());
            }
            if (!AppUtils.formatAmount(Integer.toString(amount)).equals(amountField.getText().toString())) {
                amountField.setText(AppUtils.formatAmount(Integer.toString(amount)));
                amountField.setSelection(amountField.length());
            }
            saleAmount = amount;
            taxFreeAmount = freeAmount;
            serviceFee = fee;
            // Outside app-to-app mode a company service charge overrides the typed fee: type 1
            // uses the fixed amount, types other than 1 and 2 take a percentage with integer
            // division, e.g. sale 20000 at 10 gives 2000, and type 2 keeps the typed fee.
            if (company.isServiceTrue()) {
                if (!isAppToApp) {
                    if (company.getServiceType() != 2) {
                        if (company.getServiceType() == 1) {
                            feeField.setText(AppUtils.formatAmount(Integer.toString(company.getServiceAmount())));
                            serviceFee = company.getServiceAmount();
                        } else {
                            feeField.setText(AppUtils.formatAmount(Integer.toString((saleAmount * company.getServicePercent()) / 100)));
                            serviceFee = (saleAmount * company.getServicePercent()) / 100;
                        }
                    }
                }
            }
            // The computed VAT is shown in the view with id vatText and the total in
            // totalAmountText.
            computeAmounts(company.getExemptedTaxpayer(), company.getTaxAddType());
            serviceChargeView.setText(AppUtils.formatAmount(Integer.toString(vatAmount)));
            totalView.setText(AppUtils.formatAmount(Integer.toString(totalAmount)));
            // Cleared only after all rewrites so the next real edit is processed again.
            updatingText = false;
        }
    };

    /**
     * VAT applies only to the taxable part, sale minus tax-free, and the service fee is never
     * taxed. Inclusive mode (app-to-app, or taxAddType other than 1) extracts VAT already in the
     * price: sale 11000 with tax-free 1000 gives 10000 - round(10000/1.1) = 909, total 11000 plus
     * fee. Exclusive mode (taxAddType 1) adds a tenth: sale 10000 gives VAT 1000, total 11000 plus
     * fee. A non-zero exempted flag means VAT 0.
     */
    private void computeAmounts(int exempted, int taxAddType) {
        if (isAppToApp) {
            vatAmount = (saleAmount - taxFreeAmount) - ((int) Math.round((saleAmount - taxFreeAmount) / 1.1d));
            totalAmount = saleAmount + serviceFee;
        } else if (exempted == 0) {
            if (taxAddType == 0) {
                vatAmount = (saleAmount - taxFreeAmount) - ((int) Math.round((saleAmount - taxFreeAmount) / 1.1d));
                totalAmount = saleAmount + serviceFee;
            } else if (taxAddType == 1) {
                vatAmount = (saleAmount - taxFreeAmount) / 10;
                totalAmount = saleAmount + vatAmount + serviceFee;
            } else {
                vatAmount = (saleAmount - taxFreeAmount) - ((int) Math.round((saleAmount - taxFreeAmount) / 1.1d));
                totalAmount = saleAmount + serviceFee;
            }
        } else {
            vatAmount = 0;
            totalAmount = saleAmount + serviceFee;
        }
    }

    /**
     * Checks run in order, and the first failing one shows a blocking dialog and returns false.
     */
    private boolean validateInput() {
        // The selected row's text is compared with the lump-sum label, so the spinner must already
        // show a laid-out selection.
        TextView textView = (TextView) installmentSpinner.getSelectedView();
        // A negative taxable part, e.g. sale 5000 with tax-free 8000, is refused before the zero
        // check.
        if (saleAmount - taxFreeAmount < 0) {
            DialogUtils.showBlockingDialog(
                    this,
                    "입력 금액이 면세금액보다 작습나다",
                    v -> onInvalidAmountDismiss(v)
            );
            return false;
        } else if (saleAmount == 0) {
            DialogUtils.showBlockingDialog(
                    this,
                    "금액을 설정해주세요",
                    v -> onNoAmountDismiss(v)
            );
            return false;
        } else if (totalAmount >= 50000 || textView.getText().toString().equals("일시불")) {
            return true;
        } else {
            DialogUtils.showBlockingDialog(
                    this,
                    "5만원 미만 금액은 할부가 되지 않습니다.",
                    v -> onMinAmountDismiss(v)
            );
            return false;
        }
    }

    /**
     * Reads company through updateFeeInput and updateTaxFreeNotice, so it runs only after onCreate
     * has loaded it; the watcher is attached last, so fee text set during setup does not trigger a
     * recomputation, while text set later does.
     */
    private void initViews() {
        amountFields = new ArrayList();
        amountLayouts = new ArrayList();
        totalView = (TextView) findViewById(R.id.totalAmountText);
        amountField = (EditText) findViewById(R.id.amountEdit);
        serviceChargeView = (TextView) findViewById(R.id.vatText);
        taxFreeField = (EditText) findViewById(R.id.taxFreeEdit);
        feeField = (EditText) findViewById(R.id.feeEdit);
        installmentSection = findViewById(R.id.feeDivider);
        installmentField = (EditText) findViewById(R.id.installmentEdit);
        amountFields.add(amountField);
        amountFields.add(taxFreeField);
        amountFields.add(feeField);
        amountLayout = (LinearLayout) findViewById(R.id.amountLayout);
        taxFreeLayout = (LinearLayout) findViewById(R.id.taxFreeLayout);
        feeLayout = (LinearLayout) findViewById(R.id.feeLayout);
        installmentLayout = (LinearLayout) findViewById(R.id.installmentLayout);
        amountLayouts.add(amountLayout);
        amountLayouts.add(taxFreeLayout);
        amountLayouts.add(feeLayout);
        hiddenLockButton = (LockButton) findViewById(R.id.hiddenButton);
        hiddenLockButton.setVisibility(View.GONE);
        payLockButton = (LockButton) findViewById(R.id.payButton);
        payLockButton.setVisibility(View.VISIBLE);
        installmentSpinner = (Spinner) findViewById(R.id.installmentSpinner);
        updateFeeInput();
        updateTaxFreeNotice();
        // Row order is relied on elsewhere: position 0 is lump sum, positions 1 to 11 mean 2 to 12
        // months, and position 12 is manual entry.
        ArrayAdapter arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"일시불", "2개월", "3개월", "4개월", "5개월", "6개월", "7개월", "8개월", "9개월", "10개월", "11개월", "12개월", "직접입력"});
        installmentSpinner.setAdapter(arrayAdapter);
        installmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                installmentSpinner.setSelection(i);
                DebugLog.error("spinner position => " + i);
                // Only the manual-entry row reveals installmentLayout, where the month count is
                // typed.
                if (i == 12) {
                    installmentLayout.setVisibility(View.VISIBLE);
                } else {
                    installmentLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Pairs field i with layout i so each row highlights while its own field has focus.
        for (int i = 0; i < amountFields.size(); i++) {
            EditText editText = (EditText) amountFields.get(i);
            LinearLayout linearLayout = (LinearLayout) amountLayouts.get(i);
            editText.setOnFocusChangeListener((view, z) -> updateFocusHighlight(linearLayout, view, z));
        }
        amountField.addTextChangedListener(amountWatcher);
        taxFreeField.addTextChangedListener(amountWatcher);
        feeField.addTextChangedListener(amountWatcher);
    }

    /**
     * Dismiss callbacks for the validation dialogs; the screen stays open so the amounts can be
     * corrected.
     */
    private static void onInvalidAmountDismiss(View view) {
        DialogUtils.dismissDialog();
    }

    private static void onNoAmountDismiss(View view) {
        DialogUtils.dismissDialog();
    }

    private static void onMinAmountDismiss(View view) {
        DialogUtils.dismissDialog();
    }

    /**
     * Mirrors focus into the row layout's selected state so its selected styling follows the
     * focused field.
     */
    private static void updateFocusHighlight(LinearLayout linearLayout, View view, boolean z) {
        if (z) {
            linearLayout.setSelected(true);
        } else {
            linearLayout.setSelected(false);
        }
    }

    /**
     * Closes the signature error dialog and leaves the screen open for another attempt.
     */
    private static void onSignImageErrorDismiss(View view) {
        DialogUtils.dismissDialog();
    }

    private void handlePaymentResult(final String cardNo, final boolean success, final String statusCode, String message, final WelbeniaSpec welbeniaSpec) {
        // Closes the progress dialog opened by requestPaymentBarcode before either branch runs.
        DialogHelper.dismissDialog();
        if (success) {
            try {
                if (isAppToApp) {
                    // Setting the shop name to "0000" marks success, so onDestroy skips its
                    // failure broadcast; the approval data is broadcast here instead.
                    bluetoothService.setShopName("0000");
                    ResultBroadcaster.broadcastResult(payBundle, getApplicationContext(), ResultBroadcaster.buildSpecResult(payUuid, welbeniaSpec));
                }
                Intent intent = new Intent(this, AppToAppCancelReceiptActivity.class);
                intent.addFlags(0x40000);
                Receipt receipt = new Receipt();
                // The fee is read back from the field with commas removed; empty or unparsable
                // text records 0.
                if (feeField.getText().toString().length() == 0) {
                    receipt.setService(0);
                } else {
                    try {
                        receipt.setService(Integer.parseInt(feeField.getText().toString().replace(",", "")));
                    } catch (Exception e) {
                        Logger2.error(e);
                        receipt.setService(0);
                    }
                }
                // The new receipt id is one past the value getReceiptId returns.
                receipt.setReceiptId(getReceiptId() + 1);
                // installmentMonths already holds the parsed count here, so 0 or 1 prints lump
                // sum, a count of 13 prints the field text, and any other count prints the number,
                // e.g. 6 gives "6 개월".
                if (installmentMonths < 2) {
                    receipt.setInstallment("일시불");
                } else if (installmentMonths == 13) {
                    receipt.setInstallment(installmentField.getText().toString() + " 개월");
                } else {
                    receipt.setInstallment(installmentMonths + " 개월");
                }
                receipt.setTotalAmount(totalAmount);
                // Supply is the taxable part without VAT and amount is the sale without VAT: sale
                // 11000, tax-free 1000 and VAT 909 give 9091 and 10091; the fee is stored
                // separately.
                receipt.setSupplyAmount((saleAmount - taxFreeAmount) - vatAmount);
                receipt.setAmount(saleAmount - vatAmount);
                receipt.setTax(vatAmount);
                receipt.setTaxFree(taxFreeAmount);
                // A missing or non-numeric outJanAmt records 0.
                try {
                    receipt.setJanAmt(Integer.parseInt(welbeniaSpec.outJanAmt));
                } catch (Exception unused) {
                    receipt.setJanAmt(0);
                }
                // One Date feeds both the yyMMdd date and the full timestamp, so the two always
                // agree.
                DateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd", Locale.KOREA);
                Date serialNoDate= new Date();
                receipt.setTranDate(simpleDateFormat.format(serialNoDate));
                receipt.setTranDateWithTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA).format(serialNoDate));
                receipt.setBizAddr(company.getBizAddr());
                receipt.setBizNo(company.getBizNo());
                receipt.setCatId(company.getCatId());
                receipt.setChipName(company.getChipName());
                receipt.setTelNo(company.getTelNo());
                receipt.setApprovalNo(welbeniaSpec.outAuthNo);
                receipt.setBizName(company.getBizName());
                receipt.setCardKind(welbeniaSpec.outAccepterName.trim() + "/" + welbeniaSpec.outIssuerName.trim());
                receipt.setCompanyNo(company.getCompanyNo());
                // Card numbers, and zero-pay numbers starting with 800, keep six digits, e.g.
                // 1234567890123456 becomes 1234-56**-****-****, and six digits or fewer are stored
                // as is; other zero-pay codes keep their first half, so a 10-character code keeps
                // 5. isZeroPay still holds the launch value here, since the branch below reassigns
                // it.
                if (cardNo.startsWith("800") || !isZeroPay) {
                    if (cardNo.length() > 6) {
                        receipt.setCardNo(((Object) cardNo.subSequence(0, 4)) + "-" + ((Object) cardNo.subSequence(4, 6)) + "**-****-****");
                    } else {
                        receipt.setCardNo(cardNo);
                    }
                } else {
                    receipt.setCardNo(((Object) cardNo.subSequence(0, cardNo.length() / 2)) + "-****-****");
                }
                // outPayType selects the trade label and payment-type code, and each branch sets
                // isZeroPay to whether the type is ZRP.
                if ("APP".equals(welbeniaSpec.outPayType.trim())) {
                    isZeroPay = false;
                    receipt.setTradeType("앱카드 승인");
                    receipt.setPaymentTypeText(DeviceType.APP_CARD.getCode());
                } else if ("KKO".equals(welbeniaSpec.outPayType.trim())) {
                    isZeroPay = false;
                    receipt.setTradeType("카카오페이 승인");
                    receipt.setPaymentTypeText(DeviceType.KAKAO_PAY.getCode());
                    // For this type a numeric outUsablePoint replaces the receipt amount, minus
                    // VAT; a non-numeric one leaves the earlier amount.
                    if (!TextUtils.isEmpty(welbeniaSpec.outUsablePoint.trim())) {
                        try {
                            receipt.setAmount(Integer.parseInt(welbeniaSpec.outUsablePoint.trim()) - vatAmount);
                        } catch (Exception e2) {
                            Logger2.error(e2);
                        }
                    }
                } else if ("SGP".equals(welbeniaSpec.outPayType.trim())) {
                    isZeroPay = false;
                    receipt.setTradeType("SSG페이 승인");
                    receipt.setPaymentTypeText(DeviceType.SSG_PAY.getCode());
                } else if ("ZRP".equals(welbeniaSpec.outPayType.trim())) {
                    isZeroPay = true;
                    receipt.setTradeType("제로페이 승인");
                    receipt.setPaymentTypeText(DeviceType.ZERO_PAY.getCode());
                } else if ("LPY".equals(welbeniaSpec.outPayType.trim())) {
                    isZeroPay = false;
                    receipt.setTradeType("L페이 승인");
                    receipt.setPaymentTypeText(DeviceType.L_PAY.getCode());
                } else if ("ALP".equals(welbeniaSpec.outPayType.trim())) {
                    isZeroPay = false;
                    receipt.setTradeType("알리페이 승인");
                    receipt.setPaymentTypeText(DeviceType.ALI_PAY.getCode());
                    // This type and the next store the full cardNo, replacing the masked number
                    // set above.
                    receipt.setCardNo(cardNo);
                } else if ("WEP".equals(welbeniaSpec.outPayType.trim())) {
                    isZeroPay = false;
                    receipt.setTradeType("위챗페이 승인");
                    receipt.setPaymentTypeText(DeviceType.WE_CHAT_PAY.getCode());
                    receipt.setCardNo(cardNo);
                } else {
                    isZeroPay = false;
                    receipt.setTradeType("간편결제 승인");
                    receipt.setPaymentTypeText(DeviceType.TOTAL_SIMPLE_PAY.getCode());
                }
                receipt.setCustomerUuid(payUuid);
                receipt.setCardAccepterName(welbeniaSpec.outAccepterName);
                receipt.setCardAccepterCode(welbeniaSpec.outAccepterCode);
                receipt.setCardIssuerName(welbeniaSpec.outIssuerName);
                receipt.setCardIssuerCode(welbeniaSpec.outIssuerCode);
                receipt.setCardMerchantRegNo(welbeniaSpec.outMerchantRegNo);
                receipt.setMemo("");
                if (!TextUtils.isEmpty(signJpegPath)) {
                    receipt.setSignPath(signJpegPath);
                }
                if (isAppToApp) {
                    // Records the amount the caller asked for as an int; getInt returns 0 when the
                    // value was sent as text.
                    receipt.setRequestAmount(payBundle.getInt("amount", 0));
                }
                // Written in a realm transaction before the receipt screen opens, because that
                // screen receives only the receipt id.
                realm.beginTransaction();
                realm.insert(receipt);
                realm.commitTransaction();
                intent.putExtra("receipt_id", receipt.getReceiptId());
                intent.putExtra("payInstant", 1);
                intent.putExtra("isPayComplete", true);
                // The seconds preference is truncated before converting to milliseconds, e.g. 1.5
                // vibrates for 1000 ms.
                if (PrefsUtils.getBoolean2(getApplicationContext(), "use_pay_complete_alarm", false)) {
                    float alarmPlayTime = PrefsUtils.getFloat2(getApplicationContext(), "use_pay_complete_alarm_second");
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        vibrator.vibrate(((long) alarmPlayTime) * 1000L);
                    }
                }
                startActivity(intent);
                finish();
            } catch (Exception e) {
                Logger2.error(e);
                FileLogger.log("", e.getMessage());
                Toast.makeText(this, AppErrorCode.ERROR_APP.getMessage(),
                        Toast.LENGTH_LONG).show();
                finishAffinity();
            }
        } else if (DialogUtils.isDialogShowing()) {
            DialogUtils.dismissDialog();
            Toast.makeText(this, "[결제 실패]\n" + message,
                    Toast.LENGTH_LONG).show();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage("[결제 실패]\n" + message)
                    .setPositiveButton("닫기", null)
                    .show();
        }
    }







    /**
     * Invalid caller data closes the whole affinity stack, unlike the missing-company path, which
     * only finishes this screen.
     */
    private void onPayInfoErrorFinish(View v) {
        DialogUtils.dismissDialog();
        finishAffinity();
    }

    private void onCardNotRegisteredFinish(View v) {
        DialogUtils.dismissDialog();
        finish();
    }

    private void requestPaymentBarcode(String barcodeOtc) {
        Logger2.debug("requestPaymentBarcode");
        // Position 0 stays 0 and any other position p becomes p+1, e.g. position 2 gives 3 months.
        int selectedInstallment = installmentSpinner.getSelectedItemPosition();
        installmentMonths = selectedInstallment;
        if (selectedInstallment != 0) {
            installmentMonths = selectedInstallment + 1;
        }
        // position 12 ("직접입력") maps to 13: read the months from the input field
        if (installmentMonths == 13) {
            try {
                installmentMonths = Integer.parseInt(installmentField.getText().toString());
            } catch (Exception e2) {
                // A non-numeric entry returns before the progress dialog, so no request is sent.
                Toast.makeText(this, "할부개월에는 숫자만 입력해 주세요.", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        DialogHelper.showDialog(this, "결제진행중...", 30, null);
        AppToAppSimplePayActivity activity = this;
        // The scanned code is captured so handlePaymentResult can mask it on the receipt; the
        // amounts are the values last computed by the watcher.
        SimplePayRequests.requestApproval(this, isZeroPay, company.getCatId(), barcodeOtc, installmentMonths,
                totalAmount, vatAmount, serviceFee, signBmpPath,
                (success, statusCode, message, welbeniaSpec) -> activity.handlePaymentResult(barcodeOtc, success, statusCode, message, welbeniaSpec));
    }

    private void readPayInfoFromIntent(Intent intent) {
        int installment;
        int fee;
        int taxFree;
        int amount;
        // The mode flag is read again from the given intent; without the extra nothing below runs
        // and the fields stay editable.
        isAppToApp = intent.getBooleanExtra("isAppToApp", false);
        if (isAppToApp) {
            Logger2.debug("setPayInfoFromCallAppToApp");
            payBundle = intent.getBundleExtra("RECEIVE_PAYMENT_DATA");
            if (payBundle == null) {
                finish();
                return;
            }
            payUuid = payBundle.getString("uuid", "");
            try {
                // Each value is read as an int first; a 0, which getInt also returns for a missing
                // key or a value of another type, falls back to FormatUtil.parseAmount on the
                // value's string form, so values sent as text are accepted.
                amount = payBundle.getInt("amount", 0);
                if (amount == 0) {
                    amount = FormatUtil.parseAmount(String.valueOf(payBundle.get("amount")));
                }
                taxFree = payBundle.getInt("taxFree", 0);
                if (taxFree == 0) {
                    taxFree = FormatUtil.parseAmount(String.valueOf(payBundle.get("taxFree")));
                }
                fee = payBundle.getInt("fee", 0);
                if (fee == 0) {
                    fee = FormatUtil.parseAmount(String.valueOf(payBundle.get("fee")));
                }
                installment = payBundle.getInt("installment", 0);
                if (installment == 0) {
                    installment = FormatUtil.parseAmount(String.valueOf(payBundle.get("installment")));
                }
                // These setText calls fire amountWatcher, which recomputes VAT and total from the
                // caller's values.
                amountField.setText(String.valueOf(amount));
                taxFreeField.setText(String.valueOf(taxFree));
                feeField.setText(String.valueOf(fee));
                installmentField.setText(String.valueOf(installment));
                // Requested months select a spinner row: 2 to 12 select position months-1, more
                // than 12 selects manual entry with the number already in installmentField, and 0
                // or 1 leave lump sum.
                if (installment > 1) {
                    if (installment > 12) {
                        installmentSpinner.setSelection(12);
                    } else {
                        installmentSpinner.setSelection(installment - 1);
                    }
                }
                // Focus moves off the fields and every input is then disabled so the caller's
                // values cannot be edited; the fee and tax-free rows are shown even if setup hid
                // them.
                for (int i = 0; i < amountFields.size(); i++) {
                    ((EditText) amountFields.get(i)).clearFocus();
                }
                findViewById(R.id.backLayout).requestFocus();
                amountField.setEnabled(false);
                taxFreeField.setEnabled(false);
                feeField.setEnabled(false);
                installmentSpinner.setEnabled(false);
                installmentField.setEnabled(false);
                installmentSection.setVisibility(View.VISIBLE);
                feeLayout.setVisibility(View.VISIBLE);
                taxFreeLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Logger2.error(e);
                // The error code and message stored here are broadcast by onDestroy once the
                // dialog's button closes the stack.
                bluetoothService.setShopName(AppErrorCode.EMPTY_PAY_INFO.getCode());
                bluetoothService.setCashText(AppErrorCode.EMPTY_PAY_INFO.getMessage());
                DialogUtils.showBlockingDialog(
                        this,
                        "금액 및 할부 요청 인자를 확인해주세요",
                        v -> onPayInfoErrorFinish(v)
                );
            }
            FileLogger.log("", "결제금액 : " + amountField.getText().toString());
        }
    }

    private void updateTaxFreeNotice() {
        TextView textView = (TextView) findViewById(R.id.taxNoticeText);
        // App-to-app always shows the VAT-inclusive note. Otherwise exempted 0 shows the tax-free
        // row with an inclusive or exclusive note chosen by taxAddType, exempted 1 hides the row,
        // and any other value changes nothing.
        if (isAppToApp) {
            textView.setText("* 부가세 포함 (부가세 계산 시 면세, 봉사료 제외)");
        } else if (company.getExemptedTaxpayer() == 0) {
            taxFreeLayout.setVisibility(View.VISIBLE);
            if (company.getTaxAddType() == 0) {
                textView.setText("* 부가세 포함 (부가세 계산 시 면세, 봉사료 제외)");
            } else {
                textView.setText("* 부가세 별도 (부가세 계산 시 면세, 봉사료 제외)");
            }
        } else if (company.getExemptedTaxpayer() == 1) {
            taxFreeLayout.setVisibility(View.GONE);
            textView.setText("부가세 비사용으로 부가세 계산 되지 않음.");
        }
    }

    /**
     * Runs before the watcher is attached and while saleAmount is still 0, so the percentage
     * branch shows 0 until the first edit recomputes it. Type 2 leaves the fee editable, while
     * type 1 and percentage fill and lock it.
     */
    private void updateFeeInput() {
        if (company == null) {
            // With no company the dialog's button only finishes this screen.
            DialogUtils.showDialogIfNotShowing(
                    this,
                    "저장된 사용자 정보 또는 가맹점 정보가 없습니다.\n설정에서 앱 초기화 후 가맹점을 다시 등록해 주세요.",
                    "확인",
                    this::onCardNotRegisteredFinish,
                    false
            );
        } else if (company.isServiceTrue()) {
            if (company.getServiceType() == 2) {
                feeField.setEnabled(true);
                return;
            }
            feeField.setEnabled(false);
            if (company.getServiceType() == 1) {
                feeField.setText(AppUtils.formatAmount(Integer.toString(company.getServiceAmount())));
            } else {
                feeField.setText(AppUtils.formatAmount(Integer.toString((saleAmount * company.getServicePercent()) / 100)));
            }
        } else {
            // Without a service charge the fee row and its divider are hidden and the fee stays 0
            // unless the field holds text.
            installmentSection.setVisibility(View.GONE);
            feeLayout.setVisibility(View.GONE);
            feeField.setEnabled(false);
        }
    }

    /**
     * Launched through barcodeLauncher so the scanned code arrives in handleBarcodeResult.
     */
    private void startBarcodeScan() {
        Intent intent = new Intent(this, BarcodeScanActivity.class);
        intent.addFlags(0x40000);
        barcodeLauncher.launch(intent);
    }

    private void handleBarcodeResult(ActivityResult activityResult) {
        // A result with no data intent is ignored and no request is sent.
        if (activityResult.getData() != null) {
            Logger2.debug("barcodeOtc received");
            requestPaymentBarcode(activityResult.getData().getStringExtra("barcodeOtc"));
        }
    }

    /**
     * Only RESULT_OK continues. The pad's JPEG path is reused with a .bmp extension, and the image
     * is decoded at full size in ARGB_8888, scaled to 128x64 and saved there. signJpegPath is set
     * only after that succeeds, then scanning starts; any failure shows a retry dialog instead.
     */
    private void handleSignResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == RESULT_OK) {
            try {
                String jpegPath = activityResult.getData().getStringExtra("sign_path");
                signBmpPath = jpegPath.replace(".jpeg", ".bmp");
                Logger2.debug("bmpFilePath : %s", signBmpPath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inDither = false;
                options.inSampleSize = 1;
                options.inScaled = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                AppUtils.saveBitmapAsImage(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(jpegPath, options), 128, 64, false), signBmpPath);
                signJpegPath = jpegPath;
                startBarcodeScan();
            } catch (Exception e) {
                Logger2.error(e);
                DialogUtils.showDialogIfNotShowing(
                        this,
                        "서명 이미지 생성 실패\n다시 시도해 주세요.",
                        "확인",
                        v -> onSignImageErrorDismiss(v),
                        false
                ).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
    }

    /**
     * Totals up to and including 50000, or zero pay, go straight to scanning; larger totals
     * collect a signature first, passing the total and business name to the pad, so 50000 scans
     * directly while 50001 asks for a signature.
     */
    public void onClickBarcodePayment(View v) {
        if (validateInput()) {
            if (totalAmount <= 50000 || isZeroPay) {
                startBarcodeScan();
                return;
            }
            Intent intent = new Intent(this, SignPadActivity.class);
            intent.addFlags(0x40000);
            intent.putExtra("money", totalAmount);
            intent.putExtra("bizName", company.getBizName());
            signLauncher.launch(intent);
        }
    }


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Logger2.debug("onCreate");
        setContentView(R.layout.apptoapp_simple_pay);
        // Mode flags and the caller bundle are read before initViews, since updateTaxFreeNotice
        // and the watcher branch on isAppToApp.
        isZeroPay = getIntent().getBooleanExtra("isZeroPay", false);
        isAppToApp = getIntent().getBooleanExtra("isAppToApp", false);
        payBundle = getIntent().getBundleExtra("RECEIVE_PAYMENT_DATA");
        if (payBundle != null) {
            payUuid = payBundle.getString("uuid", "");
        }
        bluetoothService.clear();
        if (getIntent().hasExtra("customerAppUUID")) {
            String stringExtra = getIntent().getStringExtra("customerAppUUID");
            FileLogger.log("", String.format("=========카드 결제 화면 진입 [%s]========= ", stringExtra));
        } else {
            FileLogger.log("", "=========카드 결제 화면 진입=========");
        }
        // The company lookup needs the stored user; if either row is missing, the screen shows a
        // toast and finishes.
        if (user == null) {
            user = (Item) realm.where(Item.class).equalTo("sequenceNo", 1).findFirst();
        }
        if (user != null) {
            company = (Company) realm.where(Company.class).equalTo("company_no", user.getQuantity()).findFirst();
        }
        if (company != null) {
            CardReaderManager.showPendingTransactions(this);
            initNavigationbar(true, "카드결제", null);
            backLayout = (LinearLayout) findViewById(R.id.backLayout);
            backLayout.setOnClickListener(new ActivityClickListener(this));
            ((TextView) findViewById(R.id.bizNameText)).setText(company.getBizName());
            initViews();
            // Must follow initViews because it writes into the fields and relies on the watcher
            // already being attached.
            readPayInfoFromIntent(getIntent());
            return;
        }
        Toast.makeText(this, "잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FileLogger.log("", "=========카드 결제 화면 종료=========");
        // In app-to-app mode each destroy that does not follow a successful approval reports back:
        // "0000" means the success broadcast was already sent, an empty shop name becomes the
        // app-finish cancel code, and a code set earlier, such as user leave or bad pay info, is
        // sent unchanged.
        if (isAppToApp && !"0000".equals(bluetoothService.getShopName())) {
            if ("".equalsIgnoreCase(bluetoothService.getShopName())) {
                bluetoothService.setShopName(AppErrorCode.CANCEL_PAY_APP_FINISH.getCode());
                bluetoothService.setCashText(AppErrorCode.CANCEL_PAY_APP_FINISH.getMessage());
            }
            ResultBroadcaster.broadcastResult(payBundle, getApplicationContext(), ResultBroadcaster.buildCardResult(payUuid, bluetoothService));
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        // Restyles the selected row's text with the spinnerText colour and a 15sp size converted
        // to pixels.
        TextView textView = (TextView) view;
        textView.setTextColor(DisplayUtil.getColor(this, R.color.spinnerText));
        textView.setTextSize(DisplayUtil.spToPx(15, this));
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger2.debug("[ACTION_MAIN] CardPaymentActivity onNewIntent ");
        finish();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (isAppToApp) {
            bluetoothService.setShopName(AppErrorCode.CANCEL_PAY_APP_FINISH_USER_LEAVE.getCode());
            bluetoothService.setCashText(AppErrorCode.CANCEL_PAY_APP_FINISH_USER_LEAVE.getMessage());
            finish();
        }
    }
}
