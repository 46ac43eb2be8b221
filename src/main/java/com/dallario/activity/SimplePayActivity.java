/*
 * Runs a barcode simple-pay approval screen. Amount, tax-free and fee fields feed a shared
 * TextWatcher, which recomputes the tax portion and the total into fields that the click handler,
 * the approval request and the receipt all read. A pay click runs in this order: validatePayment,
 * an optional sign pad (signLauncher), the barcode scanner (barcodeLauncher),
 * requestPaymentBarcode, and then onPaymentResult, which saves a Receipt to Realm and opens
 * ReceiptActivity. In app-to-app mode the amounts come locked from an intent bundle, and the
 * result code left on bluetoothService is broadcast back to the caller when the activity is
 * destroyed.
 */
package com.dallario.activity;

import app.payment.CardReaderManager;
import app.payment.DialogHelper;
import app.payment.SimplePayRequests;

import device.DeviceType;

import kr.co.welbenia.andagent.inapp.AppErrorCode;

import listener.ActivityClickListener;

import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;

import broadcast.ResultBroadcaster;

import kis.app.DebugLog;
import kis.app.DialogUtils;
import kis.app.FileLogger;
import kis.app.FormatUtil;
import app.util.AppUtils;
import kis.app.PrefsUtils;
import app.util.DisplayUtil;

import logging.Logger2;

import kr.co.welbenia.andagent.R;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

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

import kr.co.welbenia.andagent.app.Util.LockButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kr.co.welbenia.lib.WelbeniaSpec;

/**
 * Also registered as an item-selected listener type, but the installment spinner shown here gets
 * its own anonymous listener in initViews.
 */
public class SimplePayActivity extends BaseBluetoothActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Set only by setPayInfoFromIntent. When true, the inputs are locked, fixed service fees are
     * not applied, tax uses the included-tax formula, and onDestroy reports a result.
     */
    private boolean isAppToApp;
    /**
     * Starts from the launching intent and is rewritten by onPaymentResult from the response pay
     * type. It changes the card-number masking and lets a payment over 50000 skip the sign pad.
     */
    private boolean isZeroPay;
    /**
     * Re-entrancy guard for amountWatcher, because its own setText calls on the watched fields
     * would call it again.
     */
    private boolean updatingText;
    /**
     * Plain integers parsed from the comma-formatted input fields by amountWatcher. commission
     * holds the derived tax portion and totalAmount the amount actually requested.
     */
    private int amount = 0;
    private int commission = 0;
    private int fee = 0;
    private int taxFree = 0;
    private int totalAmount = 0;
    /**
     * Filled in by requestPaymentBarcode from the spinner position or the typed value, then read
     * back when the receipt is built.
     */
    private int installmentMonths;
    private TextView discountView;
    private TextView totalView;
    private EditText amountInput;
    private EditText taxFreeInput;
    private EditText feeInput;
    private View taxFreeSection;
    private LinearLayout taxFreeRow;
    private LinearLayout feeRow;
    private LinearLayout amountRow;
    private LinearLayout installmentRow;
    /**
     * Parallel lists matched by index: amount, tax-free and fee fields paired with their rows, so
     * focus on a field highlights the matching row.
     */
    private ArrayList inputFields;
    private ArrayList inputRows;
    private EditText installmentInput;
    private LockButton payButton;
    private Spinner installmentSpinner;
    private Item userInfo;
    private Company storeInfo;
    /**
     * Both stay empty unless the sign pad ran. bmpPath is the 128x64 bitmap sent with the approval
     * request, and signPath is the original image recorded on the receipt.
     */
    private String bmpPath = "";
    private String signPath = "";
    private String paymentUuid = "";
    /**
     * The caller's payment data in app-to-app mode. It is needed again to broadcast the result and
     * to record the requested amount.
     */
    private Bundle payBundle;
    private LinearLayout scanButtonRow;
    private LockButton hiddenPayButton;
    /**
     * Any result that carries data starts the approval, whatever its result code. A cancelled scan
     * with no data does nothing, and the screen stays open.
     */
    private final ActivityResultLauncher<Intent> barcodeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getData() != null) {
            // The one-time payment code itself is not logged.
            Logger2.info("barcodeOtc received");
            requestPaymentBarcode(result.getData().getStringExtra("barcodeOtc"));
        }
    });
    /**
     * A cancelled sign pad (any result other than RESULT_OK) ends the flow silently. On success
     * the signature is also required as a bitmap before scanning continues.
     */
    private final ActivityResultLauncher<Intent> signLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK) {
            try {
                String signFilePath = result.getData().getStringExtra("sign_path");
                // The bitmap is written next to the source image, under the same name with .bmp in
                // place of .jpeg.
                bmpPath = signFilePath.replace(".jpeg", ".bmp");
                Logger2.info("bmpFilePath : %s", bmpPath);
                BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
                bitmapOption.inJustDecodeBounds = false;
                bitmapOption.inDither = false;
                bitmapOption.inSampleSize = 1;
                bitmapOption.inScaled = false;
                bitmapOption.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Decoded at full size with ARGB_8888 and no scaling or dithering, then shrunk to
                // exactly 128x64 without filtering.
                Bitmap srcImg = BitmapFactory.decodeFile(signFilePath, bitmapOption);
                Bitmap destImg = Bitmap.createScaledBitmap(srcImg, 128, 64, false);
                AppUtils.saveBitmapAsImage(destImg, bmpPath);
                signPath = signFilePath;
                startBarcodeScan();
            } catch (Exception exception) {
                Logger2.error(exception);
                DialogUtils.showDialogIfNotShowing(
                        this,
                        "서명 이미지 생성 실패\n다시 시도해 주세요.",
                        "확인",
                        view -> SimplePayActivity.dismissSignErrorDialog(view),
                        false).show();
            }
        }
    });

    /**
     * Sets commission and totalAmount from amount, taxFree and fee. Example with amount 11000 and
     * taxFree 0: the included-tax branches give 11000 - round(11000/1.1) = 1000 and a total of
     * 11000 + fee. Exempt type 1 instead adds 11000/10 = 1100 on top, for a total of 12100 + fee.
     * Any nonzero taxAdjustMode gives commission 0.
     */
    private void calculateCommission(int taxAdjustMode, int exemptTaxpayerType) {
        if (isAppToApp) {
            commission = amount - taxFree - (int) Math.round((double) (amount - taxFree) / 1.1d);
            totalAmount = amount + fee;
        } else if (taxAdjustMode == 0) {
            if (exemptTaxpayerType == 0) {
                commission = amount - taxFree - (int) Math.round((double) (amount - taxFree) / 1.1d);
                totalAmount = amount + fee;
            } else if (exemptTaxpayerType == 1) {
                // Integer division truncates here, so 10005 gives 1000.
                commission = (amount - taxFree) / 10;
                totalAmount = amount + commission + fee;
            } else {
                commission = amount - taxFree - (int) Math.round((double) (amount - taxFree) / 1.1d);
                totalAmount = amount + fee;
            }
        } else {
            commission = 0;
            totalAmount = amount + fee;
        }
    }

    /**
     * Recomputes commission from the points the wallet actually used, taking out tax-free and fee
     * first. Example: usablePoint 11500, fee 500, taxFree 0 gives a base of 11000 and a commission
     * of 1000. Every taxAdjustMode 0 branch uses this same formula, and any other mode gives 0.
     */
    private void calculateKakaoCommission(int usablePoint, int taxAdjustMode, int exemptTaxpayerType) {
        if (isAppToApp) {
            commission = (usablePoint - taxFree - fee) - (int) Math.round((double) (usablePoint - taxFree - fee) / 1.1d);
        } else if (taxAdjustMode == 0) {
            if (exemptTaxpayerType == 0) {
                commission = (usablePoint - taxFree - fee) - (int) Math.round((double) (usablePoint - taxFree - fee) / 1.1d);
            } else if (exemptTaxpayerType == 1) {
                commission = (usablePoint - taxFree - fee) - (int) Math.round((double) (usablePoint - taxFree - fee) / 1.1d);
            } else {
                commission = (usablePoint - taxFree - fee) - (int) Math.round((double) (usablePoint - taxFree - fee) / 1.1d);
            }
        } else {
            commission = 0;
        }
    }

    /**
     * Runs its checks in order and shows only the first failing dialog. A negative taxable amount
     * comes first, then a zero amount, then installments on a total under 50000. Returns true only
     * when no dialog was shown.
     */
    private boolean validatePayment() {
        TextView view = (TextView) installmentSpinner.getSelectedView();
        boolean valid = false;
        if (amount - taxFree < 0) {
            DialogUtils.showBlockingDialog(this, "입력 금액이 면세금액보다 작습나다", view1 -> SimplePayActivity.dismissAmountDialog(view1));
        } else if (amount == 0) {
            DialogUtils.showBlockingDialog(this, "금액을 설정해주세요", view1 -> SimplePayActivity.dismissAmountMissingDialog(view1));
        } else if (totalAmount < 50000 && !view.getText().toString().equals("일시불")) {
            DialogUtils.showBlockingDialog(this, "5만원 미만 금액은 할부가 되지 않습니다.", view1 -> SimplePayActivity.dismissMinAmountDialog(view1));
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Binds the views, fills the installment spinner and wires the focus and text listeners.
     * updateFeeFieldState and updateFeeNotice read storeInfo, so onCreate calls this only after
     * storeInfo is loaded. It also runs before setPayInfoFromIntent, so isAppToApp is still false
     * at that point.
     */
    private void initViews() {
        inputFields = new ArrayList();
        inputRows = new ArrayList();
        totalView = findViewById(R.id.totalText);
        amountInput = findViewById(R.id.amountInput);
        discountView = findViewById(R.id.commissionText);
        taxFreeInput = findViewById(R.id.taxFreeInput);
        feeInput = findViewById(R.id.feeInput);
        taxFreeSection = findViewById(R.id.taxFreeSection);
        installmentInput = findViewById(R.id.installmentInput);
        inputFields.add(amountInput);
        inputFields.add(taxFreeInput);
        inputFields.add(feeInput);
        amountRow = findViewById(R.id.amountRow);
        feeRow = findViewById(R.id.feeRow);
        taxFreeRow = findViewById(R.id.taxFreeRow);
        installmentRow = findViewById(R.id.installmentRow);
        inputRows.add(amountRow);
        inputRows.add(taxFreeRow);
        inputRows.add(feeRow);
        hiddenPayButton = findViewById(R.id.hiddenPayButton);
        hiddenPayButton.setVisibility(View.GONE);
        payButton = findViewById(R.id.payButton);
        payButton.setVisibility(View.VISIBLE);
        installmentSpinner = findViewById(R.id.installmentSpinner);
        updateFeeFieldState();
        updateFeeNotice();
        // Position maps to months: position 0 is a lump sum, positions 1 to 11 are 2 to 12 months,
        // and position 12 lets the user type a number. requestPaymentBarcode depends on this
        // order.
        String[] spinnerItems = new String[]{"일시불", "2개월", "3개월", "4개월", "5개월", "6개월", "7개월",
                "8개월", "9개월", "10개월", "11개월", "12개월", "직접입력"};
        ArrayAdapter installmentAdapter = new ArrayAdapter(SimplePayActivity.this,
                android.R.layout.simple_spinner_dropdown_item, spinnerItems);
        installmentSpinner.setAdapter(installmentAdapter);
        installmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                installmentSpinner.setSelection(position);
                DebugLog.error("spinner position => " + position);
                // Position 12 is the last entry, the one that takes typed input, so the
                // typed-months row is shown only for it.
                if (position == 12) {
                    installmentRow.setVisibility(View.VISIBLE);
                } else {
                    installmentRow.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {
            }
        });

        for (int index = 0; index < inputFields.size(); ++index) {
            EditText field = (EditText) inputFields.get(index);
            LinearLayout row = (LinearLayout) inputRows.get(index);
            field.setOnFocusChangeListener((view, hasFocus) -> SimplePayActivity.setRowSelected(row, view, hasFocus));
        }
        // One watcher serves all three fields, so editing any of them recomputes every amount.
        amountInput.addTextChangedListener(amountWatcher);
        taxFreeInput.addTextChangedListener(amountWatcher);
        feeInput.addTextChangedListener(amountWatcher);
    }

    private static void dismissAmountDialog(View view) {
        DialogUtils.dismissDialog();
    }

    private static void dismissAmountMissingDialog(View view) {
        DialogUtils.dismissDialog();
    }

    private static void dismissMinAmountDialog(View view) {
        DialogUtils.dismissDialog();
    }

    /**
     * Mirrors the focus state onto the row's selected state, for example to highlight the row
     * being edited.
     */
    private static void setRowSelected(LinearLayout row, View view, boolean hasFocus) {
        if (hasFocus) {
            row.setSelected(true);
        } else {
            row.setSelected(false);
        }
    }

    private static void dismissSignErrorDialog(View view) {
        DialogUtils.dismissDialog();
    }

    /**
     * On success this sets shop name "0000". onDestroy skips the result broadcast when it sees
     * that value. Any exception while building or saving the receipt shows an error toast, reports
     * the approval to an app-to-app caller and closes the whole task.
     */
    private void onPaymentResult(String barcode, boolean success, String authMessage, String primaryError, WelbeniaSpec response) {
        DialogHelper.dismissDialog();
        if (success) {
            try {
                bluetoothService.setShopName("0000");
                Intent intent = new Intent(this, ReceiptActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                Receipt receipt = new Receipt();
                // An empty or unparsable fee field is stored as a service amount of 0.
                if (feeInput.getText().toString().length() == 0) {
                    receipt.setService(0);
                } else {
                    try {
                        receipt.setService(Integer.parseInt(feeInput.getText().toString().replace(",", "")));
                    } catch (Exception exception) {
                        Logger2.error(exception);
                        receipt.setService(0);
                    }
                }
                // The new id is whatever getReceiptId returns plus one.
                receipt.setReceiptId(getReceiptId() + 1);
                if (installmentMonths < 2) {
                    receipt.setInstallment("일시불");
                } else if (installmentMonths == 13) {
                    receipt.setInstallment(installmentInput.getText().toString() + " 개월");
                } else {
                    receipt.setInstallment(installmentMonths + " 개월");
                }
                receipt.setTotalAmount(totalAmount);
                // For an exempt taxpayer outside app-to-app mode the tax was added on top, so
                // amount stays gross. Otherwise the tax is taken out. Example with amount 11000
                // and commission 1000: the receipt gets 10000 for both supply and amount.
                if (storeInfo.getExemptedTaxpayer() != 0 && !isAppToApp) {
                    receipt.setSupplyAmount(amount - taxFree);
                    receipt.setAmount(amount);
                } else {
                    receipt.setSupplyAmount(amount - taxFree - commission);
                    receipt.setAmount(amount - commission);
                }
                receipt.setTax(commission);
                receipt.setTaxFree(taxFree);
                // A missing or non-numeric balance field becomes 0 and does not abort the receipt.
                try {
                    receipt.setJanAmt(Integer.parseInt(response.outJanAmt));
                } catch (Exception e) {
                    receipt.setJanAmt(0);
                }
                DateFormat format = new SimpleDateFormat("yyMMdd", Locale.KOREA);
                Date date = new Date();
                receipt.setTranDate(format.format(date));
                receipt.setTranDateWithTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA).format(date));
                receipt.setBizAddr(storeInfo.getBizAddr());
                receipt.setBizNo(storeInfo.getBizNo());
                receipt.setCatId(storeInfo.getCatId());
                receipt.setChipName(storeInfo.getChipName());
                receipt.setTelNo(storeInfo.getTelNo());
                receipt.setApprovalNo(response.outAuthNo);
                receipt.setBizName(storeInfo.getBizName());
                receipt.setCardKind(response.outAccepterName.trim() + "/" + response.outIssuerName.trim());
                receipt.setCompanyNo(storeInfo.getCompanyNo());
                // This uses isZeroPay as it stood before the pay-type branch below rewrites it. A
                // zero-pay code not starting with 800 keeps its first half. Any other code longer
                // than 6 characters keeps 6 digits: 1234567890123456 becomes 1234-56**-****-****.
                if (!barcode.startsWith("800") && isZeroPay) {
                    receipt.setCardNo(barcode.substring(0, barcode.length() / 2) + "-****-****");
                } else if (barcode.length() > 6) {
                    receipt.setCardNo(barcode.substring(0, 4) + "-" + barcode.substring(4, 6) + "**-****-****");
                } else {
                    receipt.setCardNo(barcode);
                }
                // The trimmed pay-type code picks the trade label and device type. Every branch
                // also resets isZeroPay, so it ends true only for ZRP.
                if ("APP".equals(response.outPayType.trim())) {
                    isZeroPay = false;
                    receipt.setTradeType("앱카드 승인");
                    receipt.setPaymentTypeText(DeviceType.APP_CARD.getCode());
                } else if ("KKO".equals(response.outPayType.trim())) {
                    isZeroPay = false;
                    receipt.setTradeType("카카오페이 승인");
                    receipt.setPaymentTypeText(DeviceType.KAKAO_PAY.getCode());
                    // For this pay type, amount and tax are recomputed from the points actually
                    // used, replacing the values set above. A parse failure is only logged and
                    // leaves the earlier values in place.
                    if (!TextUtils.isEmpty(response.outUsablePoint.trim())) {
                        try {
                            calculateKakaoCommission(Integer.parseInt(response.outUsablePoint.trim()),
                                    storeInfo.getTaxAddType(), storeInfo.getExemptedTaxpayer());
                            receipt.setAmount(Integer.parseInt(response.outUsablePoint.trim()) - commission - fee);
                            receipt.setTax(commission);
                        } catch (Exception e2) {
                            Logger2.error(e2);
                        }
                    }
                } else if ("SGP".equals(response.outPayType.trim())) {
                    isZeroPay = false;
                    receipt.setTradeType("SSG페이 승인");
                    receipt.setPaymentTypeText(DeviceType.SSG_PAY.getCode());
                } else if ("ZRP".equals(response.outPayType.trim())) {
                    isZeroPay = true;
                    receipt.setTradeType("제로페이 승인");
                    receipt.setPaymentTypeText(DeviceType.ZERO_PAY.getCode());
                } else if ("LPY".equals(response.outPayType.trim())) {
                    isZeroPay = false;
                    receipt.setTradeType("L페이 승인");
                    receipt.setPaymentTypeText(DeviceType.L_PAY.getCode());
                } else if ("ALP".equals(response.outPayType.trim())) {
                    isZeroPay = false;
                    receipt.setTradeType("알리페이 승인");
                    receipt.setPaymentTypeText(DeviceType.ALI_PAY.getCode());
                    // Alipay and WeChat Pay receipts store the full barcode, overwriting the
                    // masked number.
                    receipt.setCardNo(barcode);
                } else if ("WEP".equals(response.outPayType.trim())) {
                    isZeroPay = false;
                    receipt.setTradeType("위챗페이 승인");
                    receipt.setPaymentTypeText(DeviceType.WE_CHAT_PAY.getCode());
                    receipt.setCardNo(barcode);
                } else {
                    isZeroPay = false;
                    receipt.setTradeType("간편결제 승인");
                    receipt.setPaymentTypeText(DeviceType.TOTAL_SIMPLE_PAY.getCode());
                }
                receipt.setCustomerUuid(paymentUuid);
                receipt.setCardAccepterName(response.outAccepterName);
                receipt.setCardAccepterCode(response.outAccepterCode);
                receipt.setCardIssuerName(response.outIssuerName);
                receipt.setCardIssuerCode(response.outIssuerCode);
                receipt.setCardMerchantRegNo(response.outMerchantRegNo);
                receipt.setMemo("");
                if (!TextUtils.isEmpty(signPath)) {
                    receipt.setSignPath(signPath);
                }
                if (isAppToApp) {
                    // The caller's own requested amount is kept beside the computed one. It is 0
                    // when the bundle has no int under that key.
                    receipt.setRequestAmount(payBundle.getInt("amount", 0));
                }
                realm.beginTransaction();
                realm.copyToRealmOrUpdate(receipt);
                realm.commitTransaction();
                intent.putExtra("receipt_id", receipt.getReceiptId());
                intent.putExtra("payInstant", 1);
                intent.putExtra("isPayComplete", true);
                // The stored setting is in seconds, so a value of 1.5 vibrates for 1500 ms.
                if (PrefsUtils.getBoolean2(getApplicationContext(), "use_pay_complete_alarm", false)) {
                    float second = PrefsUtils.getFloat2(getApplicationContext(), "use_pay_complete_alarm_second");
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        vibrator.vibrate((long) (second * 1000L));
                    }
                }
                startActivity(intent);
                finish();
            } catch (Exception exception) {
                Logger2.error(exception);
                FileLogger.log("", exception.getMessage());
                Toast.makeText(this, AppErrorCode.ERROR_APP.getMessage(), Toast.LENGTH_LONG).show();
                // onDestroy sends nothing after "0000", so the approval is reported here.
                if (isAppToApp) {
                    ResultBroadcaster.broadcastResult(payBundle, getApplicationContext(),
                            ResultBroadcaster.buildCardResult(paymentUuid, bluetoothService));
                }
                finishAffinity();
            }
        } else if (DialogUtils.isDialogShowing()) {
            DialogUtils.dismissDialog();
            Toast.makeText(this, "[결제 실패]\n" + primaryError, Toast.LENGTH_LONG).show();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage("[결제 실패]\n" + primaryError)
                    .setPositiveButton("닫기", null)
                    .show();
        }
    }

    /**
     * Used after unreadable app-to-app payment data. It closes the whole task, and onDestroy then
     * broadcasts the EMPTY_PAY_INFO code.
     */
    private void exitOnPayInfoError(View view) {
        DialogUtils.dismissDialog();
        finishAffinity();
    }

    private void finishActivity(View view) {
        DialogUtils.dismissDialog();
        finish();
    }

    /**
     * Turns the spinner position into months and sends the approval with the current totals and
     * the signature bitmap path. The callback keeps the barcode so the receipt can mask it.
     */
    private void requestPaymentBarcode(String barcode) {
        // The one-time payment code itself is not logged.
        Logger2.info("requestPaymentBarcode");
        // Position 0 stays 0, and positions 1 to 11 become 2 to 12. Position 12 becomes 13, which
        // means read the typed field instead.
        installmentMonths = installmentSpinner.getSelectedItemPosition();
        if (installmentMonths != 0) {
            ++installmentMonths;
        }
        // A non-numeric typed value stops here with a toast. No progress dialog or request has
        // started yet.
        if (installmentMonths == 13) {
            try {
                installmentMonths = Integer.parseInt(installmentInput.getText().toString());
            } catch (Exception e) {
                Toast.makeText(this, "할부개월에는 숫자만 입력해 주세요.", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        DialogHelper.showDialog(this, "결제진행중...", 30, null);
        SimplePayRequests.requestApproval(
                this,
                isZeroPay,
                storeInfo.getCatId(),
                barcode,
                installmentMonths,
                totalAmount,
                commission,
                fee,
                bmpPath,
                (success, authMessage, primaryError, response) ->
                        onPaymentResult(barcode, success, authMessage, primaryError, response));
    }

    /**
     * In app-to-app mode this fills and locks the inputs from the RECEIVE_PAYMENT_DATA bundle.
     * Setting the texts fires amountWatcher, which computes commission and totalAmount. A missing
     * bundle just finishes the activity, and onDestroy then reports the result.
     */
    private void setPayInfoFromIntent(Intent intent) {
        isAppToApp = intent.getBooleanExtra("isAppToApp", false);
        if (isAppToApp) {
            Logger2.info("setPayInfoFromCallAppToApp");
            payBundle = intent.getBundleExtra("RECEIVE_PAYMENT_DATA");
            if (payBundle == null) {
                finish();
                return;
            }
            paymentUuid = payBundle.getString("uuid", "");
            try {
                // Bundle.getInt returns the default 0 when the key is missing or holds another
                // type. A 0 therefore falls back to parsing the value's string form, which lets
                // callers send "11,000" as text.
                int amountValue = payBundle.getInt("amount", 0);
                if (amountValue == 0) {
                    amountValue = FormatUtil.parseAmount(String.valueOf(payBundle.get("amount")));
                }
                int taxFreeValue = payBundle.getInt("taxFree", 0);
                if (taxFreeValue == 0) {
                    taxFreeValue = FormatUtil.parseAmount(String.valueOf(payBundle.get("taxFree")));
                }
                int feeValue = payBundle.getInt("fee", 0);
                if (feeValue == 0) {
                    feeValue = FormatUtil.parseAmount(String.valueOf(payBundle.get("fee")));
                }
                int installmentValue = payBundle.getInt("installment", 0);
                if (installmentValue == 0) {
                    installmentValue = FormatUtil.parseAmount(String.valueOf(payBundle.get("installment")));
                }
                amountInput.setText(String.valueOf(amountValue));
                taxFreeInput.setText(String.valueOf(taxFreeValue));
                feeInput.setText(String.valueOf(feeValue));
                installmentInput.setText(String.valueOf(installmentValue));
                // Values of 1 or less keep the lump-sum entry. Values over 12 pick the
                // typed-months entry, which already holds the value. For example, 3 picks position
                // 2, the 3-month entry.
                if (installmentValue <= 1) {
                } else if (installmentValue > 12) {
                    installmentSpinner.setSelection(12);
                } else {
                    installmentSpinner.setSelection(installmentValue - 1);
                }

                for (int index = 0; index < inputFields.size(); ++index) {
                    EditText inputField = (EditText) inputFields.get(index);
                    inputField.clearFocus();
                }

                // Focus moves to the scan row, which keeps the cleared inputs from taking focus
                // back.
                findViewById(R.id.scanButtonRow).requestFocus();
                amountInput.setEnabled(false);
                taxFreeInput.setEnabled(false);
                feeInput.setEnabled(false);
                installmentSpinner.setEnabled(false);
                installmentInput.setEnabled(false);
                taxFreeSection.setVisibility(View.VISIBLE);
                taxFreeRow.setVisibility(View.VISIBLE);
                feeRow.setVisibility(View.VISIBLE);
            } catch (Exception exception) {
                Logger2.error(exception);
                // The error code left on bluetoothService is what onDestroy sends back to the
                // caller.
                bluetoothService.setShopName(AppErrorCode.EMPTY_PAY_INFO.getCode());
                bluetoothService.setCashText(AppErrorCode.EMPTY_PAY_INFO.getMessage());
                DialogUtils.showBlockingDialog(this, "금액 및 할부 요청 인자를 확인해주세요", view -> SimplePayActivity.this.exitOnPayInfoError(view));
            }
            FileLogger.log("", "결제금액 : " + amountInput.getText().toString());
        }
    }

    /**
     * Sets the tax notice under the fee row. Tax mode 0 shows the fee row and says whether tax is
     * included or added. Mode 1 hides the fee row and says no tax is computed. Any other mode
     * changes nothing.
     */
    private void updateFeeNotice() {
        TextView noticeView = findViewById(R.id.feeNoticeText);
        if (isAppToApp) {
            noticeView.setText("* 부가세 포함 (부가세 계산 시 면세, 봉사료 제외)");
        } else if (storeInfo.getTaxAddType() == 0) {
            feeRow.setVisibility(View.VISIBLE);
            if (storeInfo.getExemptedTaxpayer() == 0) {
                noticeView.setText("* 부가세 포함 (부가세 계산 시 면세, 봉사료 제외)");
            } else {
                noticeView.setText("* 부가세 별도 (부가세 계산 시 면세, 봉사료 제외)");
            }
        } else if (storeInfo.getTaxAddType() == 1) {
            feeRow.setVisibility(View.GONE);
            noticeView.setText("부가세 비사용으로 부가세 계산 되지 않음.");
        }
    }

    /**
     * Decides whether the fee is typed or preset. Service type 2 is entered by hand. Type 1 is a
     * fixed amount. Any other type is a percentage of amount, which is still 0 when this runs from
     * initViews, so amountWatcher later fills in the real value.
     */
    private void updateFeeFieldState() {
        if (storeInfo == null) {
            DialogUtils.showDialogIfNotShowing(
                    this,
                    "저장된 사용자 정보 또는 가맹점 정보가 없습니다.\n설정에서 앱 초기화 후 가맹점을 다시 등록해 주세요.",
                    "확인",
                    view -> finishActivity(view),
                    false
            );
            return;
        }
        if (storeInfo.isServiceTrue()) {
            if (storeInfo.getServiceType() == 2) {
                feeInput.setEnabled(true);
            } else {
                feeInput.setEnabled(false);
                if (storeInfo.getServiceType() == 1) {
                    feeInput.setText(AppUtils.formatAmount(Integer.toString(storeInfo.getServiceAmount())));
                } else {
                    feeInput.setText(AppUtils.formatAmount(Integer.toString(amount * storeInfo.getServicePercent() / 100)));
                }
            }
        } else {
            taxFreeSection.setVisibility(View.GONE);
            taxFreeRow.setVisibility(View.GONE);
            feeInput.setEnabled(false);
        }
    }

    /**
     * Recomputes amounts on every edit. It parses all three fields, rewrites the amount and
     * tax-free fields in comma format with the cursor at the end, applies any preset service fee,
     * and then recalculates tax and total into the summary views.
     */
    private TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence sequence, int before, int start, int count) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            if (updatingText) {
                return;
            }
            updatingText = true;

            int parsedAmount = 0;
            int parsedTaxFree = 0;
            int parsedFee = 0;
            if (amountInput.getText().toString().length() > 0) {
                try {
                    parsedAmount = Integer.parseInt(FormatUtil.removeCommas(amountInput.getText().toString()));
                } catch (Exception exception) {
                    amountInput.setText("0");
                }
            }
            if (taxFreeInput.getText().toString().length() > 0) {
                try {
                    parsedTaxFree = Integer.parseInt(FormatUtil.removeCommas(taxFreeInput.getText().toString()));
                } catch (Exception exception) {
                    taxFreeInput.setText("0");
                }
            }
            if (feeInput.getText().toString().length() > 0) {
                try {
                    parsedFee = Integer.parseInt(FormatUtil.removeCommas(feeInput.getText().toString()));
                } catch (Exception exception) {
                    feeInput.setText("0");
                }
            }
            // Each field is rewritten only when its text differs from the formatted value, which
            // keeps the cursor where it is during normal typing.
            if (!AppUtils.formatAmount(Integer.toString(parsedTaxFree)).equals(taxFreeInput.getText().toString())) {
                taxFreeInput.setText(AppUtils.formatAmount(Integer.toString(parsedTaxFree)));
                taxFreeInput.setSelection(taxFreeInput.length());
            }
            if (!AppUtils.formatAmount(Integer.toString(parsedAmount)).equals(amountInput.getText().toString())) {
                amountInput.setText(AppUtils.formatAmount(Integer.toString(parsedAmount)));
                amountInput.setSelection(amountInput.length());
            }

            amount = parsedAmount;
            taxFree = parsedTaxFree;
            fee = parsedFee;

            // A preset fee overwrites whatever is in the fee field. Example: service percent 10
            // and amount 20000 give a fee of 2000. App-to-app mode and service type 2 keep the
            // entered fee.
            if (storeInfo.isServiceTrue()) {
                if (isAppToApp) {
                } else if (storeInfo.getServiceType() != 2) {
                    if (storeInfo.getServiceType() == 1) {
                        feeInput.setText(AppUtils.formatAmount(Integer.toString(storeInfo.getServiceAmount())));
                        fee = storeInfo.getServiceAmount();
                    } else {
                        feeInput.setText(AppUtils.formatAmount(Integer.toString(amount * storeInfo.getServicePercent() / 100)));
                        fee = amount * storeInfo.getServicePercent() / 100;
                    }
                }
            }

            calculateCommission(storeInfo.getTaxAddType(), storeInfo.getExemptedTaxpayer());
            discountView.setText(AppUtils.formatAmount(Integer.toString(commission)));
            totalView.setText(AppUtils.formatAmount(Integer.toString(totalAmount)));

            updatingText = false;
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private void startBarcodeScan() {
        Intent intent = new Intent(this, BarcodeScanActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        barcodeLauncher.launch(intent);
    }

    /**
     * Entry point for the pay button. Over 50000, a payment that is not zero-pay collects a
     * signature first. A total of exactly 50000 goes straight to the scanner.
     */
    public void onClickBarcodePayment(View view) {
        if (validatePayment()) {
            if (totalAmount > 50000 && !isZeroPay) {
                Intent signIntent = new Intent(this, SignPadActivity.class);
                signIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                signIntent.putExtra("money", totalAmount);
                signIntent.putExtra("bizName", storeInfo.getBizName());
                signLauncher.launch(signIntent);
            } else {
                startBarcodeScan();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.info("onCreate");
        setContentView(R.layout.activity_simple_pay);
        isZeroPay = getIntent().getBooleanExtra("isZeroPay", false);
        // This clears the result state on bluetoothService before this screen starts writing its
        // codes there.
        bluetoothService.clear();
        if (getIntent().hasExtra("customerAppUUID")) {
            FileLogger.log("", String.format("=========카드 결제 화면 진입 [%s]========= ", getIntent().getStringExtra("customerAppUUID")));
        } else {
            FileLogger.log("", "=========카드 결제 화면 진입=========");
        }
        if (userInfo == null) {
            userInfo = realm.where(Item.class).equalTo("sequenceNo", 1).findFirst();
        }
        if (userInfo != null) {
            storeInfo = realm.where(Company.class).equalTo("company_no", userInfo.getQuantity()).findFirst();
        }
        if (storeInfo != null) {
            CardReaderManager.showPendingTransactions(this);
            initNavigationbar(true, "카드결제", null);
            scanButtonRow = (LinearLayout) findViewById(R.id.scanButtonRow);
            scanButtonRow.setOnClickListener(new ActivityClickListener(this));
            ((TextView)findViewById(R.id.bizNameText)).setText(storeInfo.getBizName());
            initViews();
            setPayInfoFromIntent(getIntent());
        } else {
            Toast.makeText(this, "잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FileLogger.log("", "=========카드 결제 화면 종료=========");
        if (isAppToApp && !"0000".equals(bluetoothService.getShopName())) {
            if ("".equalsIgnoreCase(bluetoothService.getShopName())) {
                bluetoothService.setShopName(AppErrorCode.CANCEL_PAY_APP_FINISH.getCode());
                bluetoothService.setCashText(AppErrorCode.CANCEL_PAY_APP_FINISH.getMessage());
            }
            ResultBroadcaster.broadcastResult(payBundle, getApplicationContext(),
                    ResultBroadcaster.buildCardResult(paymentUuid, bluetoothService));
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        TextView selectedView = (TextView) view;
        selectedView.setTextColor(DisplayUtil.getColor(this, R.color.spinnerText));
        selectedView.setTextSize(DisplayUtil.spToPx(15, this));
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger2.info("[ACTION_MAIN] CardPaymentActivity onNewIntent ");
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
