/*
 * Collects the amounts for a cash receipt (total, tax-free and service fee), works out the VAT and
 * the amount to charge from the stored company settings, and asks the card reader manager to issue
 * the receipt. It can also read a card first. On success it saves a Receipt in realm and opens the
 * receipt screen. The amount fields share totalAmount, taxFreeAmount, serviceFee, vatAmount and
 * paymentAmount. The text watcher and calculateVat write these values, and the card-read and
 * receipt requests read them. Reader callbacks run as a chain: onReaderInit leads to the integrity
 * check, then system info, then mutual auth, while onConnected starts a card read. When launched
 * with isAppToApp, the amounts come locked from the caller's bundle, and the outcome is sent back
 * through AppToAppResponse, either after saving or from onDestroy.
 */
package com.dallario.activity.apptoapp;

import app.payment.CardReaderManager;
import reader.ReadingProgress;
import reader.ConnectProgress;

import kis.app.PrefsUtils;
import kis.app.ReaderUtils;
import kis.app.FormatUtil;
import app.util.AppUtils;
import kis.app.DialogUtils;
import kis.app.DebugLog;
import kis.app.FileLogger;

import response.AppToAppResponse;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import anim.ExpandAnimation;
import com.dallario.Util.LockButton;
import com.dallario.activity.BasePaymentActivity;
import data.DeviceInfo;
import data.PaymentType;
import listener.BackgroundClickListener;
import logging.Logger2;
import app.receipt.Receipt;
import app.receipt.Company;
import model.TransactionResult;
import app.receipt.Item;
import resources.R;
import result.ErrorCode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own click listener for the three receipt-type buttons and the sign button. It also
 * receives the reader callbacks that BasePaymentActivity routes to the listener registered through
 * setReaderListener.
 */
public class AppToAppCashPaymentActivity
        extends
        BasePaymentActivity
        implements
        View.OnClickListener {
    private Button btnIncomeDeduction;
    private Button btnSelfIssue;
    private Button btnExpenseProof;
    private EditText editAuthNo;
    private EditText editTotal;
    private EditText editTaxFree;
    private EditText editServiceFee;
    private LinearLayout layoutTotal;
    private LinearLayout layoutSupply;
    private LinearLayout layoutService;
    private LinearLayout layoutAuth;
    private LinearLayout layoutAddAmount;
    private LinearLayout layoutBackground;
    private LockButton btnSign;
    private LockButton btnCardRead;
    /**
     * Parallel to coverLayoutList by index. Item i of each list is paired by initViews, so the
     * order of the add calls decides which layout highlights for which field.
     */
    private ArrayList editTextList;
    private ArrayList coverLayoutList;
    private TextView textTotal;
    private TextView textVat;
    private TextView textAuthInfo;
    /**
     * Text of the auth field captured just before each edit, so afterTextChanged can restore it
     * when an edit is rejected.
     */
    private String previousAuthText;
    private String authNumber;
    /**
     * Raw data from the last successful card read. It is passed unchanged to requestCashReceipt
     * and cleared in onDestroy.
     */
    private String cardData;
    private View midLine;
    private int insertedCount;
    boolean connected = false;
    /**
     * Registered as a field initializer, so registration happens before the activity starts, which
     * registerForActivityResult requires. Results go to onBluetoothEnableResult.
     */
    private final ActivityResultLauncher<Intent> bluetoothLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), result -> onBluetoothEnableResult(result));
    private int totalAmount = 0;
    private int vatAmount = 0;
    private int serviceFee = 0;
    private int taxFreeAmount = 0;
    private int paymentAmount = 0;
    /**
     * Guard against re-entry. The watcher rewrites the amount fields with setText, and that would
     * otherwise call the watcher again recursively.
     */
    private boolean isUpdating = false;
    private boolean isWaiting = false;
    /**
     * Mode flag reported by the reader in onCardReading and passed as the first argument of
     * requestCashReceipt.
     */
    private boolean isPayCode = true;
    private boolean isDeviceFound = false;
    private Item user = null;
    private Company company = null;
    /**
     * Request identifier from the caller's bundle. It is echoed in every response and stored on
     * the saved receipt.
     */
    private String uuid = "";
    private Bundle paymentData = null;
    private boolean isAppToApp = false;
    /**
     * Taken from the caller's bundle, defaulting to true, and copied onto the saved receipt.
     */
    private boolean isOtherCancelable = true;
    private TextWatcher amountWatcher =
            new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (isUpdating) {
                        return;
                    }
                    isUpdating = true;
                    int nCashRecipt = 0;
                    if (editTotal.getText().toString().length() > 0) {
                        try {
                            nCashRecipt = Integer.parseInt(FormatUtil.removeCommas(editTotal.getText().toString()));
                        } catch (Exception E) {
                            editTotal.setText("0");
                        }
                    }

                    int nTaxFree = 0;
                    if (editTaxFree.getText().toString().length() > 0) {
                        try {
                            nTaxFree = Integer.parseInt(FormatUtil.removeCommas(editTaxFree.getText().toString()));
                        } catch (Exception E) {
                            editTaxFree.setText("0");
                        }
                    }

                    int nAdditional = 0;
                    if (editServiceFee.getText().toString().length() > 0) {
                        try {
                            nAdditional = Integer.parseInt(FormatUtil.removeCommas(editServiceFee.getText().toString()));
                        } catch (Exception E) {
                            editServiceFee.setText("0");
                        }
                    }

                    // 면세금액은 총 금액을 넘을 수 없음
                    if (nCashRecipt - nTaxFree <= 0) {
                        // Example: total 10,000 with tax-free 12,000 clamps tax-free to 10,000. An
                        // equal pair such as 10,000 and 10,000 takes this branch too but keeps the
                        // same value.
                        nTaxFree = nCashRecipt;
                    }

                    // Rewritten only when the formatted text differs, so the text is not replaced
                    // on every keystroke. Moving the cursor to the end keeps typing after the
                    // inserted commas working.
                    if (!AppUtils.formatAmount(Integer.toString(nTaxFree))
                            .equals(editTaxFree.getText().toString())) {
                        editTaxFree.setText(AppUtils.formatAmount(Integer.toString(nTaxFree)));
                        editTaxFree.setSelection(editTaxFree.length());
                    }

                    if (!AppUtils.formatAmount(Integer.toString(nCashRecipt))
                            .equals(editTotal.getText().toString())) {
                        editTotal.setText(AppUtils.formatAmount(Integer.toString(nCashRecipt)));
                        editTotal.setSelection(editTotal.length());
                    }

                    totalAmount = nCashRecipt;
                    taxFreeAmount = nTaxFree;
                    serviceFee = nAdditional;

                    // Service type 2 means the fee is typed by hand and left as entered, and
                    // app-to-app keeps the caller's fee. Otherwise the fee is either the fixed
                    // company amount or a percentage of the total.
                    if (company.isServiceTrue() && !isAppToApp
                            && company.getServiceType() != 2) {
                        if (company.getServiceType() == 1) { // 1: 설정한 추가봉사료에 따라
                            editServiceFee.setText(
                                    AppUtils.formatAmount(
                                            Integer.toString(company.getServiceAmount())));
                            serviceFee = company.getServiceAmount();
                        } else {
                            editServiceFee.setText(
                                    AppUtils.formatAmount(
                                            Integer.toString(
                                                    totalAmount * company.getServicePercent() / 100)));
                            // Integer percentage, truncated. For example, a total of 15,555 at 10
                            // percent gives 1,555.
                            serviceFee = totalAmount * company.getServicePercent() / 100;
                        }
                    }

                    calculateVat(company.getExemptedTaxpayer(), company.getTaxAddType());
                    textVat.setText(AppUtils.formatAmount(Integer.toString(vatAmount)));
                    textTotal.setText(AppUtils.formatAmount(Integer.toString(paymentAmount)));
                    isUpdating = false;
                }

                @Override
                public void beforeTextChanged(
                        CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable s) {}
            };
    private final ActivityResultLauncher<Intent> bluetoothSettingLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onBluetoothSettingResult(result));

    /**
     * Sets vatAmount and paymentAmount from the current totals. The service fee is always left out
     * of the VAT base, and tax-free is left out except when the company is VAT exempt. App-to-app
     * ignores both company flags and always treats the total as VAT-inclusive.
     */
    private void calculateVat(int excapt, int priveceFee) {

        if (isAppToApp) {
            // Inclusive VAT is the taxable part minus that part divided by 1.1, rounded. For
            // example, total 10,000 with tax-free 1,000 gives a taxable 9,000, and 9,000 / 1.1
            // rounds to 8,182, so the VAT is 818.
            vatAmount = totalAmount - taxFreeAmount - (int) Math.round((totalAmount - taxFreeAmount) / 1.1);
            paymentAmount = totalAmount + serviceFee;
        } else {
            if (excapt == 0) {
                if (priveceFee == 0) {
                    vatAmount = totalAmount - taxFreeAmount - (int) Math.round((totalAmount - taxFreeAmount) / 1.1); // 부가세 포함
                    paymentAmount = totalAmount + serviceFee;
                } else if (priveceFee == 1) {
                    // Add-on VAT is a tenth of the taxable part, truncated, and it is added on top
                    // of the payment. For example, total 10,000 with fee 500 gives VAT 1,000 and a
                    // payment of 11,500.
                    vatAmount = (totalAmount - taxFreeAmount) / 10;
                    paymentAmount = totalAmount + vatAmount + serviceFee;
                } else {
                    // Any tax-add type other than 0 or 1 falls back to the inclusive calculation.
                    vatAmount = totalAmount - taxFreeAmount - (int) Math.round((totalAmount - taxFreeAmount) / 1.1);
                    paymentAmount = totalAmount + serviceFee;
                }
            } else {
                // A nonzero exempted-taxpayer flag means no VAT, so the payment is just the total
                // plus the fee.
                vatAmount = 0;
                paymentAmount = totalAmount + serviceFee;
            }
        }
    }

    /**
     * Order matters here. The views and watchers are wired first, and loadCompanySetting and
     * updateVatInfo run last because they write into views found above. Those calls also read
     * isAppToApp, which onCreate sets before calling this method.
     */
    private void initViews() {
        editTextList = new ArrayList();
        coverLayoutList = new ArrayList();
        btnIncomeDeduction = (Button) findViewById(R.id.reg_user);
        btnSelfIssue = (Button) findViewById(R.id.reg_auto);
        btnExpenseProof = (Button) findViewById(R.id.reg_phone);
        layoutAuth = (LinearLayout) findViewById(R.id.authlayout);
        textTotal = (TextView) findViewById(R.id.total_tax);
        editAuthNo = (EditText) findViewById(R.id.auth_reg_id);
        editTotal = (EditText) findViewById(R.id.total);
        textVat = (TextView) findViewById(R.id.publicttl);
        editTaxFree = (EditText) findViewById(R.id.supply);
        editServiceFee = (EditText) findViewById(R.id.bongsa);
        textAuthInfo = (TextView) findViewById(R.id.auth_infotext);
        btnCardRead = (LockButton) findViewById(R.id.btn_unlock);
        midLine = (View) findViewById(R.id.midline);
        layoutBackground = (LinearLayout) findViewById(R.id.bgLayout);
        layoutBackground.setOnClickListener(
                new BackgroundClickListener(this));
        btnCardRead.setOnClickListener((View v) -> onCardReadButtonClick(v));
        editTotal.addTextChangedListener(amountWatcher);
        editTaxFree.addTextChangedListener(amountWatcher);
        editServiceFee.addTextChangedListener(amountWatcher);
        editAuthNo.addTextChangedListener(
                new TextWatcher() {
                    // Rejects a one-character insertion when the text before it already had more
                    // than 12 characters, so typing stops at 13 characters. Pastes of several
                    // characters are not limited. The restoring setText calls beforeTextChanged
                    // again with after equal to the full text length rather than 1, so the restore
                    // does not loop.
                    public void afterTextChanged(Editable s) {
                        if (insertedCount == 1) {
                            if (previousAuthText.length() > 12) {
                                editAuthNo.setText(previousAuthText);
                                editAuthNo.setSelection(editAuthNo.length());
                            }
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        previousAuthText = s.toString();
                        insertedCount = after;
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                });
        editTextList.add(editAuthNo);
        editTextList.add(editTotal);
        editTextList.add(editTaxFree);
        editTextList.add(editServiceFee);
        layoutTotal = (LinearLayout) findViewById(R.id.layo_total);
        layoutSupply = (LinearLayout) findViewById(R.id.layo_supply);
        layoutService = (LinearLayout) findViewById(R.id.layo_service);
        layoutAddAmount = (LinearLayout) findViewById(R.id.layo_add_amount);
        coverLayoutList.add(layoutTotal);
        coverLayoutList.add(layoutSupply);
        coverLayoutList.add(layoutService);
        coverLayoutList.add(layoutAddAmount);
        btnSign = (LockButton) findViewById(R.id.sign_authentication);
        btnIncomeDeduction.setOnClickListener(this);
        btnSelfIssue.setOnClickListener(this);
        btnExpenseProof.setOnClickListener(this);
        btnSign.setOnClickListener(this);
        // Income deduction starts as the default receipt type.
        btnIncomeDeduction.setSelected(true);
        for (int i = 0; i < editTextList.size(); i++) {
            View view = (EditText) editTextList.get(i);
            LinearLayout layout = (LinearLayout) coverLayoutList.get(i);
            view.setOnFocusChangeListener(
                    (v, hasFocus) -> updateCoverSelection(layout, v, hasFocus));
        }

        loadCompanySetting();
        updateVatInfo();
    }

    /**
     * Bluetooth state 0 either starts a connection or reads at once. Without a connection, a scan
     * or a service-app connect begins, and the read happens later in onConnected. State 1 asks the
     * user to turn Bluetooth on. Any other state does nothing.
     */
    private void onCardReadButtonClick(View v) {
        if (isReaderNotSet()) {
            showReaderSetting(null);
        } else if (getBluetoothState() == 0) {
            if (!readerManager.isConnected()) {
                if (!readerManager.isServiceAppMode()) {
                    readerManager.startScan();
                } else {
                    readerManager.connectServiceApp();
                }
            } else {
                // 연결되어 있으면 바로 카드 읽기
                readerManager.readCard(
                        paymentAmount - vatAmount - serviceFee,
                        vatAmount,
                        serviceFee);
            }
        } else if (getBluetoothState() == 1) {
            Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            bluetoothLauncher.launch(i);
        }
    }

    private static void updateCoverSelection(LinearLayout nodeCoverView, View v, boolean hasFocus) {
        if (hasFocus) {
            nodeCoverView.setSelected(true);
        } else {
            nodeCoverView.setSelected(false);
        }
    }

    /**
     * Result handler for bluetoothSettingLauncher. Declining ends the screen. Accepting reloads
     * the reader settings from the store, the same way onCreate does.
     */
    private void onBluetoothSettingResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) {
            Toast.makeText(
                            this,
                            "블루투스를 설정하셔야 이용하실 수 있습니다",
                            Toast.LENGTH_SHORT)
                    .show();
            finish();
        } else {
            readerManager.setReaderSetting(
                    FormatUtil.loadStore(
                            getApplicationContext(),
                            realm));
        }
    }

    private void onCardReadSuccessConfirm(View v) {
        // Replaces the auth field with this exact mask. onClick compares against the same string
        // to switch to card mode, where it sends an empty authNumber and the stored cardData.
        editAuthNo.setText("****-****-****-****");
        DialogUtils.dismissDialog();
    }

    private void onReaderTidErrorConfirm(View v) {
        DialogUtils.dismissDialog();
        readerManager.clearReader();
    }

    private static void onCardReadErrorConfirm(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * Runs on the main thread through onCardReading. On success the reader message becomes
     * cardData for the next receipt request.
     */
    private void handleCardReading(boolean bResult, String message, String errorMsg) {
        if (bResult) {
            cardData = message;
            DialogUtils.showBlockingDialog(
                    this,
                    "카드 리딩에 성공하였습니다",
                    (View v) -> onCardReadSuccessConfirm(v));
        } else {
            // For reader error code -46, the saved default reader TID preference is erased. The
            // dialog cannot be cancelled, and its confirm also clears the reader.
            if (readerManager.getErrorCode() == -46) {
                PrefsUtils.putString2(this, "DEFAULT_READER_TID", "");
                DialogUtils.showDialogIfNotShowing(
                        this,
                        getString(R.string.blu_con_error),
                        "확인",
                        (View v) -> onReaderTidErrorConfirm(v),
                        false);
            } else {
                DialogUtils.showBlockingDialog(this, errorMsg, (View v) -> onCardReadErrorConfirm(v));
            }
        }
    }

    private static void onTaxFreeErrorConfirm(View v) {
        DialogUtils.dismissDialog();
    }

    private static void onAmountErrorConfirm(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * Reports to the caller first in app-to-app mode, then saves the receipt, optionally vibrates,
     * and opens the receipt screen in place of this one. It reads transactionResult, which
     * onTransactionResult stores before scheduling this call.
     */
    private void saveCashReceipt() {
        if (isAppToApp) {
            String phone = "";
            // Masks the middle digits for the response. For example, 11 characters "12345678901"
            // become "123****8901", and 10 characters "1234567890" become "123***7890". Any other
            // length, including the card-mode empty string, sends an empty phone.
            if (authNumber.length() == 11) {
                phone = authNumber.substring(0, 3) + "****" + authNumber.substring(7);
            } else if (authNumber.length() == 10) {
                phone = authNumber.substring(0, 3) + "***" + authNumber.substring(6);
            }
            String type = "";
            String number = "";
            // Uses codes 1 for income deduction, 3 for self-issue and 2 for expense proof in the
            // response. The saved receipt below numbers the same buttons 1, 2 and 3.
            if (btnIncomeDeduction.isSelected()) {
                type = "소득공제(개인)";
                number = "1";
            } else if (btnSelfIssue.isSelected()) {
                type = "자진발급";
                number = "3";
            } else if (btnExpenseProof.isSelected()) {
                type = "지출증빙(사업자)";
                number = "2";
            }
            AppToAppResponse.send(
                    paymentData,
                    getApplicationContext(),
                    AppToAppResponse.makeCashReceiptData(uuid, phone, type, number, transactionResult));
        }

        Intent cancelIntent = new Intent(this, AppToAppCancelReceiptActivity.class);
        cancelIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        // Same lookup as loadCompanySetting: the item with sequenceNo 1 gives the company_no of
        // the merchant whose details go on the receipt.
        Item s_user =
                (Item) realm.where(
                        Item
                                .class)
                        .equalTo("sequenceNo", 1)
                        .findFirst();
        Company s_compnay =
                (Company) realm.where(
                        Company.class)
                        .equalTo(
                                "company_no",
                                s_user.getQuantity())
                        .findFirst();
        realm.where(
                        Receipt
                                .class)
                .findAll();

        Receipt d =
                new Receipt();

        if (editServiceFee.getText().toString().length() == 0) {
            d.setService(0);
        } else {
            try {
                d.setService(
                        Integer.parseInt(
                                editServiceFee.getText()
                                        .toString()
                                        .replace(
                                                ",", "")));
            } catch (Exception e) {
                d.setService(0);
            }
        }

        // The new id is one past the current receipt count.
        d.setId(getReceiptCount() + 1);
        d.setTradeType("현금영수증 승인");
        d.setInstallment("일시불");
        // Example with total 11,000, tax-free 0, VAT 1,000 and fee 500: the total amount saved is
        // 11,500, the supply amount is 10,000 and the amount is 10,000.
        d.setTotalAmount(paymentAmount);
        d.setSupplyAmount(totalAmount - taxFreeAmount - vatAmount);
        d.setAmount(totalAmount - vatAmount);
        d.setTax(vatAmount);
        d.setTaxFree(taxFreeAmount);

        d.setCardNo(transactionResult.getInCardNo());

        if (btnIncomeDeduction.isSelected()) {
            d.setReceiptType(1);
        } else if (btnSelfIssue.isSelected()) {
            d.setReceiptType(2);
        } else if (btnExpenseProof.isSelected()) {
            d.setReceiptType(3);
        }

        SimpleDateFormat sdfTime =
                new SimpleDateFormat("yyMMdd", Locale.KOREA);
        // Both date strings are formatted from this one Date, so the short date and the full
        // timestamp always agree.
        Date currentTime = new Date();
        String mTime = sdfTime.format(currentTime);
        SimpleDateFormat transDataTime =
                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA);
        String mDataTime = transDataTime.format(currentTime);

        d.setTranDate(mTime);
        d.setTranDateWithTime(mDataTime);
        d.setBizName(s_compnay.getBizName());
        d.setBizNo(s_compnay.getBizNo());
        d.setChipName(s_compnay.getChipName());
        d.setTelNo(s_compnay.getTelNo());
        d.setBizAddr(s_compnay.getBizAddr());
        d.setApprovalNo(transactionResult.getApprovalNo().replace(" ", ""));
        d.setCompanyNo(s_compnay.getCompanyNo());
        d.setCatId(s_compnay.getCatId());
        d.setCardKind("현금 영수증");
        DebugLog.debug(
                "Acmepay"
                        + " inCardNo => "
                        + transactionResult.getInCardNo());
        // An empty authNumber means card mode. The reader's card number is then shown as the first
        // four characters, a dash and characters 4–5, followed by a fixed mask. This needs a card
        // number of at least 6 characters. Otherwise the number as entered replaces the inCardNo
        // set earlier.
        if (authNumber.equals("")) {
            d.setCardNo(
                    transactionResult
                                    .getCardNumber()
                                    .substring(0, 4)
                            + "-"
                            + transactionResult
                                    .getCardNumber()
                                    .substring(4, 6)
                            + "**-****-****");
        } else {
            d.setCardNo(authNumber);
        }

        // The customer uuid and payment code are written only when the realm schema version is
        // above 0.
        if (realm.getVersion()
                > 0) {
            d.setCustomerUuid(uuid);
            d.setPaymentCode(PaymentType.CASH_PAYMENT.getCode());
        }
        if (isAppToApp) {
            d.setRequestAmount(paymentData.getInt("amount", 0)); // amount 추가
        }

        d.setOtherCancelable(isOtherCancelable);
        d.setAppToApp(true);

        // The receipt is copied inside a realm write transaction. Its id is then read back from
        // the local object to open the receipt screen.
        realm.beginTransaction();
        realm.copyToRealm(d);
        realm.commitTransaction();

        cancelIntent.putExtra("receipt_id", d.getReceiptId());
        cancelIntent.putExtra("payInstant", 1);
        cancelIntent.putExtra("isPayComplete", true);

        if (PrefsUtils.getBoolean2(getApplicationContext(), "use_pay_complete_alarm", false)) {
            float second = PrefsUtils.getFloat2(getApplicationContext(), "use_pay_complete_alarm_second");
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // The setting is in seconds. For example, 1.5 becomes a vibration of 1,500 ms.
                vibrator.vibrate((long) (second * 1000L)); // 1000(1초), 1500(1.5초) ...
            }
        }

        startActivity(cancelIntent);
        finish();
    }

    /**
     * In app-to-app mode this closes the link and finishes. onDestroy then sends the failed
     * transactionResult back to the caller.
     */
    private void onPaymentFailConfirm(View v) {
        DialogUtils.dismissDialog();
        if (isAppToApp) {
            readerManager.closeAppToApp();
            finish();
        }
    }

    /**
     * The result is stored in the shared transactionResult first, so onDestroy can check its code.
     * On success, the save is delayed by 100 ms on a Handler posting to the calling thread's
     * Looper.
     */
    private void onTransactionResult(boolean bResult, TransactionResult result) {
        transactionResult = result;
        if (bResult) {
            new Handler()
                    .postDelayed(
                            () -> {
                                saveCashReceipt();
                            },
                            100);
        } else {
            DialogUtils.showDialogIfNotShowing(
                    this,
                    "[결제 실패]\n" + transactionResult.getErrorMessage(),
                    getString(R.string.str_ok),
                    v -> onPaymentFailConfirm(v),
                    false)
                    .show();
        }
    }

    /**
     * Handles the answer to the Bluetooth enable request from onCardReadButtonClick. Approval
     * continues with the same scan or service-app connect used when Bluetooth was already on.
     * Refusal only shows a message and keeps the screen open.
     */
    private void onBluetoothEnableResult(ActivityResult result) {
        int i = result.getResultCode();
        if (i == RESULT_OK) {
            if (!readerManager.isServiceAppMode()) {
                readerManager.startScan();
            } else {
                readerManager.connectServiceApp();
            }
        } else {
            Toast.makeText(this, "카드 리딩은 블루투스를 활성화를 해야 이용할 수 있습니다.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called from the confirm dialog of onCardReaderFindResult. The connection outcome arrives in
     * onConnected.
     */
    private void onConnectReaderConfirm(String dev_name, String address, View v) {
        DialogUtils.dismissDialog();
        readerManager.connect(dev_name, address);
    }

    private void finishOnIntegrityFail() {
        DialogUtils.dismissDialog();
        finish();
    }

    /**
     * The finish is posted as a later message on the handler's Looper instead of running inside
     * the click callback. The reader-status and reader-init confirms below work the same way.
     */
    private void onIntegrityFailConfirm(View v) {
        new Handler()
                .post(
                        () -> {
                            finishOnIntegrityFail();
                        });
    }

    private void finishOnReaderStatusFail() {
        DialogUtils.dismissDialog();
        finish();
    }

    private void onReaderStatusFailConfirm(View v) {
        new Handler()
                .post(
                        () -> {
                            finishOnReaderStatusFail();
                        });
    }

    private void finishOnReaderInitFail() {
        DialogUtils.dismissDialog();
        finish();
    }

    private void onReaderInitFailConfirm(View v) {
        new Handler()
                .post(
                        () -> {
                            finishOnReaderInitFail();
                        });
    }

    private static void onTimeOutConfirm(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * finishAffinity closes this activity and the ones below it with the same affinity, not only
     * this screen.
     */
    private void onInvalidPaymentDataConfirm(View v) {
        DialogUtils.dismissDialog();
        finishAffinity();
    }

    private void onNoCompanyConfirm(View v) {
        finish();
    }

    @Override
    public void onReaderInit(boolean bResult, String message) {
        if (bResult) {
            readerManager.checkIntegrity();
        } else {
            DialogUtils.showDialogIfNotShowing(
                    this,
                    message,
                    getString(R.string.str_ok),
                    v -> onReaderInitFailConfirm(v),
                    false)
                    .show();
        }
    }

    @Override
    public void onMutualAuth(boolean bResult, String message) {
        // Last step of the chain. A failure is only logged, with no dialog.
        if (bResult) {
            readerManager.completeMutualAuth();
        } else {
            DebugLog.debug("onMutualAuth Error" + message);
        }
    }

    @Override
    public void onConnected(int readyCard, byte[] RESMessage) {
        DebugLog.debug("onConnected");
        ConnectProgress.dismiss();
        bluetoothConnected();
        connected = true;
        readerManager.readCard(
                paymentAmount - vatAmount - serviceFee,
                vatAmount,
                serviceFee);
    }

    @Override
    public void onTimeOut() {
        DebugLog.debug("onTimeOut");
        DialogUtils.showBlockingDialog(
                this,
                "리더기가 응답하지 않습니다.",
                (View v) -> onTimeOutConfirm(v));
    }

    @Override
    public void onCardReading(boolean swipe, boolean bPaycode, String message, String errorMsg) {
        DebugLog.debug("onCardReading " + swipe);
        DebugLog.debug("data => " + message);
        ReadingProgress.dismiss();
        isPayCode = bPaycode;
        new Handler(Looper.getMainLooper())
                .post(() -> handleCardReading(swipe, message, errorMsg));
    }

    @Override
    public void onDisconnected() {
        handleDisconnected();
    }

    @Override
    public void onIntegrityCheck(boolean bResult, String message) {
        DebugLog.debug("onIntegrity Check");

        if (bResult) {
            readerManager.requestSystemInfo();
        } else {
            DialogUtils.showDialogIfNotShowing(this, message, getString(R.string.str_ok), (View v) -> onIntegrityFailConfirm(v), false)
                    .show();
        }
    }

    @Override
    public void onSystemInfo(boolean bResult, String message) {
        String msg;
        if (bResult) {
            DebugLog.debug("send Mutual F1");
            readerManager.requestMutualAuth();
            msg = "-- SYSTEM INFO --\n";
            msg += "HW Model : " + readerManager.getHwModel() + "\n";
            msg += "HW Version : " + readerManager.getHwVersion() + "\n";
            msg += "HW Serial : " + readerManager.getHwSerial() + "\n";
            msg += "HW ID : " + readerManager.getHwId() + "\n";
            msg += "SW Model : " + readerManager.getSwModel() + "\n";
            msg += "SW Version : " + readerManager.getSwVersion() + "\n";
            DebugLog.debug("msg => " + msg);
        } else {
            DebugLog.debug("onSystemInfo Error" + message);
        }
    }

    @Override
    public void onReaderStatus(boolean bResult, String message) {
        // Only failures are handled. A successful status needs no action.
        if (!bResult) {
            DialogUtils.showDialogIfNotShowing(
                    this,
                    message,
                    getString(R.string.str_ok),
                    v -> onReaderStatusFailConfirm(v),
                    false)
                    .show();
        }
    }

    @Override
    public void onReaderMessage(String message) {}

    @Override
    public void onCardReaderFindResult(DeviceInfo AppToAppConnectServiceInfo) {
        if (ReaderUtils.isSupportedDevice(
                0,
                AppToAppConnectServiceInfo.getAddress())) {
            isDeviceFound = true;
            String deviceName = AppToAppConnectServiceInfo.getName();
            String deviceMac = AppToAppConnectServiceInfo.getAddress();
            DialogUtils.showCancelConfirmDialog(
                    this,
                    String.format(
                            "[%s] 리더기와 연결하시겠습니까?",
                            deviceMac),
                    (v) ->
                            onConnectReaderConfirm(
                                    deviceName, deviceMac, v),
                    true);

            readerManager.stopScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // The three receipt-type buttons act as one exclusive group. Income deduction and expense
        // proof need a number, so they show the auth row if it is hidden. Self-issue hides the
        // row.
        if (btnIncomeDeduction == v) {
            if (!btnIncomeDeduction.isSelected()) {
                btnIncomeDeduction.setSelected(true);
                btnSelfIssue.setSelected(false);
                btnExpenseProof.setSelected(false);
            }

            if (layoutAuth.getVisibility() == LinearLayout.GONE) {
                ExpandAnimation.expand(layoutAuth);
            }

            editAuthNo.setHint("휴대폰 번호 입력");
            textAuthInfo.setText("카드로 발행할 경우에만 카드 인식 버튼을 누르세요.");
        }

        if (btnSelfIssue == v) {
            if (!btnSelfIssue.isSelected()) {
                btnIncomeDeduction.setSelected(false);
                btnSelfIssue.setSelected(true);
                btnExpenseProof.setSelected(false);
            }
            ExpandAnimation.collapse(layoutAuth);
        }

        if (btnExpenseProof == v) {
            if (!btnExpenseProof.isSelected()) {
                btnIncomeDeduction.setSelected(false);
                btnSelfIssue.setSelected(false);
                btnExpenseProof.setSelected(true);
            }

            if (layoutAuth.getVisibility() == LinearLayout.GONE) {
                ExpandAnimation.expand(layoutAuth);
            }

            editAuthNo.setHint("휴대폰 번호 / 사업자 번호 입력");
            textAuthInfo.setText("카드로 발행할 경우에만 카드 인식 버튼을 누르세요.");
        }

        if (btnSign == v) {
            // The checks run in order: a total below the tax-free amount first, then a zero total.
            // Either one stops the request.
            if (totalAmount - taxFreeAmount < 0) {
                DialogUtils.showBlockingDialog(
                        this,
                        "총 금액이 면세금액보다 작습나다",
                        (View v1) -> onTaxFreeErrorConfirm(v1));
                return;
            } else if (totalAmount == 0) {
                DialogUtils.showBlockingDialog(
                        this,
                        "금액을 설정해주세요",
                        (View v2) -> onAmountErrorConfirm(v2));
                return;
            } else {
                // The card mask means the card was read, so authNumber becomes empty and cardData
                // is used.
                if (!editAuthNo.getText().toString().equals("****-****-****-****")) {
                    authNumber = editAuthNo.getText().toString();
                } else {
                    authNumber = "";
                }

                boolean isSelected;
                // isSelected is false when income deduction and self-issue are both unselected,
                // and true otherwise. Self-issue also replaces authNumber with a fixed number.
                if (!btnIncomeDeduction.isSelected() && !btnSelfIssue.isSelected()) {
                    btnExpenseProof.isSelected();
                    isSelected = false;
                } else {
                    if (btnSelfIssue.isSelected()) {
                        // 자진발급 번호
                        authNumber = "0100001234";
                    }
                    isSelected = true;
                }
                // The listener is set before the request so that its outcome reaches
                // onTransactionResult, which saves or reports the receipt.
                readerManager.setTransactionListener(
                        (boolean bResult, TransactionResult result) -> onTransactionResult(bResult, result));
                readerManager.requestCashReceipt(
                        isPayCode,
                        cardData,
                        isSelected,
                        authNumber,
                        paymentAmount - vatAmount - serviceFee,
                        vatAmount,
                        serviceFee);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        transactionResult.reset();
        CardReaderManager.getInstance(this);
        setContentView(R.layout.welbenia_activity_app_to_app_cash_payment);

        initNavigationbar(true, "현금결제", null);

        FileLogger.log(
                "",
                "=========== 현금 영수증 화면 진입 =====================");
        readerManager.setReaderSetting(
                FormatUtil.loadStore(
                        getApplicationContext(),
                        realm));

        setReaderListener(this);
        setReaderManager(readerManager);

        TextView textStartDate = (TextView) findViewById(R.id.textStartDate);
        textStartDate.setText(readerManager.getReaderInfo().getName());
        isAppToApp = getIntent().getBooleanExtra("isAppToApp", false);
        initViews();
        makeAppToAppPaymentData(getIntent());
    }

    private void makeAppToAppPaymentData(Intent intent) {
        // Reassigns isAppToApp from the intent, then checks it. Without the RECEIVE_PAYMENT_DATA
        // bundle the screen simply finishes.
        if (isAppToApp
                = intent.getBooleanExtra("isAppToApp", false)) {
            paymentData = intent.getBundleExtra("RECEIVE_PAYMENT_DATA");
            if (paymentData == null) {
                finish();
                return;
            }
            uuid =
                    paymentData.getString(
                            "uuid", "");
            try {
                // Each amount is read as an int first. A 0 result falls back to parsing the string
                // form, so the caller may send either type.
                int amount = paymentData.getInt("amount", 0);
                if (amount == 0) {
                    amount = FormatUtil.parseAmount(paymentData.getString("amount")); // 숫자형으로 변환.
                }

                int taxFree = paymentData.getInt("taxFree", 0);
                if (taxFree == 0) {
                    taxFree = FormatUtil.parseAmount(paymentData.getString("taxFree")); // 숫자형으로 변환.
                }

                int fee = paymentData.getInt("fee", 0);
                if (fee == 0) {
                    fee = FormatUtil.parseAmount(paymentData.getString("fee")); // 숫자형으로 변환.
                }

                isOtherCancelable = paymentData.getBoolean("isOtherCancelable", true);

                // These setText calls fire amountWatcher, which computes VAT the inclusive way
                // because isAppToApp is already true.
                editTotal.setText(String.valueOf(amount));
                editTaxFree.setText(String.valueOf(taxFree));
                editServiceFee.setText(String.valueOf(fee));

                for (int i = 0; i < editTextList.size(); i++) {
                    ((EditText) editTextList.get(i)).clearFocus();
                }
                findViewById(R.id.bgLayout).requestFocus();

                editTotal.setEnabled(false);
                editTaxFree.setEnabled(false);
                editServiceFee.setEnabled(false);
                String receiptType =
                        paymentData.getString("cashReceiptType");
                String receiptNo =
                        paymentData.getString("cashReceiptNo");

                if (receiptNo != null) {
                    editAuthNo.setText(receiptNo);
                }
                editAuthNo.setEnabled(false);

                // "business" locks the type to expense proof, and "self" locks it to self-issue
                // with an empty number. Any other non-empty value keeps the default income
                // deduction and disables the rest. A null or empty value leaves all three buttons
                // usable.
                if (receiptType != null && receiptType.length() > 0) {
                    if (receiptType.equalsIgnoreCase("business")) {
                        btnExpenseProof.performClick();
                        btnIncomeDeduction.setEnabled(false);
                        btnSelfIssue.setEnabled(false);
                    } else if (receiptType.equalsIgnoreCase("self")) {
                        editAuthNo.setText("");
                        btnSelfIssue.performClick();
                        btnExpenseProof.setEnabled(false);
                        btnIncomeDeduction.setEnabled(false);
                    } else {
                        btnSelfIssue.setEnabled(false);
                        btnExpenseProof.setEnabled(false);
                    }
                }
            } catch (Exception e) {
                Logger2.logException(e);
                // The error is recorded in transactionResult, so onDestroy reports it to the
                // caller. The dialog's confirm then closes the task's activities.
                transactionResult.setResultCode(
                        ErrorCode.EMPTY_PAY_INFO
                                .getCode());
                transactionResult.setResultMessage(
                        ErrorCode.EMPTY_PAY_INFO
                                .getMessage());
                DialogUtils.showBlockingDialog(
                        this,
                        "금액 요청 인자를 확인해주세요",
                        (View v1) -> onInvalidPaymentDataConfirm(v1));
            }

            FileLogger.log(
                    "",
                    "결제금액 : " + editTotal.getText().toString());
        }
    }

    /**
     * Does nothing without a company. Exempt flag 0 shows the service row and one of two notes
     * depending on the tax-add type. Flag 1 hides the row. Other values leave the view unchanged.
     */
    private void updateVatInfo() {
        TextView bongsaText = (TextView) findViewById(R.id.bongsaText);
        if (company == null) {
            return;
        }
        if (company.getExemptedTaxpayer() == 0) { // 부가세 사용
            layoutService.setVisibility(View.VISIBLE);
            if (company.getTaxAddType() == 0) { // 부가세 포함
                bongsaText.setText("* 부가세 포함 (부가세 계산 시 면세, 봉사료 제외)");
            } else { // 부가세 별도
                bongsaText.setText("* 부가세 별도 (부가세 계산 시 면세, 봉사료 제외)");
            }
        } else if (company.getExemptedTaxpayer() == 1) {
            layoutService.setVisibility(View.GONE);
            bongsaText.setText("부가세 비사용으로 부가세 계산 되지 않음.");
        }
    }

    private void loadCompanySetting() {
        // Loads the user item and its company only once and keeps them in fields for the watcher
        // and calculateVat.
        if (user == null) {
            user =
                    (Item) realm.where(
                                    Item
                                            .class)
                            .equalTo(
                                    "sequenceNo",
                                    1)
                            .findFirst();
        }

        if (user != null && company == null) {
            company =
                    (Company) realm.where(
                                    Company
                                            .class)
                            .equalTo(
                                    "company_no",
                                    user.getQuantity())
                            .findFirst();
        }

        if (company == null) {
            // Without a company the confirm only finishes the screen. The amount watcher still
            // reads company directly.
            DialogUtils.showDialogIfNotShowing(
                    this,
                    "저장된 사용자 정보 또는 가맹점 정보가 없습니다.\n설정에서 앱 초기화 후 가맹점을 다시 등록해 주세요.",
                    "확인",
                    v -> onNoCompanyConfirm(v),
                    false);
        } else {
            // 사용자 정보 있음
            if (company.isServiceTrue() && !isAppToApp) { // true: 추가 봉사료
                if (company.getServiceType() == 2) {
                    editServiceFee.setEnabled(true); // 직접입력
                } else {
                    editServiceFee.setEnabled(false);
                    if (company.getServiceType() == 1) { // 1: 설정한 추가봉사료에 따라
                        editServiceFee.setText(
                                AppUtils.formatAmount(
                                        Integer.toString(company.getServiceAmount())));
                    } else {
                        // Runs before any amount is entered, so totalAmount is still 0 and the fee
                        // is filled with 0. The watcher recalculates it later.
                        editServiceFee.setText(
                                AppUtils.formatAmount(
                                        Integer.toString(totalAmount * company.getServicePercent() / 100)));
                    }
                }
            } else {
                // With no added service fee, or in app-to-app mode, the fee row and divider are
                // hidden. In app-to-app mode the field still holds the caller's fee, which is
                // added to the payment.
                layoutAddAmount.setVisibility(View.GONE);
                midLine.setVisibility(View.GONE);
                editServiceFee.setEnabled(false);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent sent to this running instance closes it instead of loading the new request.
        // onDestroy then reports the unfinished result to the previous caller.
        super.onNewIntent(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.debug("onDestroy");
        cardData = "";

        // Results other than "0000" are sent from here. A blank code, meaning nothing was
        // recorded, becomes the app-finish cancel code first. The success case is left out because
        // saveCashReceipt already responded.
        if (isAppToApp && !"0000".equals(transactionResult.getResultCode())) {
            if ("".equalsIgnoreCase(
                    transactionResult.getResultCode())) {
                transactionResult.setResultCode(ErrorCode.CANCEL_PAY_APP_FINISH.getCode());
                transactionResult.setResultMessage(ErrorCode.CANCEL_PAY_APP_FINISH.getMessage());
            }
            Bundle responseData = AppToAppResponse.makeResultData(uuid, transactionResult);
            AppToAppResponse.send(paymentData, getApplicationContext(), responseData);
        }

        if (isAppToApp) {
            readerManager.closeAppToApp();
        }

        // The reader manager is released on every destroy, in both modes.
        readerManager.release();
        FileLogger.log(
                "",
                "=========현금영수증 발급 화면 종료=========");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers the manager and listener each time the activity returns to the foreground,
        // so reader callbacks reach this screen again.
        setReaderManager(readerManager);
        setReaderListener(this);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the app mid-payment cancels it with the user-leave code. That code is not blank,
        // so onDestroy keeps it and sends it to the caller.
        if (isAppToApp) {
            readerManager.closeAppToApp();
            transactionResult.setResultCode(ErrorCode.CANCEL_PAY_APP_FINISH_USER_LEAVE.getCode());
            transactionResult.setResultMessage(ErrorCode.CANCEL_PAY_APP_FINISH_USER_LEAVE.getMessage());
            finishAffinity();
        }
    }
}
