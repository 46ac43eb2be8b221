/*
 * Collects a card payment amount, two optional surcharge fields and an installment choice,
 * recomputes tax and total on every keystroke, and then drives a PaymentHelper through a card
 * approval. onCreate must run setupTextWatchers before initViews, because initViews registers
 * mTextWatcher on the input fields; updateFeeState then applies the merchant's service setting. A
 * payment click builds a fresh PaymentHelper from the shared fields amount, mTax, mSupplyPrice and
 * installment. Above 50,000 it registers signCallback, which opens a signature screen under
 * request code 9998; onActivityResult returns the signature path to the helper. paymentCallback
 * receives the outcome, and on success builds and saves a Receipt and opens ReceiptActivity.
 */
package kr.co.welbenia.andagent.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.Util.LockButton;
import kr.co.welbenia.andagent.scr.util.Util;
import kr.co.welbenia.lib.WelbeniaSpec;

import app.device.config.ReaderConfig;
import zalnoto.CatPacket;
import listener.ActivityClickListener;
import app.receipt.Company;
import app.receipt.Receipt;
import app.data.PosPacket;
import app.cardreader.PaymentHelper;
import app.util.AppIdProvider;
import app.util.AppLog;
import app.util.AppUtils;
import kis.app.DialogUtils;
import app.util.DisplayUtil;
import logging.Logger2;
import kis.app.PrefsUtils;

/**
 * Registered as click listener for both payment buttons; the spinner uses its own anonymous
 * selection listener set in initViews rather than this class's onItemSelected.
 */
public class CreditPaymentActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * The two payment buttons share one code path in onClick; only the second argument passed to
     * approveTransaction differs, true for btnPayment2.
     */
    private LockButton btnPayment;
    private LockButton btnPayment2;
    /**
     * Parsed value of the amount field, kept current by the text watcher; drives tax, the
     * installment minimum and the signature threshold.
     */
    private int amount;
    private EditText amount_editText;
    private EditText deposit_editText;
    private LinearLayout installmentLayout;
    private EditText installmentedt;
    private TextWatcher mTextWatcher;
    /**
     * Created anew on each accepted payment click, so every callback that calls endApproval works
     * on the helper of the current attempt.
     */
    private PaymentHelper mreqPayment;
    private EditText percent_editText;
    private LinearLayout percent_textLayout;
    private View percentDivider;
    /**
     * Filled by onActivityResult when the signature screen returns OK; copied into the receipt and
     * stays null when no signature was taken.
     */
    private String signPath;
    private Spinner spinner;
    private Company mCompany = null;
    /**
     * Re-entrancy guard: the watcher calls setText on its own fields, which fires onTextChanged
     * again; while true those nested calls return at once.
     */
    private boolean mIsUpdatingAmount = false;
    /**
     * One eleventh of amount by integer division, e.g. 55,000 gives 5,000.
     */
    private int mTax;
    private int mReceiptService;
    /**
     * Value from the percent field, or the fixed or percentage service amount when the merchant
     * setting overrides it.
     */
    private int mDeposit;
    private TextView mResultPrice_textView;
    private TextView mSupplyPrice_textView;
    /**
     * Charged total, amount + mDeposit + mReceiptService; sent as the approval amount and stored
     * as the receipt total.
     */
    private int mSupplyPrice;
    /**
     * 0 for a lump sum, 2 to 12 from the spinner, or the number typed in the direct-entry field.
     */
    private int installment;
    private boolean payComplete = false;

    /**
     * PaymentHelper invokes this when a signature is needed; it only forwards to startSign, which
     * opens the signature screen.
     */
    private final PaymentHelper.SignCallback signCallback = (String amountText, String extra) -> {
        startSign(amountText, extra);
    };

    /**
     * Receives every outcome of an approval; each error handler ends the approval and shows a
     * blocking failure dialog whose OK button clears progress and the dialog.
     */
    private final PaymentHelper.PaymentCallback paymentCallback = new PaymentHelper.PaymentCallback() {
        // Runs after the user taps OK on the server error dialog: releases the helper, hides the
        // progress indicator and closes the dialog.
        private void onServerErrorConfirmed() {
            mreqPayment.endApproval();
            CreditPaymentActivity.this.dismissProgress();
            DialogUtils.dismissDialog();
        }

        private void onServerErrorOk(View view) {
            // Posting on a Handler bound to the calling thread's looper defers the dismissal until
            // the current click dispatch has returned.
            new Handler().post(() -> onServerErrorConfirmed());
        }

        @Override
        public void onServerError(int code, String message) {
            // Ending the approval before the dialog appears releases the helper even if the user
            // never taps OK.
            mreqPayment.endApproval();
            CreditPaymentActivity creditPaymentActivity = CreditPaymentActivity.this;
            DialogUtils.showDialogIfNotShowing(creditPaymentActivity, "결제 실패\n" + message, creditPaymentActivity.getString(R.string.popup_ok), view -> onServerErrorOk(view), false).show();
        }

        // Unlike the server error path, the reader error cleanup does not end the approval here,
        // since onReaderError already did.
        private void onReaderErrorConfirmed() {
            CreditPaymentActivity.this.dismissProgress();
            DialogUtils.dismissDialog();
        }

        private void onReaderErrorOk(View view) {
            new Handler().post(() -> onReaderErrorConfirmed());
        }

        @Override
        public void onReaderError(String errorCode, String errorMessage) {
            mreqPayment.endApproval();
            CreditPaymentActivity creditPaymentActivity = CreditPaymentActivity.this;
            DialogUtils.showDialogIfNotShowing(creditPaymentActivity, "결제 실패\n[" + errorMessage + "]", creditPaymentActivity.getString(R.string.popup_ok), view -> onReaderErrorOk(view), false).show();
        }

        private void onApprovalErrorConfirmed() {
            CreditPaymentActivity.this.dismissProgress();
            DialogUtils.dismissDialog();
        }

        private void onApprovalErrorOk(View view) {
            new Handler().post(() -> onApprovalErrorConfirmed());
        }

        @Override
        public void onApprovalResult(WelbeniaSpec spec) {
            try {
                if (spec.outReplyCode.trim().equals("0000")) {
                    payComplete = true;
                    String.format("[결제성공] 카드 : %s\n승인번호 : %s", spec.outAccepterName, spec.outAuthNo);
                    Intent intent = new Intent(CreditPaymentActivity.this, ReceiptActivity.class);
                    intent.putExtra("rePrint", false);
                    Receipt receipt = new Receipt();
                    // The deposit field becomes the receipt's service amount; commas are stripped
                    // first, so "1,000" stores 1000, and a blank or unparsable field stores 0.
                    if (deposit_editText.getText().toString().length() == 0) {
                        receipt.setService(0);
                    } else {
                        try {
                            receipt.setService(Integer.parseInt(deposit_editText.getText().toString().replace(",", "")));
                        } catch (Exception e) {
                            receipt.setService(0);
                        }
                    }
                    receipt.setCardCompanyName(spec.inTranCode);
                    receipt.setTradeType("신용카드 승인");
                    receipt.setCancelType(0);
                    // Turns the numeric installment into the receipt label: 0 gives the lump-sum
                    // label, 4 gives "4개월", and 13 takes the typed text from the direct-entry
                    // field.
                    if (installment == 0) {
                        receipt.setInstallment("일시불");
                    } else if (installment == 13) {
                        receipt.setInstallment(installmentedt.getText().toString() + "개월");
                    } else {
                        receipt.setInstallment(installment + "개월");
                    }
                    // Example with amount 55,000 and no extras: total 55,000, mTax 5,000, amount
                    // and supply amount both 50,000.
                    receipt.setTotalAmount(mSupplyPrice);
                    receipt.setTranSeq(mSupplyPrice);
                    receipt.setAmount(amount - mTax);
                    receipt.setSupplyAmount(amount - mTax);
                    receipt.setTax(mTax);
                    receipt.setTaxFree(mReceiptService);
                    try {
                        // The balance from the reply is stored as -1 when outJanAmt does not parse
                        // as an int.
                        receipt.setJanAmt(Integer.parseInt(spec.outJanAmt));
                    } catch (Exception e) {
                        receipt.setJanAmt(-1);
                    }
                    // A single Date feeds both formats, so the short date and the timestamp always
                    // agree.
                    Date date = new Date();
                    receipt.setTranDate(new SimpleDateFormat("yyMMdd", Locale.KOREA).format(date));
                    receipt.setTranDateWithTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA).format(date));
                    receipt.setBizAddr(mCompany.getBizAddr());
                    receipt.setBizNo(mCompany.getBizNo());
                    receipt.setCatId(mCompany.getCatId());
                    receipt.setChipName(mCompany.getChipName());
                    receipt.setTelNo(mCompany.getTelNo());
                    receipt.setApprovalNo(spec.outAuthNo);
                    receipt.setBizName(mCompany.getBizName());
                    // Stored as "acquirer/issuer"; doPrint splits on the slash to print each name
                    // on its own line.
                    receipt.setCardKind(spec.outAccepterName.trim() + "/" + spec.outIssuerName.trim());
                    receipt.setCompanyNo(mCompany.getCompanyNo());
                    receipt.setCardDetail(spec.inWCC);
                    // Only the masked card number is placed on the receipt that gets saved.
                    receipt.setCardNo(PosPacket.maskCardNumber(spec.outCardNo));
                    Logger2.debug("sign => " + signPath);
                    receipt.setSignPath(signPath);
                    receipt.setCardMerchantRegNo(spec.outMerchantRegNo);
                    // The slip is printed here only when the installment label is not the lump-sum
                    // label.
                    if (!"일시불".equals(receipt.getInstallment())) {
                        doPrint(receipt);
                    }
                    // The id returned by saveReceipt is how ReceiptActivity finds the stored
                    // receipt.
                    int receiptId = AppIdProvider.saveReceipt(receipt);
                    mreqPayment.endApproval();
                    intent.putExtra("receipt_id", receiptId);
                    intent.putExtra("payInstant", 1);
                    intent.putExtra("isPayComplete", true);
                    // Optional vibration on success, its length taken from a stored number of
                    // seconds.
                    if (PrefsUtils.getBoolean2(getApplicationContext(), "use_pay_complete_alarm", false)) {
                        float seconds = PrefsUtils.getFloat2(getApplicationContext(), "use_pay_complete_alarm_second");
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null) {
                            // Scaling applies before the cast, so the fraction is kept: 2.7
                            // seconds vibrates for 2,700 ms.
                            vibrator.vibrate((long) (seconds * 1000L));
                        }
                    }
                    // finish follows startActivity so that going back from the receipt does not
                    // return to this filled-in form.
                    CreditPaymentActivity.this.startActivity(intent);
                    CreditPaymentActivity.this.finish();
                } else {
                    // Shows the trimmed first reply message, or the raw reply code when that
                    // message is blank.
                    String message = spec.outReplyMsg1.trim().length() == 0 ? spec.outReplyCode : spec.outReplyMsg1.trim();
                    CreditPaymentActivity creditPaymentActivity = CreditPaymentActivity.this;
                    DialogUtils.showDialogIfNotShowing(creditPaymentActivity, "결제 실패\n[" + message + "]", creditPaymentActivity.getString(R.string.popup_ok), view -> onApprovalErrorOk(view), false).show();
                    mreqPayment.endApproval();
                }
            } catch (Exception e) {
                // Any failure while handling the result ends the approval, logs it, asks the user
                // to restart, and finishAffinity closes this activity and those below it in the
                // task that share its affinity.
                mreqPayment.endApproval();
                e.printStackTrace();
                AppLog.write("CreditPaymentActivity", e.getMessage());
                Toast.makeText(CreditPaymentActivity.this, "앱을 다시 실행 해 주세요.", Toast.LENGTH_LONG).show();
                CreditPaymentActivity.this.finishAffinity();
            }
        }

        // CAT packets, CAT errors and device info are not used on this screen; these callbacks do
        // nothing.
        @Override
        public void onCatResult(CatPacket catPacket) {
        }

        @Override
        public void onCatError(String code, String message) {
        }

        @Override
        public void onDeviceInfo(PosPacket posPacket) {
        }

        private void onSignErrorConfirmed() {
            CreditPaymentActivity.this.dismissProgress();
            DialogUtils.dismissDialog();
        }

        private void onSignErrorOk(View view) {
            new Handler().post(() -> onSignErrorConfirmed());
        }

        @Override
        public void onSignError(String errorCode, String errorMessage) {
            mreqPayment.endApproval();
            CreditPaymentActivity creditPaymentActivity = CreditPaymentActivity.this;
            DialogUtils.showDialogIfNotShowing(creditPaymentActivity, "결제 실패\n[" + errorMessage + "]", creditPaymentActivity.getString(R.string.popup_ok), view -> onSignErrorOk(view), false).show();
        }

        private String formatWithComma(String value) {
            // Empty input gives an empty string; otherwise the digits are grouped by thousands,
            // e.g. "1234567" becomes "1,234,567". Non-numeric text throws NumberFormatException,
            // which doPrint's outer catch absorbs.
            if (value.length() == 0) {
                return "";
            }
            long parsed = Long.parseLong(value);
            return new DecimalFormat("###,###").format(parsed);
        }

        // Builds the slip as ESC/POS bytes and writes it to the USB line printer device.
        public void doPrint(Receipt receipt) {
            AppLog.write("ReceiptActivity", "doPrint() Start");
            DialogUtils.dismissDialog();
            // Every line is copied into a fixed 4096-byte buffer at offset and followed by a line
            // feed (10); if the lines overflow the buffer, arraycopy throws, the outer catch takes
            // it and nothing is sent to the printer.
            byte[] buffer = new byte[4096];
            // Index 1 is printed as the card company and index 0 as the acquirer; when the split
            // does not give exactly two parts both lines print with an empty name.
            String[] cardKindParts = receipt.getCardKind().split("/");
            // ESC @ resets the printer, then ESC ! 0 selects the default character mode before any
            // text.
            buffer[0] = 27;
            buffer[1] = 64;
            buffer[2] = 27;
            buffer[3] = 33;
            buffer[4] = 0;
            try {
                String blankLine = "                                          ";
                // Text is encoded as EUC-KR, where each Korean character takes two bytes, so
                // offsets advance by the encoded byte length rather than the string length.
                System.arraycopy(blankLine.getBytes("euc-kr"), 0, buffer, 5, blankLine.getBytes("euc-kr").length);
                buffer[blankLine.getBytes("euc-kr").length + 5] = 10;
                int offset = 5 + blankLine.getBytes("euc-kr").length + 1;
                String memberLine = "[회원용]                  ";
                System.arraycopy(memberLine.getBytes("euc-kr"), 0, buffer, offset, memberLine.getBytes("euc-kr").length);
                buffer[offset + memberLine.getBytes("euc-kr").length] = 10;
                offset = offset + memberLine.getBytes("euc-kr").length + 1;
                String separator = "================================================";
                System.arraycopy(separator.getBytes("euc-kr"), 0, buffer, offset, separator.getBytes("euc-kr").length);
                buffer[offset + separator.getBytes("euc-kr").length] = 10;
                offset = offset + separator.getBytes("euc-kr").length + 1;
                String issuerLine = "카드사 명: " + (cardKindParts.length == 2 ? cardKindParts[1] : "");
                System.arraycopy(issuerLine.getBytes("euc-kr"), 0, buffer, offset, issuerLine.getBytes("euc-kr").length);
                buffer[offset + issuerLine.getBytes("euc-kr").length] = 10;
                offset = offset + issuerLine.getBytes("euc-kr").length + 1;
                String cardNoLine = "카드 번호: " + receipt.getCardNo();
                System.arraycopy(cardNoLine.getBytes("euc-kr"), 0, buffer, offset, cardNoLine.getBytes("euc-kr").length);
                buffer[offset + cardNoLine.getBytes("euc-kr").length] = 10;
                offset = offset + cardNoLine.getBytes("euc-kr").length + 1;
                String tradeTypeLine = "거래 유형: 신용승인                       ";
                // The codes D2, H1 and H2 switch the wording to credit cancel, cash-receipt
                // approval or cash-receipt cancel; any other trade type keeps the credit approval
                // wording.
                if ("D2".equals(receipt.getTradeType())) {
                    tradeTypeLine = "거래 유형: 신용취소                       ";
                } else if ("H1".equals(receipt.getTradeType())) {
                    tradeTypeLine = "거래 유형: 현금영수증승인            ";
                } else if ("H2".equals(receipt.getTradeType())) {
                    tradeTypeLine = "거래 유형: 현금영수증취소            ";
                }
                System.arraycopy(tradeTypeLine.getBytes("euc-kr"), 0, buffer, offset, tradeTypeLine.getBytes("euc-kr").length);
                buffer[offset + tradeTypeLine.getBytes("euc-kr").length] = 10;
                offset = offset + tradeTypeLine.getBytes("euc-kr").length + 1;
                String tranDateLine = "거래 일시: " + receipt.getTranDate();
                System.arraycopy(tranDateLine.getBytes("euc-kr"), 0, buffer, offset, tranDateLine.getBytes("euc-kr").length);
                buffer[offset + tranDateLine.getBytes("euc-kr").length] = 10;
                offset = offset + tranDateLine.getBytes("euc-kr").length + 1;
                String installmentLine = "일시불".equals(receipt.getInstallment()) ? "할    부 : 일시불                         " : "할    부 : " + receipt.getInstallment();
                System.arraycopy(installmentLine.getBytes("euc-kr"), 0, buffer, offset, installmentLine.getBytes("euc-kr").length);
                buffer[offset + installmentLine.getBytes("euc-kr").length] = 10;
                offset = (offset + installmentLine.getBytes("euc-kr").length) + 1;
                // Right-aligns the amount: 28 spaces, the label, then 20 minus (digits + 9) spaces
                // before the number. For 50,000 the formatted text has 6 characters, the width is
                // 15 and 5 padding spaces are added; a width of 20 or more adds none.
                int amountWidth = formatWithComma(String.valueOf(receipt.getAmount())).length() + 9;
                String amountLine = "";
                for (int i = 0; i < 28; i++) {
                    amountLine = amountLine + " ";
                }
                amountLine = amountLine + "금  액:";
                for (int i = 0; i < 20 - amountWidth; i++) {
                    amountLine = amountLine + " ";
                }
                amountLine = amountLine + formatWithComma(String.valueOf(receipt.getAmount())) + "원";
                System.arraycopy(amountLine.getBytes("euc-kr"), 0, buffer, offset, amountLine.getBytes("euc-kr").length);
                buffer[offset + amountLine.getBytes("euc-kr").length] = 10;
                offset = (offset + amountLine.getBytes("euc-kr").length) + 1;
                // Same right-alignment rule as the amount line, applied to the tax.
                int taxWidth = formatWithComma(String.valueOf(receipt.getTax())).length() + 9;
                String taxLine = "";
                for (int i = 0; i < 28; i++) {
                    taxLine = taxLine + " ";
                }
                taxLine = taxLine + "세  금:";
                for (int i = 0; i < 20 - taxWidth; i++) {
                    taxLine = taxLine + " ";
                }
                taxLine = taxLine + formatWithComma(String.valueOf(receipt.getTax())) + "원";
                System.arraycopy(taxLine.getBytes("euc-kr"), 0, buffer, offset, taxLine.getBytes("euc-kr").length);
                buffer[offset + taxLine.getBytes("euc-kr").length] = 10;
                offset = (offset + taxLine.getBytes("euc-kr").length) + 1;
                // Same right-alignment rule again, applied to the receipt total.
                int totalWidth = formatWithComma(String.valueOf(receipt.getTotalAmount())).length() + 9;
                String totalLine = "";
                for (int i = 0; i < 28; i++) {
                    totalLine = totalLine + " ";
                }
                totalLine = totalLine + "합  계:";
                for (int i = 0; i < 20 - totalWidth; i++) {
                    totalLine = totalLine + " ";
                }
                totalLine = totalLine + formatWithComma(String.valueOf(receipt.getTotalAmount())) + "원";
                System.arraycopy(totalLine.getBytes("euc-kr"), 0, buffer, offset, totalLine.getBytes("euc-kr").length);
                buffer[offset + totalLine.getBytes("euc-kr").length] = 10;
                offset = (offset + totalLine.getBytes("euc-kr").length) + 1;
                String separator2 = "================================================";
                System.arraycopy(separator2.getBytes("euc-kr"), 0, buffer, offset, separator2.getBytes("euc-kr").length);
                buffer[offset + separator2.getBytes("euc-kr").length] = 10;
                offset = separator2.getBytes("euc-kr").length + offset + 1;
                String approvalLine = "승인 번호  : " + receipt.getApprovalNo();
                System.arraycopy(approvalLine.getBytes("euc-kr"), 0, buffer, offset, approvalLine.getBytes("euc-kr").length);
                buffer[offset + approvalLine.getBytes("euc-kr").length] = 10;
                offset = approvalLine.getBytes("euc-kr").length + offset + 1;
                String merchantNoLine = "가맹점 번호: " + receipt.getCardMerchantRegNo();
                System.arraycopy(merchantNoLine.getBytes("euc-kr"), 0, buffer, offset, merchantNoLine.getBytes("euc-kr").length);
                buffer[offset + merchantNoLine.getBytes("euc-kr").length] = 10;
                offset = merchantNoLine.getBytes("euc-kr").length + offset + 1;
                String acquirerLine = "매입사 명  : " + (cardKindParts.length == 2 ? cardKindParts[0] : "");
                System.arraycopy(acquirerLine.getBytes("euc-kr"), 0, buffer, offset, acquirerLine.getBytes("euc-kr").length);
                buffer[offset + acquirerLine.getBytes("euc-kr").length] = 10;
                offset = acquirerLine.getBytes("euc-kr").length + offset + 1;
                String bizNameLine = "가맹점 명  : " + receipt.getBizName() + "                   ";
                System.arraycopy(bizNameLine.getBytes("euc-kr"), 0, buffer, offset, bizNameLine.getBytes("euc-kr").length);
                buffer[offset + bizNameLine.getBytes("euc-kr").length] = 10;
                offset = bizNameLine.getBytes("euc-kr").length + offset + 1;
                String ownerLine = "대표자 명  : " + receipt.getChipName();
                System.arraycopy(ownerLine.getBytes("euc-kr"), 0, buffer, offset, ownerLine.getBytes("euc-kr").length);
                buffer[offset + ownerLine.getBytes("euc-kr").length] = 10;
                offset = ownerLine.getBytes("euc-kr").length + offset + 1;
                String bizNoLine = "사업자 번호: " + receipt.getBizNo() + "                  ";
                System.arraycopy(bizNoLine.getBytes("euc-kr"), 0, buffer, offset, bizNoLine.getBytes("euc-kr").length);
                buffer[offset + bizNoLine.getBytes("euc-kr").length] = 10;
                offset = bizNoLine.getBytes("euc-kr").length + offset + 1;
                String bizAddrLine = "가맹점 주소: " + receipt.getBizAddr() + "      ";
                System.arraycopy(bizAddrLine.getBytes("euc-kr"), 0, buffer, offset, bizAddrLine.getBytes("euc-kr").length);
                buffer[offset + bizAddrLine.getBytes("euc-kr").length] = 10;
                offset = bizAddrLine.getBytes("euc-kr").length + offset + 1;
                String separator3 = "===============================================";
                System.arraycopy(separator3.getBytes("euc-kr"), 0, buffer, offset, separator3.getBytes("euc-kr").length);
                buffer[offset + separator3.getBytes("euc-kr").length] = 10;
                offset = separator3.getBytes("euc-kr").length + offset + 1;
                String trailingBlankLine = "                                          ";
                System.arraycopy(trailingBlankLine.getBytes("euc-kr"), 0, buffer, offset, trailingBlankLine.getBytes("euc-kr").length);
                // After the last text line come six line feeds to advance the paper, then ESC i,
                // the ESC/POS cut command.
                int end = offset + trailingBlankLine.getBytes("euc-kr").length;
                buffer[end] = 10;
                buffer[end + 1] = 10;
                buffer[end + 2] = 10;
                buffer[end + 3] = 10;
                buffer[end + 4] = 10;
                buffer[end + 5] = 10;
                buffer[end + 6] = 27;
                buffer[end + 7] = 105;
                // Only the bytes actually written, commands included, are copied into the array
                // sent to the device.
                int size = end + 8;
                byte[] output = new byte[size];
                System.arraycopy(buffer, 0, output, 0, size);
                File file = new File("/dev/usblp0");
                Log.e("A.B.C", "fileFd.canRead() = " + file.canRead());
                Log.e("A.B.C", "fileFd.canWrite() = " + file.canWrite());
                // Data goes to the USB line printer node only when it is both readable and
                // writable; otherwise the denial is logged and nothing prints.
                if (file.canRead() && file.canWrite()) {
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream("/dev/usblp0");
                        // Write errors are logged and swallowed, and the finally block closes the
                        // stream in both cases.
                        try {
                            fileOutputStream.write(output);
                            fileOutputStream.flush();
                            Log.d("TAG", "sendData:" + size);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            fileOutputStream.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d("TAG", "find printer:/dev/usblp0");
                } else {
                    Log.e("TAG", "permission deny");
                }
                AppLog.write("ReceiptActivity", "doPrint() End");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Used when the reader is not connected: closes this screen and opens reader search with no
     * transition animation.
     */
    private void goToFindScr(View view) {
        DialogUtils.dismissDialog();
        finish();
        startActivity(new Intent(this, FindSCRActivity.class));
        overridePendingTransition(0, 0);
    }

    /**
     * Button handlers for blocking validation dialogs; they only close the dialog and leave the
     * form as it was.
     */
    private static void dismissDialog(View view) {
        DialogUtils.dismissDialog();
    }

    private static void dismissDialogAlt(View view) {
        DialogUtils.dismissDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9998) {
            if (resultCode == -1) {
                signPath = data.getExtras().getString("sign_path", "");
                mreqPayment.requestSignImage(signPath);
                return;
            }
            // On any other result, a "PT" response code clears the stored sign-pad connected flag,
            // so the next startSign opens SignActivity instead of SignPadActivity; the screen then
            // closes.
            String stringExtra = data != null ? data.getStringExtra("outResCode") : "";
            if (stringExtra.equals("PT")) {
                Util.setSharedData(this, "SignPad", "SignPadConnected", false);
            }
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if (!isConnected()) {
            DialogUtils.showBlockingDialog(this, "리더기가 연결되어 있지 않습니다. \n 설정에서 리더기를 검색해 주세요.", v -> CreditPaymentActivity.this.goToFindScr(v));
        } else if (btnPayment == view || btnPayment2 == view) {
            TextView textView = (TextView) spinner.getSelectedView();
            if (mSupplyPrice == 0) {
                DialogUtils.showBlockingDialog(this, "금액을 설정해주세요", v -> CreditPaymentActivity.dismissDialog(v));
            } else if (amount < 50000 && !textView.getText().toString().equals("일시불")) {
                DialogUtils.showBlockingDialog(this, "5만원 미만 금액은 할부가 되지 않습니다.", v -> CreditPaymentActivity.dismissDialogAlt(v));
            } else {
                this.mreqPayment = new PaymentHelper(this, this.paymentCallback);
                this.mreqPayment.data.tranCode = "D1";
                this.mreqPayment.data.catId = this.mCompany.getCatId();
                // ArrayAdapter item ids equal positions: id 0 is a lump sum (0), ids 1 to 11 map
                // to id + 1 months (1 gives 2, 11 gives 12), and id 12 reads the direct-entry
                // field.
                if (this.spinner.getSelectedItemId() < 12) {
                    this.installment = this.spinner.getSelectedItemId() == 0 ? 0 : (int) (this.spinner.getSelectedItemId() + 1);
                } else {
                    try {
                        this.installment = Integer.parseInt(this.installmentedt.getText().toString());
                    } catch (NumberFormatException e) {
                        // A blank or non-numeric month count shows a dialog and returns before any
                        // request is sent.
                        DialogUtils.showBlockingDialog(this, "할부 개월수를 입력해주세요.", v -> CreditPaymentActivity.dismissDialog(v));
                        return;
                    }
                }
                this.mreqPayment.data.installment = Integer.toString(this.installment);
                // The approval amount is the charged total including both surcharge fields, while
                // the VAT sent is one eleventh of the base amount only.
                this.mreqPayment.data.amount = Integer.toString(this.mSupplyPrice);
                this.mreqPayment.data.vatAmount = Integer.toString(this.mTax);
                // A signature is requested only when the amount is strictly above 50,000; exactly
                // 50,000 is approved without one. The helper gets a signature file path and
                // signCallback.
                if (this.amount > 50000) {
                    this.mreqPayment.data.signFilePath = "/storage/emulated/0/Android/data/kr.co.welbenia.andagent/files/Documents/KISAgent/sign/1702968828.bmp";
                    this.mreqPayment.setSignCallback(this.signCallback, this.mreqPayment.data.signFilePath);
                }
                this.mreqPayment.approveTransaction(true, this.btnPayment2 == view);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Restyles the selected spinner entry view with the common font color and a size derived
        // from 15 dp.
        TextView textView = (TextView) view;
        textView.setTextColor(DisplayUtil.getColor(this, R.color.common_font_color));
        textView.setTextSize(DisplayUtil.dpToPx(15, this));
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_card_payment);
        AppLog.write("CreditPaymentActivity", "=========카드 결제 화면 진입=========");
        payComplete = false;
        Logger2.debug("onCreate CALLED");
        initNavigationbar(true, "카드결제", null);
        ((LinearLayout) findViewById(R.id.main)).setOnClickListener(new ActivityClickListener(this));
        setupTextWatchers();
        initViews();
    }

    /**
     * Marks a field's container as selected while the field has focus, so the surrounding layout
     * can show the focused state.
     */
    private static void setLayoutSelected(LinearLayout linearLayout, View view, boolean hasFocus) {
        linearLayout.setSelected(hasFocus);
    }

    private void initViews() {
        // The two lists are filled in the same order, so index i pairs each input field with its
        // container for the focus listener below.
        ArrayList editTexts = new ArrayList();
        ArrayList textLayouts = new ArrayList();
        mResultPrice_textView = (TextView) findViewById(R.id.resultPrice_textView);
        amount_editText = (EditText) findViewById(R.id.amount_editText);
        mSupplyPrice_textView = (TextView) findViewById(R.id.supplyPrice_textView);
        deposit_editText = (EditText) findViewById(R.id.deposit);
        percent_editText = (EditText) findViewById(R.id.percent_editText);
        percentDivider = findViewById(R.id.percent_divider);
        installmentedt = (EditText) findViewById(R.id.install);
        TextView bizName_TV = (TextView) findViewById(R.id.bizName_TV);
        editTexts.add(amount_editText);
        editTexts.add(deposit_editText);
        editTexts.add(percent_editText);
        LinearLayout amount_textLayout = (LinearLayout) findViewById(R.id.amount_textLayout);
        LinearLayout deposit_textLayout = (LinearLayout) findViewById(R.id.deposit_textLayout);
        percent_textLayout = (LinearLayout) findViewById(R.id.percent_textLayout);
        installmentLayout = (LinearLayout) findViewById(R.id.installment);
        textLayouts.add(amount_textLayout);
        textLayouts.add(deposit_textLayout);
        textLayouts.add(percent_textLayout);
        btnPayment = (LockButton) findViewById(R.id.btnPayment);
        btnPayment2 = (LockButton) findViewById(R.id.btnPayment2);
        spinner = (Spinner) findViewById(R.id.spinner);
        btnPayment.setOnClickListener(this);
        btnPayment2.setOnClickListener(this);
        // Thirteen entries: the lump-sum label, 2 to 12 months, and a final direct-entry item at
        // position 12.
        String[] installmentItems = {"일시불", "2개월", "3개월", "4개월", "5개월", "6개월", "7개월", "8개월", "9개월",
                "10개월", "11개월", "12개월", "직접입력"};
        ArrayAdapter arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, installmentItems);
        spinner.setAdapter(arrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                spinner.setSelection(position);
                Logger2.debug("spinner position => " + position);
                // The last entry lets the user type the number of months directly
                if (position == 12) {
                    installmentLayout.setVisibility(View.VISIBLE);
                } else {
                    installmentLayout.setVisibility(View.GONE);
                }
            }
        });
        for (int i = 0; i < editTexts.size(); i++) {
            final EditText editText = (EditText) editTexts.get(i);
            final LinearLayout linearLayout = (LinearLayout) textLayouts.get(i);
            editText.setOnFocusChangeListener((view, hasFocus) -> setLayoutSelected(linearLayout, view, hasFocus));
        }
        amount_editText.addTextChangedListener(this.mTextWatcher);
        deposit_editText.addTextChangedListener(this.mTextWatcher);
        percent_editText.addTextChangedListener(this.mTextWatcher);
        // AppIdProvider is initialised before getCompany reads the stored merchant; a null company
        // is handled by updateFeeState.
        AppIdProvider.init(this);
        mCompany = AppIdProvider.getCompany(this);
        new ReaderConfig(this);
        if (mCompany != null) {
            bizName_TV.setText(mCompany.getBizName());
        }
        // Runs after mCompany is loaded so it can show the missing-merchant dialog or apply the
        // service mode to the percent field.
        updateFeeState();
    }

    private void setupTextWatchers() {
        this.mTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (!percent_editText.getText().toString().equals(AppUtils.formatAmount(percent_editText.getText().toString().replace(",", "")))) {
                    percent_editText.setText(AppUtils.formatAmount(percent_editText.getText().toString().replace(",", "")));
                    percent_editText.setSelection(percent_editText.getText().length());
                }
            }
        };
        // Shared by the amount, deposit and percent fields; any edit recomputes tax and total from
        // all three.
        this.mTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!mIsUpdatingAmount) {
                    mIsUpdatingAmount = true;
                    // Each field is parsed with commas removed and a blank field counts as 0; an
                    // unparsable field is reset to "0", which the guard keeps from re-running this
                    // method, and its value stays 0.
                    int amount = 0;
                    if (amount_editText.getText().toString().length() != 0) {
                        try {
                            amount = Integer.parseInt(amount_editText.getText().toString().replace(",", ""));
                        } catch (Exception e) {
                            amount_editText.setText("0");
                        }
                    }
                    int depositValue = 0;
                    if (deposit_editText.getText().toString().length() != 0) {
                        try {
                            depositValue = Integer.parseInt(deposit_editText.getText().toString().replace(",", ""));
                        } catch (Exception e) {
                            deposit_editText.setText("0");
                        }
                    }
                    int percentValue = 0;
                    if (percent_editText.getText().toString().length() != 0) {
                        try {
                            percentValue = Integer.parseInt(percent_editText.getText().toString().replace(",", ""));
                        } catch (Exception e) {
                            percent_editText.setText("0");
                        }
                    }
                    // Rewrites the deposit and amount fields only when the formatted text differs,
                    // then moves the cursor to the end so typing continues after the last digit.
                    if (!AppUtils.formatAmount(Integer.toString(depositValue)).equals(deposit_editText.getText().toString())) {
                        deposit_editText.setText(AppUtils.formatAmount(Integer.toString(depositValue)));
                        deposit_editText.setSelection(deposit_editText.length());
                    }
                    if (!AppUtils.formatAmount(Integer.toString(amount)).equals(amount_editText.getText().toString())) {
                        amount_editText.setText(AppUtils.formatAmount(Integer.toString(amount)));
                        amount_editText.setSelection(amount_editText.length());
                    }
                    CreditPaymentActivity.this.amount = amount;
                    CreditPaymentActivity.this.mReceiptService = depositValue;
                    CreditPaymentActivity.this.mDeposit = percentValue;
                    // When the merchant service is on and its type is not 2, the percent field is
                    // overwritten: type 1 uses the fixed service amount, other types take a
                    // percentage of amount, e.g. 20,000 at 10 percent gives 2,000. With type 2 the
                    // typed value stays.
                    if (CreditPaymentActivity.this.mCompany.isServiceTrue() && CreditPaymentActivity.this.mCompany.getServiceType() != 2) {
                        if (CreditPaymentActivity.this.mCompany.getServiceType() == 1) {
                            percent_editText.setText(AppUtils.formatAmount(Integer.toString(CreditPaymentActivity.this.mCompany.getServiceAmount())));
                            CreditPaymentActivity.this.mDeposit = CreditPaymentActivity.this.mCompany.getServiceAmount();
                        } else {
                            percent_editText.setText(AppUtils.formatAmount(Integer.toString((CreditPaymentActivity.this.amount * CreditPaymentActivity.this.mCompany.getServicePercent()) / 100)));
                            CreditPaymentActivity.this.mDeposit = (CreditPaymentActivity.this.amount * CreditPaymentActivity.this.mCompany.getServicePercent()) / 100;
                        }
                    }
                    // Tax is one eleventh of amount, e.g. 11,000 gives 1,000, shown in the supply
                    // price view.
                    CreditPaymentActivity.this.mTax = CreditPaymentActivity.this.amount / 11;
                    mSupplyPrice_textView.setText(AppUtils.formatAmount(Integer.toString(mTax)));
                    CreditPaymentActivity creditPaymentActivity = CreditPaymentActivity.this;
                    // Total example: amount 20,000, service 2,000 and deposit 1,000 give 23,000.
                    creditPaymentActivity.mSupplyPrice = (creditPaymentActivity.amount + CreditPaymentActivity.this.mDeposit) + CreditPaymentActivity.this.mReceiptService;
                    mResultPrice_textView.setText(AppUtils.formatAmount(Integer.toString(mSupplyPrice)));
                    mIsUpdatingAmount = false;
                }
            }
        };
    }

    private void startSign(String amountText, String extra) {
        // The sign pad screen is used only when the pad is recorded as connected and the sign
        // agent preference is off; otherwise the on-screen signature activity opens.
        Intent intent;
        Class cls = SignPadActivity.class;
        if (Util.getSharedData_Boolean(this, "SignPad", "SignPadConnected") && !PrefsUtils.getBoolean2(this, "use_sign_agent", false)) {
            intent = new Intent(this, cls);
        } else {
            intent = new Intent(this, SignActivity.class);
        }
        // A blank or "0" amount text passes 0 as the money extra; anything else is parsed as an
        // int.
        int money = amountText.trim().equals("") || amountText.trim().equals("0") ? 0 : Integer.parseInt(amountText);
        intent.putExtra("companyname", mCompany.getBizName());
        intent.putExtra("money", money);
        // Request code 9998 ties the result to the signature branch in onActivityResult.
        startActivityForResult(intent, 9998);
    }

    /**
     * OK handler for the missing-merchant dialog: the screen cannot work without merchant data, so
     * it closes.
     */
    private void dismissAndFinish(View view) {
        DialogUtils.dismissDialog();
        finish();
    }

    /**
     * Applies the merchant's service setting to the percent field: type 2 leaves it editable, type
     * 1 fills the fixed amount, any other type fills a percentage of amount (0 when called from
     * initViews, before any input). With the service off the percent row is hidden and disabled.
     */
    public void updateFeeState() {
        Company company = mCompany;
        if (company == null) {
            DialogUtils.showDialogIfNotShowing(this, "저장된 사용자 정보 또는 가맹점 정보가 없습니다.\n설정에서 앱 초기화 후 가맹점을 다시 등록해 주세요.", "확인", view -> dismissAndFinish(view), false).show();
        } else if (company.isServiceTrue()) {
            if (mCompany.getServiceType() == 2) {
                percent_editText.setEnabled(true);
            } else {
                percent_editText.setEnabled(false);
                if (mCompany.getServiceType() == 1) {
                    percent_editText.setText(AppUtils.formatAmount(Integer.toString(mCompany.getServiceAmount())));
                } else {
                    percent_editText.setText(AppUtils.formatAmount(Integer.toString((amount * mCompany.getServicePercent()) / 100)));
                }
            }
        } else {
            percentDivider.setVisibility(View.GONE);
            percent_textLayout.setVisibility(View.GONE);
            percent_editText.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Writes a screen-exit marker to the app log, matching the entry marker written in
        // onCreate.
        super.onDestroy();
        AppLog.write("CreditPaymentActivity", "=========카드 결제 화면 종료=========");
    }

    @Override
    protected void onPause() {
        // Logs the pause event before passing it on to the base activity.
        Logger2.tag("jdoe").log("onPause");
        super.onPause();
    }
}
