/*
 * Shows one stored payment record and lets the operator cancel, print or share it. bindReceiptData
 * loads the Receipt whose receipt_id matches the intent extra from the default Realm, fills the
 * text views, picks the headline and visible blocks from the stored trade code, and hides rows
 * whose values are zero or blank. A cancel goes from a confirm dialog through connectCancelDevice
 * and startCancelRequest to PaymentHelper. Its cancelCallback either shows the failure and
 * finishes, or calls saveCancelReceipt, which stores a cancel record, marks the original canceled
 * and reloads the screen on the new record through onNewIntent. printReceipt writes the record
 * held in the receipt field as EUC-KR text lines to a USB printer device file, and
 * shareReceiptImage sends a downscaled capture of the receipt layout as a JPEG. All of these share
 * the receipt field, so it must be loaded before any button action runs.
 */
package kr.co.welbenia.andagent.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.Util.LockButton;
import kr.co.welbenia.andagent.app.Util.LockRelativeLayout;
import kr.co.welbenia.andagent.scr.util.Util;
import kr.co.welbenia.lib.WelbeniaSpec;

import app.cardreader.PaymentHelper;
import app.cardreader.RealmDataFixer;
import app.data.PosPacket;
import app.receipt.Company;
import app.receipt.Receipt;
import app.util.AppIdProvider;
import app.util.AppLog;
import app.util.AppUtils;
import kis.app.DialogUtils;
import logging.Logger2;
import kis.app.PrefsUtils;
import zalnoto.CatPacket;

public class ReceiptActivity extends BaseActivity {

    private final String emptyTitle = null;
    boolean isPayComplete = false;
    boolean isCanceled = false;
    /**
     * Key of the record to show, read from the "receipt_id" extra with default 0; bindReceiptData
     * queries Realm with it, and onNewIntent replaces it, including with the id of a freshly saved
     * cancel record.
     */
    private int receiptId = 0;
    /**
     * Value of the "payInstant" extra; when it is 1 and the reader is not simulated,
     * bindReceiptData hides the cancel button. saveCancelReceipt passes 1 when it reloads the
     * screen on a cancel record.
     */
    private int payInstant = 0;

    /**
     * reprintButton opens onPrintClick and printButton opens onReprintClick; both end in
     * printReceipt after a confirm dialog. cancelButton starts the cancel flow through
     * onCancelClick.
     */
    private LockButton printButton, cancelButton, reprintButton;
    /**
     * Click target for sharing, wired to shareReceiptImage; bindReceiptData hides it at the end of
     * every bind.
     */
    private LockRelativeLayout shareButtonLayout;


    /**
     * Filled by bindReceiptData. Several show fields other than their names suggest:
     * merchantNameText gets the card supplier name, merchantAgentView the acquirer name,
     * merchantAddressView the chip name, transactionTypeView the phone number, merchantNameView
     * the business name, maskedCardNumberView the masked terminal id and merchantPhoneView the
     * business address.
     */
    private TextView merchantNameText, installmentText, cardNumberText, dateText, amountText, taxText,
            feeView, extraAmountView, discountView, totalAmountView, approvalNumberView,
            merchantAgentView, businessNumberView, merchantAddressView, transactionTypeView,
            merchantNameView, maskedCardNumberView, merchantPhoneView,
            resultLabel,  cardNumberLabel;

    /**
     * installmentView shows the remaining balance (getJanAmt), and amountSummaryView shows the
     * added/usable/total point triple for point and membership codes.
     */
    private TextView typeLabel, installmentView, amountSummaryView;

    /**
     * Rows whose visibility bindReceiptData toggles, either per trade code in its switch or by
     * whether the value they hold is zero or blank.
     */
    private RelativeLayout    cardInfoLayout, installmentLayout, cardNumberLayout,
            feeLayout, taxLayout, bonusLayout, discountLayout, summaryLayout,
            approvalLayout, merchantNameLayout, extraFeeLayout, businessNumberLayout,
            phoneLayout, dateLayout, ownerLayout, receiptImageLayout,addressLayout;

    /**
     * Shows the signature image from the record's sign path, loaded through Picasso.
     */
    private ImageView receiptImage;

    /**
     * Created anew for each cancel attempt in connectCancelDevice; startCancelRequest fills its
     * data fields, and cancelCallback ends the approval on the approval and server-error paths.
     */
    private PaymentHelper paymentClient;

    /**
     * The whole receipt view; shareReceiptImage captures it to a bitmap.
     */
    private LinearLayout receiptLayout;

    private String customerName;

    /**
     * The record on screen and the one printReceipt and startCancelRequest read. bindReceiptData
     * sets it from Realm, where it stays null when no row matches, and saveCancelReceipt replaces
     * it with the unmanaged cancel record before printing.
     */
    public Receipt receipt;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt2);
        // The extras are read before initViews because bindReceiptData queries by receiptId and
        // checks payInstant.
        receiptId = getIntent().getIntExtra("receipt_id", 0);
        payInstant = getIntent().getIntExtra("payInstant", 0);
        initNavigationbar(true, "영수증", null);
        checkConnected(this);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }




    @Override
    protected void onNewIntent(Intent intent) {
        // Runs both when the system delivers a new intent and when saveCancelReceipt calls it
        // directly with a hand-built intent. getIntent() is not replaced here, so the "rePrint",
        // extras-null and "inCatId" checks elsewhere still see the intent the activity was started
        // with.
        super.onNewIntent(intent);

        // Optional vibration on a completed payment, driven by two preferences.
        if (PrefsUtils.getBoolean2(getApplicationContext(), "use_pay_complete_alarm",false)) {//결재성공 알림
            // The preference holds seconds as a float; 1.5 becomes a 1500 ms vibration through the
            // cast below.
            float second = PrefsUtils.getFloat2(getApplicationContext(), "use_pay_complete_alarm_second");
            Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate((long) (second * 1000));
            }
        }

        // Only these two extras are taken from the new intent; the screen is then rebuilt by
        // initViews on the same view objects.
        receiptId = intent.getIntExtra("receipt_id", 0);
        payInstant = intent.getIntExtra("payInstant", 0);
        initViews();
    }

    /**
     * Looks up every view again on each call, binds the record, and only after the bind decides
     * the reprint and print buttons, so those two decisions override what bindReceiptData set.
     */
    private void initViews() {
        reprintButton = (LockButton)findViewById(R.id.det_reprint_button);
        printButton = (LockButton)findViewById(R.id.det_print_button);
        cancelButton = (LockButton)findViewById(R.id.det_cancel_button);
        shareButtonLayout = (LockRelativeLayout) findViewById(R.id.det_sharebutton_layout);

        merchantNameText = (TextView)findViewById(R.id.det_kname);
        installmentText = (TextView)findViewById(R.id.det_installment_value);
        cardNumberText = (TextView)findViewById(R.id.det_cardnum);
        dateText = (TextView)findViewById(R.id.det_date);
        amountText = (TextView)findViewById(R.id.det_amnt);
        taxText = (TextView)findViewById(R.id.det_taxbeforeamnt);
        feeView = (TextView)findViewById(R.id.det_feeamnt);
        extraAmountView = (TextView)findViewById(R.id.det_tip);
        discountView = (TextView)findViewById(R.id.det_freeamnt);
        totalAmountView = (TextView)findViewById(R.id.det_totalamnt);
        approvalNumberView = (TextView)findViewById(R.id.det_appno);
        merchantAgentView = (TextView)findViewById(R.id.det_card_kind);
        businessNumberView = (TextView)findViewById(R.id.det_biz_num);// 사업자번호
        merchantAddressView = (TextView)findViewById(R.id.det_biz_cases);//CHIP명
        transactionTypeView = (TextView)findViewById(R.id.det_biz_tel);//전화번호
        merchantNameView = (TextView)findViewById(R.id.det_biz_bss);//사업자명
        maskedCardNumberView = (TextView)findViewById(R.id.det_cat_id);//단말기번호
        merchantPhoneView = (TextView)findViewById(R.id.det_biz_address);//사업장주소

        resultLabel = (TextView)findViewById(R.id.det_result);
        cardNumberLabel = (TextView)findViewById(R.id.det_cardnum_type);
        cardInfoLayout = (RelativeLayout)findViewById(R.id.det_cardinfo_layout);
        typeLabel = (TextView)findViewById(R.id.det_type_type);
        installmentView = (TextView)findViewById(R.id.det_point_value);
        installmentLayout = (RelativeLayout)findViewById(R.id.det_point_layout);
        cardNumberLayout = (RelativeLayout)findViewById(R.id.det_cardNum_layout);
        LockButton shareButton = (LockButton)findViewById(R.id.det_share_button);

        receiptLayout = (LinearLayout) findViewById(R.id.det_receipt_layout);
        receiptImageLayout  = (RelativeLayout) findViewById(R.id.det_signimage_layout);
        receiptImage = (ImageView) findViewById(R.id.det_signimage1);

        amountSummaryView = (TextView)findViewById(R.id.det_point_total);

        //layouts
        feeLayout = (RelativeLayout)findViewById(R.id.det_fee_layout);
        taxLayout = (RelativeLayout)findViewById(R.id.det_taxbeforeamnt_layout);
        bonusLayout = (RelativeLayout)findViewById(R.id.det_tip_layout);
        discountLayout = (RelativeLayout)findViewById(R.id.det_free_layout);
        summaryLayout = (RelativeLayout)findViewById(R.id.det_point_summary);
        approvalLayout = (RelativeLayout)findViewById(R.id.det_appno_layout);
        extraFeeLayout = (RelativeLayout)findViewById(R.id.det_exfeeamnt_layout);
        merchantNameLayout = (RelativeLayout)findViewById(R.id.det_kname_layout);
        businessNumberLayout = (RelativeLayout)findViewById(R.id.det_biz_layout);
        phoneLayout = (RelativeLayout)findViewById(R.id.det_cat_layout);
        dateLayout = (RelativeLayout)findViewById(R.id.det_biz_tel_layout);
        ownerLayout = (RelativeLayout)findViewById(R.id.det_biz_bss_layout);
        RelativeLayout phoneNumberLayout = (RelativeLayout)findViewById(R.id.det_biz_address_layout);
        addressLayout = (RelativeLayout)findViewById(R.id.det_biz_cases_layout);

        // Comes from the starting intent, even when this runs from onNewIntent.
        boolean isCancelCall = getIntent().getBooleanExtra("rePrint", false);
        bindReceiptData();
        // Reprint shows only for a "rePrint" start while the "use_select_receipt_prt" preference
        // is off; with rePrint true and the preference on, it is hidden and the print button is
        // shown instead.
        if( isCancelCall && !PrefsUtils.getBoolean2(getApplicationContext(),"use_select_receipt_prt",false)) {
            reprintButton.setVisibility(View.VISIBLE);
        } else {
            reprintButton.setVisibility(View.GONE);
        }

        cancelButton.setVisibility(View.VISIBLE);

        // Runs after bindReceiptData, which always hides the print button, so this preference
        // decides its final visibility.
        if ( !PrefsUtils.getBoolean2(getApplicationContext(),"use_select_receipt_prt",false) )
            printButton.setVisibility(View.GONE);
        else
            printButton.setVisibility(View.VISIBLE);

    }

    /**
     * Loads the record, fills the views, picks the headline and blocks by trade code, hides rows
     * with zero or blank values and wires the button listeners. Row hides here never switch a row
     * back on, except for the rows that have an explicit else branch, so a row hidden by one bind
     * stays hidden on a later bind of the same views.
     */
    private void bindReceiptData() {

        // With extras present, a payInstant of 1 hides the cancel button unless the reader is
        // simulated.
        if(getIntent().getExtras() != null){
            Logger2.tag("receipt").log("!isCancelCall && getIntent().getExtras() != null");

            if (payInstant == 1 && !RealmDataFixer.isSimulated()) {
                cancelButton.setVisibility(View.GONE);
            }

            // findFirst gives the first match or null when no row has this receipt_id.
            receipt = Realm.getDefaultInstance().where(Receipt.class)
                    .equalTo("receipt_id", receiptId).findFirst();

        } else {
            Logger2.tag("receipt").log("(!isCancelCall && getIntent().getExtras() != null) = 거짓");

            // Without extras a Realm lookup is done only for a positive id.
            if(receiptId > 0) {
                receipt = Realm.getDefaultInstance().where(Receipt.class)
                        .equalTo("receipt_id", receiptId).findFirst();
            }
        }

        // This query runs on every path, so the record used below is always the one with
        // receiptId, or null when none matches; the branches above differ only in logging and the
        // cancel button.
        receipt = Realm.getDefaultInstance().where(Receipt.class)
                .equalTo("receipt_id", receiptId).findFirst();

        // With no record, every field and row keeps its layout state and only the listeners below
        // are wired.
        if (receipt != null) {
            String cardSupplierName = receipt.getCardKind();
            String acquirerName;

            // The card kind text holds acquirer and supplier separated by "/". "A/B" gives
            // acquirer A and supplier B, while "A" gives A for both. If parsing throws, both names
            // fall back to the card kind text as stored.
            try {
                Logger2.tag("devlog").log("면세 : " + receipt.getTaxFree());
                // The self-issued marker is replaced by the business expense label before
                // splitting, so it also shows in the supplier name.
                if(receipt.getCardKind().contains("자진발급"))
                    cardSupplierName = receipt.getCardKind().replace("자진발급", "사업자 지출증빙");
                String[] supplierArray = cardSupplierName.split("/");

                acquirerName = supplierArray[0];

                if(supplierArray.length > 1){
                    cardSupplierName = supplierArray[1];
                }else{
                    cardSupplierName = acquirerName;
                }
            } catch(Exception ex) {
                ex.printStackTrace();
                acquirerName = cardSupplierName;
            }

            merchantNameText.setText(cardSupplierName);
            installmentText.setText("일시불");
            cardNumberText.setText(receipt.getCardNo());
            dateText.setText(receipt.getTranDateWithTime());
            installmentText.setText(receipt.getInstallment());
            approvalNumberView.setText(receipt.getApprovalNo());
            merchantAgentView.setText(acquirerName);
            businessNumberView.setText(receipt.getBizNo());
            merchantAddressView.setText(receipt.getChipName());
            transactionTypeView.setText(receipt.getTelNo());
            merchantNameView.setText(receipt.getBizName());

            // An 8-character terminal id keeps its first two and last two characters: "12345678"
            // shows as "12****78". A null id or an id of any other length is shown unchanged.
            String deviceNumber = receipt.getCatId();
            if (deviceNumber != null && deviceNumber.length() == 8) {
                String start = deviceNumber.substring(0,2);
                String end = deviceNumber.substring(6, 8);
                deviceNumber = start + "****" + end;
            }
            maskedCardNumberView.setText(deviceNumber);

            merchantPhoneView.setText(receipt.getBizAddr());

            receipt.getTranDate();


            customerName = receipt.getApprovalNo();

            // The signature row becomes visible only for a non-empty path; the image is resized to
            // 800 by 500 before display.
            if(receipt.getSignPath() != null && receipt.getSignPath().length() != 0) {
                receiptImageLayout.setVisibility(View.VISIBLE);
                File imageFile = new File(receipt.getSignPath());
                Picasso.with(this).load(imageFile).resize(800,500).into(receiptImage);
            }

            // A positive balance shows in the installment row as the amount formatted by
            // AppUtils.formatAmount plus " 원"; zero or negative leaves the row as the layout has
            // it.
            if(receipt.getJanAmt() > 0) {
                installmentLayout.setVisibility(View.VISIBLE);
                String cost = Integer.toString(receipt.getJanAmt());
                installmentView.setText(AppUtils.formatAmount(cost) + " 원");
            }



            // Cancel type 1 marks a cancel record, as saveCancelReceipt sets for the codes it
            // lists. Every amount gets a leading "-", and a record that is already a cancel cannot
            // be canceled again.
            if(receipt.getCancelType() == 1) {
                String cost = Integer.toString(receipt.getAmount());
                amountText.setText("-" + AppUtils.formatAmount(cost) + " 원");

                String taxCost = Integer.toString(receipt.getTax());
                taxText.setText("-" + AppUtils.formatAmount(taxCost) + " 원");

                String feeAmnt = Integer.toString(receipt.getCupDeposit());
                feeView.setText("-" + AppUtils.formatAmount(feeAmnt) + " 원");

                // The total shown comes from getTranSeq, the same value startCancelRequest sends
                // as the amount and printReceipt prints as the sum.
                String tipTotalCost = Integer.toString(receipt.getService());
                extraAmountView.setText("-" + AppUtils.formatAmount(tipTotalCost) + " 원");

                String freeTotalCost = Integer.toString(receipt.getTaxFree());
                discountView.setText("-" + AppUtils.formatAmount(freeTotalCost) + " 원");

                String totalCost = Integer.toString(receipt.getTranSeq());
                totalAmountView.setText("-" + AppUtils.formatAmount(totalCost) + " 원");

                cancelButton.setVisibility(View.GONE);
            } else {
                String cost = Integer.toString(receipt.getAmount());
                amountText.setText(AppUtils.formatAmount(cost) + " 원");

                String taxCost = Integer.toString(receipt.getTax());
                taxText.setText(AppUtils.formatAmount(taxCost) + " 원");

                String feeAmnt = Integer.toString(receipt.getCupDeposit());
                feeView.setText(AppUtils.formatAmount(feeAmnt) + " 원");

                String totalCost = Integer.toString(receipt.getTranSeq());
                totalAmountView.setText(AppUtils.formatAmount(totalCost) + " 원");

                String tipTotalCost = Integer.toString(receipt.getService());
                extraAmountView.setText(AppUtils.formatAmount(tipTotalCost) + " 원");

                String freeTotalCost = Integer.toString(receipt.getTaxFree());
                discountView.setText(AppUtils.formatAmount(freeTotalCost) + " 원");

                if(receipt.getCancelType() == 0) { // 정상데이터
                    if(receipt.isCancelYn()) {
                        cancelButton.setVisibility(View.GONE);
                        approvalNumberView.setTextColor(Color.RED);
                    }
                } else {
                    cancelButton.setVisibility(View.GONE);
                }
            }

            // The cancel button survives only in debug mode or with a simulated reader; otherwise
            // it is hidden whatever was decided above.
            if(!RealmDataFixer.isDebugMode() && !RealmDataFixer.isSimulated()) {
                cancelButton.setVisibility(View.GONE);
            }

            // The stored trade code (kept as card company name) sets the headline and which block
            // shows. Card codes show card info; point and membership codes show the
            // added/usable/total summary; cash receipt codes hide card info; unknown codes keep the
            // layout as it is.
            switch (receipt.getCardCompanyName()) {
                // Card codes pick the headline from the cancel type: 0 gives approval, 1 gives
                // cancel, and any other value gives the generic credit payment label.
                case "D1":
                case "D2":
                case "D7":
                    if(receipt.getCancelType() == 0) { // 정상데이터
                        resultLabel.setText("신용카드 승인");
                    } else if(receipt.getCancelType() == 1) {
                        resultLabel.setText("신용카드 취소");
                    } else {
                        resultLabel.setText("신용결제");
                    }
                    typeLabel.setText("카드종류");
                    cardNumberLabel.setText("카드번호");

                    cardInfoLayout.setVisibility(View.VISIBLE);
                    break;

                // The three point values are joined as "added 원/usable 원/total 원" with no sign
                // handling beyond what AppUtils.formatAmount does with the text.
                case "G3":
                case "M3":
                case "MS":
                case "S3":
                    amountSummaryView.setText(AppUtils.formatAmount(Integer.toString(receipt.getAddedPoint())) + " 원/"
                            + AppUtils.formatAmount(Integer.toString(receipt.getUsablePoint())) + " 원/"
                            + AppUtils.formatAmount(Integer.toString(receipt.getTotalPoint())) + " 원");
                    resultLabel.setText(receipt.getCardCompanyName());
                    typeLabel.setText("거래종류");
                    cardInfoLayout.setVisibility(View.GONE);
                    summaryLayout.setVisibility(View.VISIBLE);
                    break;

                // Same summary as the block above, but each part gets a leading "-" when its value
                // is negative; an added value of -500 makes s1 start with "-".
                case "G4":
                case "GQ":
                case "KQ":
                case "M4":
                case "MQ":
                case "MR":
                case "S4":
                case "SQ":

                    resultLabel.setText(receipt.getCardCompanyName());
                    typeLabel.setText("거래종류");
                    cardInfoLayout.setVisibility(View.GONE);
                    summaryLayout.setVisibility(View.VISIBLE);
                    String stotalPoint = Integer.toString(receipt.getAddedPoint());
                    String susablePoint = Integer.toString(receipt.getUsablePoint());
                    String stotalTotalPoint = Integer.toString(receipt.getTotalPoint());

                    // 1st
                    String s1 = AppUtils.formatAmount(stotalPoint) + " 원/";
                    // 2nd
                    String s2 = AppUtils.formatAmount(susablePoint) + " 원/";
                    // 3rd
                    String s3 = AppUtils.formatAmount(stotalTotalPoint) + " 원";
                    if (receipt.getAddedPoint() < 0) {
                        s1 = "-" + s1;
                    }
                    if (receipt.getUsablePoint() < 0) {
                        s2 = "-" + s2;
                    }
                    if (receipt.getTotalPoint() < 0) {
                        s3 = "-" + s3;
                    }
                    amountSummaryView.setText(s1 + s2 + s3);
                    break;

                // Cash receipt headline: receipt type 0 is the consumer label, and types 1 and 2
                // both give the business expense label. A receipt type outside 0 to 2, or a cancel
                // type other than 0 or 1, leaves the headline as it was.
                case "H1": //현금영수증
                case "H2":
                    if(receipt.getCancelType() == 0) { // 정상데이터
                        if(receipt.getReceiptType() == 0) {
                            resultLabel.setText("현금(소비자) 승인");
                        } else if(receipt.getReceiptType() == 2) {
                            resultLabel.setText("현금(지출증빙) 승인");
                        } else if(receipt.getReceiptType() == 1) {
                            resultLabel.setText("현금(지출증빙) 승인");
                        }
                    } else if(receipt.getCancelType() == 1) {
                        if(receipt.getReceiptType() == 0) {
                            resultLabel.setText("현금(소비자) 취소");
                        } else if(receipt.getReceiptType() == 2) {
                            resultLabel.setText("현금(지출증빙) 취소");
                        } else if(receipt.getReceiptType() == 1) {
                            resultLabel.setText("현금(지출증빙) 취소");
                        }
                    }
                    typeLabel.setText("거래종류");
                    // The card number row is hidden here and relabeled as identity info, but the
                    // acquirer check after the switch can show it again.
                    cardNumberLayout.setVisibility(View.GONE);
                    cardNumberLabel.setText("식별정보");
                    cardInfoLayout.setVisibility(View.GONE);
                    break;

                // Account codes relabel the number row as an account number and hide both the card
                // info and the point summary.
                case "400000":
                case "410000":
                case "500000":
                    resultLabel.setText(receipt.getCardCompanyName());
                    cardNumberLabel.setText("계좌번호");
                    typeLabel.setText("거래종류");
                    cardInfoLayout.setVisibility(View.GONE);
                    summaryLayout.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
            // A null or blank approval number hides merchantNameLayout, the row that holds the
            // supplier name.
            if(receipt.getApprovalNo() == null || receipt.getApprovalNo().trim().length() == 0){
                merchantNameLayout.setVisibility(View.GONE);
            }

            // Each amount row is keyed on one value: discountLayout on getTranSeq, feeLayout on
            // getAmount, taxLayout on getTax, bonusLayout on getService, extraFeeLayout on
            // getCupDeposit and approvalLayout on getTaxFree. Zero hides the row, and any other
            // value, negative ones included, shows it.
            if(receipt.getTranSeq() == 0){
                discountLayout.setVisibility(View.GONE);
            }else{
                discountLayout.setVisibility(View.VISIBLE);
            }
            if(receipt.getAmount() == 0){
                feeLayout.setVisibility(View.GONE);
            }else{
                feeLayout.setVisibility(View.VISIBLE);
            }
            if(receipt.getTax() == 0){
                taxLayout.setVisibility(View.GONE);
            }else{
                taxLayout.setVisibility(View.VISIBLE);
            }
            if(receipt.getService() == 0){
                bonusLayout.setVisibility(View.GONE);
            }else{
                bonusLayout.setVisibility(View.VISIBLE);
            }
            if(receipt.getCupDeposit() == 0){
                extraFeeLayout.setVisibility(View.GONE);
            }else{
                extraFeeLayout.setVisibility(View.VISIBLE);
            }
            if(receipt.getTaxFree() == 0){
                approvalLayout.setVisibility(View.GONE);
            }else{
                approvalLayout.setVisibility(View.VISIBLE);
            }
            // Runs after the switch, so it decides cardNumberLayout for every trade code,
            // including the cash receipt case that hid it above. A blank acquirer name hides the
            // row.
            if(acquirerName.trim().length() == 0){
                cardNumberLayout.setVisibility(View.GONE);
            }else{
                cardNumberLayout.setVisibility(View.VISIBLE);
            }
            // Only the business number gets a null check; the four checks after it call trim()
            // directly, so the record must hold non-null chip name, phone, business name and
            // address.
            if(receipt.getBizNo() == null || receipt.getBizNo().trim().length() == 0){
                businessNumberLayout.setVisibility(View.GONE);
            }
            if(receipt.getChipName().trim().length() == 0){
                phoneLayout.setVisibility(View.GONE);
            }
            if(receipt.getTelNo().trim().length() == 0){
                dateLayout.setVisibility(View.GONE);
            }
            if(receipt.getBizName().trim().length() == 0){
                ownerLayout.setVisibility(View.GONE);
            }
            if(receipt.getBizAddr().trim().length() == 0){
                addressLayout.setVisibility(View.GONE);
            }


        }

        // Listeners are set again on every bind, replacing the earlier ones, so a reload after a
        // cancel acts on the new record.
        reprintButton.setOnClickListener(this::onPrintClick);

        cancelButton.setOnClickListener(this::onCancelClick);

        printButton.setOnClickListener(this::onReprintClick);

        shareButtonLayout.setOnClickListener(this::shareReceiptImage);

        // Share and print start hidden on every bind; initViews then re-decides the print button
        // from its preference.
        shareButtonLayout.setVisibility(View.GONE);
        printButton.setVisibility(View.GONE);
    }

    private void onPrintClick(View v) {

        // The confirm dialog asks whether to print the slip, and onPrintConfirmed is passed as its
        // callback.
        DialogUtils.showCancelConfirmDialog(this, "전표를 출력하시겠습니까?", this::onPrintConfirmed, false);

    }

    private void onPrintConfirmed(View v) {
        printReceipt();
    }

    private void onCancelClick(View v) {
        // The confirm dialog asks whether to cancel the payment, and onCancelConfirmed is passed
        // as its callback, which starts connectCancelDevice.
        DialogUtils.showCancelConfirmDialog(this, "결제를 취소하시겠습니까?", this::onCancelConfirmed, false);
    }

    private void onCancelConfirmed(View v) {

        connectCancelDevice();

    }

    private void onReprintClick(View v) {
        // Same confirmation as onPrintClick, for the print button.
        DialogUtils.showCancelConfirmDialog(this, "전표를 출력하시겠습니까?", this::onReprintConfirmed, false);
    }

    private void onReprintConfirmed(View v) {
        printReceipt();
    }

    /**
     * Captures the receipt layout, scales it to a quarter per side, writes it as a JPEG under
     * RECEIPTS on external storage and offers it through a share chooser. Each stage shows its own
     * toast and stops on failure.
     */
    private void shareReceiptImage(View v) {

        Logger2.info("sendBtn Clicked");

        Bitmap orginBitmap, bitmap;
        try {
            int convertWidth, convertHeight;

            orginBitmap = AppUtils.captureView(receiptLayout);

            // Integer division: a 1080 by 3201 capture becomes 270 by 800.
            convertWidth = orginBitmap.getWidth() / 4;
            convertHeight = orginBitmap.getHeight() / 4;
            bitmap = Bitmap.createScaledBitmap(orginBitmap, convertWidth, convertHeight, true);
            File bitmapDir;

            String path = Environment.getExternalStorageDirectory().toString() + "/RECEIPTS";
            bitmapDir = new File(path);

            // The directory is created only if absent; mkdirs' result is not checked, so a failure
            // shows up when the file is opened below.
            if (!bitmapDir.exists()) {
                bitmapDir.mkdirs();
            }

        }catch(OutOfMemoryError e){
            e.printStackTrace();
            Toast.makeText(this,"영수증 이미지 생성에 실패하였습니다.\n사용 가능한 메모리가 부족합니다.",Toast.LENGTH_SHORT).show();
            return;
        }

        File file;
        try {
            // The name uses epoch seconds, so two shares in the same second write the same file.
            String fileName = "/RECEIPTS/receipt"+(System.currentTimeMillis()/1000)+".jpeg";
            FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory().toString()+fileName);

            Logger2.info("File path => "+Environment.getExternalStorageDirectory().toString()+fileName);

            // Quality 100 is the highest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            file = new File(Environment.getExternalStorageDirectory().toString()+fileName);
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this, "영수증 이미지 호출에 실패하였습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The file is passed as a file Uri in EXTRA_STREAM, and the new-task flag is added
            // before the chooser is started.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, "영수증 공유하기");
            Uri uri = Uri.fromFile(file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(intent, "영수증 보내기"));
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this, "영수증 공유를 위한 공유앱 호출에 실패하였습니다. ", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Groups digits of a whole-number string by thousands with the default locale's grouping
     * symbol: "1234567" gives "1,234,567", "0" gives "0", and "" gives "". Text that is not a
     * whole number makes parseLong throw NumberFormatException.
     */
    private String makeStringComma(String str) {
        if (str.length() == 0)
            return "";
        long value = Long.parseLong(str);
        DecimalFormat format = new DecimalFormat("###,###");
        return format.format(value);
    }


    /**
     * Called from cancelCallback with the trade code the payment helper reports for the successful
     * cancel. Inside one Realm write transaction it builds a new record, marks the original
     * canceled, prints for the card and cash codes, and inserts the record; afterwards it reloads
     * the screen on the new id.
     */
    public void saveCancelReceipt(String paycode){

        Receipt cancelNormalLog;
        Realm realm = Realm.getDefaultInstance();

        // 순번,거래일시 신규 설정
        realm.beginTransaction();
        RealmResults<Receipt> receipts = realm.where(Receipt.class).findAll();
        cancelNormalLog = new Receipt();
        Logger2.info("receipts.size => "+receipts.size());
        // The new id is one past the current row count: with 5 stored records the cancel record
        // gets 6.
        cancelNormalLog.setReceiptId(receipts.size()+1);
        // The reported code becomes the record's trade code, which bindReceiptData switches on
        // when the screen reloads.
        cancelNormalLog.setCardCompanyName(paycode);

        Date now = new Date();
        // Two formats of the same moment: six digits of two-digit year, month and day for
        // getTranDate, and a full date and time for display. startCancelRequest prepends "20" to
        // the six-digit form for some codes.
        cancelNormalLog.setTranDate(new SimpleDateFormat("yyMMdd", Locale.KOREA).format(now));
        cancelNormalLog.setTranDateWithTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA).format(now));


        // Copies amounts, card and merchant fields, installment, balance, sign path, receipt type
        // and pos time from the original. Trade code, dates, card detail, cancel flags and the
        // point values are not copied, so the cancel record keeps its own values for those.
        cancelNormalLog = copyReceiptFields(receipt, cancelNormalLog);

        receipt.setCancelYn(true); //원 거래내역을 결제취소 시킴
        // The slip printed below is the cancel record's; onNewIntent reloads the screen on it.
        receipt = cancelNormalLog;
        // Codes are compared after trim. Each listed code sets a trade type and cancel type 1;
        // only D2 and H2 also print a slip. A code not listed here is still inserted, with trade
        // type and cancel type left at the new object's defaults.
        if(paycode.trim().equals("D2")) {
            cancelNormalLog.setTradeType("신용카드 취소");
            cancelNormalLog.setCancelType(1);
            // Prints before insert and commit, so the slip comes from the unmanaged cancel record
            // while the transaction is still open.
            printReceipt();
            Toast.makeText(this,"[취소성공]" + " 카드",Toast.LENGTH_SHORT).show();
        } else if(paycode.trim().equals("H2")) {
            cancelNormalLog.setTradeType("현금영수증 취소");
            cancelNormalLog.setCancelType(1);
            printReceipt();
            Toast.makeText(this,"[취소성공]" + " 현금영수증",Toast.LENGTH_SHORT).show();
        } else if(paycode.trim().equals("MR")) {
            cancelNormalLog.setTradeType("포인트 적립 취소");
            cancelNormalLog.setCancelType(1);
            Toast.makeText(this,"[취소성공]" + " 포인트",Toast.LENGTH_SHORT).show();
        } else if(paycode.trim().equals("M4")) {
            cancelNormalLog.setTradeType("포인트 사용 취소");
            cancelNormalLog.setCancelType(1);
            Toast.makeText(this,"[취소성공]" + " 포인트",Toast.LENGTH_SHORT).show();
        } else if(paycode.trim().equals("S4")) {
            cancelNormalLog.setTradeType("SK멤버십 사용 취소");
            cancelNormalLog.setCancelType(1);
            Toast.makeText(this,"[취소성공]" + " SK멤버십",Toast.LENGTH_SHORT).show();
        } else if(paycode.trim().equals("K4")) {
            cancelNormalLog.setTradeType("KT멤버십 사용 취소");
            cancelNormalLog.setCancelType(1);
            Toast.makeText(this,"[취소성공]" + " KT멤버십",Toast.LENGTH_SHORT).show();
        } else if(paycode.trim().equals("G4")) {
            cancelNormalLog.setTradeType("LG멤버십 사용 취소");
            cancelNormalLog.setCancelType(1);
            Toast.makeText(this,"[취소성공]" + " LG멤버십",Toast.LENGTH_SHORT).show();
        } else if(paycode.trim().equals("410000")) {
            cancelNormalLog.setTradeType("현금IC 취소");
            cancelNormalLog.setCancelType(1);
            Toast.makeText(this,"[취소성공]" + " 현금IC",Toast.LENGTH_SHORT).show();
        } else if(paycode.trim().equals("RR")) {
            cancelNormalLog.setTradeType("간편결제 취소");
            cancelNormalLog.setCancelType(1);
            Toast.makeText(this,"[취소성공]" + " 통합간편결제",Toast.LENGTH_SHORT).show();
        } else if(paycode.trim().equals("D7")) {
            cancelNormalLog.setTradeType("신용카드 간편취소");
            cancelNormalLog.setCancelType(1);
            Toast.makeText(this,"[취소성공]" + " 카드 간편취소",Toast.LENGTH_SHORT).show();
        }
        // insert stores the unmanaged object; the commit makes the new record and the original's
        // canceled flag visible to the reload below.
        realm.insert(cancelNormalLog);
        realm.commitTransaction();

        // A hand-built intent passed straight to onNewIntent: it carries the new id and payInstant
        // 1, so the screen redraws on the cancel record.
        Intent intent = new Intent();
        intent.putExtra("receipt_id", cancelNormalLog.getReceiptId());
        intent.putExtra("payInstant",1);
        intent.putExtra("isPayComplete", true);
        onNewIntent(intent);
    }


    /**
     * Copies fields one setter at a time and returns receiver. An exception from any getter or
     * setter is printed and swallowed, so fields set before it keep their new values and the rest
     * keep their old ones.
     */
    public Receipt copyReceiptFields(Receipt sender , Receipt receiver) {
        try
        {
            receiver.setTranSeq(sender.getTranSeq());
            receiver.setAmount(sender.getAmount());
            receiver.setSupplyAmount(sender.getSupplyAmount());
            receiver.setService(sender.getService());    // 봉사료
            receiver.setTaxFree(sender.getTaxFree());      // 면세금액
            receiver.setCupDeposit(sender.getCupDeposit());
            receiver.setTax(sender.getTax());  // 세금

            receiver.setCardNo(sender.getCardNo());       //카드번호
            receiver.setApprovalNo(sender.getApprovalNo());
            receiver.setBizAddr(sender.getBizAddr());
            receiver.setBizName(sender.getBizName());     // 가맹점명
            receiver.setBizNo(sender.getBizNo());        // 가맹점사업자번호
            receiver.setCardKind(sender.getCardKind());
            receiver.setCatId(sender.getCatId());         // 단말기 번호
            receiver.setCompanyNo(sender.getCompanyNo());
            receiver.setChipName(sender.getChipName());
            receiver.setCupDeposit(sender.getCupDeposit());   // 컵보증금
            receiver.setInstallment(sender.getInstallment());
            receiver.setJanAmt(sender.getJanAmt());  // 잔액
            receiver.setTelNo(sender.getTelNo());      // 전화번호
            receiver.setSignPath(sender.getSignPath());         // 서명이미지 경로
            receiver.setReceiptType(sender.getReceiptType());

            receiver.setPosTime(sender.getPosTime());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return receiver;
    }

    public void connectCancelDevice() {

        // Closes the confirm dialog before a new helper is created for this attempt.
        DialogUtils.dismissDialog();

        // The callback field handles every result of the cancel request started later.
        paymentClient = new PaymentHelper(this, cancelCallback);

        // Key-in receipts (card detail K) skip the connection check. Every other receipt needs a
        // connected reader before the cancel is sent.
        if (!receipt.getCardDetail().equals("K") && !paymentClient.isDeviceConnected()) {

            // Without a connected reader the dialog's button finishes the activity through
            // onRetryFinishClick; no cancel is sent.
            DialogUtils.showDialogIfNotShowing(this, "리더기 연결이 필요합니다.",
                    getString(R.string.title_question), this::onRetryFinishClick, false).show();
        } else {
            // A zero delay still runs startCancelRequest on a later pass of the main loop, after
            // the current click handling returns.
            new Handler().postDelayed(this::startCancelRequest, 0);
        }
    }

    private void onRetryFinishClick(View v) {
        // Posting makes finishAfterCancel run after the dialog's click callback has returned.
        new Handler().post(this::finishAfterCancel);
    }

    /**
     * Fills paymentClient.data from the record and the merchant settings, then starts the
     * transaction; its result arrives through cancelCallback.
     */
    private void startCancelRequest() {
        dismissProgress();

        Logger2.info(receipt.getCardCompanyName());

        if (RealmDataFixer.isDebugMode()) {
            RealmDataFixer.setDebugMode(true);
        }

        AppLog.debug("ReceiptActivity", "취소 결제 "+receipt.getTradeType());

        // Maps each stored approval code (kept as card company name) to its cancel code. Codes
        // not listed leave data.tranCode untouched here.
        switch (receipt.getCardCompanyName()) {
            // The AC code picks a cancel code from the card kind and pos time. Card kinds
            // containing the checked marker go to ZR, others go to D7, in both cases with the
            // stored pos time as the VAN key and card type V. An empty pos time instead sends RR
            // with the stored card number as barcode. Every branch sends the tax as VAT amount,
            // and pos time must not be null.
            case "AC" :
                if (receipt.getCardKind().contains("제로페이")) {
                    if (receipt.getPosTime().length() > 0) {
                        paymentClient.data.tranCode = "ZR";
                        paymentClient.data.vanKey = receipt.getPosTime();
                        paymentClient.data.vatAmount = Integer.toString(receipt.getTax()); // 세금
                        paymentClient.data.cardType = "V";
                    } else {
                        paymentClient.data.tranCode = "RR";
                        paymentClient.data.barcodeNumber = receipt.getCardNo();
                        paymentClient.data.vatAmount = Integer.toString(receipt.getTax()); // 세금
                    }
                } else {
                    if (receipt.getPosTime().length() > 0) {
                        paymentClient.data.tranCode = "D7";
                        paymentClient.data.vanKey = receipt.getPosTime();
                        paymentClient.data.vatAmount = Integer.toString(receipt.getTax()); // 세금
                        paymentClient.data.cardType = "V";
                    } else {
                        paymentClient.data.tranCode = "RR";
                        paymentClient.data.barcodeNumber = receipt.getCardNo();
                        paymentClient.data.vatAmount = Integer.toString(receipt.getTax()); // 세금
                    }

                }
                break;
            case "D1":
                paymentClient.data.tranCode = "D2";
                break;
            case "G3":
                paymentClient.data.tranCode = "G4";
                break;
            case "H1":
                paymentClient.data.tranCode = "H2";
                break;
            case "M3":
                paymentClient.data.tranCode = "M4";
                break;
            case "MS":
                paymentClient.data.tranCode = "MR";
                break;
            case "S3":
                paymentClient.data.tranCode = "S4";
                break;
            case "400000":
                paymentClient.data.tranCode = "410000";
                break;
            default:
                break;
        }

        Company company;
        // An "inCatId" extra picks the merchant by terminal id; without it the default company
        // from AppIdProvider is used.
        String catId = Util.getIntentStringData(getIntent(), "inCatId", "");

        if (catId.length() > 0) {
            company = kis.app.CategoryQuery.findCategoryById(catId);
            Company defaultCompany = AppIdProvider.getCompany(this);
            // When the id is unknown and "inDefaultCatId" is true, a company is built from that id
            // plus the default company's remark. The working key is copied only when that remark
            // trims to two characters and is otherwise empty.
            if (company == null && getIntent().getBooleanExtra("inDefaultCatId", false)) {

                company = new Company();
                company.setCatId(catId);
                company.setRemark(defaultCompany.getRemark());

                if (company.getRemark() != null && company.getRemark().trim().length() == 2) {
                    company.setWorkingKey(defaultCompany.getWorkingKey());
                } else {
                    company.setWorkingKey("");
                }
            }

        } else {
            company = AppIdProvider.getCompany(this);
        }

        // A remark that trims to two characters turns on VAN mode with the remark, untrimmed, as
        // agency code: "AB" gives true and "AB". A null remark or any other length gives false and
        // "AA".
        if (company.getRemark() != null && company.getRemark().trim().length() == 2) {
            paymentClient.data.isVanMode = true;
            paymentClient.data.agencyCode = company.getRemark();
        } else {
            paymentClient.data.isVanMode = false;
            paymentClient.data.agencyCode = "AA";
        }
        // The amount comes from getTranSeq, the value shown as the total, and the terminal id
        // comes from the record rather than from the company chosen above.
        paymentClient.data.amount = Integer.toString(receipt.getTranSeq()); // 거래금액
        paymentClient.data.catId = receipt.getCatId(); // 단말기ID값

        String installment = receipt.getInstallment();

        // A lump-sum receipt sends "0". Otherwise the month count of the stored text is sent;
        // "12개월" sends "12".
        if("일시불".equals(installment)){
            paymentClient.data.installment = "0";
        } else {
            installment = installment.replaceAll("[^0-9]", "");
            paymentClient.data.installment = installment;
        }

        // These two codes take an eight-digit original date, so the stored six-digit date gets
        // "20" in front: "YYMMDD" becomes "20YYMMDD". Other codes send the stored six digits.
        if(paymentClient.data.tranCode.equals("410000") || paymentClient.data.tranCode.equals("RR")) {
            paymentClient.data.orgAuthDate     = "20" + receipt.getTranDate();
        } else {
            paymentClient.data.orgAuthDate     = receipt.getTranDate();
        }

        // The approval number is trimmed and must be non-null.
        paymentClient.data.orgAuthNo = receipt.getApprovalNo().trim();

        // ZR and D7 already carry card type V. For other codes, a key-in receipt (card detail K) sends the card
        // number itself as card data, with type K.
        if (!paymentClient.data.tranCode.equals("ZR") && !paymentClient.data.tranCode.equals("D7")) {
            if (receipt.getCardDetail().trim().equals("K")) {
                paymentClient.data.cardType = "K";
                paymentClient.data.cardData = receipt.getCardNo(); //카드번호
            }
        }

        // Results come back through cancelCallback; the two flags are passed to PaymentHelper as
        // given.
        paymentClient.approveTransaction(true, true);
    }



    /**
     * Receives the results of the cancel request. Each failure path shows a dialog whose button
     * finishes the activity; success stores the cancel record and stays on the screen.
     */
    public final PaymentHelper.PaymentCallback cancelCallback = new PaymentHelper.PaymentCallback() {

        @Override
        public void onApprovalResult(WelbeniaSpec outData) {


            // Reply code "0000", compared after trim, counts as success; the helper's reported
            // trade code becomes the new record's code.
            if (outData.outReplyCode.trim().equals("0000")) {
                saveCancelReceipt(outData.inTranCode);
            } else {
                // The failure text is the cancel-failed label, the reply code in brackets, a line
                // break and the first reply message.
                String messageBuilder = "취소실패" + "[" +
                        outData.outReplyCode +
                        "]" + "\n" +
                        outData.outReplyMsg1;
                DialogUtils.showDialogIfNotShowing(ReceiptActivity.this, messageBuilder, getString(R.string.title_question), this::finishWithResultB, false).show();
            }

            // Called after either branch, so on success it runs after saveCancelReceipt has
            // printed and reloaded the screen.
            paymentClient.endApproval();
        }

        private void finishWithResultB(View v) {
            // Posted so finishAfterCancel runs after the dialog click callback returns.
            new Handler().post(ReceiptActivity.this::finishAfterCancel);
        }

        // Device info is ignored during a cancel.
        @Override
        public void onDeviceInfo(PosPacket deviceInfo) {


        }


        @Override
        public void onServerError(int errorCode, String message) {

            // Same dialog layout as a failed reply: the error code in brackets, then the message.
            String messageBuilder = "취소실패" + "[" +
                    errorCode +
                    "]" +
                    "\n" +
                    message;

            DialogUtils.showDialogIfNotShowing(ReceiptActivity.this, messageBuilder, getString(R.string.title_question), this::finishWithResultC, false).show();

            // The approval is ended here as well, while the dialog waits for its button.
            paymentClient.endApproval();
        }

        private void finishWithResultC(View v) {
            new Handler().post(ReceiptActivity.this::finishAfterCancel);
        }

        // CAT results and errors are ignored by this flow.
        @Override
        public void onCatResult(CatPacket catReply) {
        }

        @Override
        public void onCatError(String errorCode, String message) {
        }

        @Override
        public void onReaderError(String command, String errorMsg) {
            String messageBuilder = "취소실패" + "[" +
                    errorMsg +
                    "]";
            DialogUtils.showDialogIfNotShowing(ReceiptActivity.this, messageBuilder, getString(R.string.title_question), this::finishWithResultA, false).show();

        }

        private void finishWithResultA(View v) {
            new Handler().post(ReceiptActivity.this::finishAfterCancel);
        }

        @Override
        public void onSignError(String command, String message) {

            String messageBuilder = "취소실패" + "[" +
                    message +
                    "]";
            DialogUtils.showDialogIfNotShowing(ReceiptActivity.this, messageBuilder, getString(R.string.title_question), this::finishWithResultD, false).show();

        }

        private void finishWithResultD(View v) {
            new Handler().post(ReceiptActivity.this::finishAfterCancel);
        }
    };

    /**
     * Every failure dialog and the missing-reader dialog end here. RESULT_FIRST_USER lets the
     * caller tell this outcome apart from RESULT_OK and RESULT_CANCELED.
     */
    private void finishAfterCancel() {
        dismissProgress();

        DialogUtils.dismissDialog();
        setResult(RESULT_FIRST_USER);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }



    /**
     * Builds the slip as bytes in a 4096-byte buffer. Each text line is copied in EUC-KR right
     * after the previous newline, with a newline byte after it, and nextPos always holds the index
     * of the last newline written. The result is written to the USB printer device file. Nothing
     * guards the buffer size, so a slip longer than 4096 bytes throws inside the try and nothing
     * is sent.
     */
    public void printReceipt() {

        AppLog.debug("ReceiptActivity", "doPrint() Start");
        DialogUtils.dismissDialog();

        final byte[] transmsg = new byte[4096];

        int nextPos;


        // 발행사
        String strIssue = receipt.getCardKind();

        // The acquirer and supplier lines below use these parts only when there are exactly two:
        // "A/B" prints supplier B and acquirer A, while "A" prints both as empty. The screen
        // instead falls back to the whole text.
        String[] values = strIssue.split("/");

        // Fixed control bytes fill offsets 0 to 4, so the first text starts at offset 5.
        transmsg[0] = 0x1b;
        transmsg[1] = 0x40;

        transmsg[2] = 0x1b;
        transmsg[3] = 0x21;
        transmsg[4] = 0;
        try {
            strIssue = "                                          ";
            System.arraycopy(strIssue.getBytes("euc-kr"), 0, transmsg, 5,
                    strIssue.getBytes("euc-kr").length);
            // 0A
            nextPos = 5 + strIssue.getBytes("euc-kr").length;
            transmsg[nextPos] = 0x0A;

            // 회원용
            strIssue = "[회원용]                  ";
            System.arraycopy(strIssue.getBytes("euc-kr"), 0, transmsg,
                    nextPos + 1, strIssue.getBytes("euc-kr").length);
            // 0A
            nextPos = nextPos + 1 + strIssue.getBytes("euc-kr").length;
            transmsg[nextPos] = 0x0A;

            strIssue = "================================================";
            System.arraycopy(strIssue.getBytes("euc-kr"), 0, transmsg,
                    nextPos + 1, strIssue.getBytes("euc-kr").length);
            // 0A
            nextPos = nextPos + 1 + strIssue.getBytes("euc-kr").length;
            transmsg[nextPos] = 0x0A;


            // 카드사
            String cardAgenct = "";
            if ( values.length == 2 ) { cardAgenct = values[1]; }

            strIssue = "카드사 명: " + cardAgenct;
            System.arraycopy(strIssue.getBytes("euc-kr"), 0, transmsg,
                    nextPos + 1, strIssue.getBytes("euc-kr").length);
            // 0A
            nextPos = nextPos + 1 + strIssue.getBytes("euc-kr").length;
            transmsg[nextPos] = 0x0A;


            // 카드번호
            strIssue = "카드 번호: " + receipt.getCardNo();
            System.arraycopy(strIssue.getBytes("euc-kr"), 0, transmsg,
                    nextPos + 1, strIssue.getBytes("euc-kr").length);
            // 0A
            nextPos = nextPos + 1 + strIssue.getBytes("euc-kr").length;
            transmsg[nextPos] = 0x0A;

            // 거래유형
            if("D2".equals(receipt.getCardCompanyName())) {
                strIssue = "거래 유형: 신용취소                       ";
            } else if("H1".equals(receipt.getCardCompanyName())) {
                strIssue = "거래 유형: 현금영수증승인            ";
            } else if("H2".equals(receipt.getCardCompanyName())){
                strIssue = "거래 유형: 현금영수증취소            ";
            } else {
                strIssue = "거래 유형: 신용승인                       ";
            }

            System.arraycopy(strIssue.getBytes("euc-kr"), 0, transmsg,
                    nextPos + 1, strIssue.getBytes("euc-kr").length);
            // 0A
            nextPos = nextPos + 1 + strIssue.getBytes("euc-kr").length;
            transmsg[nextPos] = 0x0A;

            // 거래일시
            strIssue = "거래 일시: " + receipt.getTranDateWithTime();
            System.arraycopy(strIssue.getBytes("euc-kr"), 0, transmsg,
                    nextPos + 1, strIssue.getBytes("euc-kr").length);
            // 0A
            nextPos = nextPos + 1 + strIssue.getBytes("euc-kr").length;
            transmsg[nextPos] = 0x0A;

            // 할부
            if("일시불".equals(receipt.getInstallment())){
                strIssue = "할    부 : 일시불                         ";
            } else {
                strIssue = "할    부 : "+receipt.getInstallment();
            }

            System.arraycopy(strIssue.getBytes("euc-kr"), 0, transmsg,
                    nextPos + 1, strIssue.getBytes("euc-kr").length);
            // 0A
            nextPos = nextPos + 1 + strIssue.getBytes("euc-kr").length;
            transmsg[nextPos] = 0x0A;


            // 금액
            int cnt = 9 + makeStringComma(String.valueOf(receipt.getAmount())).length();
            cnt = 20 - cnt;
            strIssue = "";
            for(int i = 0; i< 28; i++)
                strIssue = strIssue + " ";
            strIssue = strIssue + "금  액:";
            for(int i=0;i<cnt;i++)
                strIssue = strIssue + " ";

            strIssue = strIssue+makeStringComma(String.valueOf(receipt.getAmount())) + "원";
            System.arraycopy(strIssue.getBytes("euc-kr"), 0, transmsg,
                    nextPos + 1, strIssue.getBytes("euc-kr").length);
            // 0A
            nextPos = nextPos + 1 + strIssue.getBytes("euc-kr").length;
            transmsg[nextPos] = 0x0A;

            // 세금
            cnt = 9 + makeStringComma(String.valueOf(receipt.getTax())).length();
            cnt = 20 - cnt;
            strIssue = "";
            for(int i = 0; i< 28; i++)
                strIssue = strIssue + " ";
            strIssue = strIssue + "세  금:";
            for(int i=0;i<cnt;i++)
                strIssue = strIssue + " ";

            strIssue = strIssue+makeStringComma(String.valueOf(receipt.getTax())) + "원";
            System.arraycopy(strIssue.getBytes("euc-kr"), 0, transmsg,
                    nextPos + 1, strIssue.getBytes("euc-kr").length);
            // 0A
            nextPos = nextPos + 1 + strIssue.getBytes("euc-kr").length;
            transmsg[nextPos] = 0x0A;

            // 합계
            cnt = 9 + makeStringComma(String.valueOf(receipt.getTranSeq())).length();
            cnt = 20 - cnt;
            strIssue = "";
            for(int i = 0; i< 28; i++)
                strIssue = strIssue + " ";
            strIssue = strIssue + "합  계:";
            for(int i=0;i<cnt;i++)
                strIssue = strIssue + " ";

            strIssue = strIssue+makeStringComma(String.valueOf(receipt.getTranSeq())) + "원";
            System.arraycopy(strIssue.getBytes("euc-kr"), 0, transmsg,
                    nextPos + 1, strIssue.getBytes("euc-kr").length);
            // 0A
            nextPos = nextPos + 1 + strIssue.getBytes("euc-kr").length;
            transmsg[nextPos] = 0x0A;

            // 잔액
            if(receipt.getJanAmt() > 0) {
                cnt = 9 + makeStringComma(String.valueOf(receipt.getJanAmt())).length();
                cnt = 20 - cnt;
                strIssue = "";
                for (int i = 0; i < 28; i++)
                    strIssue = strIssue + " ";
                strIssue = strIssue + "잔  액:";
                for (int i = 0; i < cnt; i++)
                    strIssue = strIssue + " ";

                strIssue = strIssue + makeStringComma(String.valueOf(receipt.getJanAmt())) + "원";
                System.arraycopy(strIssue.getBytes("euc-kr"), 0, transmsg,
                        nextPos + 1, strIssue.getBytes("euc-kr").length);
                // 0A
                nextPos = nextPos + 1 + strIssue.getBytes("euc-kr").length;
                transmsg[nextPos] = 0x0A;
            }

            strIssue = "================================================";
            System.arraycopy(strIssue.getBytes("euc-kr"), 0, transmsg,
                    nextPos + 1, strIssue.getBytes("euc-kr").length);
            // 0A
            nextPos = nextPos + 1 + strIssue.getBytes("euc-kr").length;
            transmsg[nextPos] = 0x0A;
            // 승인번호
            strIssue = "승인 번호  : " + receipt.getApprovalNo();
            System.arraycopy(strIssue.getBytes("euc-kr"), 0, transmsg,
                    nextPos + 1, strIssue.getBytes("euc-kr").length);
            // 0A
            nextPos = nextPos + 1 + strIssue.getBytes("euc-kr").length;
            transmsg[nextPos] = 0x0A;


            // 가맹점 번호
            strIssue = "가맹점 번호: " + (receipt.getCardMerchantRegNo() != null ? receipt.getCardMerchantRegNo() : "0000000000");
            System.arraycopy(strIssue.getBytes("euc-kr"), 0, transmsg,
                    nextPos + 1, strIssue.getBytes("euc-kr").length);
            // 0A
            nextPos = nextPos + 1 + strIssue.getBytes("euc-kr").length;
            transmsg[nextPos] = 0x0A;

            // 매입사명
            String acqCode = "";
            if ( values.length == 2 ) { acqCode = values[0]; }
            strIssue = "매입사 명  : " + acqCode;
            System.arraycopy(strIssue.getBytes("euc-kr"), 0, transmsg,
                    nextPos + 1, strIssue.getBytes("euc-kr").length);
            // 0A
            nextPos = nextPos + 1 + strIssue.getBytes("euc-kr").length;
            transmsg[nextPos] = 0x0A;

            // 가맹점명
            strIssue = "가맹점 명  : " + receipt.getBizName() + "                   ";
            System.arraycopy(strIssue.getBytes("euc-kr"), 0, transmsg,
                    nextPos + 1, strIssue.getBytes("euc-kr").length);
            // 0A
            nextPos = nextPos + 1 + strIssue.getBytes("euc-kr").length;
            transmsg[nextPos] = 0x0A;

            // 대표자명
            strIssue = "대표자 명  : " + receipt.getChipName();
            System.arraycopy(strIssue.getBytes("euc-kr"), 0, transmsg,
                    nextPos + 1, strIssue.getBytes("euc-kr").length);
            // 0A
            nextPos = nextPos + 1 + strIssue.getBytes("euc-kr").length;
            transmsg[nextPos] = 0x0A;

            // 사업자번호
            strIssue = "사업자 번호: " + receipt.getBizNo() + "                  ";
            System.arraycopy(strIssue.getBytes("euc-kr"), 0, transmsg,
                    nextPos + 1, strIssue.getBytes("euc-kr").length);
            // 0A
            nextPos = nextPos + 1 + strIssue.getBytes("euc-kr").length;
            transmsg[nextPos] = 0x0A;

            // 주소
            strIssue = "가맹점 주소: " + receipt.getBizAddr() + "      ";
            System.arraycopy(strIssue.getBytes("euc-kr"), 0, transmsg,
                    nextPos + 1, strIssue.getBytes("euc-kr").length);
            // 0A
            nextPos = nextPos + 1 + strIssue.getBytes("euc-kr").length;
            transmsg[nextPos] = 0x0A;

            strIssue = "================================================";
            System.arraycopy(strIssue.getBytes("euc-kr"), 0, transmsg,
                    nextPos + 1, strIssue.getBytes("euc-kr").length);
            // 0A
            nextPos = nextPos + 1 + strIssue.getBytes("euc-kr").length;
            transmsg[nextPos] = 0x0A;


            strIssue = "                                          ";
            System.arraycopy(strIssue.getBytes("euc-kr"), 0, transmsg,
                    nextPos + 1, strIssue.getBytes("euc-kr").length);
            // 0A
            nextPos = nextPos + 1 + strIssue.getBytes("euc-kr").length;
            transmsg[nextPos] = 0x0A;

            // 줄바꿈 후 용지 절단 명령
            nextPos = nextPos + 1;
            transmsg[nextPos] = 0x0A;
            nextPos = nextPos + 1;
            transmsg[nextPos] = 0x0A;
            nextPos = nextPos + 1;
            transmsg[nextPos] = 0x0A;
            nextPos = nextPos + 1;
            transmsg[nextPos] = 0x0A;
            nextPos = nextPos + 1;
            transmsg[nextPos] = 0x0A;
            nextPos = nextPos + 1;
            transmsg[nextPos] = 0x1b;
            nextPos = nextPos + 1;
            transmsg[nextPos] = 0x69;
            nextPos = nextPos + 1;

            // Only the bytes written are sent, not the whole 4096-byte buffer.
            byte[] b = new byte[nextPos];
            System.arraycopy(transmsg, 0, b, 0, nextPos);

            File fileFd = new File("/dev/usblp0");

            Log.e("A.B.C" , "fileFd.canRead() = " + fileFd.canRead());
            Log.e("A.B.C" , "fileFd.canWrite() = " + fileFd.canWrite());
            // The device is opened only when File reports it both readable and writable; otherwise
            // only a log line is written and nothing is printed.
            if (fileFd.canRead() && fileFd.canWrite()) {
                try {
                    FileOutputStream fout = new FileOutputStream("/dev/usblp0");

                    try {
                        // The stream is flushed and closed only after a successful write.
                        fout.write(b);
                        fout.flush();
                        fout.close();
                        Log.d("TAG", "sendData:" + nextPos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d("TAG", "find printer:" + "/dev/usblp0");
            } else {
                Log.e("TAG", "permission deny");
            }
            AppLog.debug("ReceiptActivity", "doPrint() End");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
