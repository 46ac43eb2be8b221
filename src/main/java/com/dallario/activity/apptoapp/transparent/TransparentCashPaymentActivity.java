/*
 * Issues a cash receipt for another app. onCreate reads the caller's intent extras, checkShopInfo
 * looks up the merchant by catId, setPayInfoFromIntent parses and validates the amounts and
 * receipt number, and requestPayment sends the request through the inherited connector. The
 * connector's result callback calls handlePaymentResult, which on success stores a Receipt in
 * Realm and returns a response bundle with RESULT_OK. These steps share the extras, amount and
 * shop fields, so each must run after the one before has filled them. Every validation failure
 * replies through setErrorResult and finishes the activity before any request is sent.
 */
package com.dallario.activity.apptoapp.transparent;

import com.dallario.activity.BaseBluetoothActivity;

import kr.co.welbenia.andagent.inapp.AppErrorCode;

import device.DeviceType;

import app.receipt.Company;
import app.receipt.Receipt;
import app.receipt.ReceiptText;

import kis.app.CategoryQuery;
import kis.app.DebugLog;
import kis.app.DialogUtils;
import kis.app.FileLogger;
import kis.app.FormatUtil;

import logging.Logger2;

import payment.bundle.PaymentBundles;

import kr.co.welbenia.andagent.R;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TransparentCashPaymentActivity extends BaseBluetoothActivity {

    private String catId = "";
    private String cashReceiptNo = "";
    private String cashReceiptType = "";
    /**
     * Filled by setPayInfoFromIntent, which requires amount == supplyAmount + tax + taxFree + fee
     * before any request is sent.
     */
    private int amount, supplyAmount, fee, taxFree, tax;
    private String uuid = "";
    private boolean isOtherCancelable = true; //전체취소 허용 여부 (기본 허용)

    private Company shopInfo;
    /**
     * Extras of the launching intent, set in onCreate. A null value is rejected there, so the
     * later methods read it without checks.
     */
    private Bundle extras;

    /**
     * Failure reply for every rejection path: RESULT_FIRST_USER with a "response" bundle holding
     * outReplyCode and outDisplayMsg. Callers still call finish() themselves.
     */
    private void setErrorResult(Intent intent, String replyCode, String displayMsg) {
        Bundle replyBundle = new Bundle();
        replyBundle.putString("outReplyCode", replyCode);
        replyBundle.putString("outDisplayMsg", displayMsg);
        intent.putExtra("response", replyBundle);

        setResult(RESULT_FIRST_USER, intent);
    }

    private void checkShopInfo() {
        Logger2.info("TransparentCardPaymentActivity | checkShopInfo");

        catId = extras.getString("catId", "");
        Logger2.info("가맹점 1 size : %s" ,realm.where(Company.class).findAll().size() );

        Logger2.info("mCatId : %s", catId);
        // A missing or empty catId stops the request here, before any amount is parsed.
        if (TextUtils.isEmpty(catId)) {
            setErrorResult(getIntent(), AppErrorCode.EMPTY_SERIAL_NO.getCode(), AppErrorCode.EMPTY_SERIAL_NO.getMessage());
            finish();
        } else {
            // A null lookup result is handled in setPayInfoFromIntent, which reports
            // BAD_REQUEST_SHOP.
            shopInfo = CategoryQuery.findCategoryById(catId);
            setPayInfoFromIntent();
        }
    }

    private void setPayInfoFromIntent() {
        Logger2.info("TransparentCardPaymentActivity|setPayInfoFromCallAppToApp");
        if (null != shopInfo) {
            uuid = extras.getString("uuid", "");
            try {
                // Bundle.getInt returns the default 0 when the key is absent or holds another
                // type, such as a String. A zero therefore triggers a second read of the raw value
                // as text through FormatUtil.parseAmount, and a parse exception falls into the
                // catch below. The same pattern repeats for each amount field.
                amount = extras.getInt("amount", 0);
                if (amount == 0) {
                    amount = FormatUtil.parseAmount(String.valueOf(extras.get("amount")));
                }

                supplyAmount = extras.getInt("supplyAmt", 0);
                if (supplyAmount == 0) {
                    supplyAmount = FormatUtil.parseAmount(String.valueOf(extras.get("supplyAmt")));
                }

                taxFree = extras.getInt("taxFree", 0);
                if (taxFree == 0) {
                    taxFree = FormatUtil.parseAmount(String.valueOf(extras.get("taxFree")));
                }

                fee = extras.getInt("fee", 0);
                if (fee == 0) {
                    fee = FormatUtil.parseAmount(String.valueOf(extras.get("fee")));
                }

                tax = extras.getInt("tax", 0);
                if (tax == 0) {
                    tax = FormatUtil.parseAmount(String.valueOf(extras.get("tax")));
                }

                isOtherCancelable = extras.getBoolean("isOtherCancelable", true);
                cashReceiptNo = extras.getString("cashReceiptNo", "");
                cashReceiptType = extras.getString("cashReceiptType", "");
            } catch (Exception e) {
                Logger2.error(e);

                Toast.makeText(this, "금액 및 할부 요청 인자를 확인해주세요", Toast.LENGTH_SHORT).show();
                setErrorResult(getIntent(), AppErrorCode.EMPTY_PAY_INFO.getCode(), AppErrorCode.EMPTY_PAY_INFO.getMessage());
                finish();
                return;
            }

            // A zero amount is rejected. For the sum check, amount 11000 with supplyAmt 10000, tax
            // 1000, taxFree 0 and fee 0 passes, but tax 900 fails with the formula message.
            if (amount == 0) {
                setErrorResult(getIntent(), AppErrorCode.EMPTY_PAY_INFO.getCode(), "결제금액 0원");
                finish();
                return;
            } else if (amount != supplyAmount + tax + taxFree + fee) {
                setErrorResult(getIntent(), AppErrorCode.EMPTY_PAY_INFO.getCode(), "결제금액과 공급가액, 부가세, 면세금액, 봉사료의 합계와 다름\n결제금액 = 공급가액+부가세+면세금액+봉사료");
                finish();
                return;
            }

            // A self-issued receipt replaces any number the caller supplied, so the empty-number
            // check below cannot reject it.
            if ("self".equalsIgnoreCase(cashReceiptType)) {
                cashReceiptNo = "0100001234"; //자진발급 번호 세팅
            }

            // The number is checked before the type, so an empty type with a non-empty number
            // fails as BAD_REQUEST_CASH_TYPE.
            if (TextUtils.isEmpty(cashReceiptNo)) {
                setErrorResult(getIntent(), AppErrorCode.BAD_REQUEST_CASH.getCode(), AppErrorCode.BAD_REQUEST_CASH.getMessage());
                finish();
            } else if (TextUtils.isEmpty(cashReceiptType)) {
                setErrorResult(getIntent(), AppErrorCode.BAD_REQUEST_CASH_TYPE.getCode(), AppErrorCode.BAD_REQUEST_CASH_TYPE.getMessage());
                finish();
            } else {
                requestPayment();
            }

        } else {
            Toast.makeText(this, "가맹점 정보 없음", Toast.LENGTH_LONG).show();
            setErrorResult(getIntent(), AppErrorCode.BAD_REQUEST_SHOP.getCode(), AppErrorCode.BAD_REQUEST_SHOP.getMessage());
            finish();
        }
    }

    public void requestPayment() {
        // Only "business" (in any case) clears forIncome. "personal", "self" and any other value
        // send true.
        boolean forIncome = !"business".equalsIgnoreCase(cashReceiptType);
        // The callback is set before the request so the result reaches handlePaymentResult.
        connector.setResultCallback((aBoolean, cashResult) -> {
            handlePaymentResult(aBoolean, cashResult);
        });
        connector.requestCashReceiptWithCatId(shopInfo.getCatId(), false, null, forIncome, cashReceiptNo, amount, tax, fee);
    }

    private void handlePaymentResult(boolean isSuccess, ReceiptText cashResult) {
        // The result is kept in the inherited bluetoothService field, and both branches below read
        // from it.
        bluetoothService = cashResult;
        if (isSuccess) {
            String cashNumber;
            // Masks the middle digits for the reply: 12345678901 becomes 123****8901, and
            // 1234567890 becomes 123***7890. Any other length gives an empty string.
            if (cashReceiptNo.length() == 11) {
                cashNumber = cashReceiptNo.substring(0, 3) + "****" + cashReceiptNo.substring(7);//마스킹처리
            } else if (cashReceiptNo.length() == 10) {
                cashNumber = cashReceiptNo.substring(0, 3) + "***" + cashReceiptNo.substring(6);//마스킹처리
            } else {
                cashNumber = "";
            }

            // Code returned to the caller and stored on the receipt: personal is 1, self is 2,
            // business is 3, and anything else is 0. Self also blanks the masked number.
            int receiptCode = 0;
            if ("personal".equalsIgnoreCase(cashReceiptType)) {
                receiptCode = 1;
            } else if ("business".equalsIgnoreCase(cashReceiptType)) {
                receiptCode = 3;
            } else if ("self".equalsIgnoreCase(cashReceiptType)) {
                receiptCode = 2;
                cashNumber = "";
            }

            Receipt receiptData = new Receipt();
            // The new id is one past the value returned by getReceiptId.
            receiptData.setReceiptId(getReceiptId() + 1);
            receiptData.setTradeType("현금영수증 승인");
            receiptData.setInstallment("일시불");
            receiptData.setTotalAmount(amount);
            receiptData.setSupplyAmount(supplyAmount);
            // Amount is supply plus tax-free, for example 10000 + 500 = 10500. totalAmount keeps
            // the full amount including tax and fee.
            receiptData.setAmount(supplyAmount + taxFree);
            receiptData.setTax(tax);
            receiptData.setTaxFree(taxFree);
            receiptData.setService(fee);
            receiptData.setCardNo(bluetoothService.getMemoText());
            if ("personal".equalsIgnoreCase(cashReceiptType)) {
                receiptData.setReceiptType(1);
            } else if ("business".equalsIgnoreCase(cashReceiptType)) {
                receiptData.setReceiptType(3);
            } else if ("self".equalsIgnoreCase(cashReceiptType)) {
                receiptData.setReceiptType(2);
            }

            // The stored receipt type is the last value set, which is receiptCode.
            receiptData.setReceiptType(receiptCode);
            Date date = new Date();
            receiptData.setTranDate(new SimpleDateFormat("yyMMdd", Locale.KOREA).format(date));
            receiptData.setTranDateWithTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA).format(date));
            receiptData.setBizAddr(shopInfo.getBizAddr());
            receiptData.setBizNo(shopInfo.getBizNo());
            receiptData.setCatId(shopInfo.getCatId());
            receiptData.setChipName(shopInfo.getChipName());
            receiptData.setTelNo(shopInfo.getTelNo());
            receiptData.setApprovalNo(bluetoothService.getShopNo().replace(" ", ""));
            receiptData.setCompanyNo(shopInfo.getCompanyNo());
            receiptData.setBizName(shopInfo.getBizName());
            receiptData.setCardKind("현금 영수증");
            DebugLog.debug("Welbenia inCardNo => " + bluetoothService.getMemoText());
            // The stored card number is the unmasked cashReceiptNo, replacing the memo text set
            // earlier. Only the reply carries the masked form.
            receiptData.setCardNo(cashReceiptNo);

            receiptData.setCustomerUuid(uuid);
            receiptData.setPaymentTypeText(DeviceType.CASH_PAYMENT.getCode());
            receiptData.setRequestAmount(amount);
            receiptData.setOtherCancelable(isOtherCancelable);
            receiptData.setAppToApp(true);

            // Realm writes need an open transaction, and the record is committed before the reply
            // is set and the activity finishes.
            realm.beginTransaction();
            realm.insert(receiptData);
            realm.commitTransaction();


            // The launching intent is reused as the reply, so the caller's own extras travel back
            // alongside the "response" bundle.
            Intent replyBundle = getIntent();
            replyBundle.putExtra("response", PaymentBundles.makeCashPaymentResponse2(bluetoothService, cashNumber, cashReceiptType, String.valueOf(receiptCode)));

            setResult(RESULT_OK, replyBundle);
            finish();
        } else {
            String title = "[결제 실패]\n";
            String message = title + bluetoothService.getCashText();
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            // Closes any dialog left open before the activity finishes.
            if (DialogUtils.isDialogShowing()) {
                DialogUtils.dismissDialog();
            }

            // On failure, the reply code comes from getShopName and the message from getCashText
            // of the returned result.
            setErrorResult(getIntent(), bluetoothService.getShopName(), bluetoothService.getCashText());
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.info("TransparentCardPaymentActivity|onCreate");

        // Only the exact value "landscape" changes the orientation. Any other or missing value
        // keeps the default.
        if ("landscape".equals(getIntent().getStringExtra("screenOrientation"))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        setContentView(R.layout.apptoapp_empty_layout);
        // Clears the shared result object before a new request.
        bluetoothService.clear();

        if(getIntent().hasExtra("customerAppUUID")) {
            FileLogger.log("", String.format("=========카드 결제 화면 진입 [%s]========= ", getIntent().getStringExtra("customerAppUUID")));
        } else {
            FileLogger.log("", "=========카드 결제 화면 진입=========");
        }

        // The store and callbacks are attached before checkShopInfo, because a valid request
        // reaches requestPayment directly from that call.
        connector.setStore(FormatUtil.loadStore(getApplicationContext(), realm));
        attachCallbacks(this);
        extras = getIntent().getExtras();
        // Without extras nothing can be validated, so the request fails as BAD_REQUEST.
        if (extras == null) {
            setErrorResult(getIntent(), AppErrorCode.BAD_REQUEST.getCode(), AppErrorCode.BAD_REQUEST.getMessage());
            finish();
        } else {
            checkShopInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FileLogger.log("", "=========현금영수증 발급 화면 종료=========");
    }



}
