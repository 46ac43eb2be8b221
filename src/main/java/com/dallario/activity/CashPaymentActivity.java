/*
 * Runs the cash-receipt payment screen. The user, or a calling app in app-to-app mode, supplies
 * the amount, tax-free part and service fee, and the screen derives VAT and a total from them. It
 * can read a card through the inherited connector, then requests a cash receipt, stores a Receipt
 * and opens ReceiptActivity. One shared TextWatcher writes the amount, taxFree, fee, VAT and total
 * fields that every later payment call reads, so the app-to-app flag and the company record must
 * be loaded before those fields get text. In app-to-app mode issueReceipt broadcasts a full
 * result, and onDestroy broadcasts a card result unless the stored code is "0000".
 */
package com.dallario.activity;

import app.payment.CardReaderManager;
import app.payment.DialogHelper;
import app.payment.LoadingDialog;

import kis.app.DebugLog;
import kis.app.DialogUtils;
import kis.app.FileLogger;
import kis.app.FormatUtil;
import app.util.AppUtils;
import kis.app.PrefsUtils;
import kis.app.ReaderUtils;

import app.receipt.Company;
import app.receipt.Receipt;
import app.receipt.ReceiptText;
import app.receipt.Item;

import app.ui.animation.ViewHeightAnimator;

import broadcast.ResultBroadcaster;

import device.DeviceType;
import device.DiscoveredDevice;

import kr.co.welbenia.andagent.inapp.AppErrorCode;

import listener.ActivityClickListener;

import logging.Logger2;

import kr.co.welbenia.andagent.R;

import android.bluetooth.BluetoothAdapter;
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

import kr.co.welbenia.andagent.app.Util.LockButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Handles clicks for the three receipt-type buttons and the pay button in onClick. Reader events
 * arrive through the overridden callback methods, which onResume registers with attachCallbacks.
 */
public class CashPaymentActivity extends BaseBluetoothActivity implements View.OnClickListener {
    private EditText amountInput;
    private TextView totalView;
    private Button selfIssueButton;
    /**
     * Parallel to inputLayouts: index i of each list pairs an input field with the row whose
     * border follows that field's focus. Both lists must be filled in the same order.
     */
    private ArrayList inputFields;
    private EditText taxFreeInput;
    private ArrayList inputLayouts;
    private EditText numberInput;
    private View dividerView;
    private EditText feeInput;
    /**
     * Set when onCoupon offers a discovered reader to the user.
     */
    private boolean reconnectRequested;
    private Item userInfo;
    private LinearLayout incomeDeductionLayout;
    private LinearLayout selfIssueLayout;
    private Button incomeDeductionButton;
    /**
     * Becomes true once onData reports that the reader is connected.
     */
    boolean connected = false;
    private LockButton cardReadButton;
    private LinearLayout cardLayout;
    private LinearLayout vatRow;
    private LinearLayout feeRow;
    private boolean appToApp;
    private LinearLayout focusLayout;
    /**
     * Parsed value of amountInput. The amount watcher writes this field together with
     * taxFreeAmount and feeAmount, and calculateAmounts derives vatAmount and totalAmount from
     * them.
     */
    private int amount = 0;
    private TextView vatView;
    private TextView hintView;
    private int vatAmount = 0;
    private LockButton payButton;
    private int feeAmount = 0;
    private int taxFreeAmount = 0;
    /**
     * Amount plus fee, plus VAT only when VAT is added on top. Payment calls send totalAmount -
     * vatAmount - feeAmount as the base amount.
     */
    private int totalAmount;
    /**
     * Reported by the reader in onRequest and passed unchanged to requestCashReceipt.
     */
    private boolean isSecure = true;
    private String customerNumber;
    /**
     * Card data from the last successful card read; onDestroy clears it.
     */
    private String cardData;
    private Button businessButton;
    private Company companyInfo;
    /**
     * The caller's transaction id in app-to-app mode, empty otherwise; it is written to the
     * receipt and to the broadcasts.
     */
    private String uuid = "";
    private Bundle paymentBundle;
    /**
     * Re-entry guard. The watcher's own setText calls fire the watcher again, and this flag makes
     * those nested calls return at once.
     */
    private boolean updatingText;
    /**
     * The text of numberInput and the count of inserted characters, captured before each edit and
     * checked after it.
     */
    private String previousText;
    private int changeCount;

    private TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The parse-failure and formatting setText calls below run while the flag is set, so
            // their nested calls to the watcher return immediately.
            if (updatingText) {
                return;
            } else {
                updatingText = true;
            }

            int amountValue = 0;
            int taxFreeValue = 0;
            int feeValue = 0;

            // An empty field counts as 0. A value that fails to parse, such as one beyond the int
            // range, is replaced by "0" and also counts as 0.
            if (amountInput.getText().toString().length() > 0) {
                try {
                    amountValue = Integer.parseInt(FormatUtil.removeCommas(amountInput.getText().toString()));
                } catch (Exception e) {
                    amountInput.setText("0");
                }
            }

            if (taxFreeInput.getText().toString().length() > 0) {
                try {
                    taxFreeValue = Integer.parseInt(FormatUtil.removeCommas(taxFreeInput.getText().toString()));
                } catch (Exception e) {
                    taxFreeInput.setText("0");
                }
            }

            if (feeInput.getText().toString().length() > 0) {
                try {
                    feeValue = Integer.parseInt(FormatUtil.removeCommas(feeInput.getText().toString()));
                } catch (Exception e) {
                    feeInput.setText("0");
                }
            }

            // Clamps the tax-free part to the amount: an amount of 5,000 with 7,000 tax-free
            // becomes 5,000 tax-free, leaving no taxable part.
            if ((amountValue - taxFreeValue) <= 0) {
                taxFreeValue = amountValue;
            }

            // The text is rewritten only when its formatted form differs. The cursor is moved to
            // the end because setText resets it.
            if (!AppUtils.formatAmount(Integer.toString(taxFreeValue)).equals(taxFreeInput.getText().toString())) {
                taxFreeInput.setText(AppUtils.formatAmount(Integer.toString(taxFreeValue)));
                taxFreeInput.setSelection(taxFreeInput.length());
            }

            if (!AppUtils.formatAmount(Integer.toString(amountValue)).equals(amountInput.getText().toString())) {
                amountInput.setText(AppUtils.formatAmount(Integer.toString(amountValue)));
                amountInput.setSelection(amountInput.length());
            }
            amount = amountValue;
            taxFreeAmount = taxFreeValue;
            feeAmount = feeValue;

            // The automatic service fee applies only outside app-to-app and when the fee type is
            // not 2 (manual entry). It overrides whatever the fee field held.
            if (companyInfo.isServiceTrue() && companyInfo.getServiceType() != 2 && !appToApp) {
                if (companyInfo.getServiceType() == 1) {     // 금액
                    feeInput.setText(AppUtils.formatAmount(Integer.toString(companyInfo.getServiceAmount())));
                    feeAmount = companyInfo.getServiceAmount();
                } else {
                    // A percentage fee uses integer arithmetic: 20,000 at 10 percent gives 2,000,
                    // and 999 at 10 percent gives 99 because the fraction is dropped.
                    feeInput.setText(AppUtils.formatAmount(Integer.toString(amount * companyInfo.getServicePercent() / 100)));
                    feeAmount = amount * companyInfo.getServicePercent() / 100;
                }
            }

            // Passes the company's exempted-taxpayer flag and tax add type.
            calculateAmounts(companyInfo.getExemptedTaxpayer(), companyInfo.getTaxAddType());
            vatView.setText(AppUtils.formatAmount(Integer.toString(vatAmount)));
            totalView.setText(AppUtils.formatAmount(Integer.toString(totalAmount)));
            updatingText = false;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    private final ActivityResultLauncher<Intent> cardLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                onCardLauncherResult(result);
            });
    private final ActivityResultLauncher<Intent> bluetoothLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                onCardReaderResult(result);
            });

    /**
     * i is the exempted-taxpayer flag and j the tax add type. App-to-app mode, j of 0 and any j
     * other than 1 treat the amount as VAT-included. With 11,000 and no tax-free part, VAT is
     * 11,000 - round(11,000 / 1.1) = 1,000 and the total is 11,000 plus the fee. With 1,000
     * tax-free, VAT is 10,000 - 9,091 = 909.
     */
    private void calculateAmounts(int i, int j) {
        if (appToApp) {
            vatAmount = amount - taxFreeAmount - ((int) Math.round((amount - taxFreeAmount) / 1.1));
            totalAmount = amount + feeAmount;
        } else if (i == 0) {
            if (j == 0) {
                vatAmount = amount - taxFreeAmount - ((int) Math.round((amount - taxFreeAmount) / 1.1));
                totalAmount = amount + feeAmount;
            } else if (j == 1) {
                // VAT added on top is one tenth of the taxable part, using integer division. So
                // 11,000 gives 1,100, and the total becomes 12,100 plus the fee.
                vatAmount = (amount - taxFreeAmount) / 10;
                totalAmount = amount + vatAmount + feeAmount;
            } else {
                vatAmount = amount - taxFreeAmount - ((int) Math.round((amount - taxFreeAmount) / 1.1));
                totalAmount = amount + feeAmount;
            }
        } else {
            // A non-zero exempted-taxpayer flag charges no VAT.
            vatAmount = 0;
            totalAmount = amount + feeAmount;
        }
    }

    private void initViews() {
        inputFields = new ArrayList();
        inputLayouts = new ArrayList();
        incomeDeductionButton = findViewById(R.id.button_income_deduction);
        selfIssueButton = findViewById(R.id.button_self_issue);
        businessButton = findViewById(R.id.button_business);
        cardLayout = findViewById(R.id.layout_card);
        totalView = findViewById(R.id.text_total);
        numberInput = findViewById(R.id.edit_number);
        amountInput = findViewById(R.id.edit_amount);
        vatView = findViewById(R.id.text_vat);
        taxFreeInput = findViewById(R.id.edit_tax_free);
        feeInput = findViewById(R.id.edit_fee);
        hintView = findViewById(R.id.text_hint);
        cardReadButton = findViewById(R.id.button_card_read);
        dividerView = (View) findViewById(R.id.view_divider);
        this.focusLayout = (LinearLayout) findViewById(R.id.layout_focus);
        this.focusLayout.setOnClickListener(new ActivityClickListener(this));
        // The card-read button goes to onPayClick, which reads a card; the pay button is handled
        // separately in onClick.
        this.cardReadButton.setOnClickListener(v -> onPayClick(v));
        // One watcher serves all three amount fields, so a change in any of them recomputes VAT
        // and the total.
        this.amountInput.addTextChangedListener(amountWatcher);
        this.taxFreeInput.addTextChangedListener(amountWatcher);
        this.feeInput.addTextChangedListener(amountWatcher);

        // Restores the previous text when a single character is added beyond 12 characters
        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
                // after is the number of characters that replace the old ones; 1 means a single
                // typed character.
                changeCount = after;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (changeCount == 1) {
                    // With 13 characters present, a typed 14th is undone. The restoring setText
                    // fires beforeTextChanged again with after set to 13, so changeCount is no
                    // longer 1 and no loop starts. A paste of several characters has a count above
                    // 1 and is kept.
                    if (previousText.length() > 12) {
                        numberInput.setText(previousText);
                        numberInput.setSelection(numberInput.length());
                        return;
                    }
                }
            }
        });

        this.inputFields.add(this.numberInput);
        this.inputFields.add(this.amountInput);
        this.inputFields.add(this.taxFreeInput);
        this.inputFields.add(this.feeInput);
        this.incomeDeductionLayout = (LinearLayout) findViewById(R.id.layout_number);
        this.selfIssueLayout = (LinearLayout) findViewById(R.id.layout_amount);
        this.vatRow = (LinearLayout) findViewById(R.id.layout_tax_free);
        this.feeRow = (LinearLayout) findViewById(R.id.layout_fee);
        this.inputLayouts.add(this.incomeDeductionLayout);
        this.inputLayouts.add(this.selfIssueLayout);
        this.inputLayouts.add(this.vatRow);
        this.inputLayouts.add(this.feeRow);
        this.payButton = (LockButton) findViewById(R.id.button_pay);
        this.incomeDeductionButton.setOnClickListener(this);
        this.selfIssueButton.setOnClickListener(this);
        this.businessButton.setOnClickListener(this);
        this.payButton.setOnClickListener(this);
        // Income deduction starts selected, and onClick then keeps exactly one of the three type
        // buttons selected.
        this.incomeDeductionButton.setSelected(true);

        // 입력 상태에 따라 border 색상 변경 되도록
        for (int i = 0; i < this.inputFields.size(); i++) {
            // Field i drives the selected state of layout i, which the layout uses for its border.
            View view = (EditText) this.inputFields.get(i);
            LinearLayout layout = (LinearLayout) this.inputLayouts.get(i);
            view.setOnFocusChangeListener((v, hasFocus) -> {
                updateFocusState(layout, v, hasFocus);
            });
        }

        // initPaymentInfo loads companyInfo, which updateVatNotice and the amount watcher both
        // read, so it must run first. appToApp is read in onCreate before initViews.
        initPaymentInfo();
        updateVatNotice();
    }

    /**
     * Reads a card for the cash receipt. In Bluetooth state 0 a connected reader starts payCard at
     * once. Otherwise discovery runs when no reader is saved, or the saved reader is reconnected,
     * and onData starts payCard after connecting. State 1 asks the user to enable Bluetooth, and
     * onCardLauncherResult continues from there. Other states do nothing.
     */
    private void onPayClick(View v) {
        if (isLocationRequired()) {
            showLocationRequiredDialog(null);
        } else if (this.checkBluetoothState() == 0) {
            if (!this.connector.isDeviceConnected()) {
                if (!this.connector.hasSavedDevice()) {
                    this.connector.startDiscovery();
                } else {
                    this.connector.ensureConnected();
                }
            } else {
                // The base amount excludes VAT and the fee. With 11,000, a fee of 500 and VAT
                // included, it is 11,500 - 1,000 - 500 = 10,000.
                connector.payCard(
                        (totalAmount - vatAmount - feeAmount),
                        vatAmount,
                        feeAmount);
            }
        } else if (checkBluetoothState() == 1) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            this.cardLauncher.launch(intent);
        }
    }

    private static void updateFocusState(LinearLayout parent, View view, boolean hasFocus) {
        if (hasFocus) {
            parent.setSelected(true);
        } else {
            parent.setSelected(false);
        }
    }

    /**
     * On success the store record is reloaded into the connector. Otherwise a toast says Bluetooth
     * must be set up, and the activity finishes.
     */
    private void onCardReaderResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            connector.setStore(FormatUtil.loadStore(getApplicationContext(), realm));
        } else {
            Toast.makeText(this, "블루투스를 설정하셔야 이용하실 수 있습니다", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Each reader setup callback sends the next request on success; this one requests the key
     * download. A failure shows a dialog whose confirm finishes the activity.
     */
    @Override
    public void onCardResult(boolean success, String result) {
        if (success) {
            connector.requestKeyDownload();
        } else {
            DialogUtils.showDialogIfNotShowing(this, result, getString(R.string.confirm), this::onAuthErrorClick, false).show();
        }
    }

    /**
     * Called once the reader connects. It closes the loading dialog, updates the connection state
     * and starts the card read that onPayClick deferred.
     */
    @Override
    public void onData(int connectionType, byte[] atr) {
        DebugLog.debug("onConnected");

        LoadingDialog.cancelTopDialog();

        bluetoothConnected();

        connected = true;

        connector.payCard(
                (totalAmount - vatAmount - feeAmount),
                vatAmount,
                feeAmount);
    }

    /**
     * Success sends the initial key sync; a failure shows a dialog whose confirm finishes the
     * activity.
     */
    @Override
    public void onCouponResult(boolean success, String result) {
        DebugLog.debug("onIntegrity Check");
        if (success) {
            connector.sendInitialKeySync();
        } else {
            DialogUtils.showDialogIfNotShowing(this, result, getString(R.string.confirm), this::onIntegrityErrorClick, false).show();
        }

    }

    /**
     * Success sends the integrity check; a failure is only logged.
     */
    @Override
    public void onPointResult(boolean success, String result) {
        if (success) {
            connector.sendIntegrityCheck();
        } else {
            DebugLog.debug("onMutualAuth Error" + result);
        }
    }

    /**
     * Success sends mutual F1 and logs the reader's hardware and software details; a failure is
     * only logged.
     */
    @Override
    public void onMembershipResult(boolean success, String result) {
        if (success) {
            DebugLog.debug("send Mutual F1");
            connector.sendMutualF1();
            String message = "-- SYSTEM INFO --\nHW Model : " + connector.getModelName() + "\n";
            message = message + "HW Version : " + connector.getFirmwareVersion() + "\n";
            message = message + "HW Serial : " + connector.getSerialNumber() + "\n";
            message = message + "HW ID : " + connector.getDeviceId() + "\n";
            message = message + "SW Model : " + connector.getAppIdentifier() + "\n";
            message = message + "SW Version : " + connector.getAppVersion() + "\n";
            DebugLog.debug("msg => " + message);
        } else {
            DebugLog.debug("onSystemInfo Error" + result);
        }
    }

    /**
     * On a reader timeout, a blocking dialog appears that only dismisses itself, leaving the
     * screen open.
     */
    @Override
    public void onFinish() {
        DebugLog.debug("onTimeOut");

        DialogUtils.showBlockingDialog(this, "리더기가 응답하지 않습니다.", CashPaymentActivity::onTimeoutClick);
    }

    /**
     * May be called off the main thread, so the UI work is posted to the main looper. isSecure is
     * stored first because requestCashReceipt in onClick reads it.
     */
    @Override
    public void onRequest(boolean success, boolean isSecure, String data, String result) {
        DebugLog.debug("onCardReading " + success);
        DebugLog.debug("data => " + data);
        DialogHelper.dismissDialog();
        this.isSecure = isSecure;

        new Handler(Looper.getMainLooper()).post(() -> {
            onCardRead(success, data, result);
        });
    }

    /**
     * Success keeps the card data for requestCashReceipt and shows a masked number. Error code -46
     * also clears the saved reader TID, and confirming that dialog sends the system info request
     * again.
     */
    private void onCardRead(boolean success, String data, String result) {
        if (success) {
            cardData = data;

            DialogUtils.showBlockingDialog(
                    this,
                    "카드 리딩에 성공하였습니다",
                    this::resetCardNumber
            );
        } else {
            if (connector.getLastErrorCode() == -46) {
                PrefsUtils.putString2(this, "DEFAULT_READER_TID", "");
                DialogUtils.showDialogIfNotShowing(
                        this,
                        getString(R.string.reader_error),
                        "확인",
                        this::onRetryConfirm,
                        false
                );
            } else {
                DialogUtils.showBlockingDialog(this, result, CashPaymentActivity::dismissDialog);
            }
        }
    }

    /**
     * onClick compares the number field against this mask text, so after a card read
     * customerNumber is empty.
     */
    private void resetCardNumber(View v) {
        numberInput.setText("****-****-****-****");
        DialogUtils.dismissDialog();
    }

    private void onRetryConfirm(View v) {
        DialogUtils.dismissDialog();
        connector.sendSystemInfo();
    }

    private static void dismissDialog(View v) {
        DialogUtils.dismissDialog();
    }

    private static void dismissAmountError(View v) {
        DialogUtils.dismissDialog();
    }

    @Override
    public void onCancel() {
        setDisconnectedIcon();
    }

    @Override
    public void onError(String code) {

    }

    private static void dismissAmountRequired(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * Runs after a successful payment. It stores the receipt, broadcasts in app-to-app mode, then
     * opens ReceiptActivity and finishes. It reads bluetoothService, which onPaymentResult has
     * just set, and customerNumber, which onClick set.
     */
    private void issueReceipt() {
        if (appToApp) {
            String cardNumber = "";
            // Masks phone numbers: "01012345678" becomes "010****5678" and "0101234567" becomes
            // "010***4567". Any other length, including the empty value after a card read, sends
            // an empty number.
            if (customerNumber.length() == 11) {
                cardNumber = customerNumber.substring(0, 3) + "****" + customerNumber.substring(7);
            } else if (customerNumber.length() == 10) {
                cardNumber = customerNumber.substring(0, 3) + "***" + customerNumber.substring(6);
            }

            // Broadcast codes are income deduction 1, business 2 and self-issue 3. The stored
            // receiptType further down follows button order instead: 1, 2, 3.
            String receiptType = "";
            String receiptTypeCode = "";
            if (incomeDeductionButton.isSelected()) {
                receiptType = "소득공제(개인)";
                receiptTypeCode = "1";
            } else if (selfIssueButton.isSelected()) {
                receiptType = "자진발급";
                receiptTypeCode = "3";
            } else if (businessButton.isSelected()) {
                receiptType = "지출증빙(사업자)";
                receiptTypeCode = "2";
            }

            ReceiptText receiptText = bluetoothService;

            java.util.HashMap result = ResultBroadcaster.buildFullResult(uuid,
                    cardNumber,
                    receiptType,
                    receiptTypeCode,
                    receiptText);

            ResultBroadcaster.broadcastResult(paymentBundle, getApplicationContext(), result);
        }

        Intent intent = new Intent(this, ReceiptActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        Item userInfo = realm.where(Item.class).equalTo("sequenceNo", 1).findFirst();
        Company info = realm.where(Company.class).equalTo("company_no", userInfo.getQuantity()).findFirst();

        realm.where(Receipt.class).findAll();
        Receipt receipt = new Receipt();

        // The fee is re-read from the field text with commas removed; empty or unparsable text
        // stores 0.
        if (feeInput.getText().toString().length() == 0) {
            receipt.setService(0);
        } else {
            try {
                receipt.setService(Integer.parseInt(feeInput.getText().toString().replace(",", "")));
            } catch (Exception e) {
                receipt.setService(0);
            }
        }

        // The new receipt id is one above the value getReceiptId returns.
        receipt.setReceiptId(getReceiptId() + 1);
        receipt.setTradeType("현금영수증 승인");
        receipt.setInstallment("일시불");
        receipt.setTotalAmount(totalAmount);
        // VAT-included cases (tax add type 0, app-to-app, or no company record) subtract VAT:
        // 11,000 with 1,000 VAT stores a supply amount of 10,000. VAT-added cases keep the entered
        // amount as the supply amount and store VAT beside it.
        if (info == null) {
            receipt.setSupplyAmount(amount - taxFreeAmount - vatAmount);
            receipt.setAmount(amount - vatAmount);
        } else {
            if (info.getTaxAddType() == 0 || appToApp) {
                receipt.setSupplyAmount(amount - taxFreeAmount - vatAmount);
                receipt.setAmount(amount - vatAmount);
            } else {
                receipt.setSupplyAmount(amount - taxFreeAmount);
                receipt.setAmount(amount);
            }
        }
        receipt.setTax(vatAmount);
        receipt.setTaxFree(taxFreeAmount);
        receipt.setCardNo(bluetoothService.getMemoText());

        if (incomeDeductionButton.isSelected()) {
            receipt.setReceiptType(1);
        } else if (selfIssueButton.isSelected()) {
            receipt.setReceiptType(2);
        } else if (businessButton.isSelected()) {
            receipt.setReceiptType(3);
        }

        // The same instant is stored in two forms: yyMMdd for the transaction date, and a full
        // timestamp.
        DateFormat df = new SimpleDateFormat("yyMMdd", Locale.KOREA);
        Date date = new Date();
        receipt.setTranDate(df.format(date)); // 거래일시
        receipt.setTranDateWithTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA).format(date));
        receipt.setBizAddr(info.getBizAddr());
        receipt.setBizNo(info.getBizNo());
        receipt.setCatId(info.getCatId());
        receipt.setChipName(info.getChipName());
        receipt.setTelNo(info.getTelNo());
        receipt.setApprovalNo(bluetoothService.getApprovalNo().replace(" ", ""));
        receipt.setCompanyNo(info.getCompanyNo());
        receipt.setBizName(info.getBizName());
        receipt.setCardKind("현금 영수증");
        DebugLog.debug("Welbenia inCardNo => " + bluetoothService.getMemoText());
        // An empty customer number means a card was read. The number is then rebuilt from the
        // first six characters of the change text, so "123456" gives "1234-56**-****-****". This
        // replaces the card number set earlier.
        if (customerNumber.equals("")) {
            receipt.setCardNo(bluetoothService.getChangeText().substring(0, 4) + "-" + bluetoothService.getChangeText().substring(4, 6) + "**-****-****");
        } else {
            receipt.setCardNo(customerNumber);
        }

        // uuid and the payment type code are written only when the database version is above 0.
        if (realm.getVersion() > 0L) {
            receipt.setCustomerUuid(uuid);
            receipt.setPaymentTypeText(DeviceType.CASH_PAYMENT.getCode());
        }

        if (appToApp) {
            receipt.setRequestAmount(paymentBundle.getInt("amount", 0));
            receipt.setOtherCancelable(paymentBundle.getBoolean("isOtherCancelable", true));
        }

        // The receipt is saved inside a write transaction before its id is passed to
        // ReceiptActivity.
        realm.beginTransaction();
        realm.copyToRealm(receipt);
        realm.commitTransaction();

        intent.putExtra("receipt_id", receipt.getReceiptId());
        intent.putExtra("payInstant", 1);
        intent.putExtra("isPayComplete", true);
        if (PrefsUtils.getBoolean2(getApplicationContext(), "use_pay_complete_alarm", false)) {
            float second = PrefsUtils.getFloat2(getApplicationContext(), "use_pay_complete_alarm_second");
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                // The seconds are converted to milliseconds before the cast: 1.5
                // seconds vibrates for 1,500 ms.
                vibrator.vibrate((long) (second * 1000L));
            }
        }
        startActivity(intent);
        finish();
    }

    /**
     * The response is stored before branching so that both the failure dialog and issueReceipt can
     * read it. The receipt is built 100 ms later on this thread's looper.
     */
    private void onPaymentResult(boolean success, ReceiptText result) {
        bluetoothService = result;
        if (success) {
            Handler handler = new Handler();
            handler.postDelayed(this::issueReceipt, 100);
        } else {
            DialogUtils.showDialogIfNotShowing(this, "[결제 실패]\n" + bluetoothService.getCashText(), getString(R.string.confirm), this::onPaymentFailedConfirm, false).show();
        }
    }

    /**
     * Outside app-to-app mode the screen stays open for another try.
     */
    private void onPaymentFailedConfirm(View v) {
        DialogUtils.dismissDialog();

        if (appToApp) {
            connector.disconnect();
            finish();
        }
    }

    @Override
    public void onPointUsage(boolean success, String result) {
        if (!success) {
            DialogUtils.showDialogIfNotShowing(this, result, getString(R.string.confirm), this::onConnectErrorClick, false).show();
        }
    }

    /**
     * Result of the Bluetooth enable request from onPayClick. If the user agrees, it continues
     * with the same discover-or-reconnect step.
     */
    private void onCardLauncherResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            if (!connector.hasSavedDevice()) {
                this.connector.startDiscovery();
            } else {
                connector.ensureConnected();
            }
        } else {
            Toast.makeText(this, "카드 리딩은 블루투스를 활성화를 해야 이용할 수 있습니다.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only devices whose names pass isSupportedDevice(0, ...) are offered. Discovery is cancelled
     * as soon as one is offered, and confirming the dialog connects to it.
     */
    @Override
    public void onCoupon(DiscoveredDevice device) {
        if (ReaderUtils.isSupportedDevice(0, device.getName())) {
            reconnectRequested = true;
            String address = device.getAddress();
            String name = device.getName();

            DialogUtils.showCancelConfirmDialog(
                    this,
                    String.format("[%s] 리더기와 연결하시겠습니까?", name),
                    view -> connectReader(address, name, view),
                    true
            );

            connector.cancelDiscovery();
        }
    }

    private void connectReader(String address, String name, View view) {
        DialogUtils.dismissDialog();

        connector.connect(address, name);
    }

    private void finishOnIntegrityError() {
        DialogUtils.dismissDialog();
        finish();
    }

    /**
     * The finish is posted so it runs after the click handler returns; the two handlers below work
     * the same way.
     */
    private void onIntegrityErrorClick(View v) {
        new Handler().post(this::finishOnIntegrityError);
    }

    private void finishOnConnectError() {
        DialogUtils.dismissDialog();
        finish();
    }

    private void onConnectErrorClick(View v) {
        new Handler().post(this::finishOnConnectError);
    }

    private void finishOnAuthError() {
        DialogUtils.dismissDialog();
        finish();
    }

    private void onAuthErrorClick(View v) {
        new Handler().post(this::finishOnAuthError);
    }

    private static void onTimeoutClick(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * Used when app-to-app input is invalid; finishAffinity also closes the activities below this
     * one in the task.
     */
    private void onExitClick(View v) {
        DialogUtils.dismissDialog();
        finishAffinity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The three type buttons act as one choice: selecting one clears the other two. Income
     * deduction and business show the card and number area; self-issue collapses it.
     */
    @Override
    public void onClick(View view) {

        if (this.incomeDeductionButton == view) {

            if (this.incomeDeductionButton.isSelected() == false) {
                this.incomeDeductionButton.setSelected(true);
                this.selfIssueButton.setSelected(false);
                this.businessButton.setSelected(false);
            }

            if (cardLayout.getVisibility() == View.GONE) {
                ViewHeightAnimator.expand(cardLayout);
            }

            this.numberInput.setHint("휴대폰 번호 입력");
            this.hintView.setText("카드로 발행할 경우에만 카드 인식 버튼을 누르세요.");
        }

        if (this.selfIssueButton == view) {
            if (this.selfIssueButton.isSelected() == false) {
                this.incomeDeductionButton.setSelected(false);
                this.selfIssueButton.setSelected(true);
                this.businessButton.setSelected(false);
            }

            ViewHeightAnimator.collapse(cardLayout);

        }

        if (this.businessButton == view) {
            if (this.businessButton.isSelected() == false) {
                this.incomeDeductionButton.setSelected(false);
                this.selfIssueButton.setSelected(false);
                this.businessButton.setSelected(true);
            }

            if (cardLayout.getVisibility() == View.GONE) {
                ViewHeightAnimator.expand(cardLayout);
            }

            this.numberInput.setHint("휴대폰 번호 / 사업자 번호 입력");
            this.hintView.setText("카드로 발행할 경우에만 카드 인식 버튼을 누르세요.");
        }

        if (this.payButton == view) {

            // Checks run in order: a negative taxable part first, then a zero amount. Either one
            // shows a dialog and stops.
            if (amount - taxFreeAmount < 0) {
                DialogUtils.showBlockingDialog(
                        this,
                        "총 금액이 면세금액보다 작습나다",
                        dialogView -> dismissAmountError(dialogView));

                return;
            } else if (amount == 0) {
                DialogUtils.showBlockingDialog(
                        this,
                        "금액을 설정해주세요",
                        dialogView -> dismissAmountRequired(dialogView)
                );

                return;
            }

            // Masked text means a card was read, so no number is sent.
            if (!this.numberInput.getText().toString().equals("****-****-****-****")) {
                this.customerNumber = this.numberInput.getText().toString();
            } else {
                this.customerNumber = "";
            }

            // Income deduction and self-issue send isIssueReceipt as true; business sends false.
            // Self-issue sends the fixed number set below.
            boolean isIssueReceipt = true;
            if (this.incomeDeductionButton.isSelected() || this.selfIssueButton.isSelected()) {
                if (this.selfIssueButton.isSelected()) {
                    this.customerNumber = "0100001234";
                }
            } else {
                isIssueReceipt = false;
            }

            // The callback is set before the request so the result reaches onPaymentResult.
            connector.setResultCallback((success, result) -> onPaymentResult(success, result));

            connector.requestCashReceipt(isSecure,
                    cardData,
                    isIssueReceipt,
                    customerNumber,
                    (totalAmount - vatAmount - feeAmount),
                    vatAmount,
                    feeAmount);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the previous response, whose shop name onDestroy checks.
        bluetoothService.clear();

        CardReaderManager.showPendingTransactions(this);
        // The store must be loaded here, before its name is shown below.
        connector.setStore(FormatUtil.loadStore(getApplicationContext(), realm));

        this.setContentView(R.layout.activity_cash_payment);
        this.initNavigationbar(true, "현금결제", null);

        FileLogger.log("","=========== 현금 영수증 화면 진입 =====================");

        // 가맹점명
        ((TextView) findViewById(R.id.text_store_name)).setText(connector.getStore().getDownloadPw());

        this.appToApp = getIntent().getBooleanExtra("isAppToApp", false);
        // readAppToAppIntent runs after initViews because it writes to views found there. Its
        // setText calls fire the amount watcher, which needs the company record that initViews
        // loads.
        this.initViews();
        this.readAppToAppIntent(getIntent());
        updateConnectionIcon(connector);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        DebugLog.debug("onDestroy");
        cardData = "";

        // In app-to-app mode a result goes back unless the stored code is "0000". An empty code
        // means no response was recorded, so the app-finish cancel code and message are filled in
        // first.
        if (this.appToApp && !"0000".equals(this.bluetoothService.getShopName())) {
            if ("".equalsIgnoreCase(this.bluetoothService.getShopName())) {
                this.bluetoothService.setShopName(AppErrorCode.CANCEL_PAY_APP_FINISH.getCode());
                this.bluetoothService.setCashText(AppErrorCode.CANCEL_PAY_APP_FINISH.getMessage());
            }

            ReceiptText receiptText = this.bluetoothService;

            java.util.HashMap b = ResultBroadcaster.buildCardResult(uuid, receiptText);

            ResultBroadcaster.broadcastResult(this.paymentBundle, getApplicationContext(),
                b);
        }

        // The reader is disconnected only in app-to-app mode; clearState runs in every case.
        if (this.appToApp) {
            this.connector.disconnect();
        }

        this.connector.clearState();

        FileLogger.log("","=========현금영수증 발급 화면 종료=========");
    }


    /**
     * A new intent ends this screen instead of reusing it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateConnectionIcon(connector);

        // Callbacks are re-attached on every resume so reader events reach this instance.
        attachCallbacks(this);

    }

    /**
     * Leaving the app in app-to-app mode records the user-leave cancel code. onDestroy then
     * broadcasts it, because the code is no longer empty.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (this.appToApp) {
            this.connector.disconnect();
            this.bluetoothService.setShopName(AppErrorCode.CANCEL_PAY_APP_FINISH_USER_LEAVE.getCode());

            this.bluetoothService.setCashText(AppErrorCode.CANCEL_PAY_APP_FINISH_USER_LEAVE
                .getMessage());
            finishAffinity();
        }
    }

    private void onNoStoreClick(View v) {
        finish();
    }

    /**
     * Must run after initViews. Reads the amounts from the caller's bundle, locks the fields and
     * picks the receipt type. Any exception records the empty-pay-info code and shows a dialog
     * that closes the task.
     */
    private void readAppToAppIntent(Intent intent) {
        this.appToApp = intent.getBooleanExtra("isAppToApp", false);
        if (this.appToApp) {
            this.feeRow.setVisibility(View.GONE);
            this.dividerView.setVisibility(View.GONE);
            this.paymentBundle = intent.getBundleExtra("RECEIVE_PAYMENT_DATA");
            if (this.paymentBundle == null) {
                finish();
                return;
            }
            this.uuid = this.paymentBundle.getString("uuid", "");

            try {
                // Each amount is read as an int first. A result of 0, which is also what a missing
                // or string-typed key returns, falls back to parsing the string value.
                int tmpAmount = paymentBundle.getInt("amount", 0);
                if (tmpAmount == 0) {
                    tmpAmount = FormatUtil.parseAmount(paymentBundle.getString("amount"));
                }
                int tmpTaxFreeAmount = paymentBundle.getInt("taxFree", 0);
                if (tmpTaxFreeAmount == 0) {
                    tmpTaxFreeAmount = FormatUtil.parseAmount(paymentBundle.getString("taxFree"));
                }
                int tmpFeeAmount = paymentBundle.getInt("fee", 0);
                if (tmpFeeAmount == 0) {
                    tmpFeeAmount = FormatUtil.parseAmount(paymentBundle.getString("fee"));
                }

                // These setText calls run the amount watcher, which computes VAT and the total.
                // The fee stays as given because app-to-app mode skips the automatic fee.
                this.amountInput.setText(String.valueOf(tmpAmount));
                this.taxFreeInput.setText(String.valueOf(tmpTaxFreeAmount));
                this.feeInput.setText(String.valueOf(tmpFeeAmount));

                // Focus moves to the plain layout so no field shows its focused border.
                for (int i = 0; i < inputFields.size(); i++) {
                    ((EditText) inputFields.get(i)).clearFocus();
                }

                findViewById(R.id.layout_focus).requestFocus();

                this.amountInput.setEnabled(false);
                this.taxFreeInput.setEnabled(false);
                this.feeInput.setEnabled(false);

                String cashReceiptType = paymentBundle.getString("cashReceiptType");
                String cashReceiptNo = paymentBundle.getString("cashReceiptNo");
                if (cashReceiptNo != null) {
                    numberInput.setText(cashReceiptNo);
                }
                this.numberInput.setEnabled(false);
                // "business" and "self" click their button, which runs that branch of onClick, and
                // disable the other buttons; "self" also clears the number. Any other non-empty
                // type keeps income deduction, selected in initViews. A missing type leaves all
                // three buttons enabled.
                if (cashReceiptType != null && cashReceiptType.length() > 0) {
                    if (cashReceiptType.equalsIgnoreCase("business")) {
                        this.businessButton.performClick();
                        this.incomeDeductionButton.setEnabled(false);
                        this.selfIssueButton.setEnabled(false);
                    } else if (cashReceiptType.equalsIgnoreCase("self")) {
                        this.numberInput.setText("");
                        this.selfIssueButton.performClick();
                        this.businessButton.setEnabled(false);
                        this.incomeDeductionButton.setEnabled(false);
                    } else {
                        this.selfIssueButton.setEnabled(false);
                        this.businessButton.setEnabled(false);
                    }
                }
            } catch (Exception e) {
                Logger2.d(e);
                this.bluetoothService.setShopName(AppErrorCode.EMPTY_PAY_INFO.getCode());
                this.bluetoothService.setCashText(AppErrorCode.EMPTY_PAY_INFO.getMessage());
                DialogUtils.showBlockingDialog(this, "금액 요청 인자를 확인해주세요", view -> onExitClick(view));
            }

            FileLogger.log("","결제금액 : " + amountInput.getText().toString());

        }
    }

    /**
     * App-to-app always notes VAT included, as calculateAmounts uses. Otherwise exempted taxpayer 0
     * shows the VAT row; tax add type 0 notes VAT included, else added. Type 1 hides the row.
     * Other values leave the layout as it is.
     */
    private void updateVatNotice() {
        TextView tv = findViewById(R.id.text_vat_notice);
        if (appToApp) {
            tv.setText("* 부가세 포함 (부가세 계산 시 면세, 봉사료 제외)");
        } else if (companyInfo.getExemptedTaxpayer() == 0) {
            vatRow.setVisibility(View.VISIBLE);
            if (companyInfo.getTaxAddType() == 0) {
                tv.setText("* 부가세 포함 (부가세 계산 시 면세, 봉사료 제외)");
            } else {
                tv.setText("* 부가세 별도 (부가세 계산 시 면세, 봉사료 제외)");
            }
        } else if (companyInfo.getExemptedTaxpayer() == 1) {
            vatRow.setVisibility(View.GONE);
            tv.setText("부가세 비사용으로 부가세 계산 되지 않음.");
        }
    }

    /**
     * Loads the user row with sequenceNo 1 and the company whose company_no equals its getQuantity
     * value, each only if not yet loaded. A missing company shows a dialog whose confirm finishes
     * the screen.
     */
    private void initPaymentInfo() {
        if (userInfo == null) {
            userInfo = realm.where(Item.class).equalTo("sequenceNo", 1).findFirst();
        }

        if (userInfo != null && companyInfo == null) {
            companyInfo = realm.where(Company.class).equalTo("company_no", userInfo.getQuantity()).findFirst();
        }

        if (companyInfo == null) {
            DialogUtils.showDialogIfNotShowing(
                this,
                "저장된 사용자 정보 또는 가맹점 정보가 없습니다.\n설정에서 앱 초기화 후 가맹점을 다시 등록해 주세요.",
                "확인",
                this::onNoStoreClick,
                false
            );
        } else {
            if (companyInfo.isServiceTrue() && !appToApp) {
                // Fee type 2 is manual entry. Type 1 (a fixed amount) and the others (a
                // percentage) are filled in and locked. The amount is still 0 here, so a
                // percentage fee shows 0 until the watcher recomputes it.
                if (companyInfo.getServiceType() == 2) { // 수기
                    feeInput.setEnabled(true);
                } else {
                    feeInput.setEnabled(false);
                    if (companyInfo.getServiceType() == 1) { // 금액
                        feeInput.setText(AppUtils.formatAmount(Integer.toString(companyInfo.getServiceAmount())));
                    } else {
                        feeInput.setText(AppUtils.formatAmount(Integer.toString(amount * companyInfo.getServicePercent() / 100)));
                    }
                }
            } else {
                // Without a service fee, or in app-to-app mode, the fee row and divider are
                // hidden.
                feeRow.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
                feeInput.setEnabled(false);
            }
        }

    }

}
