/*
 * Sends a membership or point request through CardReaderManager, picking the method and a
 * two-character code from the request's type string. It then turns the reader's result into either
 * a points dialog, a new stored approval receipt, or a stored cancel receipt. requestPaymentCore
 * registers the result callback before issuing the request, so handleResult receives the same
 * activity, intent and card arguments when the result arrives. handleResult saves receipts to
 * Realm inside write transactions. It shows blocking dialogs whose button handlers set the
 * Activity result, and broadcasts the outcome back when the intent marks an app-to-app call.
 */
package app.payment;

import device.DeviceType;
import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;
import app.receipt.ReceiptText;

import broadcast.ResultBroadcaster;

import com.dallario.activity.ReceiptActivity;

import io.realm.Realm;

import kis.app.DebugLog;
import kis.app.DialogUtils;
import app.util.AppUtils;

import logging.Logger2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import java.util.Date;
import java.util.Locale;

/**
 * Static helpers that send a membership or point request through CardReaderManager and turn its
 * result into stored receipts and dialogs.
 */
public abstract class PaymentHandler {

    /**
     * Copies amounts, card, business and point fields from oldReceipt onto newReceipt and returns
     * newReceipt. Receipt id, trade type, dates and the cancel flag are not copied, so values the
     * caller set on those fields beforehand survive. If any getter or setter throws, the error is
     * logged and the partly filled newReceipt is still returned.
     */
    public static Receipt copyReceipt(Receipt oldReceipt, Receipt newReceipt) {
        try {
            newReceipt.setAmount(oldReceipt.getAmount());
            newReceipt.setService(oldReceipt.getService());
            newReceipt.setTaxFree(oldReceipt.getTaxFree());
            newReceipt.setTax(oldReceipt.getTax());
            newReceipt.setCardNo(oldReceipt.getCardNo());
            newReceipt.setApprovalNo(oldReceipt.getApprovalNo());
            newReceipt.setBizAddr(oldReceipt.getBizAddr());
            newReceipt.setBizName(oldReceipt.getBizName());
            newReceipt.setBizNo(oldReceipt.getBizNo());
            newReceipt.setCardKind(oldReceipt.getCardKind());
            newReceipt.setCatId(oldReceipt.getCatId());
            newReceipt.setChipName(oldReceipt.getChipName());
            newReceipt.setCompanyNo(oldReceipt.getCompanyNo());
            newReceipt.setInstallment(oldReceipt.getInstallment());
            newReceipt.setJanAmt(oldReceipt.getJanAmt());
            newReceipt.setTelNo(oldReceipt.getTelNo());
            newReceipt.setSignPath(oldReceipt.getSignPath());
            newReceipt.setReceiptType(oldReceipt.getReceiptType());
            newReceipt.setAddedPoint(oldReceipt.getAddedPoint());
            newReceipt.setUsablePoint(oldReceipt.getUsablePoint());
            newReceipt.setTotalPoint(oldReceipt.getTotalPoint());
        } catch (Exception e) {
            Logger2.error(e);
        }
        return newReceipt;
    }

    // Highest stored receipt id, or 0 when no receipt exists yet.
    protected static int getReceiptId(Realm realmHelper) {
        // Realm's max returns null on an empty table. Callers add 1, so the first receipt gets id
        // 1, and with stored ids 3 and 7 the next receipt gets id 8.
        Number currentIdNum = realmHelper.where(Receipt.class).max("receiptId");
        int nextId;
        if (currentIdNum == null) {
            nextId = 0;
        } else {
            nextId = currentIdNum.intValue();
        }
        return nextId;
    }

    /**
     * Used after a failure code: it marks the Activity result as cancelled but leaves the Activity
     * open.
     */
    private static void closeWithCancel(Activity activity, View view) {
        DialogUtils.dismissDialog();
        activity.setResult(Activity.RESULT_CANCELED);
    }

    private static void dismissPointInfo(View view) {
        DialogUtils.dismissDialog();
    }

    private static void dismissFailure(View view) {
        DialogUtils.dismissDialog();
    }

    /**
     * Opens the receipt screen for the newly stored receipt by its id, then reports RESULT_OK and
     * finishes this Activity.
     */
    private static void onPaymentSuccess(Activity activity, Receipt receipt, View view) {
        DialogUtils.dismissDialog();

        Intent receiptIntent = new Intent(activity, ReceiptActivity.class);
        receiptIntent.putExtra("receipt_id", receipt.getReceiptId());
        receiptIntent.putExtra("payInstant", 1);

        activity.setResult(Activity.RESULT_OK);
        activity.startActivity(receiptIntent);
        activity.finish();
    }

    /**
     * Reports RESULT_OK and finishes without opening a receipt screen.
     */
    private static void onCancelSuccess(Activity activity, View view) {
        DialogUtils.dismissDialog();

        Intent receiptIntent = new Intent();

        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    private static void handleResult(Activity activity, String typeString, Realm realm, String startWith, String barcodeCard, int finalPrice, int receiptId, Intent payIntent, boolean result, ReceiptText resultText) {
        if (result) {
            // Only a "0000" value in the shop-name field reaches the inquiry, approval and cancel
            // branches. Any other value is shown in the failure dialog.
            if ("0000".equals(resultText.getShopName())) {
                if (typeString.equals("OK캐쉬백 조회") || typeString.equals("SKT T멤버십 조회") || typeString.equals("LG U+멤버십 조회") || typeString.equals("KT 올레클럽 조회")) {
                    try {
                        // For the inquiry types, the tax-text field holds the available points.
                        // Parsing and re-printing drops leading zeros, so "000150" becomes "150"
                        // before formatting. A null or non-numeric value throws and shows the
                        // failure dialog instead.
                        DialogUtils.showBlockingDialog(activity, "가용 포인트 : " + AppUtils.formatAmount(Integer.toString(Integer.parseInt(resultText.getTaxText()))) + " 원", view -> dismissPointInfo(view));
                    } catch (Exception e) {
                        DialogUtils.showBlockingDialog(activity, typeString + "에 실패하였습니다.)", view -> dismissFailure(view));
                    }

                } else if (typeString.equals("OK캐쉬백 적립") || typeString.equals("OK캐쉬백 사용") || typeString.equals("SKT T멤버십") || typeString.equals("LG U+멤버십") || typeString.equals("KT 올레클럽")) {
                    Receipt receipt = new Receipt();

                    // The Item with user_no (sequenceNo) 1 decides, by its quantity, which
                    // Company's details go on the receipt.
                    Item item = realm.where(Item.class).equalTo("sequenceNo", 1).findFirst();
                    // The Company row is found by matching company_no against that Item's
                    // quantity. All business fields on the receipt come from it.
                    Company company = realm.where(Company.class).equalTo("company_no", item.getQuantity()).findFirst();

                    // The new id is one above the highest stored id, read before the write
                    // transaction opens.
                    receipt.setReceiptId(getReceiptId(realm) + 1);
                    // A type string containing "적립" is recorded as a point earn approval.
                    // Otherwise, one containing "OK" is recorded as a point use approval, and the
                    // remaining membership types as a membership use approval.
                    if (typeString.contains("적립")) {
                        receipt.setTradeType("포인트 적립 승인");
                    } else if (typeString.contains("OK")) {

                        receipt.setTradeType("포인트 사용 승인");
                    } else {
                        receipt.setTradeType("멤버십 사용 승인");
                    }


                    String maskedCard = "";
                    String last4Number = barcodeCard;

                    // The number to mask comes from the result's change text unless startWith is
                    // "K" (any case). For "K" with a barcode longer than five characters, the
                    // first six barcode characters are used. Otherwise the whole barcode is kept.
                    if (!startWith.equalsIgnoreCase("K")) {
                        last4Number = resultText.getChangeText();
                    } else if (barcodeCard.length() > 5) {
                        last4Number = barcodeCard.substring(0, 6);
                    }

                    // Keeps at most six leading digits. "1234567890" gives "1234-56**-****-****",
                    // "12345" gives "1234-5**-****-****", and "123" gives "123-****-****-****".
                    if (last4Number.length() > 4) {
                        maskedCard = last4Number.substring(0, 4) + "-" + last4Number.substring(4, Math.min(6, last4Number.length())) + "**-****-****";
                    } else {
                        maskedCard = last4Number + "-****-****-****";
                    }

                    receipt.setCardKind(typeString);
                    receipt.setCardNo(maskedCard);
                    Date date = new Date();
                    // Both date strings come from the same Date, so the short date and the
                    // timestamp always agree.
                    receipt.setTranDate(new java.text.SimpleDateFormat("yyMMdd", Locale.KOREA).format(date));
                    receipt.setTranDateWithTime(new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA).format(date));

                    receipt.setBizAddr(company.getBizAddr());
                    receipt.setBizNo(company.getBizNo());

                    receipt.setCatId(company.getCatId());
                    receipt.setChipName(company.getChipName());
                    receipt.setTelNo(company.getTelNo());
                    // The approval number stored on the receipt is the result's shop-number field.
                    receipt.setApprovalNo(resultText.getShopNo());
                    receipt.setBizName(company.getBizName());
                    receipt.setCompanyNo(company.getCompanyNo());

                    // The receipt amount is the requested price, with tax and service fixed at 0.
                    receipt.setAmount(finalPrice);
                    receipt.setTax(0);
                    receipt.setService(0);

                    // Each point field is parsed on its own and falls back to 0 on a bad value, so
                    // one malformed field does not lose the others. Added points come from the
                    // approval-date field.
                    try {
                        receipt.setUsablePoint(Integer.parseInt(resultText.getTaxText()));
                    } catch (Exception e) {
                        receipt.setUsablePoint(0);
                    }

                    try {
                        receipt.setTotalPoint(Integer.parseInt(resultText.getTotalText()));
                    } catch (Exception e) {
                        receipt.setTotalPoint(0);
                    }

                    try {
                        receipt.setAddedPoint(Integer.parseInt(resultText.getApprovalDate()));
                    } catch (Exception e) {
                        receipt.setAddedPoint(0);
                    }

                    // The payment type text is set only when the Realm reports a version above 0.
                    if (realm.getVersion() > 0L) {
                        receipt.setPaymentTypeText(DeviceType.POINT_PAYMENT.getCode());
                    }


                    // copyToRealm stores a managed copy. The dialog lambda keeps the unmanaged
                    // receipt, which is only read for its id.
                    realm.beginTransaction();
                    realm.copyToRealm(receipt);
                    realm.commitTransaction();

                    DialogUtils.showBlockingDialog(activity, "결제가 완료되었습니다.", view -> onPaymentSuccess(activity, receipt, view));
                } else if (typeString.equals("OK캐쉬백 적립 취소") || typeString.equals("OK캐쉬백 사용 취소") || typeString.equals("SKT T멤버십 취소") || typeString.equals("LG U+멤버십 취소") || typeString.equals("KT 올레클럽 취소")) {
                    DebugLog.debug("typeString => " + typeString);
                    // The transaction opens before the lookup, so setting the cancel flag on the
                    // managed original is part of the same write as the new row.
                    realm.beginTransaction();

                    // The original receipt is looked up by the id passed in the intent. If none
                    // matches, the new receipt keeps only its id, trade type and dates.
                    Receipt receipt = realm.where(Receipt.class).equalTo("receiptId", receiptId).findFirst();
                    Receipt newReceipt = new Receipt();
                    // The cancel receipt is a new row with the next id, not an update of the
                    // original.
                    newReceipt.setReceiptId(getReceiptId(realm) + 1);


                    // Uses the same three-way trade-type choice as the approval branch, but with
                    // cancel wording.
                    if (typeString.contains("적립")) {
                        newReceipt.setTradeType("포인트 적립 취소");

                    } else if (typeString.contains("OK")) {

                        newReceipt.setTradeType("포인트 사용 취소");
                    } else {
                        newReceipt.setTradeType("멤버십 사용 취소");
                    }
                    Date date = new Date();
                    newReceipt.setTranDate(new java.text.SimpleDateFormat("yyMMdd", Locale.KOREA).format(date));
                    newReceipt.setTranDateWithTime(new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA).format(date));
                    if (receipt != null) {
                        // copyReceipt leaves id, trade type and dates untouched, so the new row
                        // copies the original's amounts and card data under a cancel trade type.
                        newReceipt = copyReceipt(receipt, newReceipt);
                        receipt.setCancelYn(true);
                    }

                    realm.copyToRealm(newReceipt);
                    realm.commitTransaction();

                    DialogUtils.showBlockingDialog(activity, "취소가 완료되었습니다.", view -> onCancelSuccess(activity, view));
                }
            } else {
                DialogUtils.showBlockingDialog(activity, typeString + "에 실패하였습니다.(" + resultText.getShopName() + ")", view -> closeWithCancel(activity, view));
            }
            // Broadcasting runs whenever the result flag is true, whether the code was "0000" or
            // not. Any exception from reading the bundle or broadcasting is only printed.
            if (payIntent.getBooleanExtra("isAppToApp", false)) {
                try {
                    ResultBroadcaster.broadcastResult(payIntent.getBundleExtra("RECEIVE_PAYMENT_DATA"), activity,
                            ResultBroadcaster.buildCardResult(payIntent.getBundleExtra("RECEIVE_PAYMENT_DATA").getString("uuid", ""), resultText));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            // When the result flag is false, only a short toast with the code and the cash-text
            // message appears. No dialog, receipt or broadcast follows.
            Toast.makeText(activity, String.format("[실패(%s)]\n%s", resultText.getShopName(), resultText.getCashText()), Toast.LENGTH_SHORT).show();
        }
    }

    public static void requestPayment(Realm realm, CardReaderManager payService, Activity activity, Intent payIntent, String typeString, String barcodeCard, int finalPrice, String startWith, boolean isDebug) {
        // Always starts with isFirstTry set to true.
        requestPaymentCore(realm, payService, activity, payIntent, typeString, barcodeCard, finalPrice, startWith, isDebug, true);
    }

    private static void requestPaymentCore(Realm realm, CardReaderManager payService, Activity activity, Intent payIntent, String typeString, String barcodeCard, int finalPrice, String startWith, boolean isDebug, boolean isFirstTry) {
        String approvalNo;
        String tranDate;
        // Read once, then captured by the callback below; it defaults to -1 when the extra is
        // absent.
        int receiptId = payIntent.getIntExtra("receiptId", -1);

        // The callback is set before the request is sent so that the result is handled with this
        // call's arguments. If typeString matches no branch below, the callback is still set but
        // no request is sent.
        payService.setResultCallback((result, resultText) -> {
            handleResult(activity, typeString, realm, startWith, barcodeCard, finalPrice, receiptId, payIntent, result, resultText);
        });

        // Each type string maps to one CardReaderManager method and a fixed code. The membership
        // inquiry types pass 1 as the amount, while the point inquiry passes finalPrice.
        if (typeString.equals("KT 올레클럽")) {
            payService.requestMembership("M3", barcodeCard, finalPrice, startWith, isDebug);
        } else if (typeString.equals("SKT T멤버십")) {
            payService.requestMembership("S3", barcodeCard, finalPrice, startWith, isDebug);
        } else if (typeString.equals("LG U+멤버십")) {
            payService.requestMembership("G3", barcodeCard, finalPrice, startWith, isDebug);
        } else if (typeString.equals("SKT T멤버십 조회")) {
            payService.requestMembership("S3", barcodeCard, 1, startWith, isDebug);
        } else if (typeString.equals("KT 올레클럽 조회")) {
            payService.requestMembership("MQ", barcodeCard, 1, startWith, isDebug);
        } else if (typeString.equals("LG U+멤버십 조회")) {
            payService.requestMembership("GQ", barcodeCard, 1, startWith, isDebug);
        } else if (typeString.equals("SKT T멤버십 취소")) {
            // The cancel types take the original approval number, transaction date and amount
            // ("money") from the intent extras instead of finalPrice.
            approvalNo = payIntent.getExtras().getString("approvalNo");
            tranDate = payIntent.getExtras().getString("tranDate");
            payService.requestCancelByTranCode("S4", barcodeCard, payIntent.getExtras().getInt("money"), tranDate, approvalNo, startWith, isDebug);
        } else if (typeString.equals("LG U+멤버십 취소")) {
            approvalNo = payIntent.getExtras().getString("approvalNo");
            tranDate = payIntent.getExtras().getString("tranDate");
            payService.requestCancelByTranCode("G4", barcodeCard, payIntent.getExtras().getInt("money"), tranDate, approvalNo, startWith, isDebug);
        } else if (typeString.equals("KT 올레클럽 취소")) {
            approvalNo = payIntent.getExtras().getString("approvalNo");
            tranDate = payIntent.getExtras().getString("tranDate");
            payService.requestCancelByTranCode("M4", barcodeCard, payIntent.getExtras().getInt("money"), tranDate, approvalNo, startWith, isDebug);
        } else if (typeString.equals("OK캐쉬백 적립")) {
            payService.requestPoint("MS", barcodeCard, finalPrice, startWith, isDebug);
        } else if (typeString.equals("OK캐쉬백 사용")) {
            payService.requestPoint("M3", barcodeCard, finalPrice, startWith, isDebug);
        } else if (typeString.equals("OK캐쉬백 사용 취소")) {
            approvalNo = payIntent.getExtras().getString("approvalNo");
            tranDate = payIntent.getExtras().getString("tranDate");
            payService.requestCancelByTranCode("M4", barcodeCard, payIntent.getExtras().getInt("money"), tranDate, approvalNo, startWith, isDebug);
        } else if (typeString.equals("OK캐쉬백 적립 취소")) {
            approvalNo = payIntent.getExtras().getString("approvalNo");
            tranDate = payIntent.getExtras().getString("tranDate");
            payService.requestCancelByTranCode("MR", barcodeCard, payIntent.getExtras().getInt("money"), tranDate, approvalNo, startWith, isDebug);
        } else if (typeString.equals("OK캐쉬백 조회")) {
            payService.requestPoint("MQ", barcodeCard, finalPrice, startWith, isDebug);
        }
    }
}
