/*
 * Holds the text pieces of a receipt as plain strings that are not stored in Realm, each written
 * through a setter and, for some, read back through a getter. There is no constructor, so every
 * field starts null until a setter runs; clear() resets all of them to "" so that a reused
 * instance carries no text from a previous receipt. Nothing here formats or checks the values, so
 * they are kept exactly as the caller passes them.
 */
package app.receipt;

public class ReceiptText {

    /**
     * Section strings; clear() resets these after the value fields, and only body, subtitle and
     * note among them can be read back through a getter.
     */
    private String header;
    private String footer;
    private String title;
    private String subtitle;
    private String body;
    private String note;

    /**
     * Per-transaction values kept as ready-made text; nothing here parses or formats them, so a
     * caller passes, for example, "10,000" rather than the number 10000.
     */
    private String amountText;
    private String dateText;
    private String timeText;
    private String shopName;
    private String shopNo;
    private String posNo;
    private String receiptNo;
    private String cardNo;
    private String cardName;
    private String approvalNo;
    private String approvalDate;
    private String taxText;
    private String totalText;
    private String cashText;
    private String changeText;
    private String memoText;
    private String itemText;
    private String countText;
    private String footerNote;

    /**
     * Item-line values, also kept as strings; this quantity is text, unlike the int quantity on
     * Item.
     */
    private String unitPrice;
    private String quantity;
    private String discountText;
    private String weightText;
    private String rateText;
    private String noteText;
    private String extraText;

    /**
     * title, extraText, discountText, footer, noteText, cardName, timeText, rateText, footerNote,
     * unitPrice, quantity and header have setters but no getter in this class.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setMemoText(String memoText) {
        this.memoText = memoText;
    }

    public void setAmountText(String amountText) {
        this.amountText = amountText;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public void setDiscountText(String discountText) {
        this.discountText = discountText;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPosNo(String posNo) {
        this.posNo = posNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public void setApprovalNo(String approvalNo) {
        this.approvalNo = approvalNo;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    public void setCashText(String cashText) {
        this.cashText = cashText;
    }

    public void setChangeText(String changeText) {
        this.changeText = changeText;
    }

    public void setRateText(String rateText) {
        this.rateText = rateText;
    }

    public void setTotalText(String totalText) {
        this.totalText = totalText;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public void setTaxText(String taxText) {
        this.taxText = taxText;
    }

    public void setFooterNote(String footerNote) {
        this.footerNote = footerNote;
    }

    /**
     * Getters return null until the matching setter or clear() runs, and "" right after clear();
     * concatenating the value on a fresh instance therefore yields the text "null".
     */
    public String getDateText() {
        return dateText;
    }

    public String getItemText() {
        return itemText;
    }

    public String getCountText() {
        return countText;
    }

    public String getApprovalDate() {
        return approvalDate;
    }

    public String getShopNo() {
        return shopNo;
    }

    public String getMemoText() {
        return memoText;
    }

    public String getAmountText() {
        return amountText;
    }

    public String getBody() {
        return body;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getNote() {
        return note;
    }

    public String getPosNo() {
        return posNo;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public String getApprovalNo() {
        return approvalNo;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getShopName() {
        return shopName;
    }

    public String getCashText() {
        return cashText;
    }

    public String getChangeText() {
        return changeText;
    }

    public String getTotalText() {
        return totalText;
    }

    public String getTaxText() {
        return taxText;
    }

    /**
     * Sets every field, including those without a getter, to "" rather than null, so afterwards
     * each getter returns "" until a setter replaces it; calling it twice gives the same result as
     * calling it once.
     */
    public void clear() {
        amountText = "";
        dateText = "";
        timeText = "";
        shopName = "";
        shopNo = "";
        posNo = "";
        receiptNo = "";
        cardNo = "";
        cardName = "";
        approvalNo = "";
        approvalDate = "";
        taxText = "";
        totalText = "";
        cashText = "";
        changeText = "";
        memoText = "";
        itemText = "";
        countText = "";
        footerNote = "";
        unitPrice = "";
        quantity = "";
        discountText = "";
        weightText = "";
        rateText = "";
        noteText = "";
        extraText = "";

        // The section strings are reset as well, so no header, title or body remains from the
        // previous use.
        header = "";
        footer = "";
        title = "";
        subtitle = "";
        body = "";
        note = "";
    }

    /**
     * Like the other setters, this stores the argument as given; passing null replaces the "" that
     * clear() left.
     */
    public void setItemText(String itemText) {
        this.itemText = itemText;
    }

    public void setCountText(String countText) {
        this.countText = countText;
    }

    public void setApprovalDate(String approvalDate) {
        this.approvalDate = approvalDate;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setShopNo(String shopNo) {
        this.shopNo = shopNo;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setHeader(String header) {
        this.header = header;
    }
}
