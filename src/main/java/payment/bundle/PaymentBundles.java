/*
 * Packs the text fields of a ReceiptText into an Android Bundle under fixed string keys, one
 * method for card payments and one for cash. The values come straight from ReceiptText getters,
 * and the date keys come from CardReaderManager.getShortDate. The card version adds the signature
 * string. The cash version adds three caller-supplied receipt strings.
 */
package payment.bundle;

import app.receipt.ReceiptText;

import app.payment.CardReaderManager;

import android.os.Bundle;
import android.util.Log;

import logging.Logger2;

public abstract class PaymentBundles {

    /**
     * Builds the result Bundle for a card payment.
     */
    public static Bundle makePaymentResponse2(ReceiptText receiptText, String bitmapSign) {
        Log.d("", "makePaymentResponse()");
        Bundle bundle = new Bundle();
        // Any exception from a getter is logged and swallowed. The caller then gets a partly
        // filled Bundle holding only the keys put before the failure.
        try {
            bundle.putString("outReplyCode", receiptText.getShopName());
            bundle.putString("outDisplayMsg", receiptText.getCashText());

            bundle.putString("inCatId", receiptText.getAmountText());
            bundle.putString("inTranAmt", receiptText.getSubtitle());
            bundle.putString("inSvcAmt", receiptText.getBody());
            bundle.putString("inVatAmt", receiptText.getNote());


            // The same getShopNo value is written to both the authorization and approval number
            // keys.
            bundle.putString("outAuthNo", receiptText.getShopNo());
            // Each date key gets its own getShortDate call rather than one shared value.
            bundle.putString("outAuthDate", CardReaderManager.getShortDate());
            bundle.putString("outApprovalNo", receiptText.getShopNo());
            bundle.putString("outApprovalDate", CardReaderManager.getShortDate());


            bundle.putString("outJanAmt", receiptText.getApprovalNo());
            bundle.putString("outAccepterCode", receiptText.getItemText());
            bundle.putString("outAccepterName", receiptText.getCountText());

            bundle.putString("outIssuerCode", receiptText.getPosNo());
            bundle.putString("outIssuerName", receiptText.getReceiptNo());
            bundle.putString("outMerchantRegNo", receiptText.getCardNo());

            bundle.putString("outAddedPoint", receiptText.getApprovalDate());
            bundle.putString("outUsablePoint", receiptText.getTaxText());
            bundle.putString("outTotalPoint", receiptText.getTotalText());

            // The card version stores getMemoText under cardBinNo, while the cash version stores
            // it under outReplyMsg1.
            bundle.putString("cardBinNo", receiptText.getMemoText());

            // The signature string is stored as passed, with no check or conversion.
            bundle.putString("strBitmapSign", bitmapSign);
        } catch (Exception e) {
            Logger2.d(e);
        }
        return bundle;
    }


    /**
     * Builds the result Bundle for a cash payment, including the cash receipt details.
     */
    public static Bundle makeCashPaymentResponse2(ReceiptText receiptText, String CashReceiptNo, String CashReceiptType, String CashReceiptCode) {
        Log.d("", "makeCashPaymentResponse()");
        // There is no try block here, so a null receiptText or a failing getter throws straight to
        // the caller instead of returning a partial Bundle.
        Bundle bundle = new Bundle();

        bundle.putString("outReplyCode", receiptText.getShopName());
        bundle.putString("outDisplayMsg", receiptText.getCashText());

        bundle.putString("inCatId", receiptText.getAmountText());
        bundle.putString("inTranAmt", receiptText.getSubtitle());
        bundle.putString("inSvcAmt", receiptText.getBody());
        bundle.putString("inVatAmt", receiptText.getNote());


        // Bundle.putString replaces any earlier value for a key, so each key ends up holding only
        // its last write.
        bundle.putString("outReplyCode", receiptText.getShopName());
        bundle.putString("outJanAmt", receiptText.getApprovalNo());
        bundle.putString("outAccepterCode", receiptText.getItemText());
        bundle.putString("outAccepterName", receiptText.getCountText());

        bundle.putString("outAuthNo", receiptText.getShopNo());
        bundle.putString("outAuthDate", CardReaderManager.getShortDate());
        bundle.putString("outApprovalNo", receiptText.getShopNo());
        bundle.putString("outApprovalDate", CardReaderManager.getShortDate());

        bundle.putString("outIssuerCode", receiptText.getPosNo());
        bundle.putString("outIssuerName", receiptText.getReceiptNo());
        bundle.putString("outMerchantRegNo", receiptText.getCardNo());

        bundle.putString("outDisplayMsg", receiptText.getCashText());
        bundle.putString("outAddedPoint", receiptText.getApprovalDate());
        bundle.putString("outUsablePoint", receiptText.getTaxText());
        bundle.putString("outTotalPoint", receiptText.getTotalText());
        bundle.putString("outReplyMsg1", receiptText.getMemoText());

        // The three cash receipt strings are stored exactly as given, with no check that they are
        // non-null.
        bundle.putString("outCashReceiptNo", CashReceiptNo);
        bundle.putString("outCashReceiptType", CashReceiptType);
        bundle.putString("outCashReceiptCode", CashReceiptCode);
        return bundle;
    }


}
