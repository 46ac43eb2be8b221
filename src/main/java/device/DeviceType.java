package device;

/**
 * How a payment was made. The code is what a Receipt stores as its payment type and what the
 * screens compare against; the simple-pay codes are the pay-type codes the VAN answer carries
 * (outPayType: APP, KKO, SGP, ZRP, LPY, ALP, WEP).
 */
public enum DeviceType {
    CARD_READER_DEVICE("CARD"),
    CASH_PAYMENT("CASH"),
    POINT_PAYMENT("POINT"),
    APP_CARD("APP"),
    KAKAO_PAY("KKO"),
    SSG_PAY("SGP"),
    ZERO_PAY("ZRP"),
    L_PAY("LPY"),
    ALI_PAY("ALP"),
    WE_CHAT_PAY("WEP"),
    TOTAL_SIMPLE_PAY("SIMPLE"),
    CARD_BARCODE_OTC("OTC");

    private final String code;

    DeviceType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
