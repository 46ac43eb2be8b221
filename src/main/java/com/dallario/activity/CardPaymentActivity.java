/*
 * Runs a card payment screen. The user enters a total, a tax-free amount and a service amount; the
 * screen derives serviceFee (saved as the receipt's tax) and the payable total, checks the input,
 * collects a signature when one is required, and drives a Bluetooth card reader through
 * connection, setup and payment. Amount edits flow through one text watcher into computeFees, and
 * every payCard and requestCardPayment call splits payableAmount into net, serviceFee and
 * vatAmount. Reader events arrive through the overridden callbacks, and each setup callback that
 * succeeds issues the next connector request. A successful payment builds a Receipt, stores it
 * with Realm and opens ReceiptActivity.
 */
package com.dallario.activity;

import app.payment.CardReaderManager;
import app.payment.DialogHelper;
import app.payment.LoadingDialog;

import kis.app.DebugLog;
import kis.app.DialogUtils;
import kis.app.FileLogger;
import kis.app.PrefsUtils;
import kis.app.ReaderUtils;
import kis.app.FormatUtil;
import app.util.AppUtils;
import app.util.DisplayUtil;

import device.DeviceType;
import device.DiscoveredDevice;

import kr.co.welbenia.andagent.inapp.AppErrorCode;
import kr.co.welbenia.andagent.R;

import listener.ActivityClickListener;

import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;
import app.receipt.ReceiptText;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.TextView;
import android.widget.Toast;

import kr.co.welbenia.andagent.app.Util.LockButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Serves as the click listener for the pay button and carries its own item-selected handler; the
 * installment spinner is wired to a separate anonymous listener in initViews.
 */
public class CardPaymentActivity extends BaseBluetoothActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /** 금액 입력 필드 + 바인딩 레이아웃 목록 */
    private ArrayList editFields;
    /**
     * editFields and editLayouts are paired by index. Entry i of one list is linked to entry i of
     * the other for focus highlighting in initViews, so both lists must be filled in the same
     * order.
     */
    private ArrayList editLayouts;
    /** 포커스 강조용 래퍼 레이아웃 */
    private LinearLayout totalLayout;
    private LinearLayout feeLayout;
    private LinearLayout vatLayout;
    private LinearLayout directInputLayout;
    private LinearLayout navLayout;
    /** 리더기 인증 상태 */
    boolean integrityChecked = false;
    /**
     * integrityChecked and keySynced make the success branches of onCouponResult and onCardResult
     * run once each. After a flag is set, later calls of that callback do nothing until
     * resetReaderState clears both flags.
     */
    boolean keySynced = false;
    /** BTPR 단말 상태 텍스트 */
    private TextView statusText;
    /** 결제 버튼 */
    private LockButton payButton;
    /** 메모 입력, 최종 결제 금액 텍스트 */
    private EditText memoEdit;
    private TextView changeText;
    /** 결제 금액 입력 필드 */
    private EditText totalEdit;
    private EditText discountEdit;
    private EditText vatEdit;
    private EditText installmentEdit;
    /** 부가세 입력 섹션 */
    private View feeSection;
    private TextView chargeText;
    /** 할부 선택 드롭다운 */
    private android.widget.Spinner installmentSpinner;
    /** 할부 개월수 (0: 일시불, 13: 직접입력) */
    private int installmentMonths;
    /**
     * Receives the result of the Bluetooth enable request. -1 is Activity.RESULT_OK, which leads
     * to connectReader; any other result shows a toast and closes the screen. It is registered as
     * a field initializer because launchers have to be registered before the activity starts.
     */
    private final androidx.activity.result.ActivityResultLauncher bluetoothEnableLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
                if (((androidx.activity.result.ActivityResult) result).getResultCode() == -1) {
                    connectReader();
                }
                else {
                    Toast.makeText(CardPaymentActivity.this, "블루투스를 활성화를 해야 이용할 수 있습니다.", Toast.LENGTH_LONG).show();
                    finish();
                }
            });
    /** 결제 금액 */
    private int totalAmount = 0;
    /**
     * serviceFee is never typed by the user; computeFees derives it. The receipt stores it as the
     * tax, vatAmount as the service amount and discountAmount as the tax-free amount.
     */
    private int serviceFee = 0;
    private int vatAmount = 0;
    private int discountAmount = 0;
    /** 최종 결제 금액 */
    private int payableAmount = 0;
    /** 서명 이미지 파일 경로 */
    private String signPath = "";

    /**
     * Handles the signature pad result; any other result code leaves the screen as it is. On
     * RESULT_OK it reads sign_path and decodes that image unscaled in ARGB_8888. It then scales
     * the image to 128 by 64 pixels and saves it next to the original with .jpeg replaced by .bmp,
     * so /x/sign.jpeg becomes /x/sign.bmp. The bmp path goes to the connector through
     * setPendingKeyPath before payCard starts the payment. An exception in any of these steps
     * shows a retry dialog and sends no payment.
     */
    private final androidx.activity.result.ActivityResultLauncher signLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), given -> {
                androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) given;
                if (result.getResultCode() == -1) {
                    try {
                        signPath = result.getData().getStringExtra("sign_path");
                        logging.Logger2.info("bmpFilePath : %s", signPath.replace(".jpeg", ".bmp"));
                        String bmpFilePath = signPath.replace(".jpeg", ".bmp");
                        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        options.inDither = false;
                        options.inSampleSize = 1;
                        options.inScaled = false;
                        options.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
                        android.graphics.Bitmap sourceBitmap = android.graphics.BitmapFactory.decodeFile(signPath, options);

                        int imgWidth = 128;

                        int imgHeight = 64;


                        Bitmap scaleBitmap = Bitmap.createScaledBitmap(sourceBitmap, imgWidth, imgHeight, false);


                        AppUtils.saveBitmapAsImage(scaleBitmap, bmpFilePath);
                        connector.setPendingKeyPath(bmpFilePath);
                        // The reader is given the net part separately from tax and service. For
                        // total 10000 in tax-separate mode with service 500, serviceFee is 1000
                        // and payableAmount is 11500, so payCard receives 10000, 1000 and 500.
                        connector.payCard(payableAmount - serviceFee - vatAmount, serviceFee, vatAmount);
                    }
                    catch (Exception e) {
                        logging.Logger2.error(e);
                        DialogUtils.showDialogIfNotShowing(CardPaymentActivity.this,
                                "서명 이미지 생성 실패\n다시 시도해 주세요.",
                                "확인",
                                CardPaymentActivity::dismissSignError,
                                false).show();
                    }

                }
            });
    private String ackNumber = "";
    private boolean reservedFlag = false;
    /**
     * Set to true when the user picks a discovered reader to connect, and back to false when
     * onData or onCancel reports the outcome of that connection.
     */
    private boolean readerBusy = false;
    /** 리더기 탐색 중 장치 수신 여부 */
    private boolean deviceFound = false;
    /** 금액 텍스트변경 리스너 무한루프 방지 플래그 */
    private boolean updatingAmounts = false;
    private String lastTid = "";
    private String merchantId = "";
    /** 거래 날짜 (yyMMdd) */
    private String saleDate = "";
    private Item user = null;
    private Company company = null;



    /**
     * Recomputes every derived amount whenever the total, tax-free or service field changes. The
     * setText calls inside fire this same watcher again, so updatingAmounts blocks those nested
     * calls instead of letting each reformat recurse.
     */
    private TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (updatingAmounts) return;
            updatingAmounts = true;
            int parsedTotal = 0;
            int parsedDiscount = 0;
            int parsedVat = 0;

            // Each field is parsed after commas are removed. An empty field counts as 0. Text that
            // still fails to parse, such as a value beyond int range, resets that field to "0" and
            // leaves its parsed value at 0.
            if (totalEdit.getText()
                    .toString()
                    .length() > 0) {
                try {
                    parsedTotal = Integer.parseInt(FormatUtil.removeCommas(totalEdit.getText()
                                                                                   .toString()));
                }
                catch (Exception e) {
                    totalEdit.setText("0");
                }
            }
            if (discountEdit.getText()
                    .toString()
                    .length() > 0) {
                try {
                    parsedDiscount = Integer.parseInt(FormatUtil.removeCommas(discountEdit.getText()
                                                                                         .toString()));
                }
                catch (Exception e) {
                    discountEdit.setText("0");
                }
            }
            if (vatEdit.getText()
                    .toString()
                    .length() > 0) {
                try {
                    parsedVat = Integer.parseInt(FormatUtil.removeCommas(vatEdit.getText()
                                                                               .toString()));
                }
                catch (Exception e) {
                    vatEdit.setText("0");
                }
            }

            // The tax-free and total fields are rewritten through AppUtils.formatAmount only when
            // the formatted text differs from what is shown. The cursor is then moved to the end
            // so typing continues after the last digit. The service field is not reformatted at
            // this point.
            String formattedDiscount = AppUtils.formatAmount(Integer.toString(parsedDiscount));
            if (!formattedDiscount.equals(discountEdit.getText()
                                                      .toString())) {
                discountEdit.setText(AppUtils.formatAmount(Integer.toString(parsedDiscount)));
                discountEdit.setSelection(discountEdit.length());
            }
            String formattedTotal = AppUtils.formatAmount(Integer.toString(parsedTotal));
            if (!formattedTotal.equals(totalEdit.getText()
                                                .toString())) {
                totalEdit.setText(AppUtils.formatAmount(Integer.toString(parsedTotal)));
                totalEdit.setSelection(totalEdit.length());
            }
            totalAmount = parsedTotal;
            discountAmount = parsedDiscount;
            vatAmount = parsedVat;

            // Service amount rule. When the service option is off, or the type is 2, the typed
            // service value stands. Type 1 forces the company's fixed amount. Any other type takes
            // a percentage of the total with integer division, so total 20000 at 10 percent gives
            // 2000 and total 15 at 10 percent gives 1.
            if (!company.isServiceTrue() || company.getServiceType() == 2) {
                // pass
            }
            else if (company.getServiceType() == 1) {
                String formattedVatValue = AppUtils.formatAmount(Integer.toString(company.getServiceAmount()));
                vatEdit.setText(formattedVatValue);

                vatAmount = company.getServiceAmount();
            }
            else {
                String formattedVatValue = AppUtils.formatAmount(Integer.toString(totalAmount * company.getServicePercent() / 100));

                vatEdit.setText(formattedVatValue);
                vatAmount = totalAmount * company.getServicePercent() / 100;
            }

            // Runs only after vatAmount is final, because each branch of computeFees adds
            // vatAmount into payableAmount.
            computeFees(company.getExemptedTaxpayer(), company.getTaxAddType());
            String formattedServiceFee = AppUtils.formatAmount(Integer.toString(serviceFee));
            chargeText.setText(formattedServiceFee);
            String payableAmountStr = AppUtils.formatAmount(Integer.toString(payableAmount));


            changeText.setText(payableAmountStr);

            // Cleared last, so the setText calls made during this pass cannot start another
            // recalculation.
            updatingAmounts = false;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Used by the missing-company dialog; closing the dialog also closes the screen, since nothing
     * here can work without a company.
     */
    private void dismissAndFinish(View dialogView) {
        DialogUtils.dismissDialog();
        finish();
    }


    /**
     * Called after a card read succeeds. The spinner position maps to months: position 0 stays 0
     * (lump sum), position 1 becomes 2, position 11 becomes 12, and position 12 becomes 13. The
     * value 13 means direct input and is replaced by the number typed in installmentEdit. A
     * non-numeric entry shows a toast and returns before any request is made, so no payment is
     * sent.
     */
    private void requestPayment(boolean flagNFC, String decryptedData) {
        int i = installmentSpinner.getSelectedItemPosition();

        installmentMonths = i;

        if(installmentMonths != 0) {
            installmentMonths = installmentMonths + 1;
        }

        if (installmentMonths == 13) {
            try {
                installmentMonths = Integer.parseInt(installmentEdit.getText().toString());
            } catch (Exception e) {
                Toast.makeText(CardPaymentActivity.this, "할부개월에는 숫자만 입력해 주세요.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The result callback must be in place before requestCardPayment is issued, so that the
        // reader's reply is routed to onPaymentResult.
        connector.setResultCallback(createPayCallback(flagNFC, decryptedData));

        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.KOREA);
        // Records the sale day as a six-digit year, month and day string in the Korean locale.
        saleDate = sdf.format(new java.util.Date());

        connector.requestCardPayment(flagNFC, decryptedData, installmentMonths, payableAmount - serviceFee - vatAmount, serviceFee, vatAmount);
    }



    /**
     * When exemptedTaxpayer is 0, it shows the fee row with a tax-included notice for taxAddType 0
     * and a tax-separate notice otherwise. When exemptedTaxpayer is 1, it hides the row. For any
     * other value, or when no company is loaded, the views are left untouched.
     */
    private void updateFeeNotice() {
        if (company == null) return;

        TextView message = (TextView) findViewById(R.id.feeNoticeText);
        if(company.getExemptedTaxpayer() == 0) {
            feeLayout.setVisibility(View.VISIBLE);
            if(company.getTaxAddType() == 0) {
                message.setText("* 부가세 포함 (부가세 계산 시 면세, 봉사료 제외)");
            }
            else {
                message.setText("* 부가세 별도 (부가세 계산 시 면세, 봉사료 제외)");
            }
        }
        else if(company.getExemptedTaxpayer() == 1) {
            feeLayout.setVisibility(View.GONE);
            message.setText("부가세 비사용으로 부가세 계산 되지 않음.");
        }
    }
    /**
     * type is the company's exemptedTaxpayer flag and mode is its taxAddType. In type 0 mode 0
     * (tax included), the tax is taken out of the taxable part: total 11000 with tax-free 0 gives
     * 11000 - round(11000 / 1.1) = 1000, and payable is the total plus service. Mode 1 (tax
     * separate) adds a truncated tenth: total 10005 gives 1000, so payable is 10005 + 1000 +
     * service. Other modes use the included formula. Any type other than 0 yields no tax.
     */
    private void computeFees(int type, int mode) {
        if (type == 0) {
            if (mode == 0) {
                serviceFee = totalAmount - discountAmount - (int) Math.round((totalAmount - discountAmount) / 1.1);
                payableAmount = totalAmount + vatAmount;
            }
            else if (mode == 1) {
                serviceFee = (totalAmount - discountAmount) / 10;
                payableAmount = totalAmount + serviceFee + vatAmount;
            }
            else {
                serviceFee = totalAmount - discountAmount - (int) Math.round((totalAmount - discountAmount) / 1.1);
                payableAmount = totalAmount + vatAmount;
            }
        }
        else {
            serviceFee = 0;
            payableAmount = totalAmount + vatAmount;
        }
    }


    /**
     * Acts only while the reader is connected. For the pay button with valid input, a signature is
     * collected unless the company allows no-signature payments and the payable amount is at most
     * 50000. With no-sign enabled, 50000 pays directly while 50001 opens SignPadActivity. When the
     * reader is not connected, any click shows a dialog: 연결 restarts discovery and 종료 closes the
     * screen.
     */
    @Override
    public void onClick(View v) {

        if (connector.isDeviceConnected()) {
            if (payButton == v) {
                if (validateInput()) {
                    if (!company.isNosignUse() || payableAmount > 50000) {
                        Intent intent = new Intent(CardPaymentActivity.this, SignPadActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        intent.putExtra("money", payableAmount);
                        intent.putExtra("bizName", company.getBizName());
                        signLauncher.launch(intent);

                    }
                    else {
                        connector.payCard(payableAmount - serviceFee - vatAmount, serviceFee, vatAmount);
                    }
                }
            }
        }
        else {
            new androidx.appcompat.app.AlertDialog.Builder(CardPaymentActivity.this).setCancelable(false)
                    .setTitle("알림")
                    .setMessage("리더기와 연결이 되지 않았습니다.")
                    .setPositiveButton("연결", this::retryConnectReader)
                    .setNegativeButton("종료", this::dismissAndExit)
                    .show();
        }
    }

    /**
     * Loads the user Item with sequenceNo 1 and, through it, the Company whose company_no equals
     * that item's quantity. Either record may be missing, which leaves company null;
     * updateAmountFields, called from initViews, then reports it. The store is loaded into the
     * connector before its getDownloadPw value is shown as the site name.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logging.Logger2.info("onCreate");
        setContentView(R.layout.dallario_activity_card_payment);

        bluetoothService.clear();



        deviceFound = false;

        // The entry log line includes the caller's customerAppUUID extra when the intent carries
        // one.
        if (getIntent().hasExtra("customerAppUUID")) {
            FileLogger.log("", String.format("=========카드 결제 화면 진입 [%s]========= ", getIntent().getStringExtra("customerAppUUID")));
        }
        else {
            FileLogger.log("", "=========카드 결제 화면 진입=========");
        }


        if (user == null) {
            user = (Item) realm.where(Item.class)
                           .equalTo("sequenceNo", 1)
                           .findFirst();
        }

        if (user != null) {
            company = (Company) realm.where(Company.class)
                              .equalTo("company_no", user.getQuantity())
                              .findFirst();
        }

        CardReaderManager.showPendingTransactions(this);

        connector.setStore(FormatUtil.loadStore(getApplicationContext(), realm));
        initNavigationbar(true, "카드결제", null);


        navLayout = (LinearLayout) findViewById(R.id.navLayout);
        navLayout.setOnClickListener(new ActivityClickListener(this));



        TextView siteName = (TextView) findViewById(R.id.storeNameText);
        siteName.setText(connector.getStore().getDownloadPw());

        initViews();
        updateConnectionIcon(connector);
    }


    /**
     * Binds the views, builds the 13-entry installment list whose positions requestPayment
     * decodes, and wires the listeners. updateAmountFields and updateFeeNotice run before the text
     * watchers are attached at the end, so the service value they set does not trigger a
     * recalculation.
     */
    private void initViews() {
        editFields = new ArrayList();
        editLayouts = new ArrayList<>();


        statusText = (TextView) findViewById(R.id.statusText);

        memoEdit = (EditText) findViewById(R.id.memoEdit);
        changeText = (TextView) findViewById(R.id.payableAmountText);
        totalEdit = (EditText) findViewById(R.id.totalEdit);
        chargeText = (TextView) findViewById(R.id.serviceFeeText);

        discountEdit = (EditText) findViewById(R.id.discountEdit);
        vatEdit = (EditText) findViewById(R.id.vatEdit);

        feeSection = (View)findViewById(R.id.vatSection);
        installmentEdit = (EditText) findViewById(R.id.installmentEdit);

        // The order here (total, tax-free, service) must match the layout order below
        // (totalLayout, feeLayout, vatLayout), because the focus loop pairs the lists by index.
        editFields.add(totalEdit);
        editFields.add(discountEdit);
        editFields.add(vatEdit);



        totalLayout = (LinearLayout) findViewById(R.id.totalLayout);
        feeLayout = (LinearLayout) findViewById(R.id.feeLayout);
        vatLayout = (LinearLayout) findViewById(R.id.vatLayout);
        directInputLayout = (LinearLayout) findViewById(R.id.directInputLayout);


        editLayouts.add(totalLayout);
        editLayouts.add(feeLayout);
        editLayouts.add(vatLayout);

        payButton = (LockButton) findViewById(R.id.payButton);
        installmentSpinner = (android.widget.Spinner) findViewById(R.id.installmentSpinner);
        String[] spinnerItems = new String[]{"일시불",
                "2개월",
                "3개월",
                "4개월",
                "5개월",
                "6개월",
                "7개월",
                "8개월",
                "9개월",
                "10개월",
                "11개월",
                "12개월",
                "직접입력"
        };

        ArrayAdapter spinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, spinnerItems);



        updateAmountFields();
        updateFeeNotice();
        installmentSpinner.setAdapter(spinnerAdapter);
        // Position 12 is the 직접입력 entry. Only that position reveals directInputLayout, where the
        // month count is typed; every other choice hides it again.
        installmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                installmentSpinner.setSelection(position);
                DebugLog.error("spinner position => " + position);
                if(position == 12) { // 직접입력
                    directInputLayout.setVisibility(View.VISIBLE);
                }
                else {
                    directInputLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        payButton.setOnClickListener(CardPaymentActivity.this);



        //install edit field listener
        for (int i = 0; i < editFields.size(); i++) {
            // Field i highlights layout i while it has focus: totalEdit with totalLayout,
            // discountEdit with feeLayout and vatEdit with vatLayout.
            EditText field0 = (EditText) editFields.get(i);
            final LinearLayout field1 = (LinearLayout) editLayouts.get(i);

            field0.setOnFocusChangeListener((v, hasFocus) -> setFocusHighlight(field1, v, hasFocus));
        }



        // One shared watcher serves all three amount fields, so editing any of them recomputes the
        // service, tax and payable amounts together.
        totalEdit.addTextChangedListener(amountWatcher);
        discountEdit.addTextChangedListener(amountWatcher);
        vatEdit.addTextChangedListener(amountWatcher);

    }








    /**
     * Skips the call entirely before initViews has bound statusText. Any exception from
     * setBatteryLevel is printed and swallowed, so a malformed status cannot crash the screen.
     */
    private void showStatusText(String status) {
        if (statusText != null) {
            try {
                setBatteryLevel(statusText, status);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * On success the payment request follows immediately. On failure, the connector state is
     * cleared first and the error is then reported through handleReaderError.
     */
    private void onCardReadingResult(boolean success, boolean flagNFC, String decryptedData, String errorMessage) {
        if (success) requestPayment(flagNFC, decryptedData);
        else {
            connector.clearState();
            handleReaderError(errorMessage);
        }
    }

    /**
     * Any new intent delivered to this screen closes it instead of reusing the open payment form.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logging.Logger2.info("[ACTION_MAIN] CardPaymentActivity onNewIntent ");
        finish();
    }

    /**
     * Clears connector state as the screen goes away, after the exit marker is written to the log
     * file.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        FileLogger.log("", "=========카드 결제 화면 종료=========");
        connector.clearState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refreshes the connection icon and passes this activity to attachCallbacks again each time it
     * returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateConnectionIcon(connector);
        attachCallbacks(this);
    }

    /**
     * Sets up the service field from the company settings. With no company, it shows a dialog
     * whose button closes the screen. With the service option off, it hides the service section
     * and disables the field. Type 2 leaves the field editable for manual input. Type 1 fills in
     * the fixed amount. Any other type fills in a percentage of totalAmount, which is still 0 at
     * startup, so 0 is shown until the watcher recomputes it.
     */
    private void updateAmountFields() {
        if (company == null) {
            DialogUtils.showDialogIfNotShowing(CardPaymentActivity.this,
                    "저장된 사용자 정보 또는 가맹점 정보가 없습니다.\n설정에서 앱 초기화 후 가맹점을 다시 등록해 주세요.",
                    "확인",
                    view -> dismissAndFinish(view),
                    false);
            return;
        }


        if (!company.isServiceTrue()) {
            feeSection.setVisibility(View.GONE);
            vatLayout.setVisibility(View.GONE);
            vatEdit.setEnabled(false);
            return;
        }

        if (company.getServiceType() == 2) {
            vatEdit.setEnabled(true);
            return;
        }

        vatEdit.setEnabled(false);

        if (company.getServiceType() == 1) {
            vatEdit.setText(AppUtils.formatAmount(Integer.toString(company.getServiceAmount())));
            return;
        }

        int parsedVat = totalAmount * company.getServicePercent() / 100;
        vatEdit.setText(AppUtils.formatAmount(Integer.toString(parsedVat)));
    }


    public void onClickBarcodePayment(View v) {

    }



    /**
     * Restyles the selected spinner view with the spinnerText color and 15sp converted to pixels.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        TextView textview = (TextView) view;
        textview.setTextColor(DisplayUtil.getColor(this, R.color.spinnerText));
        textview.setTextSize(DisplayUtil.spToPx(15, CardPaymentActivity.this));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    private static void dismissSignError(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * Reports that no reader was found only when no device is saved, no supported device was seen,
     * and no other dialog is open. deviceFound is set false only in onCreate, so once a supported
     * device has been seen this message does not appear again for the life of the screen.
     */
    @Override
    public void onDiscoverComplete() {
        logging.Logger2.info("onDiscoverComplete");
        LoadingDialog.cancelTopDialog();
        if (!connector.hasSavedDevice() && !deviceFound && !DialogUtils.isDialogShowing()) {
            DialogUtils.showBlockingDialog(CardPaymentActivity.this, getString(R.string.readerNotFound), CardPaymentActivity::dismissDiscoverError);
        }
    }

    private void dismissAndExit(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    /**
     * Always starts a new discovery, even when a device is saved, unlike connectReader which
     * reconnects to a saved device directly.
     */
    private void retryConnectReader(DialogInterface dialog, int which) {
        dialog.dismiss();
        LoadingDialog.showReplacing(CardPaymentActivity.this, "리더기 검색 중....");
        connector.startDiscovery();
    }

    /**
     * Runs on the main thread, posted from onData. It drops the loading dialog, marks the
     * connection, refreshes the battery status and confirms with a toast.
     */
    private void bindConnectedReader() {
        logging.Logger2.info("onConnected");
        LoadingDialog.cancelTopDialog();
        bluetoothConnected();
        refreshDeviceStatus();
        Toast.makeText(CardPaymentActivity.this, "리더기 연결 성공", Toast.LENGTH_SHORT).show();
    }

    private void onReaderDisconnected() {
        logging.Logger2.info("onDisconnected");
        LoadingDialog.cancelTopDialog();
        setDisconnectedIcon();
        Toast.makeText(CardPaymentActivity.this, "리더기 연결이 해제되었습니다.", Toast.LENGTH_SHORT).show();
    }

    private static void dismissDiscoverError(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * The status text is used only for readers whose saved device_name contains BTPR or BTR2000. A
     * name such as "BTPR-01" shows it and requests the battery level while connected. A name with
     * neither marker hides it. A matching name while disconnected leaves the visibility unchanged.
     */
    private void refreshDeviceStatus() {
        if (!PrefsUtils.getString2(getApplicationContext(), "device_name", "").contains("BTPR")
                && !PrefsUtils.getString2(getApplicationContext(), "device_name", "").contains("BTR2000")) {
            statusText.setVisibility(View.GONE);
        }
        else if (connector.isDeviceConnected()) {
            statusText.setVisibility(View.VISIBLE);
            connector.requestBatteryLevel(status -> showStatusText(status));
        }
    }

    /**
     * Treats any data event as a completed connection, whatever code and payload it carries. The
     * UI work is posted to the main looper because the event may arrive on another thread.
     */
    @Override
    public void onData(int code, byte[] data) {
        readerBusy = false;
        new Handler(getMainLooper()).post(() -> bindConnectedReader());
    }
    /**
     * The returned callback forwards each payment reply to onPaymentResult on whatever thread the
     * connector calls it.
     */
    private CardReaderManager.ResultCallback createPayCallback(boolean success, String errorMessage) {
        return (resultSuccess, receiptText) -> onPaymentResult(resultSuccess, receiptText);
    }
    /**
     * Mirrors the field's focus into the wrapper layout's selected state, so the layout's
     * highlight follows the focused amount field.
     */
    private static void setFocusHighlight(LinearLayout target, View focusedView, boolean hasFocus) {
        if (hasFocus) {
            target.setSelected(true);
        }
        else {
            target.setSelected(false);
        }
    }
    /**
     * Checks run in order, and only the first failure shows a dialog: a negative taxable part,
     * then a zero total, then installments under 50000. The last check reads the spinner's
     * displayed text rather than its position. A payable amount of 30000 with any choice other
     * than 일시불 is rejected, while exactly 50000 passes.
     */
    private boolean validateInput() {
        boolean result = true;

        TextView itemText = (TextView) installmentSpinner.getSelectedView();
        if ((totalAmount - discountAmount) < 0) {
            result = false;
            DialogUtils.showBlockingDialog(CardPaymentActivity.this, "입력 금액이 면세금액보다 작습나다", CardPaymentActivity::dismissAmountTooLow);
        }
        else if (totalAmount == 0) {
            result = false;

            DialogUtils.showBlockingDialog(CardPaymentActivity.this, "금액을 설정해주세요", CardPaymentActivity::dismissAmountEmpty);


        }
        else if (payableAmount < 50000 && !itemText.getText()
                                                   .toString()
                                                   .equals("일시불")) {
            result = false;
            DialogUtils.showBlockingDialog(CardPaymentActivity.this, "5만원 미만 금액은 할부가 되지 않습니다.", CardPaymentActivity::dismissUnderMinimum);
        }


        return result;
    }
    private static void dismissAmountTooLow(View v) {
        DialogUtils.dismissDialog();
    }

    private static void dismissAmountEmpty(View v) {
        DialogUtils.dismissDialog();
    }

    private static void dismissUnderMinimum(View v) {
        DialogUtils.dismissDialog();
    }


    /**
     * Three cases. A connected reader only refreshes its status. A disconnected reader with a
     * saved device reconnects through ensureConnected. Without a saved device, a search dialog is
     * shown and discovery starts.
     */
    private void connectReader() {
        updateConnectionIcon(connector);
        if (!connector.isDeviceConnected()) {
            if (!connector.hasSavedDevice()) {
                LoadingDialog.showReplacing(CardPaymentActivity.this, getString(R.string.searchingReader));
                connector.startDiscovery();
            }
            else {
                connector.ensureConnected();
            }
        }
        else {
            refreshDeviceStatus();
        }
    }


    @Override
    public void onError(String message) {

    }

    private static void dismissPayFailure(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * Receives the reader's ReceiptText, which replaces bluetoothService so that the getters below
     * read this reply. On success it fills a Receipt from the entered amounts, the company and the
     * reply, saves it, optionally vibrates, opens ReceiptActivity and closes this screen. Any
     * exception on that path is logged, shown as an app error toast, and still closes the screen.
     * On failure it shows the reply's message in a dialog.
     */
    private void onPaymentResult(boolean success, ReceiptText responseMessage) {
        DialogHelper.dismissDialog();
        this.bluetoothService = responseMessage;
        if (success) {
            try {
                Intent intent = new Intent(CardPaymentActivity.this, ReceiptActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                Receipt receipt = new Receipt();

                // The service amount is read again from the field text, with commas removed,
                // rather than from vatAmount. An empty or unparsable field records 0.
                if (vatEdit.getText()
                        .toString()
                        .length() == 0) {
                    receipt.setService(0);
                }
                else {
                    try {
                        receipt.setService(Integer.parseInt(vatEdit.getText()
                                                                   .toString()
                                                                   .replace(",", "")));
                    }
                    catch (Exception e) {
                        logging.Logger2.error(e);
                        receipt.setService(0);
                    }
                }
                // The new receipt id is one more than the value getReceiptId returns.
                receipt.setReceiptId(getReceiptId() + 1);
                receipt.setTradeType("신용카드 승인");

                // Months 0 and 1 print 일시불. A value of 13 prints the typed text followed by 개월.
                // Any other value prints the number, so 3 becomes "3 개월".
                if(installmentMonths < 2) {
                    receipt.setInstallment("일시불");
                }
                else if(installmentMonths == 13){
                    receipt.setInstallment(installmentEdit.getText().toString() + " 개월");
                }
                else {
                    receipt.setInstallment(installmentMonths + " 개월");
                }

                receipt.setTotalAmount(payableAmount);
                // With tax included, the tax comes out of both amounts: total 11000 with tax-free
                // 1000 gives tax 10000 - round(10000 / 1.1) = 909, supply 9091 and amount 10091.
                // With tax separate, the tax is added on top: total 10000 gives supply 10000,
                // amount 10000 and tax 1000.
                if (company.getTaxAddType() == 0) {
                    receipt.setSupplyAmount(totalAmount - discountAmount - serviceFee);
                    receipt.setAmount(totalAmount - serviceFee);
                }
                else {
                    receipt.setSupplyAmount(totalAmount - discountAmount);
                    receipt.setAmount(totalAmount);
                }
                receipt.setTax(serviceFee);
                receipt.setTaxFree(discountAmount);
                receipt.setRequestAmount(payableAmount);

                // A reply value that is not numeric records 0 instead of aborting the receipt.
                try {
                    receipt.setJanAmt(Integer.parseInt(bluetoothService.getApprovalNo()));
                }
                catch (Exception e) {
                    receipt.setJanAmt(0);
                }

                // This raw value is overwritten further down by the masked card number.
                receipt.setCardNo(bluetoothService.getMemoText());

                SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.KOREA);
                java.util.Date nowDate = new java.util.Date();
                receipt.setTranDate(sdf.format(nowDate));
                SimpleDateFormat sdfLong = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA);
                receipt.setTranDateWithTime(sdfLong.format(nowDate));
                receipt.setBizAddr(company.getBizAddr());
                receipt.setBizNo(company.getBizNo());
                receipt.setCatId(company.getCatId());
                receipt.setChipName(company.getChipName());
                receipt.setTelNo(company.getTelNo());
                receipt.setApprovalNo(bluetoothService.getShopNo());
                receipt.setBizName(company.getBizName());
                receipt.setCardKind(bluetoothService.getBody()
                                                   .trim() + "/" + bluetoothService.getCountText()
                                                                                   .trim());
                receipt.setCompanyNo(company.getCompanyNo());

                receipt.setSignPath(signPath);

                String cardNumber = bluetoothService.getChangeText();



                // Keeps only the first six digits, so "1234567890123456" becomes
                // "1234-56**-****-****". A value shorter than six characters throws, and the outer
                // catch handles it before the save, so no receipt is stored.
                receipt.setCardNo(cardNumber.substring(0, 4) + "-" + cardNumber.substring(4, 6) + "**-****-****");
                // The customer, acquirer, issuer and payment-type fields are filled only when the
                // Realm schema version is above 0. The payment type code comes from
                // DeviceType.CARD_READER_DEVICE.
                if (realm.getVersion() > 0L) {
                    receipt.setCustomerUuid(ackNumber);
                    receipt.setCardAccepterName(bluetoothService.getBody());
                    receipt.setCardAccepterCode(bluetoothService.getItemText());
                    receipt.setCardIssuerName(bluetoothService.getCountText());
                    receipt.setCardIssuerCode(bluetoothService.getCardNo());
                    receipt.setCardMerchantRegNo(bluetoothService.getCardNo());
                    receipt.setMemo("");

                    receipt.setPaymentTypeText(DeviceType.CARD_READER_DEVICE.getCode());
                }

                // The receipt is written inside one Realm transaction, and its id is then passed
                // to ReceiptActivity as receipt_id.
                realm.beginTransaction();
                realm.copyToRealm(receipt);
                realm.commitTransaction();

                intent.putExtra("receipt_id", receipt.getReceiptId());
                intent.putExtra("payInstant", 1);
                intent.putExtra("isPayComplete", true);

                if (PrefsUtils.getBoolean2(getApplicationContext(), "use_pay_complete_alarm", false)) {
                    float alarmSecond = PrefsUtils.getFloat2(getApplicationContext(), "use_pay_complete_alarm_second");
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        // The seconds value is multiplied before it is truncated, so 1.5 gives a
                        // 1500 ms vibration.
                        vibrator.vibrate((long)(alarmSecond * 1000));
                    }
                }

                startActivity(intent);

                finish();
            }
            catch (Exception e) {
                logging.Logger2.error(e);
                FileLogger.log("", e.getMessage());
                Toast.makeText(CardPaymentActivity.this, AppErrorCode.ERROR_APP.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        }
        else {
            // The reply text is swapped for the generic payFailedMessage when "-23" or "9999"
            // occurs after its first character, because indexOf must be above 0. "E-23" is
            // replaced, but a message starting with "9999" is kept.
            String strMessage = responseMessage.getCashText();
            if(strMessage.indexOf("-23") > 0 || strMessage.indexOf("9999") > 0)
            {
                strMessage = getString(R.string.payFailedMessage);
            }

            // Any dialog already open is closed first, so that showDialogIfNotShowing actually
            // displays the failure message.
            if(DialogUtils.isDialogShowing())
            {
                DialogUtils.dismissDialog();
            }
            DialogUtils.showDialogIfNotShowing(CardPaymentActivity.this,
                    String.format("[결제 실패]\n%s", strMessage),
                    getString(R.string.confirm),
                     CardPaymentActivity::dismissPayFailure,
                    false).show();

        }
    }



    /**
     * Closes both loading dialogs on the calling thread, then posts the result handling to the
     * main looper, where the payment request and error dialogs run.
     */
    @Override
    public void onRequest(boolean success, boolean flagNFC, String decryptedData, String errorMessage) {
        logging.Logger2.info("onCardReading");
        DialogHelper.dismissDialog();
        LoadingDialog.cancelTopDialog();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onCardReadingResult(success, flagNFC, decryptedData, errorMessage);
            }
        });
    }


    /**
     * Called for each discovered device. Unsupported devices are only logged. A supported one sets
     * deviceFound and offers a connect prompt unless a dialog is already open. Discovery is
     * cancelled whether or not the prompt appears.
     */
    @Override
    public void onCoupon(DiscoveredDevice device) {
        logging.Logger2.info("onDiscoverOneDevice : %s", ReaderUtils.isSupportedDevice(0, device.getName()));
        if (ReaderUtils.isSupportedDevice(0, device.getName())) {
            deviceFound = true;
            String address = device.getAddress();
            final String deviceName = device.getName();
            DialogHelper.dismissDialog();
            if (!DialogUtils.isDialogShowing()) {
                DialogUtils.showCenteredDialogCancelable(CardPaymentActivity.this,
                        String.format(getString(R.string.connectReaderPrompt), deviceName),
                        "연결",
                         v -> connectDiscoveredReader(address, deviceName, v),
                        "취소",
                         this::cancelDiscovery,
                        false);
            }
            connector.cancelDiscovery();
        }
    }

    /**
     * Marks the reader busy and starts the connection. The outcome arrives later through onData or
     * onCancel, which clear the busy flag.
     */
    private void connectDiscoveredReader(String address, String deviceName, View v) {
        LoadingDialog.cancelTopDialog();
        DialogUtils.dismissDialog();
        readerBusy = true;
        connector.connect(address, deviceName);
    }

    /**
     * Stops scanning and opens DeviceListActivity through enableBtLauncher, so the user can pick a
     * reader by hand.
     */
    private void cancelDiscovery(View v) {
        connector.cancelDiscovery();
        LoadingDialog.cancelTopDialog();
        DialogUtils.dismissDialog();
        Intent enableBtIntent = new Intent(CardPaymentActivity.this, DeviceListActivity.class);
        enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        enableBtLauncher.launch(enableBtIntent);
    }

    private static void dismissTimeoutError(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * Reports a reader timeout, but only when no other dialog is already on screen.
     */
    @Override
    public void onFinish() {
        DebugLog.error("onTimeout");
        if (!DialogUtils.isDialogShowing()) {
            DialogUtils.showBlockingDialog(CardPaymentActivity.this, getString(R.string.readerTimeout), CardPaymentActivity::dismissTimeoutError);
        }
    }


    /**
     * Marks the reader free and posts the disconnected icon and toast to the main thread.
     */
    @Override
    public void onCancel() {
        readerBusy = false;
        new Handler(getMainLooper()).post(() -> onReaderDisconnected());
    }

    /**
     * Error codes -47 and -46 clear the saved DEFAULT_READER_TID and show the connector's message;
     * closing that dialog resets the setup flags. Code -5 offers the integrity screen. Any other
     * code is shown as "77" plus the byte in two hex digits. A negative byte is formatted
     * unsigned, so -3 becomes "77FD", displayed as "message\n[77FD]".
     */
    private void handleReaderError(String errorMessage) {
        byte errorCode = connector.getLastErrorCode();
        if (errorCode != -47 && errorCode != -46) {
            if (errorCode == -5) {
                DialogUtils.showDialogIfNotShowing(CardPaymentActivity.this,
                        errorMessage + "\n" + getString(R.string.integrityCheckRequired),
                        "확인",
                         this::openIntegrityScreen,
                        false).show();
            }
            else {
                bluetoothService.setShopName("77" + String.format("%02X", connector.getLastErrorCode()));
                bluetoothService.setCashText(errorMessage);
                try {
                    DialogUtils.showBlockingDialog(CardPaymentActivity.this, String.format("%s\n[%s]", bluetoothService.getCashText(), bluetoothService.getShopName()), CardPaymentActivity::dismissReaderError);
                }
                catch (Exception e) {
                    logging.Logger2.error(e);
                }
            }
        }
        else {
            DebugLog.debug("@@@@@@@@ 해당 가맹점 단말기 아님 ...@@@@@@@@@");
            PrefsUtils.putString2(CardPaymentActivity.this, "DEFAULT_READER_TID", "");
            DialogUtils.showDialogIfNotShowing(CardPaymentActivity.this,
                    connector.getErrorMessage(errorCode),
                    "확인",
                     v -> resetReaderState(v),
                    false);
        }
    }

    private static void dismissReaderError(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * Clearing both flags lets the integrity-check and key-sync callbacks run their success steps
     * again on the next setup pass.
     */
    private void resetReaderState(View v) {
        DialogUtils.dismissDialog();
        integrityChecked = false;
        keySynced = false;
        connector.clearState();
    }


    /**
     * Finishing after the start takes this screen off the back stack, so leaving the integrity
     * screen does not return to a half-set-up payment.
     */
    private void openIntegrityScreen(View v) {
        DialogUtils.dismissDialog();
        Intent intent = new Intent(CardPaymentActivity.this, IntegrityActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
        finish();
    }

    /**
     * Success starts payCard with the same net, serviceFee and vatAmount split used elsewhere. A
     * failure shows the reader message unless another dialog is already open.
     */
    @Override
    public void onPointUsage(boolean callback, String responseMessage) {
        logging.Logger2.info("onKeyInjection");
        if (callback) {
            connector.payCard(payableAmount - serviceFee - vatAmount, serviceFee, vatAmount);
        }
        else if (!DialogUtils.isDialogShowing()) {
            DialogUtils.showDialog(CardPaymentActivity.this,
                    "리더기 오류",
                    responseMessage,
                     CardPaymentActivity::dismissKeyInjectionError);
        }
    }

    /**
     * The first success sets keySynced and requests the key download. Once keySynced is set, every
     * later call is ignored. Failures before that show an error each time, as long as no dialog is
     * open.
     */
    @Override
    public void onCardResult( boolean apiSuccess, String errorMessage) {
        logging.Logger2.info("onKeySync");
        if (!keySynced) {
            if (apiSuccess) {
                keySynced = true;
                connector.requestKeyDownload();
            }
            else if (!DialogUtils.isDialogShowing()) {
                DialogUtils.showDialog(CardPaymentActivity.this,
                        "리더기 오류",
                        errorMessage,
                         CardPaymentActivity::dismissKeySyncError);
            }
        }
    }

    private static void dismissKeySyncError(View v) {
        DialogUtils.dismissDialog();
    }

    private static void dismissKeyInjectionError(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * The first success sets integrityChecked and sends the initial key sync. A failure logs the
     * data and shows it unless another dialog is open; it leaves the flag clear so a later success
     * can still proceed.
     */
    @Override
    public void onCouponResult(boolean success, String data) {
        logging.Logger2.info("onIntegrityCheck");
        if (!integrityChecked) {
            if (success) {
                integrityChecked = true;
                connector.sendInitialKeySync();
            }
            else {
                logging.Logger2.info("onMutualAuth Error : %s", data);
                if (!DialogUtils.isDialogShowing()) {
                    DialogUtils.showDialog(CardPaymentActivity.this,
                            "리더기 오류",
                            data,
                             CardPaymentActivity::dismissIntegrityError);
                }
            }
        }
    }

    private static void dismissIntegrityError(View v) {
        DialogUtils.dismissDialog();
    }



    /**
     * On success the hardware and software details are gathered only for the debug log, after
     * which sendMutualF1 continues the setup. A failure shows a fixed reader-info error message.
     */
    @Override
    public void onMembershipResult(boolean success, String data) {
        if (success) {
            String sysInfoText = "-- SYSTEM INFO --\n" + "HW Model : " + connector.getModelName() + "\n" + "HW Version : " +
                    connector.getFirmwareVersion() + "\n" + "HW Serial : " + connector.getSerialNumber() + "\n" + "HW ID : " +
                    connector.getDeviceId() + "\n" + "SW Model : " + connector.getAppIdentifier() + "\n" + "SW Version : " +
                    connector.getAppVersion() + "\n";

            DebugLog.debug("msg => " + sysInfoText);
            connector.sendMutualF1();
        }
        else {
            DebugLog.error("onSystemInfo Error" + data);
            if (!DialogUtils.isDialogShowing()) {
                DialogUtils.showDialog(CardPaymentActivity.this, "리더기 오류", "리더기 정보 가져오기 실패", CardPaymentActivity::dismissSystemInfoError);
            }
        }
    }

    /**
     * On success the setup moves on to sendIntegrityCheck. A failure logs the data and shows it,
     * unless a dialog is already open.
     */
    @Override
    public void onPointResult(boolean success, String data) {
        if (success) {
            connector.sendIntegrityCheck();
        }
        else {
            DebugLog.error("onMutualAuth Error" + data);
            if (!DialogUtils.isDialogShowing()) {
                DialogUtils.showDialog(CardPaymentActivity.this, "리더기 오류", data, CardPaymentActivity::dismissMutualAuthError);
            }
        }
    }

    private static void dismissSystemInfoError(View v) {
        DialogUtils.dismissDialog();
    }

    private static void dismissMutualAuthError(View v) {
        DialogUtils.dismissDialog();
    }


}
