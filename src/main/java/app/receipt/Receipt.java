/*
 * Records one card transaction as a Realm object keyed by receiptId, covering trade and card
 * details, amounts, merchant fields such as bizName, bizNo, telNo and bizAddr, points, acquirer
 * and issuer codes, and the payment type. The constructor injects a proxy's context, then fills
 * most fields with "" or 0 through the setters and leaves a few strings null. paymentTypeOrNone
 * and setPaymentTypeText wrap the private paymentType with a null-free read and a second setter
 * name, and toString builds a debug line from the getters.
 */
package app.receipt;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.app_receipt_ReceiptRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Receipt extends RealmObject implements app_receipt_ReceiptRealmProxyInterface {

    // 거래구분 trade_type
    public String tradeType;

    // 영수증 ID
    @PrimaryKey
    public int receiptId;

    // 카드사 이름
    public String cardCompanyName;

    // 접수 유형
    public int cancelType;

    // card_kind
    public String cardKind;

    // card_no
    public String cardNo;

    // 카드명
    public String cardDetail;

    // 할부개월 installment
    public String installment;

    // 단말기번호, 가맹점번호 cat_id
    public String catId;

    // 날짜 tranDate
    public String tranDate;

    /**
     * Set to "" by the constructor like the other date strings, but toString does not print it.
     */
    public String posTime;

    // 날짜 tran_date_withTime
    public String tranDateWithTime;

    // 영수증 종류 receipt_type
    public int receiptType;

    // 거래일련번호
    public int tranSeq;

    // 총 거래금액 totalAmount
    public int totalAmount;

    // 공급금액 supply_amount
    public int supplyAmount;

    /**
     * Held apart from totalAmount, supplyAmount, tax and taxFree; nothing here derives one of
     * these from the others, so each keeps whatever the caller sets, 0 by default.
     */
    public int amount;

    // 부가세 tax
    public int tax;

    // 면세금액 tax_free
    public int taxFree;

    // CUP예치금
    public int cupDeposit;

    /**
     * Starts at 0 and is printed by toString as janAmt; nothing in this class computes it.
     */
    public int janAmt;

    // 봉사료 service
    public int service;

    // 회사키 company_no
    public int companyNo;

    // 승인번호 approval_no
    public String approvalNo;

    // 밴사 biz_name
    public String bizName;

    // 사업자번호
    public String bizNo;

    // 제품이름 chip_name
    public String chipName;

    // 전화번호 tel_no
    public String telNo;

    // 사업장 주소 biz_addr
    public String bizAddr;

    // 전표 사인 경로 sign_path
    public String signPath;

    // 취소 여부
    public boolean cancelYn;

    // 추가 적립 포인트
    public int addedPoint;

    // 차감 가능 포인트
    public int usablePoint;

    // 총 적립 포인트
    public int totalPoint;

    // 메모 memo
    public String memo;

    // 고객 키 customer_uuid
    public String customerUuid;

    // 매입사명 card_accepter_name
    public String cardAccepterName;

    // 매입사코드 card_accepter_code
    public String cardAccepterCode;

    // 발급사명 card_issuer_name
    public String cardIssuerName;

    // 발급사코드 card_issuer_code
    public String cardIssuerCode;

    // 가맹점 사업자번호 card_merchant_reg_no
    public String cardMerchantRegNo;

    // 결제 요청 금액 request_amount
    public int requestAmount;

    // 결제 수단 payment_type
    private String paymentType;

    // 타결제수단 가능 유무 other_cancelable
    public boolean otherCancelable;

    // 앱투앱 결제 유무 isAppToApp
    public boolean isAppToApp;

    /**
     * The constructor never sets paymentType, so a fresh receipt yields "NONE", while after
     * setPaymentType("CARD") it yields "CARD"; an empty string is not null and comes back
     * unchanged rather than as "NONE".
     */
    public String paymentTypeOrNone() {
        // Reads through getPaymentType() rather than the field, so a Realm proxy reports its stored value.
        if (getPaymentType() == null) {
            return "NONE";
        }

        return getPaymentType();
    }

    /**
     * Has the same effect as setPaymentType, because it forwards to it instead of writing the
     * field, so both names share one write path.
     */
    public void setPaymentTypeText(String paymentType) {
        setPaymentType(paymentType);
    }

    /**
     * cardAccepterName, cardAccepterCode, cardIssuerName, cardIssuerCode, cardMerchantRegNo, memo,
     * customerUuid and paymentType are left unset and start null, while every other string starts
     * as "".
     */
    public Receipt() {
        // Runs before any setter, so on a proxy the default writes below act on a proxy whose
        // context is already in place.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // receiptId is the @PrimaryKey and starts at 0 on every new receipt, so two receipts left
        // at 0 would clash on the key when stored in Realm.
        setReceiptId(0);
        setCardCompanyName("");
        setTradeType("");
        setCancelType(0);
        setCardKind("");
        setCardDetail("");
        setInstallment("");
        setCatId("");
        setCardNo("");
        setTranDate("");
        setTranDateWithTime("");
        setReceiptType(0);
        setTranSeq(0);
        // All money fields start at 0 and are set one by one; none is computed from another, so,
        // for example, totalAmount stays 0 even after setSupplyAmount(1000) and setTax(100).
        setTotalAmount(0);
        setSupplyAmount(0);
        setAmount(0);
        setTax(0);
        setTaxFree(0);
        setCupDeposit(0);
        setJanAmt(0);
        setService(0);
        // companyNo is a plain int, not a Realm link, so nothing here keeps it in step with a
        // stored Company.
        setCompanyNo(0);

        // Merchant and approval strings start as "" rather than null, so their getters return ""
        // on a fresh receipt.
        setApprovalNo("");
        setBizName("");
        setBizNo("");
        setChipName("");
        setTelNo("");
        setBizAddr("");

        setSignPath("");
        // A new receipt starts as not cancelled; cancelType is set to 0 separately, and no code
        // here ties the two values together.
        setCancelYn(false);

        // All three point counters start at 0, and none is derived from the others, so totalPoint
        // does not follow addedPoint or usablePoint.
        setAddedPoint(0);
        setUsablePoint(0);
        setTotalPoint(0);

        setPosTime("");
        setRequestAmount(0);

        // otherCancelable is the only boolean that defaults to true; cancelYn and isAppToApp start
        // false.
        setOtherCancelable(true);
        setAppToApp(false);

    }

    /**
     * Each setter stores its argument unchanged, null and negative values included; no setter here
     * validates input or updates another field.
     */
    public void setAddedPoint(int addedPoint) {
        this.addedPoint = addedPoint;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setApprovalNo(String approvalNo) {
        this.approvalNo = approvalNo;
    }

    public void setBizAddr(String bizAddr) {
        this.bizAddr = bizAddr;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }

    public void setBizNo(String bizNo) {
        this.bizNo = bizNo;
    }

    public void setCancelYn(boolean cancelYn) {
        this.cancelYn = cancelYn;
    }

    public void setCardAccepterCode(String cardAccepterCode) {
        this.cardAccepterCode = cardAccepterCode;
    }

    public void setCardAccepterName(String cardAccepterName) {
        this.cardAccepterName = cardAccepterName;
    }

    public void setCardIssuerCode(String cardIssuerCode) {
        this.cardIssuerCode = cardIssuerCode;
    }

    public void setCardIssuerName(String cardIssuerName) {
        this.cardIssuerName = cardIssuerName;
    }

    public void setCardMerchantRegNo(String cardMerchantRegNo) {
        this.cardMerchantRegNo = cardMerchantRegNo;
    }

    public void setCardKind(String cardKind) {
        this.cardKind = cardKind;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setCardDetail(String cardDetail) {
        this.cardDetail = cardDetail;
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }

    public void setChipName(String chipName) {
        this.chipName = chipName;
    }

    public void setCompanyNo(int companyNo) {
        this.companyNo = companyNo;
    }

    public void setCupDeposit(int cupDeposit) {
        this.cupDeposit = cupDeposit;
    }

    public void setCustomerUuid(String customerUuid) {
        this.customerUuid = customerUuid;
    }

    public void setInstallment(String installment) {
        this.installment = installment;
    }

    /**
     * Writes isAppToApp, which isAppToApp() reads back.
     */
    public void setAppToApp(boolean isAppToApp) {
        this.isAppToApp = isAppToApp;
    }

    public void setOtherCancelable(boolean otherCancelable) {
        this.otherCancelable = otherCancelable;
    }

    public void setJanAmt(int janAmt) {
        this.janAmt = janAmt;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * This is the only writer of the private paymentType field, and setPaymentTypeText forwards
     * here; passing null makes paymentTypeOrNone return "NONE" again.
     */
    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setReceiptId(int receiptId) {
        this.receiptId = receiptId;
    }

    public void setReceiptType(int receiptType) {
        this.receiptType = receiptType;
    }

    public void setRequestAmount(int requestAmount) {
        this.requestAmount = requestAmount;
    }

    public void setService(int service) {
        this.service = service;
    }

    public void setSignPath(String signPath) {
        this.signPath = signPath;
    }

    public void setSupplyAmount(int supplyAmount) {
        this.supplyAmount = supplyAmount;
    }

    public void setTax(int tax) {
        this.tax = tax;
    }

    public void setTaxFree(int taxFree) {
        this.taxFree = taxFree;
    }

    public void setTelNo(String telNo) {
        this.telNo = telNo;
    }

    public void setTranSeq(int tranSeq) {
        this.tranSeq = tranSeq;
    }

    public void setTotalAmount(int totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setTotalPoint(int totalPoint) {
        this.totalPoint = totalPoint;
    }

    public void setCancelType(int cancelType) {
        this.cancelType = cancelType;
    }

    public void setTradeType(String tradeType) {
        this.tradeType = tradeType;
    }

    public void setCardCompanyName(String cardCompanyName) {
        this.cardCompanyName = cardCompanyName;
    }

    public void setTranDate(String tranDate) {
        this.tranDate = tranDate;
    }

    public void setTranDateWithTime(String tranDateWithTime) {
        this.tranDateWithTime = tranDateWithTime;
    }

    public void setUsablePoint(int usablePoint) {
        this.usablePoint = usablePoint;
    }

    public void setPosTime(String posTime){
        this.posTime = posTime;
    }

    /**
     * Getters return their field and implement the generated proxy interface; toString and
     * paymentTypeOrNone read values through them.
     */
    @Override
    public String getTradeType() {
        return tradeType;
    }

    @Override
    public int getReceiptId() {
        return receiptId;
    }

    @Override
    public String getInstallment() {
        return installment;
    }

    @Override
    public String getTelNo() {
        return telNo;
    }

    @Override
    public int getTotalPoint() {
        return totalPoint;
    }

    @Override
    public String getCustomerUuid() {
        return customerUuid;
    }

    @Override
    public String getBizNo() {
        return bizNo;
    }

    @Override
    public String getCardIssuerCode() {
        return cardIssuerCode;
    }

    @Override
    public int getTotalAmount() {
        return totalAmount;
    }

    @Override
    public String getBizName() {
        return bizName;
    }

    @Override
    public String getCardDetail() {
        return cardDetail;
    }

    /**
     * Unlike most string getters here, this can return null on a fresh receipt because the
     * constructor leaves paymentType unset; paymentTypeOrNone gives the null-free reading.
     */
    @Override
    public String getPaymentType() {
        return paymentType;
    }

    @Override
    public int getAddedPoint() {
        return addedPoint;
    }

    @Override
    public int getTaxFree() {
        return taxFree;
    }

    @Override
    public int getCompanyNo() {
        return companyNo;
    }

    @Override
    public String getTranDateWithTime() {
        return tranDateWithTime;
    }

    @Override
    public boolean isCancelYn() {
        return cancelYn;
    }

    @Override
    public String getCardIssuerName() {
        return cardIssuerName;
    }

    @Override
    public String getPosTime() {
        return posTime;
    }

    @Override
    public String getTranDate() {
        return tranDate;
    }

    @Override
    public int getAmount() {
        return amount;
    }

    @Override
    public String getCardNo() {
        return cardNo;
    }

    @Override
    public String getCardKind() {
        return cardKind;
    }

    @Override
    public String getCardAccepterName() {
        return cardAccepterName;
    }

    @Override
    public int getTax() {
        return tax;
    }

    @Override
    public String getSignPath() {
        return signPath;
    }

    @Override
    public String getCardCompanyName() {
        return cardCompanyName;
    }

    @Override
    public String getApprovalNo() {
        return approvalNo;
    }

    @Override
    public int getSupplyAmount() {
        return supplyAmount;
    }

    @Override
    public int getTranSeq() {
        return tranSeq;
    }

    @Override
    public int getCupDeposit() {
        return cupDeposit;
    }

    @Override
    public int getCancelType() {
        return cancelType;
    }

    @Override
    public String getChipName() {
        return chipName;
    }

    @Override
    public String getMemo() {
        return memo;
    }

    @Override
    public int getRequestAmount() {
        return requestAmount;
    }

    @Override
    public int getService() {
        return service;
    }

    @Override
    public int getJanAmt() {
        return janAmt;
    }

    @Override
    public String getBizAddr() {
        return bizAddr;
    }

    @Override
    public boolean isOtherCancelable() {
        return otherCancelable;
    }

    @Override
    public String getCardMerchantRegNo() {
        return cardMerchantRegNo;
    }

    @Override
    public boolean isAppToApp() {
        return isAppToApp;
    }

    @Override
    public String getCatId() {
        return catId;
    }

    @Override
    public String getCardAccepterCode() {
        return cardAccepterCode;
    }

    @Override
    public int getUsablePoint() {
        return usablePoint;
    }

    @Override
    public int getReceiptType() {
        return receiptType;
    }

    /**
     * Lists values through the getters in a fixed order but does not include cardCompanyName,
     * cancelType, cardDetail, posTime or tranSeq; the eight strings the constructor leaves null
     * print as 'null', for example memo='null' and paymentType='null' on a fresh receipt.
     */
    @Override
    public String toString() {
        return "Receipt{" +
                "receipt_id=" + getReceiptId() +
                ", trade_type='" + getTradeType() + '\'' +
                ", card_kind='" + getCardKind() + '\'' +
                ", installment='" + getInstallment() + '\'' +
                ", cat_id='" + getCatId() + '\'' +
                ", card_no='" + getCardNo() + '\'' +
                ", tran_date='" + getTranDate() + '\'' +
                ", tran_date_withTime='" + getTranDateWithTime() + '\'' +
                ", receipt_type=" + getReceiptType() +
                ", totalAmount=" + getTotalAmount() +
                ", supplyAmount=" + getSupplyAmount() +
                ", amount=" + getAmount() +
                ", tax=" + getTax() +
                ", taxFree=" + getTaxFree() +
                ", janAmt=" + getJanAmt() +
                ", service=" + getService() +
                ", company_no=" + getCompanyNo() +
                ", approval_no='" + getApprovalNo() + '\'' +
                ", biz_name='" + getBizName() + '\'' +
                ", biz_no='" + getBizNo() + '\'' +
                ", chip_name='" + getChipName() + '\'' +
                ", tel_no='" + getTelNo() + '\'' +
                ", biz_addr='" + getBizAddr() + '\'' +
                ", sign_path='" + getSignPath() + '\'' +
                ", cancelYn=" + isCancelYn() +
                ", addedPoint=" + getAddedPoint() +
                ", usablePoint=" + getUsablePoint() +
                ", totalPoint=" + getTotalPoint() +
                ", memo='" + getMemo() + '\'' +
                ", customerUuid='" + getCustomerUuid() + '\'' +
                ", cardAccepterName='" + getCardAccepterName() + '\'' +
                ", cardAccepterCode='" + getCardAccepterCode() + '\'' +
                ", cardIssuerName='" + getCardIssuerName() + '\'' +
                ", cardIssuerCode='" + getCardIssuerCode() + '\'' +
                ", cardMerchantRegNo='" + getCardMerchantRegNo() + '\'' +
                ", requestAmount=" + getRequestAmount() +
                ", paymentType='" + getPaymentType() + '\'' +
                ", isOtherCancelable=" + isOtherCancelable() +
                ", isAppToApp=" + isAppToApp() +
                ", cupDeposit=" + getCupDeposit() +
                '}';
    }
}
