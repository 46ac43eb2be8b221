/*
 * Screen that issues a cash receipt: the user types an amount, a tax-free amount and an optional
 * service charge, picks one of three receipt types, and gives a phone or business number or reads
 * a card. Editing any amount field runs amountWatcher, which keeps the public amount, taxFree,
 * tax, serviceAmount and total fields in step with the screen. The lock button checks these
 * values, fills welbeniaSpec, and sendServerRequest hands the serialized request to
 * paymentProcessor. The reply arrives in paymentCallback, which on success saves a Receipt and
 * opens ReceiptActivity. A card read goes through connectReader and screenListener, which leave
 * the masked number in identityEdit and the reader packet in posPacket for the lock button to use;
 * onCreate must create welbeniaSpec, readerConfig and company before initViews, because initViews
 * calls loadCompanyInfo.
 */
package kr.co.welbenia.andagent.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import animation.ViewAnimator;
import app.device.config.ReaderConfig;
import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.Util.LockButton;
import kr.co.welbenia.andagent.inapp.InAppActivity;
import kr.co.welbenia.andagent.scr.util.Util;
import kr.co.welbenia.lib.WelbeniaSpec;
import listener.ActivityClickListener;
import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;
import app.data.PosPacket;
import app.payment2.PaymentCallback;
import app.payment2.PaymentProcessor;
import app.card.session.CardReaderCallback;
import app.card.session.PosReaderPresenter;
import app.card.session.ReaderFlowController;
import app.card.session.ScreenListener;
import app.card.session.SerialReader;
import app.card.session.UsbReaderController;
import result.ResultState;
import app.util.AppIdProvider;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.DialogType;
import kis.app.DialogUtils;
import logging.Logger2;
import kis.app.PrefsUtils;

/**
 * One onClick method handles the three receipt-type buttons and the lock button; each is
 * registered with this activity in initViews.
 */
public class CashReceiptPaymentActivity extends BaseActivity implements
        View.OnClickListener {
    private Button consumerButton;
    private Button selfIssueButton;
    private Button businessButton;
    private LockButton lockButton;
    private EditText identityEdit;
    private EditText amountEdit;
    private EditText taxEdit;
    private EditText taxFreeEdit;
    private TextView taxView;
    private TextView totalView;
    private TextView guideText;
    private View dividerView;
    private LinearLayout inputLayout;
    private LinearLayout taxLayout;

    /**
     * Replaced on each card-read press by the reader class that matches readerConfig.connectType.
     */
    private CardReaderCallback cardReader;
    private PaymentProcessor paymentProcessor = null;
    /**
     * Starts as the request packet built in connectReader, then is replaced by the reader's result
     * in screenListener.onSuccess; onClick reads messageType and pageDataA/pageDataB from that
     * result when the identity text is longer than 13 characters.
     */
    private PosPacket posPacket = null;
    /**
     * Request fields (in*) are filled in onClick and serialized in sendServerRequest; reply fields
     * (out*) are filled by GetResSpec in paymentCallback. Init() clears it after each reply or
     * error and in onDestroy.
     */
    private WelbeniaSpec welbeniaSpec = null;
    private Item userItem = null;
    private Company company = null;
    private ReaderConfig readerConfig = null;
    /**
     * Opened by loadCompanyInfo and closed in onDestroy.
     */
    private Realm realm = null;

    private final boolean isCashMode = false;
    private final boolean isSecureMode = false;
    private final boolean isSingleMode = true;
    /**
     * Number of characters about to be inserted into identityEdit, recorded in beforeTextChanged
     * so afterTextChanged can spot a single typed character.
     */
    private int changeCount;
    /**
     * amount, taxFree, tax, total and serviceAmount are recomputed by amountWatcher on every edit.
     * Here tax is the service charge and serviceAmount is the VAT part of amount.
     */
    public int amount;
    public int taxFree;
    public int tax;
    public int total;
    public int serviceAmount;
    /**
     * Set while amountWatcher rewrites fields so that the nested text-change events it causes
     * return at once.
     */
    private boolean updatingText = false;
    private String previousText;
    /**
     * Raw card text from the last reader result; it is shown and stored only in masked form.
     */
    private String cardNumber = "";
    boolean initialized = false;

    /**
     * Binds views and listeners and ends by loading company settings, so it needs setContentView
     * and a created welbeniaSpec and readerConfig first.
     */
    private void initViews() {
        amountEdit = (EditText) findViewById(R.id.activity_cash_amount);
        taxFreeEdit = (EditText) findViewById(R.id.activity_cash_taxfree);
        taxEdit = (EditText) findViewById(R.id.activity_cash_tax);
        taxView = (TextView) findViewById(R.id.activity_cash_vat);
        totalView = (TextView) findViewById(R.id.activity_cash_total);
        guideText = (TextView) findViewById(R.id.activity_payment_guide);
        identityEdit = (EditText) findViewById(R.id.activity_cash_input_customer);
        inputLayout = (LinearLayout) findViewById(R.id.activity_payment_input_hp);
        lockButton = (LockButton) findViewById(R.id.activity_payment_btn_lock);
        consumerButton = (Button) findViewById(R.id.activity_payment_consumer);
        selfIssueButton = (Button) findViewById(R.id.activity_payment_self_issue);
        businessButton = (Button) findViewById(R.id.activity_payment_business);
        dividerView = findViewById(R.id.activity_payment_divider);
        LockButton cardReadButton = (LockButton) findViewById(R.id.btn_card_read);

        LinearLayout backButton = findViewById(R.id.clickable_view);
        backButton.setOnClickListener(new ActivityClickListener(this));

        // Each press builds a new reader object and starts a new reader transaction; see
        // connectReader.
        cardReadButton.setOnClickListener(v -> connectReader(v));

        ArrayList<EditText> editTexts = new ArrayList<>();
        ArrayList<LinearLayout> layoutList = new ArrayList<>();

        // One watcher serves all three amount fields, so editing any of them recomputes the VAT
        // and the total.
        amountEdit.addTextChangedListener(amountWatcher);
        taxFreeEdit.addTextChangedListener(amountWatcher);
        taxEdit.addTextChangedListener(amountWatcher);

        identityEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Snapshot the text before the edit so it can be restored if the edit is rejected.
                previousText = s.toString();
                changeCount = after;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // 12자를 넘은 상태에서 한 글자가 추가되면 이전 텍스트로 되돌림
                if (changeCount == 1 && previousText.length() > 12) {
                    // This setText fires the watcher again, but then after equals the restored
                    // length (more than 12), not 1, so no second revert happens.
                    identityEdit.setText(previousText);
                    identityEdit.setSelection(identityEdit.length());
                }
            }
        });

        // editTexts and layoutList are parallel lists: the field at index i lights up the row
        // container at the same index.
        editTexts.add(identityEdit);
        editTexts.add(amountEdit);
        editTexts.add(taxFreeEdit);
        editTexts.add(taxEdit);

        LinearLayout layout_identifyNumber = (LinearLayout) findViewById(R.id.activity_payment_input_hp_linear);
        LinearLayout layout_amount = (LinearLayout) findViewById(R.id.activity_payment_amount_linear);
        LinearLayout layout_countsTaxfree = (LinearLayout) findViewById(R.id.activity_payment_countsTaxfree_linear);
        taxLayout = (LinearLayout) findViewById(R.id.activity_payment_tax_linear);

        layoutList.add(layout_identifyNumber);
        layoutList.add(layout_amount);
        layoutList.add(layout_countsTaxfree);
        layoutList.add(taxLayout);

        consumerButton.setOnClickListener(this);
        selfIssueButton.setOnClickListener(this);
        businessButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);

        //처음 실행 시 소비자 소득공제 버튼 클릭 상태로 설정
        consumerButton.setSelected(true);

        // Focusing a field marks its row as selected, and losing focus clears it.
        for (int i = 0; i < editTexts.size(); i++) {
            EditText editText = editTexts.get(i);
            LinearLayout layout = layoutList.get(i);
            editText.setOnFocusChangeListener((v, hasFocus)
                    -> updateSelection(layout, v, hasFocus));
        }

        // 가맹점 정보 불러오기
        loadCompanyInfo();
    }

    /**
     * Serializes the filled welbeniaSpec into a 2048-byte buffer; MakeReqSpec returns how many
     * bytes were written, and only that many are sent.
     */
    private void sendServerRequest() {
        byte[] buf = new byte[2048];
        int serverReqSize = welbeniaSpec.MakeReqSpec(buf);
        AppLog.write("CashReceiptPaymentActivity", String.format(Locale.KOREA, "[SERVER-REQ] type[%d] tran[%s] size[%d]",
                welbeniaSpec.inSpecType, welbeniaSpec.inTranCode, serverReqSize));

        // Connection setup, the progress dialog and the start are posted to the main thread, so
        // they run there even if this is called from another thread.
        new Handler(getMainLooper()).post(() -> {
            paymentProcessor.configureConnection(welbeniaSpec.inSpecType, buf, serverReqSize);
            paymentProcessor.showProgress(this);
            paymentProcessor.start();
        });
    }

    /**
     * Reply handler for paymentProcessor. Both paths reset posPacket and welbeniaSpec and close
     * the processor, so the next attempt starts from empty state.
     */
    final PaymentCallback paymentCallback = new PaymentCallback() {
        /**
         * 에러발생 처리
         */
        @Override
        public void onError(int errorCode, String errorMessage){
            AppLog.debug("CashReceiptPaymentActivity", String.format("onServerError[%s][%s]", errorCode, errorMessage));
            // The OK button posts the progress and dialog dismissal to run after the click handler
            // returns.
            DialogUtils.showDialogIfNotShowing(CashReceiptPaymentActivity.this, "결제 실패\n" + errorMessage, getString(R.string.board_dialog_okbtn), view -> {
                new Handler().post(() -> {
                    dismissProgress();
                    DialogUtils.dismissDialog();
                });
            }, false).show();
            if (posPacket != null) {
                posPacket.reset();
            }
            if (welbeniaSpec != null) {
                welbeniaSpec.Init();
            }
            paymentProcessor.close();
        }

        /**
         * 전달된 결과값 처리
         */
        @Override
        public void onSuccess(byte[] data){
            AppLog.debug("CashReceiptPaymentActivity",
                    String.format(Locale.KOREA, "onServerEnd[%d]", data.length));
            // Parses the reply bytes into welbeniaSpec's out* fields, which the checks below read.
            welbeniaSpec.GetResSpec(data, data.length);
            AppLog.write("CashReceiptPaymentActivity", String.format(Locale.KOREA,
                    "[SERVER-RES] size[%d] reply[%s]", data.length, welbeniaSpec.outReplyCode));

            try {
                if (welbeniaSpec.outReplyCode.trim().equals("0000")) {	//성공한 경우

                    String.format("[결제성공] 카드 : %s\n승인번호 : %s", welbeniaSpec.outAccepterName, welbeniaSpec.outAuthNo);

                    Intent resultReceiptIntent = new Intent(CashReceiptPaymentActivity.this, ReceiptActivity.class);
                    Receipt newReceipt = new Receipt();

                    // The service charge is read back from taxEdit with commas removed, for
                    // example "1,500" gives 1500; empty or unparseable text stores 0.
                    if (taxEdit.getText().toString().length() == 0) {
                        newReceipt.setService(0);
                    } else {
                        try {
                            int service = Integer.parseInt(taxEdit.getText().toString().replace(",", ""));
                            newReceipt.setService(service);
                        } catch (Exception e) {
                            newReceipt.setService(0);

                        }
                    }
                    newReceipt.setCardCompanyName(welbeniaSpec.inTranCode);
                    newReceipt.setTradeType("현금영수증 승인");
                    newReceipt.setCancelType(0);
                    newReceipt.setInstallment("일시불");
                    // Receipt type codes are consumer 0, business 1 and self-issue 2, while the
                    // request sent in onClick used auth type "0" for both consumer and self-issue.
                    if (consumerButton.isSelected()) {
                        newReceipt.setReceiptType(0);
                        newReceipt.setCardKind("소비자 소득공제");
                    } else if (selfIssueButton.isSelected()) {
                        newReceipt.setReceiptType(2);
                        newReceipt.setCardKind("자진발급");
                    } else if (businessButton.isSelected()) {
                        newReceipt.setReceiptType(1);
                        newReceipt.setCardKind("사업자 지출증빙");
                    }
                    newReceipt.setCardDetail(welbeniaSpec.inWCC.trim());
                    newReceipt.setTranSeq(total);
                    // The VAT is taken out of amount for the supply value: with amount 11,000 and
                    // serviceAmount 1,000, the amount and supply amount are 10,000 and the tax is
                    // 1,000. Tax-free and the service charge are stored separately or not at all.
                    newReceipt.setAmount(amount - serviceAmount);
                    newReceipt.setSupplyAmount(amount - serviceAmount);
                    newReceipt.setTax(serviceAmount);
                    newReceipt.setTaxFree(taxFree);
                    try {
                        // The balance comes from ResultState.resultNumber as text; if it is
                        // missing or not a number, -1 is stored.
                        int jang = Integer.parseInt(ResultState.resultNumber);
                        newReceipt.setJanAmt(jang);
                    } catch (Exception e) {
                        newReceipt.setJanAmt(-1);
                    }
                    // A single Date feeds both formats, so the short date and the full timestamp
                    // always describe the same instant.
                    Date tranDate = new Date();
                    newReceipt.setTranDate(new SimpleDateFormat("yyMMdd", Locale.KOREA).format(tranDate));
                    newReceipt.setTranDateWithTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA).format(tranDate));
                    newReceipt.setBizAddr(company.getBizAddr());
                    newReceipt.setBizNo(company.getBizNo());
                    newReceipt.setCatId(company.getCatId());
                    newReceipt.setChipName(company.getChipName());
                    newReceipt.setTelNo(company.getTelNo());
                    newReceipt.setApprovalNo(welbeniaSpec.outAuthNo);
                    newReceipt.setBizName(company.getBizName());
                    newReceipt.setCompanyNo(company.getCompanyNo());
                    // "K" is set in onClick when the identity text is 13 characters or fewer, so
                    // the typed number is stored as is; reader-based issues store the masked card
                    // number.
                    if (welbeniaSpec.inWCC.equals("K")) { //manual
                        newReceipt.setCardNo(welbeniaSpec.inCardNo);   //카드번호 입력
                    } else {
                        newReceipt.setCardNo(PosPacket.maskCardNumber(cardNumber));
                    }
                    newReceipt.setPosTime(welbeniaSpec.outVanKey);
                    // The receipt is saved through AppIdProvider and only its id travels in the
                    // intent.
                    resultReceiptIntent.putExtra("receipt_id", AppIdProvider.saveReceipt(newReceipt));
                    resultReceiptIntent.putExtra("payInstant", 1);
                    resultReceiptIntent.putExtra("isPayComplete", true);
                    // Vibration runs only when the user has turned on the payment-complete alarm.
                    boolean useAlarm = PrefsUtils.getBoolean2(getApplicationContext(), "use_pay_complete_alarm", false);
                    if (useAlarm) {
                        float second = PrefsUtils.getFloat2(getApplicationContext(), "use_pay_complete_alarm_second");
                        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        if (vibrator != null) {
                            // The multiply applies before the cast, so fractional seconds are
                            // kept. For example, 1.5 gives a 1,500 ms vibration.
                            vibrator.vibrate((long) (second * 1000));
                        }
                    }
                    startActivity(resultReceiptIntent);
                    finish();
                } else {
                    // When the reply message is blank, the raw reply code is shown instead.
                    String errorMsg = welbeniaSpec.outReplyMsg1.trim().length() == 0 ? welbeniaSpec.outReplyCode
                            : welbeniaSpec.outReplyMsg1.trim();

                    DialogUtils.showDialogIfNotShowing(CashReceiptPaymentActivity.this, "결제 실패\n[" + errorMsg + "]", getString(R.string.board_dialog_okbtn), view -> {
                        new Handler().post(() -> {
                            dismissProgress();
                            DialogUtils.dismissDialog();
                        });
                    }, false).show();
                }
            } catch (Exception e) {
                ResultState.resultCode = "-9000";
                ResultState.resultMessage = "앱 오류 실패";
                e.printStackTrace();
                AppLog.debug(CashReceiptPaymentActivity.class.getSimpleName(), e.getMessage());
                Toast.makeText(CashReceiptPaymentActivity.this, "앱을 다시 실행 해 주세요.", Toast.LENGTH_LONG).show();
                finishAffinity();
            }

            // Cleanup runs after both the success and failure branches, and also after finish() on
            // success.
            if (posPacket != null) {
                posPacket.reset();
            }
            if (welbeniaSpec != null) {
                welbeniaSpec.Init();
            }
            paymentProcessor.close();
        }

    };

    /**
     * Closes this screen and opens the reader search screen with no transition animation.
     */
    private void goToFindReader(View view) {
        DialogUtils.dismissDialog();
        finish();
        Intent intent = new Intent(this, FindSCRActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * connectType picks the reader class as the log lines name them: 1 Bluetooth, 4 POS, 2 serial
     * and 0 USB. Any other value leaves cardReader as it was.
     */
    private void connectReader(View view) {
        if (readerConfig.connectType == 1) {
            AppLog.debug(getClass().getSimpleName(), "BLUETOOTH 리더기 설정");
            cardReader = new ReaderFlowController(this);
        } else if (readerConfig.connectType == 4) {
            AppLog.debug(getClass().getSimpleName(), "KIS POS 리더기 설정");
            cardReader = new PosReaderPresenter(this);
        } else if (readerConfig.connectType == 2) {
            AppLog.debug(getClass().getSimpleName(), "SERIAL 리더기 설정");
            cardReader = new SerialReader(this, 0);
        } else if (readerConfig.connectType == 0) {
            AppLog.debug(getClass().getSimpleName(), "USB 리더기 설정");
            cardReader = new UsbReaderController(this, 0);
        }
        // The screen listener is registered before the readiness check, so results and errors from
        // this reader reach screenListener.
        cardReader.onReaderInfo(screenListener);

        if (cardReader.isReady()) {
            // The request packet carries the current amount as text in transactionNo and uses the
            // same "H1" code that onClick later puts in inTranCode.
            posPacket = new PosPacket();
            posPacket.groupCode = InAppActivity.readerTimeout;
            posPacket.deviceType = "0";
            posPacket.terminalId = readerConfig.tid;
            posPacket.enabled = true;
            posPacket.transactionNo = Integer.toString(amount);
            posPacket.sessionKey = "H1";
            posPacket.messageType = 156;

            cardReader.onTransactionStart(posPacket);
        } else {
            // When the reader is not ready, the only way out of the blocking dialog is the reader
            // search screen.
            DialogUtils.showBlockingDialog(this, "리더기가 연결되어 있지 않습니다. \n 리더기를 검색해 주세요.", view1 -> {
                goToFindReader(view1);
            });
        }
    }

    /**
     * Receives reader results. onSuccess only stores the card data; the payment request itself
     * waits for the lock button.
     */
    private final ScreenListener screenListener = new ScreenListener() {
        @Override
        public void onError(String message) {
            AppLog.debug("CashReceiptPaymentActivity", String.format("SCR_ERROR[%s]", message));
            String errMsg = Util.SCRErrorMessage(message);
            // The error text from the reader is turned into a readable message by
            // Util.SCRErrorMessage before it is shown.
            DialogUtils.showDialogIfNotShowing(CashReceiptPaymentActivity.this, "결제 실패\n[" + errMsg + "]", getString(R.string.board_dialog_okbtn), view -> {
                new Handler().post(() -> {
                    posPacket.reset();
                    dismissProgress();
                    DialogUtils.dismissDialog();
                });
            }, false).show();
        }

        @Override
        public void onPartialResult(PosPacket packet, String label) {
            // Nothing
        }

        @Override
        public void onSuccess(PosPacket result) {
            AppLog.debug("CashReceiptPaymentActivity", String.format("onSCREnd[%s]", result.resultCode));
            // Only result types 108 and 110 are written to the persistent log.
            if (result.messageType == 108 || result.messageType == 110) {
                AppLog.write("CashReceiptPaymentActivity", String.format(Locale.KOREA,
                        "[READER-RES] type[%d] result[%s]", result.messageType, result.resultCode));
            }
            cardNumber = result.receiptText;
            // Shows the masked card number in the identity field, which onClick then uses to
            // choose between a keyed-in number and reader data.
            identityEdit.setText(PosPacket.maskCardNumber(cardNumber));
            // Keeping the result packet lets onClick read its messageType and page data when
            // sending the request.
            posPacket = result;
        }
    };

    /**
     * Static helper; the focused view itself is unused, and only the row container's selected
     * state changes.
     */
    private static void updateSelection(LinearLayout layoutList, View v, boolean hasFocus) {
        layoutList.setSelected(hasFocus);
    }

    @Override
    public void onClick(View v) {
        // Each branch compares v with one button, so exactly one branch runs per click; the
        // receipt-type buttons keep only one of the three selected.
        if (consumerButton == v) {
            if (!consumerButton.isSelected()) {
                consumerButton.setSelected(true);
                selfIssueButton.setSelected(false);
                businessButton.setSelected(false);
            }
            // The input row is animated in only if it is hidden, so a repeat press does not replay
            // the animation.
            if (inputLayout.getVisibility() == View.GONE) {
                ViewAnimator.show(inputLayout);
            }
            identityEdit.setHint("휴대폰 번호 입력");

            guideText.setText("카드로 발행할 경우에만 카드 인식 버튼을 누르세요.");
        }


        if (selfIssueButton == v) {
            if (!selfIssueButton.isSelected()) {
                consumerButton.setSelected(false);
                selfIssueButton.setSelected(true);
                businessButton.setSelected(false);
            }
            //신분확인번호 입력 폼 숨김
            ViewAnimator.hide(inputLayout);
        }


        if (businessButton == v) {
            if (!businessButton.isSelected()) {
                consumerButton.setSelected(false);
                selfIssueButton.setSelected(false);
                businessButton.setSelected(true);
            }
            if (inputLayout.getVisibility() == View.GONE) {
                ViewAnimator.show(inputLayout);
            }

            identityEdit.setHint("휴대폰 번호 / 사업자 번호 입력");
            guideText.setText("카드로 발행할 경우에만 카드 인식 버튼을 누르세요.");
        }

        if (lockButton == v) {
            //결제 진행
            if (total == 0) {
                DialogUtils.showBlockingDialog(this, "금액을 설정해주세요", view -> {
                    onAmountAlertConfirm(view);
                });
            } else if (!selfIssueButton.isSelected()
                    && (identityEdit.getText().toString().length() == 0 || identityEdit.getText().toString().length() < 10)) {
                DialogUtils.showBlockingDialog(this, "고객 정보를 입력해주세요", view -> {
                    onCustomerAlertConfirm(view);
                });
            } else {
                // Init() clears fields left over from any earlier request before new values are
                // written.
                welbeniaSpec.Init();
                welbeniaSpec.inSpecType = 3;
                welbeniaSpec.inTranCode = "H1";
                welbeniaSpec.inAgencyCode = "AA ";
                welbeniaSpec.inVanId = "09";
                welbeniaSpec.inCatID = company.getCatId();
                if (consumerButton.isSelected()) {
                    welbeniaSpec.inCashAuthType = "0";                                //승인구분 : 소비자 소득공제
                } else if (selfIssueButton.isSelected()) {
                    welbeniaSpec.inCashAuthType = "0";                                //승인구분 : 자진발급
                    // Self-issue writes a fixed number into the identity field; at 10 characters
                    // it takes the keyed-in ("K") path below and is sent as inCardNo.
                    identityEdit.setText("0100001234");
                } else if (businessButton.isSelected()) {
                    welbeniaSpec.inCashAuthType = "1";                                //승인구분 : 사업자 지출증빙
                }
                welbeniaSpec.inCashCancelType = "1";
                // The total sent includes the service charge and tax-free parts, while inVatAmt is
                // only the amount/11 VAT.
                welbeniaSpec.inTotAmt = Integer.toString(total);    //금액 : 합계금액
                welbeniaSpec.inVatAmt = Integer.toString(serviceAmount);      //세금 : 부가세액
                welbeniaSpec.inDeviceAuthValue = readerConfig.name + DialogType.getPosModelName();

                // Text of 13 characters or fewer is treated as a keyed-in number; longer text is
                // taken to be the masked card number from the reader, and the card data comes from
                // posPacket.
                if (identityEdit.getText().toString().length() <= 13) {
                    welbeniaSpec.inWCC = "K";
                    welbeniaSpec.inCardNo = identityEdit.getText().toString();
                } else {
                    // Types 108 and 156 carry IC data in pageDataA, and its second character being
                    // 'M' selects "S" instead of "C"; types 110 and 158 carry MS data in pageDataB
                    // with "F". Any other type leaves inWCC as Init() left it.
                    if (posPacket.messageType == 108) {
                        if (posPacket.pageDataA.charAt(1) == 'M') {
                            welbeniaSpec.inWCC = "S";
                        } else {
                            welbeniaSpec.inWCC = "C";
                        }
                        welbeniaSpec.inSafeCardICData = posPacket.pageDataA;
                    } else if (posPacket.messageType == 110) {
                        welbeniaSpec.inWCC = "F";
                        welbeniaSpec.inSafeCardMSData = posPacket.pageDataB;
                    } else if (posPacket.messageType == 156) {
                        if (posPacket.pageDataA.charAt(1) == 'M') {
                            welbeniaSpec.inWCC = "S";
                        } else {
                            welbeniaSpec.inWCC = "C";
                        }
                        welbeniaSpec.inSafeCardICData = posPacket.pageDataA;
                    } else if (posPacket.messageType == 158) {
                        welbeniaSpec.inWCC = "F";
                        welbeniaSpec.inSafeCardMSData = posPacket.pageDataB;
                    }
                }

                sendServerRequest();
            }
        }
    }

    /**
     * Both alert confirm handlers only close the dialog, so the user stays on the form to fix the
     * input.
     */
    private static void onAmountAlertConfirm(View view) {
        DialogUtils.dismissDialog();
    }

    private static void onCustomerAlertConfirm(View view) {
        DialogUtils.dismissDialog();
    }

    private void onFinishClick(View view) {
        finish();
    }

    /**
     * Falls back to Realm only for values that onCreate did not already get from AppIdProvider:
     * the user item with sequenceNo 1, then the company whose company_no equals that item's
     * quantity.
     */
    public void loadCompanyInfo() {
        realm = Realm.getDefaultInstance();
        if (userItem == null) {
            userItem = realm.where(Item.class).equalTo("sequenceNo", 1).findFirst();
        }
        if (userItem != null && company == null) {
            company = realm.where(Company.class).equalTo("company_no", userItem.getQuantity()).findFirst();
        }
        // Without company data the only option offered is to finish the screen.
        if (company == null) {
            DialogUtils.showDialogIfNotShowing(this, "저장된 사용자 정보 또는 가맹점 정보가 없습니다.\n설정에서 앱 초기화 후 가맹점을 다시 등록해 주세요.", "확인", view -> {
                onFinishClick(view);
            }, false);
        } else if (company.isServiceTrue()) {
            // Service type 2 lets the user type the charge; type 1 fixes it at the company's
            // amount; any other type uses a percent of amount, which is 0 at startup because no
            // amount has been entered yet.
            if (company.getServiceType() == 2) {
                taxEdit.setEnabled(true);
            } else {
                taxEdit.setEnabled(false);
                if (company.getServiceType() == 1) {
                    taxEdit.setText(AppUtils.formatAmount(Integer.toString(company.getServiceAmount())));
                } else {
                    taxEdit.setText(AppUtils.formatAmount(Integer.toString(amount * company.getServicePercent() / 100)));
                }
            }
        } else {
            // Companies without a service charge hide the charge row and its divider.
            taxLayout.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
            taxEdit.setEnabled(false);
        }
    }

    /**
     * Recomputes every derived amount after any edit to the three amount fields and rewrites the
     * fields in comma format.
     */
    private final TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // setText calls below fire this watcher again on the same or another field; the flag
            // makes those nested calls return at once.
            if (updatingText) return; // 재귀 호출 방지
            updatingText = true;

            int tempAmount = 0, tempTaxFree = 0, tempTax = 0;
            // Unparseable text, including a value too large for an int such as 3,000,000,000,
            // resets the field to "0" and counts as 0.
            if (amountEdit.getText().toString().length() != 0) {
                try {
                    tempAmount = Integer.parseInt(amountEdit.getText().toString().replace(",", ""));
                } catch (Exception e) {
                    amountEdit.setText("0");
                }
            }

            if (taxFreeEdit.getText().toString().length() != 0) {
                try {
                    tempTaxFree = Integer.parseInt(taxFreeEdit.getText().toString().replace(",", ""));
                } catch (Exception e) {
                    taxFreeEdit.setText("0");
                }
            }
            if (taxEdit.getText().toString().length() != 0) {
                try {
                    tempTax = Integer.parseInt(taxEdit.getText().toString().replace(",", ""));
                } catch (Exception e) {
                    taxEdit.setText("0");
                }
            }

            // 비과세액과 공급가액에 3자리 쉼표 추가
            String amountText = AppUtils.formatAmount(Integer.toString(tempTaxFree));
            if (!amountText.equals(taxFreeEdit.getText().toString())) {
                taxFreeEdit.setText(AppUtils.formatAmount(Integer.toString(tempTaxFree)));
                taxFreeEdit.setSelection(taxFreeEdit.length());
            }
            amountText = AppUtils.formatAmount(Integer.toString(tempAmount));
            if (!amountText.equals(amountEdit.getText().toString())) {
                amountEdit.setText(AppUtils.formatAmount(Integer.toString(tempAmount)));
                amountEdit.setSelection(amountEdit.length());
            }

            amount = tempAmount;
            taxFree = tempTaxFree;
            tax = tempTax;

            // When the charge is not user-editable, the typed tax is replaced: type 1 uses the
            // fixed amount, and otherwise integer division truncates, so 10 percent of 12,345
            // gives 1,234.
            if (company.isServiceTrue() && company.getServiceType() != 2) {
                if (company.getServiceType() == 1) {
                    taxEdit.setText(AppUtils.formatAmount(Integer.toString(company.getServiceAmount())));
                    tax = company.getServiceAmount();
                } else {
                    taxEdit.setText(AppUtils.formatAmount(Integer.toString(amount * company.getServicePercent() / 100)));
                    tax = amount * company.getServicePercent() / 100;
                }
            }

            // VAT included in the amount is one eleventh of it, truncated: 11,000 gives 1,000 and
            // 10,000 gives 909. Tax-free and the service charge are not included.
            serviceAmount = amount / 11;

            taxView.setText(AppUtils.formatAmount(Integer.toString(serviceAmount)));  //부가세액 Textview 변경
            // For example, amount 11,000, charge 1,000 and tax-free 500 give a total of 12,500.
            total = amount + tax + taxFree;
            totalView.setText(AppUtils.formatAmount(Integer.toString(total))); //합계 Textview 변경

            updatingText = false;
        }
    };

    private final TextWatcher formatWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reformats taxEdit only when its text differs from the comma-formatted form, so the
            // setText it triggers sees formatted text and stops.
            String amountText = taxEdit.getText().toString();
            if (!amountText.equals(AppUtils.formatAmount(taxEdit.getText().toString().replace(",", "")))) {
                taxEdit.setText(AppUtils.formatAmount(taxEdit.getText().toString().replace(",", "")));
                taxEdit.setSelection(taxEdit.getText().length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: company, readerConfig and welbeniaSpec must exist before
        // initViews, whose listeners and loadCompanyInfo use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_receipt_payment);

        initNavigationbar(true, "현금결제", null);

        // Both are cleared so that loadCompanyInfo reads Realm only when AppIdProvider returns
        // nothing for them.
        userItem = null;
        company = null;

        boolean isApp2App = getIntent().getBooleanExtra("isApp2App", false);
        AppLog.debug("CashReceiptPaymentActivity", "=====================================");
        checkConnected(CashReceiptPaymentActivity.this);

        company = AppIdProvider.getCompany(CashReceiptPaymentActivity.this);
        userItem = AppIdProvider.getUserItem(CashReceiptPaymentActivity.this);

        readerConfig = new ReaderConfig(this);
        paymentProcessor = new PaymentProcessor(paymentCallback, this);

        welbeniaSpec = new WelbeniaSpec(this);
        welbeniaSpec.Init();

        TextView name = (TextView) findViewById(R.id.custom_actionbar_title);
        // The action bar title falls back to an empty string when no company is found.
        name.setText(company != null ? company.getBizName() : "");

        // 화면 초기화와 가맹점 정보 불러오기 수행
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Clears transaction state and closes the Realm instance opened in loadCompanyInfo.
        super.onDestroy();
        Logger2.log("onDestroy");
        if (posPacket != null) {
            posPacket.reset();
        }
        if (welbeniaSpec != null) {
            welbeniaSpec.Init();
        }
        if (realm != null) {
            realm.close();
        }
        AppLog.debug("CashReceiptPaymentActivity", "=====================================");
    }

    @Override
    protected void onPause() {
        // Only logs the pause; no transaction state is released here.
        Logger2.tag("devtag").log("onPause");
        super.onPause();
    }
}
