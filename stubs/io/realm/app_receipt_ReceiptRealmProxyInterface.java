// Stand-in for Realm Java: in-memory store. Stands in for the accessor interface Realm's annotation processor
// generates for the model app.receipt.Receipt; the in-memory store reads the model's fields directly.
package io.realm;

public interface app_receipt_ReceiptRealmProxyInterface {
    String getTradeType();
    int getReceiptId();
    String getInstallment();
    String getTelNo();
    int getTotalPoint();
    String getCustomerUuid();
    String getBizNo();
    String getCardIssuerCode();
    int getTotalAmount();
    String getBizName();
    String getCardDetail();
    String getPaymentType();
    int getAddedPoint();
    int getTaxFree();
    int getCompanyNo();
    String getTranDateWithTime();
    boolean isCancelYn();
    String getCardIssuerName();
    String getPosTime();
    String getTranDate();
    int getAmount();
    String getCardNo();
    String getCardKind();
    String getCardAccepterName();
    int getTax();
    String getSignPath();
    String getCardCompanyName();
    String getApprovalNo();
    int getSupplyAmount();
    int getTranSeq();
    int getCupDeposit();
    int getCancelType();
    String getChipName();
    String getMemo();
    int getRequestAmount();
    int getService();
    int getJanAmt();
    String getBizAddr();
    boolean isOtherCancelable();
    String getCardMerchantRegNo();
    boolean isAppToApp();
    String getCatId();
    String getCardAccepterCode();
    int getUsablePoint();
    int getReceiptType();
}
