/*
 * Builds fixed-layout request messages into a caller-supplied byte array and parses fixed-offset
 * reply messages back into the public out* fields, choosing both layouts from inSpecType and, for
 * most layouts, from inTranCode or inTradeCode. A caller constructs an instance (which runs Init),
 * sets the in* fields, calls MakeReqSpec, sends the bytes by other means, then passes the reply to
 * GetResSpec on the same instance. The two halves share instance state: SubTranCode is derived
 * while building and read while parsing, and the serial number the builder stores in inSerialNo is
 * echoed into outTradeNumber by several parsers. A POS id kept in preferences is checked before
 * most requests, and when it is absent a background request for one is started.
 */
package kr.co.welbenia.lib;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds one transaction's request inputs and reply outputs in public fields, so a single instance
 * is meant to be built, sent and parsed in that order. Reuse across transactions goes through
 * Init, which resets most fields, rather than through a new object.
 */
public class WelbeniaSpec {
    /**
     * Values for inEncodingType. Every parser picks the "UTF-8" charset name only for
     * ENCODE_TYPE_UTF8, and any other value falls to the alternative branch, so ENCODE_TYPE_EUCKR
     * is simply the non-UTF-8 choice that Init sets.
     */
    public static final int ENCODE_TYPE_EUCKR = 0;
    public static final int ENCODE_TYPE_UTF8 = 1;

    /**
     * Values for inSpecType, read by both MakeReqSpec and GetResSpec. NACF3, NACF3_MOBILE,
     * NACF3_VANKEY and NACF3_HOSPITAL share one builder and one parser and differ only where the
     * code tests the type, such as the appended van key and hospital block.
     * SPEC_TYPE_DCC_LOCALIZATION_AUTH and SPEC_TYPE_DCC_COUNTRY_AUTH reach neither dispatcher's
     * branches, so both return -2 for them.
     */
    public static final int SPEC_TYPE_NACF3 = 0;
    public static final int SPEC_TYPE_NACF3_MOBILE = 1;
    public static final int SPEC_TYPE_POSDOWN = 2;
    public static final int SPEC_TYPE_NACF3_VANKEY = 3;
    public static final int SPEC_TYPE_NACF3_HOSPITAL = 4;
    public static final int SPEC_TYPE_KAKAOPAY = 5;

    public static final int SPEC_TYPE_CASHIC = 7;
    public static final int SPEC_TYPE_SIMPLEPAYMENT = 8;
    public static final int SPEC_TYPE_POSDOWN_MVI = 9;
    public static final int SPEC_TYPE_REQ_POSID = 10;
    public static final int SPEC_TYPE_DEVICE_CHECK = 11;
    public static final int SPEC_TYPE_CHECK_CARD_VALIDITY = 12;
    public static final int SPEC_TYPE_DCC_CHECK = 13;
    public static final int SPEC_TYPE_DCC_LOCALIZATION_AUTH = 14;
    public static final int SPEC_TYPE_DCC_COUNTRY_AUTH = 15;
    public static final int SPEC_TYPE_CJ = 16;

    /**
     * Two characters taken from inCatID at position 8 by MakeNacf3Spec and MakeCJSpec.
     * GetNacf3Spec reads it to choose where the approval number sits, so parsing a reply with an
     * instance that never built the request sees only the value Init stored.
     */
    private String SubTranCode;
    public String inAdditionalInfo;
    public String inAdditionalInfo2;
    public String inAgencyCode;
    public String inAppPayGubn;
    public String inAuthGubun;
    public String inBarcodeNumber;
    public String inBusinessNo;
    public String inCIData;
    public String inCardBinEight;
    public String inCardNo;
    public String inCashAuthType;
    public String inCashCancelType;
    public String inCatID;
    public String inCatIDGubun;
    public String inCertificationCategory;
    public String inCertificationInfomation;
    public String inCertificationPassword;
    public String inCertificationYn;
    public String inCheckAccountNo;
    public String inCheckIssueDate;
    public String inCheckNumber;
    public String inCheckType;
    public String inCount;
    public String inCurrencyCode;
    public String inDIKSerialNo;
    public String inDepositAmt;
    public String inDepositDiv;
    public String inDeviceAuthValue;
    public String inDeviceUniqueValue;
    public String inDiscountAmt;
    public String inDiscountRate;
    public String inEmvQRData;
    /**
     * Selects the charset name each parser passes to CodecUtil.readString; Init resets it to
     * ENCODE_TYPE_EUCKR, so a caller that wants UTF-8 must set it after every Init.
     */
    public int inEncodingType;
    public String inEncryptData;
    public String inExchangeRateAmt;
    public String inExchangeRateInformation;
    public String inFallbackCode;
    public String inFiller;
    public String inFiller2;
    public String inFiller3;
    public String inHospitalInfo;
    public String inIC_DeviceId;
    public String inIC_KeyDownGubun;
    public String inIC_RandomNo;
    public String inIPAddress;
    public String inInstallment;
    public String inIssuerCode;
    public String inIssuerCodeConvertYn;
    public String inKakaoCancelType;
    public String inLocalNo;
    public String inMemberGubun;
    public String inMemberNumber;
    public String inModelName;
    public String inMsgType;
    public String inMultiVan;
    public String inNewData;
    public String inOGDiscount;
    public String inOGMemberNo;
    public String inOGUseAmt;
    public String inOTC;
    public String inOilInfo;
    public String inOrgAuthDate;
    public String inOrgAuthNo;
    public String inPEM;
    public String inPMKSerialNo;
    public String inPayAmt;
    public String inPayType;
    public String inPinBlock;
    public String inPinYN;
    public String inPointDepositType;
    /**
     * Filled by MakeReqSpec from getPOSId just before a request is built and written into the
     * NACF3 and card-validity layouts only when VanClient.enabled is true; it is private, so
     * callers cannot preset it.
     */
    private String inPosID;
    public String inPosModelName;
    public String inPosVersion;
    public String inPurchaseType;
    public String inPwd;
    public String inSKTGoodsCode;
    public String inSafeCardICData;
    public String inSafeCardMSData;
    public String inSaveMoneyType;
    public String inSavePriceDivCode;
    public String inSerialNo;
    public String inSimpleFlag;
    /**
     * Dispatch key for both MakeReqSpec and GetResSpec; it must hold the same value for the
     * request and for its reply, because each spec type reads the reply at its own offsets.
     */
    public int inSpecType;
    public String inSpecVersion;
    public String inStoreType;
    public String inSubmitDate;
    public String inSvcAmt;
    public String inTRID;
    public String inTaxFree;
    public String inTotAmt;
    public String inTrack3Data;
    public String inTradeCode;
    public String inTradeType;
    public String inTradeUnique;
    public String inTradeUniqueNumber;
    public String inTranCode;
    public String inUniqueNum;
    public String inUsePriceCheck;
    public String inVanId;
    public String inVanKey;
    public String inVatAmt;
    public String inWCC;
    public String outAccepterBranchCode;
    public String outAccepterCode;
    public String outAccepterName;
    public String[] outAccountInfo;
    public String outAccountNumber;
    public String outAddedPoint;
    public String outAgencyCode;
    public String outAgencyTelephoneNumber;
    public String outAuthDate;
    public String outAuthNo;
    public String outBarcodeNumber;
    public String outBusinessNo;
    public String outCardBin;
    public String outCardBrand;
    public String outCardGrade;
    public String outCardGubun;
    public String outCardNo;
    public String outCatID;
    public String outCatIDGubun;
    public String outChipName;
    public String outCommission;
    public String outCount;
    public String outDayUseAmt;
    public String outDayUseCount;
    public String outDecryptSpec;
    public String outDirectDebitType;
    public String outDiscountAmt;
    public String outDiscountPoint;
    public String outDiscountRate;
    public String outEMVData;
    public String outFiller;
    public String outFiller2;
    public String outHashCode;
    public String outIC_EncKeyData;
    /**
     * Set by GetPosDownSpec_MVI when the character right after the multi-van marker is 'M'; Init
     * resets it to false.
     */
    public boolean outIsMultivan;
    public String outIssuerBranchCode;
    public String outIssuerCode;
    public String outIssuerName;
    public String outJanAmt;
    public String outLimitAmt;
    public String outMemberShipBarcode;
    public String outMemberShipBarcodeNumber;
    public String outMerchantAddr;
    public String outMerchantMemberShipNo;
    public String outMerchantName;
    public String outMerchantRegNo;
    /**
     * Count of van codes announced in the multi-van block, parsed from two digits; a non-numeric
     * pair leaves it 0 and the loop reads no codes.
     */
    public int outMultivanCount;
    /**
     * Maps each two-character van code to the text found after its own marker in the reply. Init
     * replaces the map, but GetPosDownSpec_MVI only adds to it, so entries from an earlier reply
     * stay until Init runs again.
     */
    public HashMap<String, String> outMultivanData;
    public String outOGBalance;
    public String outOTC;
    public String outOrderNo;
    public String outPEM;
    public String outPayAmt;
    public String outPayGubun;
    public String outPayType;
    public String outPosId;
    public String outPrintAd1;
    public String outPrintAd2;
    public String outPrintAd3;
    public String outPrintMsg;
    public String outPurchaseGubun;
    public String outRainbowPointYN;
    public String outReplyCode;
    public String outReplyDate;
    public String outReplyMsg1;
    public String outReplyMsg2;
    public String outReqDateTime;
    public String outSavedMoney;
    public String outSerialNo;
    public int outSignDataLen;
    public String outSignFilePath;
    public int outSignType;
    public String outSignYN;
    public String outStatusICCard;
    public String outTRID;
    public String outTelephoneNo;
    public String outTotAmt;
    public String outTotalPoint;
    public String outTradeNumber;
    public String outTradeType;
    public String outUsablePoint;
    public String outUsePriceCheck;
    public String outUsedPoint;
    public String outUserID;
    public String outVanCode;
    public String outVanKey;
    public String outWorkingKey;
    public String readerName;
    /**
     * Charset name used by parse(); only GetCJSpec assigns it, and Init does not, so it is null
     * until a CJ reply has been parsed.
     */
    public String strEncodingType;
    private final int CommerGubun = 1;
    /**
     * Android context used for preferences, the device id, the serial-number counter and the
     * VanClient that requests a POS id.
     */
    private final Context mContext;

    /**
     * Field widths of the CJ layout. MakeCJSpec pads each request field to these widths and
     * GetCJSpec computes every reply offset by summing them, so changing one length moves every
     * later field in both directions at once.
     */
    enum SpecField {
        STORE_TYPE(2), MSG_LEN(4), TRADE_CODE(1), REPLY_CODE(4), PAY_TYPE(2), SUBMIT_DATE(14), BUSINESS_NO(10), CAT_ID(10), UNIQUE_NUM(16), STORE_DATA(32), MSG_TYPE(4),
        JEHU_PAY_TYPE(3), SERIAL_NO(12), KIS_ID(10), MEMBER_NO(37), IN_WCC(1), IN_TRACK2_DATA(40), IN_JEHU_TRACK2_DATA(37), IN_INSTALLMENT(2), IN_VAT_AMT(9), IN_SVC_AMT(9),
        IN_TOT_AMT(9), IN_CURRENCY(3), IN_ORG_AUTH_DATE(8), IN_ORG_AUTH_NO(8), IN_CASH_ORG_AUTH_NO(9), IN_CARD_KEY_INDEX(2), IN_CARD_RESERVED(18), IN_CASH_TYPE(1),
        IN_CARD_NO(40), IN_CASH_KEY_INDEX(20), IN_COUNT(3), CARD_TYPE(2), CARD_DISCOUNT_AMT(9), CARD_PAY_AMT(9), OG_MEMBER_NO(12), OG_USE_AMT(9), OG_BALANCE(9),
        DAY_USE_COUNT(3), DAY_USE_AMT(9), SAVE_MONEY_TYPE(2), JEHU_UNIQUE_NUM(20), OUT_VAN_KEY(12), OUT_REPLY_MSG(32), OUT_JEHU_REPLY_MSG(38), OUT_AUTH_NO(8),
        OUT_CASH_AUTH_NO(9), OUT_AUTH_DATE(15), OUT_JEHU_AUTH_DATE(14), OUT_ISSUER_NAME(12), OUT_ISSUER_CODE(2), OUT_ACCEPTOR_NAME(12), OUT_ACCEPTOR_CODE(2), OUT_DIRECT_DEBIT_TYPE(1),
        OUT_MERCHANT_NO(15), OUT_JEHU_MERCHANT_NO(16), CARD_DISCOUNT_RATE(3), OUT_FI_CODE(4), OUT_CARD_RESERVED(16), OUT_PRINT_MSG(16), OUT_PRINT_AD(24), OUT_CASH_ETC(16);

        /**
         * Width of the field in characters, used both as a read length and as the step added to
         * the running offset.
         */
        final int length;

        SpecField(int i) {
            this.length = i;
        }
    }

    /**
     * Reads field.length characters at offset i with the charset held in strEncodingType; it is
     * used only inside GetCJSpec, after that method has assigned the charset.
     */
    String parse(byte[] buffer, int i, SpecField field) {
        return CodecUtil.readString(buffer, i, field.length, this.strEncodingType);
    }

    /**
     * Runs Init so every field Init assigns starts non-null; fields Init never touches, such as
     * inTradeCode, inEmvQRData, inFiller3, inStoreType and readerName, stay null until the caller
     * sets them.
     */
    public WelbeniaSpec(Context context) {
        this.mContext = context;
        Init();
    }

    /**
     * Parses every NACF3-family reply; which fields are read and where depends on inTranCode. A
     * null or empty buffer returns -5 before anything is touched. An unrecognised inTranCode wipes
     * the buffer and returns -3. Otherwise the matching branch fills its out* fields from fixed
     * absolute offsets, the buffer is overwritten, and 0 is returned. Fields a branch does not
     * read keep their previous values, which after Init are empty strings.
     */
    private int GetNacf3Spec(byte[] buffer, int inSize) {
        if ((buffer == null) || (buffer.length == 0)) {
            return -5;
        }

        // outTradeNumber and outTotAmt echo the request's inSerialNo and inTotAmt rather than
        // reply bytes; they are set before any branch, so they hold these values even when -3 is
        // returned.
        outTradeNumber = inSerialNo;

        outTotAmt = inTotAmt;

        // Chooses the charset name once, so all readString calls in this method decode with the
        // same charset.
        String encoding;
        if (this.inEncodingType == ENCODE_TYPE_UTF8) {
            encoding = "UTF-8";
        } else {
            encoding = "";
        }

        // The branches test inTranCode in order and the first match wins, so a code listed in an
        // earlier branch is never parsed with a later branch's offsets.
        if (inTranCode.equals("")) {
            outReplyCode = CodecUtil.readString(buffer, 26, 4, encoding);	// 응답코드
            outIC_EncKeyData = CodecUtil.readString(buffer, 10, 296, encoding) + "";
        } else if (inTranCode.equals("") || inTranCode.equals("") || inTranCode.equals("") || inTranCode.equals("")
                || inTranCode.equals("") || inTranCode.equals("") || inTranCode.equals("")) {
            outAgencyCode = CodecUtil.readString(buffer, 3, 3, encoding);
            outReqDateTime = CodecUtil.readString(buffer, 12, 14, encoding);	// 거래일시
            outReplyCode = CodecUtil.readString(buffer, 26, 4, encoding);	// 응답코드
            outJanAmt = CodecUtil.readString(buffer, 30, 6, encoding);
            outAccepterCode = CodecUtil.readString(buffer, 36, 2, encoding);	// 매입사코드
            outAccepterName = CodecUtil.readString(buffer, 98, 20, encoding);	// 매입사명

            // The approval number is read from one of two places depending on SubTranCode: 8
            // characters at offset 70, or 13 characters at offset 211. SubTranCode comes from
            // inCatID during MakeNacf3Spec, so the same instance must have built the request.
            if (!SubTranCode.equals("") && !SubTranCode.equals("") && !SubTranCode.equals("")) {
                outAuthNo = CodecUtil.readString(buffer, 70, 8, encoding);  // 승인번호
            } else {
                outAuthNo = CodecUtil.readString(buffer, 211, 13, encoding);	// 승인번호
            }
            // The issuer name is read before the conversion below because getIssuerCodeConvert
            // decides the code from the name.
            outIssuerCode = CodecUtil.readString(buffer, 38, 2, encoding);	// 카드사코드(발급사)
            outIssuerName = CodecUtil.readString(buffer, 78, 20, encoding);	// 카드사명(발급사)

            // When inIssuerCodeConvertYn matches, the reply's issuer code is replaced by the value
            // getIssuerCodeConvert derives from the issuer name; otherwise the raw two-character
            // code is kept.
            if (inIssuerCodeConvertYn.equals("")) {
                outIssuerCode = getIssuerCodeConvert(outIssuerCode, outIssuerName);
            }

            outMerchantRegNo = CodecUtil.readString(buffer, 40, 20, encoding);	// 가맹점번호
            outCatIDGubun = CodecUtil.readString(buffer, 68, 2, encoding);
            outReplyMsg1 = CodecUtil.readString(buffer, 118, 40, encoding);	// 응답메시지
            outCardGubun = CodecUtil.readString(buffer, 161, 1, encoding);
            outPurchaseGubun = CodecUtil.readString(buffer, 162, 1, encoding);

            outAuthDate = CodecUtil.readString(buffer, 163, 8, encoding);	// 승인일자

            // Point fields are read only when the reply's own cat-id marker at offset 68 matches;
            // otherwise they keep their earlier values.
            if (outCatIDGubun.equals("")) {
                outDiscountPoint = CodecUtil.readString(buffer, 211, 12, encoding);
                outUsedPoint = CodecUtil.readString(buffer, 223, 12, encoding);
            }

            // Only the VANKEY and HOSPITAL types carry a 16-character van key at offset 887; every
            // other type gets an empty outVanKey, so stale keys never survive into another type's
            // result.
            int spectype = this.inSpecType;
            if (spectype == SPEC_TYPE_NACF3_VANKEY || spectype == SPEC_TYPE_NACF3_HOSPITAL) {
                outVanKey = CodecUtil.readString(buffer, 887, 16, encoding);
            } else {
                outVanKey = "";
            }
            // A 32-character hash code at offset 335 is read only for the listed transaction
            // codes; for others outHashCode keeps its earlier value.
            if (inTranCode.equals("") || inTranCode.equals("")) {
                outHashCode = CodecUtil.readString(buffer, 335, 32, encoding);
            }
            // The EMV block is a fixed 326 characters starting at 561, read for every code in this
            // branch, even when the approval number was taken from offset 211.
            outEMVData = CodecUtil.readString(buffer, 561, 326, encoding);
        } else if (inTranCode.equals("") || inTranCode.equals("") || inTranCode.equals("") || inTranCode.equals("")) {
            // This branch uses a shorter layout: no issuer or acquirer fields, and a 60-character
            // reply message at 98 instead of 40 characters at 118.
            outReqDateTime = CodecUtil.readString(buffer, 12, 14, encoding);	// 거래일시
            outReplyCode = CodecUtil.readString(buffer, 26, 4, encoding);	// 응답코드

            // The three characters at 181 decide the approval number's form. On a match a
            // 9-character number is read from 184. Otherwise "09" is prefixed to 8 characters from
            // 70, so reply bytes "12345678" give "0912345678", one character longer than the other
            // form.
            if (CodecUtil.readString(buffer, 181, 3, encoding).equals("")) {
                outAuthNo = CodecUtil.readString(buffer, 184, 9, encoding);	// 승인번호
            } else {
                outAuthNo = "09" + CodecUtil.readString(buffer, 70, 8, encoding);	// 승인번호
            }
            outMerchantRegNo = CodecUtil.readString(buffer, 40, 20, encoding);	// 가맹점번호
            outReplyMsg1 = CodecUtil.readString(buffer, 98, 60, encoding);	// 응답메시지
            outAuthDate = CodecUtil.readString(buffer, 163, 8, encoding);	// 승인일자
        } else if (inTranCode.equals("")) {
            outReplyCode = CodecUtil.readString(buffer, 26, 4, encoding);
            outReplyMsg1 = CodecUtil.readString(buffer, 118, 40, encoding);
        } else if (inTranCode.equals("") || inTranCode.equals("") || inTranCode.equals("") || inTranCode.equals("")
                || inTranCode.equals("")) {
            // Point-inquiry style branch: the common card fields are read at the same offsets as
            // the main branch, and the point fields below vary by member type and agency code.
            outReplyCode = CodecUtil.readString(buffer, 26, 4, encoding);
            outReplyMsg1 = CodecUtil.readString(buffer, 118, 40, encoding);
            outReplyMsg2 = CodecUtil.readString(buffer, 171, 40, encoding);
            outAccepterCode = CodecUtil.readString(buffer, 36, 2, encoding);
            outAccepterName = CodecUtil.readString(buffer, 98, 20, encoding);
            outAuthDate = CodecUtil.readString(buffer, 163, 8, encoding);
            outAuthNo = CodecUtil.readString(buffer, 211, 12, encoding);
            outIssuerCode = CodecUtil.readString(buffer, 38, 2, encoding);
            outIssuerName = CodecUtil.readString(buffer, 78, 20, encoding);
            outMerchantRegNo = CodecUtil.readString(buffer, 40, 20, encoding);

            // Three point layouts are chosen in order: by inMemberGubun, then by inAgencyCode,
            // else a default. The agency layout uses four 10-character fields packed from 171 to
            // 210; the others use 9/8/8-character fields from 223 and a limit amount at 202. Init
            // sets inAgencyCode to "001", so callers who never set it get whichever layout that
            // value selects.
            if (!inMemberGubun.equals("") && !inMemberGubun.equals("")) {
                outAddedPoint = CodecUtil.readString(buffer, 223, 9, encoding);
                outUsablePoint = CodecUtil.readString(buffer, 232, 8, encoding);
                outTotalPoint = CodecUtil.readString(buffer, 240, 8, encoding);
                outLimitAmt = CodecUtil.readString(buffer, 202, 9, encoding);
            } else if (inAgencyCode.equals("")) {
                outLimitAmt = CodecUtil.readString(buffer, 171, 10, encoding);
                outAddedPoint = CodecUtil.readString(buffer, 181, 10, encoding);
                outUsablePoint = CodecUtil.readString(buffer, 191, 10, encoding);
                outTotalPoint = CodecUtil.readString(buffer, 201, 10, encoding);
            } else {
                // In the default layout, the added and usable point fields together always span
                // offsets 223 to 239; only the split differs, 8 then 9 characters for one code and
                // 9 then 8 for the rest.
                if (inTranCode.equals("")) {
                    outAddedPoint = CodecUtil.readString(buffer, 223, 8, encoding);
                    outUsablePoint = CodecUtil.readString(buffer, 231, 9, encoding);
                } else {
                    outAddedPoint = CodecUtil.readString(buffer, 223, 9, encoding);
                    outUsablePoint = CodecUtil.readString(buffer, 232, 8, encoding);
                }
                outTotalPoint = CodecUtil.readString(buffer, 240, 8, encoding);
                outLimitAmt = CodecUtil.readString(buffer, 202, 9, encoding);
            }
        } else if (inTranCode.equals("") || inTranCode.equals("") || inTranCode.equals("") || inTranCode.equals("")
                || inTranCode.equals("")) {
            // Shares most offsets with the main card branch but adds a 6-character balance at 30,
            // two reply messages and the point, rainbow-flag and card-grade fields.
            outReplyCode = CodecUtil.readString(buffer, 26, 4, encoding);
            outJanAmt = CodecUtil.readString(buffer, 30, 6, encoding);
            outReplyMsg1 = CodecUtil.readString(buffer, 118, 40, encoding);
            outReplyMsg2 = CodecUtil.readString(buffer, 171, 40, encoding);
            outAccepterCode = CodecUtil.readString(buffer, 36, 2, encoding);
            outAccepterName = CodecUtil.readString(buffer, 98, 20, encoding);
            // The approval number is read as 12 characters at 211 unless inTranCode is one of the
            // five listed codes, in which case it is the 8 characters at 70.
            if (!inTranCode.equals("") && !inTranCode.equals("") && !inTranCode.equals("")
                    && !inTranCode.equals("") && !inTranCode.equals("")) {
                outAuthNo = CodecUtil.readString(buffer, 211, 12, encoding);
            } else {
                outAuthNo = CodecUtil.readString(buffer, 70, 8, encoding);
            }
            outIssuerCode = CodecUtil.readString(buffer, 38, 2, encoding);
            outIssuerName = CodecUtil.readString(buffer, 78, 20, encoding);
            outMerchantRegNo = CodecUtil.readString(buffer, 40, 20, encoding);
            outAddedPoint = CodecUtil.readString(buffer, 223, 9, encoding);
            outUsablePoint = CodecUtil.readString(buffer, 232, 8, encoding);
            outTotalPoint = CodecUtil.readString(buffer, 240, 8, encoding);
            // Single-character flags at 248 and 249 sit right after the 8-character total-point
            // field that ends at 247.
            outRainbowPointYN = CodecUtil.readString(buffer, 248, 1, encoding);
            outCardGrade = CodecUtil.readString(buffer, 249, 1, encoding);
            outAuthDate = CodecUtil.readString(buffer, 163, 8, encoding);
        } else if (inTranCode.equals("")) {
            outReplyCode = CodecUtil.readString(buffer, 26, 4, encoding);
            // A blank reply code is replaced by "9999" so a missing code is not mistaken for an
            // empty success value.
            if (outReplyCode.trim().equals("")) {
                outReplyCode = "9999";
            }
            outJanAmt = CodecUtil.readString(buffer, 30, 8, encoding);
            outAccepterCode = CodecUtil.readString(buffer, 38, 2, encoding);
            outIssuerCode = CodecUtil.readString(buffer, 40, 2, encoding);
            outMerchantRegNo = CodecUtil.readString(buffer, 42, 20, encoding);
            outCatID = CodecUtil.readString(buffer, 62, 10, encoding);
            outAuthNo = CodecUtil.readString(buffer, 72, 8, encoding);
            outIssuerName = CodecUtil.readString(buffer, 80, 20, encoding);
            outAccepterName = CodecUtil.readString(buffer, 100, 20, encoding);
            outReplyMsg1 = CodecUtil.readString(buffer, 120, 40, encoding);
            outVanCode = CodecUtil.readString(buffer, 160, 5, encoding);
            outAuthDate = CodecUtil.readString(buffer, 165, 8, encoding);
            outCardNo = CodecUtil.readString(buffer, 173, 32, encoding);
            outBarcodeNumber = CodecUtil.readString(buffer, 205, 32, encoding);
            // When the issuer code is "65" and the reply code is "0000", the barcode number from
            // the reply is replaced by the request's inCardNo; the trims make padded codes such as
            // " 65 " match too.
            if (outIssuerCode.trim().equals("65") && outReplyCode.trim().equals("0000")) {
                outBarcodeNumber = inCardNo;
            }
            outFiller = CodecUtil.readString(buffer, 237, 80, encoding);
        } else if (inTranCode.equals("")) {
            outReplyCode = CodecUtil.readString(buffer, 26, 4, encoding);
            if (outReplyCode.trim().equals("")) {
                outReplyCode = "9999";
            }
            outJanAmt = CodecUtil.readString(buffer, 30, 8, encoding);
            outAccepterCode = CodecUtil.readString(buffer, 38, 2, encoding);
            outIssuerCode = CodecUtil.readString(buffer, 40, 2, encoding);
            outMerchantRegNo = CodecUtil.readString(buffer, 42, 20, encoding);
            outCatID = CodecUtil.readString(buffer, 62, 10, encoding);
            outAuthNo = CodecUtil.readString(buffer, 72, 8, encoding);
            outIssuerName = CodecUtil.readString(buffer, 80, 20, encoding);
            outAccepterName = CodecUtil.readString(buffer, 100, 20, encoding);
            outReplyMsg1 = CodecUtil.readString(buffer, 120, 40, encoding);
            outVanCode = CodecUtil.readString(buffer, 160, 5, encoding);
            outAuthDate = CodecUtil.readString(buffer, 165, 8, encoding);
            outCardNo = CodecUtil.readString(buffer, 173, 32, encoding);
            outFiller = CodecUtil.readString(buffer, 205, 112, encoding);
        } else {
            CodecUtil.fillBytes(buffer, (byte) 0, buffer.length);
            CodecUtil.fillBytes(buffer, (byte) -1, buffer.length);
            CodecUtil.fillBytes(buffer, (byte) 0, buffer.length);
            return -3;
        }

        // 응답 버퍼를 덮어써서 지운다.
        CodecUtil.fillBytes(buffer, (byte) 0, buffer.length);
        CodecUtil.fillBytes(buffer, (byte) -1, buffer.length);
        CodecUtil.fillBytes(buffer, (byte) 0, buffer.length);

        // A return of 0 means only that a known layout was read; whether the host approved the
        // transaction must be judged from outReplyCode.
        return 0;
    }

    /**
     * Parses a POS-download reply made of marked fields, each ending at a 0x03 character, rather
     * than fixed offsets. The whole buffer is decoded into one string and each field is located
     * independently by searching for its marker from the start of the text, so fields may arrive
     * in any order and only the first occurrence of a marker counts. The buffer is not overwritten
     * here, and 0 is returned whatever was found.
     */
    private int GetPosDownSpec(byte[] buffer, int inSize) {
        String strTempBuf;
        String encoding = this.inEncodingType == ENCODE_TYPE_UTF8 ? "UTF-8" : "";

        // If the charset name is rejected, the text becomes empty, no marker is found, and every
        // output field keeps its previous value while 0 is still returned.
        try {
            strTempBuf = new String(buffer, encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            strTempBuf = "";
        }

        int nLen = strTempBuf.length();
        int cLen;
        String strOutMsg;

        // indexOf returns -1 for a missing marker, giving cLen 4, and 0 for a marker at the very
        // start, giving 5. The test cLen > 5 therefore skips both, and a value is taken only when
        // the marker starts at index 1 or later, beginning five characters after the marker's
        // start.
        cLen = strTempBuf.indexOf("") + 5;
        if (cLen > 5) {
            strOutMsg = strTempBuf.substring(cLen, nLen);
            outCatID = strOutMsg;
            // The value runs up to the first 0x03 after its start, so every marked field must be
            // terminated by 0x03 for this substring call to succeed; the preceding assignment is
            // replaced by this one.
            outCatID = strOutMsg.substring(0, strOutMsg.indexOf(0x03));
        }

        cLen = strTempBuf.indexOf("") + 5;
        if (cLen > 5) {
            strOutMsg = strTempBuf.substring(cLen, nLen);
            outAgencyTelephoneNumber = strOutMsg;
            outAgencyTelephoneNumber = strOutMsg.substring(0, strOutMsg.indexOf(0x03));
        }

        cLen = strTempBuf.indexOf("") + 5;
        if (cLen > 5) {
            strOutMsg = strTempBuf.substring(cLen, nLen);
            outWorkingKey = strOutMsg;
            outWorkingKey = strOutMsg.substring(0, strOutMsg.indexOf(0x03));
        }

        cLen = strTempBuf.indexOf("") + 5;
        if (cLen > 5) {
            strOutMsg = strTempBuf.substring(cLen, nLen);
            outMerchantName = strOutMsg;
            outMerchantName = strOutMsg.substring(0, strOutMsg.indexOf(0x03));
        }

        cLen = strTempBuf.indexOf("") + 5;
        if (cLen > 5) {
            strOutMsg = strTempBuf.substring(cLen, nLen);
            outMerchantAddr = strOutMsg;
            outMerchantAddr = strOutMsg.substring(0, strOutMsg.indexOf(0x03));
        }

        cLen = strTempBuf.indexOf("") + 5;
        if (cLen > 5) {
            strOutMsg = strTempBuf.substring(cLen, nLen);
            outChipName = strOutMsg;
            outChipName = strOutMsg.substring(0, strOutMsg.indexOf(0x03));
        }

        cLen = strTempBuf.indexOf("") + 5;
        if (cLen > 5) {
            strOutMsg = strTempBuf.substring(cLen, nLen);
            outBusinessNo = strOutMsg;
            outBusinessNo = strOutMsg.substring(0, strOutMsg.indexOf(0x03));
        }

        cLen = strTempBuf.indexOf("") + 5;
        if (cLen > 5) {
            strOutMsg = strTempBuf.substring(cLen, nLen);
            outTelephoneNo = strOutMsg;
            outTelephoneNo = strOutMsg.substring(0, strOutMsg.indexOf(0x03));
        }

        // Returns 0 even when no marker was found, so callers must check the output fields
        // themselves.
        return 0;
    }

    /**
     * Parses the multi-van POS-download reply: the same eight marked fields as GetPosDownSpec,
     * then a multi-van block that lists van codes and, for each code, a separately marked data
     * block. Results go into outIsMultivan, outMultivanCount and outMultivanData; the buffer is
     * not overwritten, and 0 is returned.
     */
    private int GetPosDownSpec_MVI(byte[] buffer, int inSize) {
        String strTempBuf;
        String encoding = this.inEncodingType == ENCODE_TYPE_UTF8 ? "UTF-8" : "";

        try {
            strTempBuf = new String(buffer, encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            strTempBuf = "";
        }

        int nLen = strTempBuf.length();
        int cLen;
        String strOutMsg;

        // Same marker rule as GetPosDownSpec: a field is used only when its marker starts at index
        // 1 or later and its value ends with a 0x03 character.
        cLen = strTempBuf.indexOf("") + 5;
        if (cLen > 5) {
            strOutMsg = strTempBuf.substring(cLen, nLen);
            outCatID = strOutMsg;
            outCatID = strOutMsg.substring(0, strOutMsg.indexOf(0x03));
        }

        cLen = strTempBuf.indexOf("") + 5;
        if (cLen > 5) {
            strOutMsg = strTempBuf.substring(cLen, nLen);
            outAgencyTelephoneNumber = strOutMsg;
            outAgencyTelephoneNumber = strOutMsg.substring(0, strOutMsg.indexOf(0x03));
        }

        cLen = strTempBuf.indexOf("") + 5;
        if (cLen > 5) {
            strOutMsg = strTempBuf.substring(cLen, nLen);
            outWorkingKey = strOutMsg;
            outWorkingKey = strOutMsg.substring(0, strOutMsg.indexOf(0x03));
        }

        cLen = strTempBuf.indexOf("") + 5;
        if (cLen > 5) {
            strOutMsg = strTempBuf.substring(cLen, nLen);
            outMerchantName = strOutMsg;
            outMerchantName = strOutMsg.substring(0, strOutMsg.indexOf(0x03));
        }

        cLen = strTempBuf.indexOf("") + 5;
        if (cLen > 5) {
            strOutMsg = strTempBuf.substring(cLen, nLen);
            outMerchantAddr = strOutMsg;
            outMerchantAddr = strOutMsg.substring(0, strOutMsg.indexOf(0x03));
        }

        cLen = strTempBuf.indexOf("") + 5;
        if (cLen > 5) {
            strOutMsg = strTempBuf.substring(cLen, nLen);
            outChipName = strOutMsg;
            outChipName = strOutMsg.substring(0, strOutMsg.indexOf(0x03));
        }

        cLen = strTempBuf.indexOf("") + 5;
        if (cLen > 5) {
            strOutMsg = strTempBuf.substring(cLen, nLen);
            outBusinessNo = strOutMsg;
            outBusinessNo = strOutMsg.substring(0, strOutMsg.indexOf(0x03));
        }

        cLen = strTempBuf.indexOf("") + 5;
        if (cLen > 5) {
            strOutMsg = strTempBuf.substring(cLen, nLen);
            outTelephoneNo = strOutMsg;
            outTelephoneNo = strOutMsg.substring(0, strOutMsg.indexOf(0x03));
        }

        // 멀티밴 데이터 영역
        cLen = strTempBuf.indexOf("") + 5;
        // cLen < nLen guarantees that charAt(cLen) below lies inside the text before the multi-van
        // flag is tested.
        if (cLen > 5 && cLen < nLen) {
            // Only an 'M' right after the marker enables the block; any other character leaves
            // outIsMultivan false and skips all van parsing.
            outIsMultivan = strTempBuf.charAt(cLen) == 'M';

            // Requires 13 characters from the flag: the two count digits sit at cLen + 11 and cLen
            // + 12. For example, with cLen 100 and text "03" at 111–112, outMultivanCount becomes
            // 3.
            if (outIsMultivan && cLen + 13 <= nLen) {
                try {
                    // A non-numeric count is caught and treated as 0, so the loop below reads no
                    // van codes.
                    outMultivanCount = Integer.parseInt(strTempBuf.substring(cLen + 11, cLen + 13));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    outMultivanCount = 0;
                }
                // Van codes are two characters each, packed right after the count. With cLen 100
                // and a count of 3, the codes are read at 113–114, 115–116 and 117–118.
                for (int i = 0; i < outMultivanCount; i++) {
                    // The loop stops early when a declared code would run past the end of the
                    // text, so a count larger than the data present reads only the complete codes.
                    int start = cLen + 13 + (i * 2);
                    if (start + 2 > nLen) {
                        break;
                    }
                    String vanCode = strTempBuf.substring(start, start + 2);
                    // Each van's data block is found by searching the whole text for its marker
                    // followed by the van code and the 0x1C separator, so blocks may appear in any
                    // order; a code without a block is skipped.
                    int dataPos = strTempBuf.indexOf("" + vanCode + '\u001c');
                    // The data starts five characters after the marker's position, and a block too
                    // short to reach that start is skipped instead of failing.
                    if (dataPos < 0 || dataPos + 5 > nLen) {
                        continue;
                    }
                    strOutMsg = strTempBuf.substring(dataPos + 5);
                    // A block with no terminating 0x03 is skipped, so only complete values reach
                    // the map.
                    int endPos = strOutMsg.indexOf(0x03);
                    if (endPos < 0) {
                        continue;
                    }
                    strOutMsg = strOutMsg.substring(0, endPos);
                    // A van code listed twice overwrites its earlier entry, so the map never holds
                    // more entries than there are distinct codes.
                    outMultivanData.put(vanCode, strOutMsg);
                }
            }
        }
        // Returns 0 whether or not a multi-van block was present; outIsMultivan tells the caller
        // which case applied.
        return 0;
    }

    /**
     * Parses a reply of the SPEC_TYPE_KAKAOPAY layout. A null or empty buffer returns -5
     * untouched. Only a matching inSpecVersion selects the fixed offsets below and returns 0; any
     * other version reads nothing and returns -6. In both cases the buffer is overwritten before
     * returning.
     */
    private int GetKakaoPaySpec(byte[] buffer, int inSize) {
        if ((buffer == null) || (buffer.length == 0)) {
            return -5;
        }

        int ret;
        // outTradeNumber echoes the request serial, while outTotAmt is taken from the reply at
        // offset 114, unlike the NACF3 parser, which echoes inTotAmt.
        outTradeNumber = inSerialNo;

        String encoding;
        if (this.inEncodingType == ENCODE_TYPE_UTF8) {
            encoding = "UTF-8";
        } else {
            encoding = "";
        }

        // The version must be the same one MakeKakaoPaySpec accepted, because that builder also
        // emits a message only for a matching inSpecVersion.
        if (inSpecVersion.equals("")) {
            outCatID = CodecUtil.readString(buffer, 12, 10, encoding);   // 가맹점번호
            outAuthDate = CodecUtil.readString(buffer, 22, 8, encoding);   // 거래일자
            outReplyCode = CodecUtil.readString(buffer, 36, 4, encoding);   // 응답코드
            outReplyMsg1 = CodecUtil.readString(buffer, 40, 50, encoding);  // 응답메시지
            outAuthNo = CodecUtil.readString(buffer, 90, 12, encoding);   // 승인번호
            outDiscountAmt = CodecUtil.readString(buffer, 102, 12, encoding);
            outTotAmt = CodecUtil.readString(buffer, 114, 12, encoding);
            outTradeType = CodecUtil.readString(buffer, 126, 1, encoding);
            // Membership barcode at 136 follows a gap after the 1-character trade type at 126;
            // offsets 127–135 are not read.
            outMemberShipBarcode = CodecUtil.readString(buffer, 136, 16, encoding);
            outIssuerCode = CodecUtil.readString(buffer, 152, 2, encoding);
            outIssuerName = CodecUtil.readString(buffer, 154, 20, encoding);
            outAccepterCode = CodecUtil.readString(buffer, 174, 2, encoding);
            outAccepterName = CodecUtil.readString(buffer, 176, 20, encoding);
            outMerchantRegNo = CodecUtil.readString(buffer, 196, 20, encoding);
            outOTC = CodecUtil.readString(buffer, 216, 40, encoding);
            outBarcodeNumber = CodecUtil.readString(buffer, 256, 30, encoding);
            outCardNo = CodecUtil.readString(buffer, 286, 6, encoding);
            outSerialNo = CodecUtil.readString(buffer, 292, 20, encoding);
            outMerchantMemberShipNo = CodecUtil.readString(buffer, 312, 20, encoding);
            outPEM = CodecUtil.readString(buffer, 332, 3, encoding);
            outTRID = CodecUtil.readString(buffer, 335, 16, encoding);
            outFiller = CodecUtil.readString(buffer, 351, 49, encoding);
            ret = 0;
        } else {
            // An unknown version leaves every reply field at its previous value and still reaches
            // the overwrite below.
            ret = -6;
        }

        CodecUtil.fillBytes(buffer, (byte) 0, buffer.length);
        CodecUtil.fillBytes(buffer, (byte) -1, buffer.length);
        CodecUtil.fillBytes(buffer, (byte) 0, buffer.length);

        return ret;
    }

    /**
     * Parses a cash IC reply at fixed offsets that do not follow field order, for example the
     * approval date at 61 and the reply message at 456. A null or empty buffer returns -5.
     * Otherwise every listed field is filled, the buffer is overwritten, and 0 is returned
     * whatever the reply code says.
     */
    private int GetCashICSpec(byte[] buffer, int inSize) {
        if ((buffer == null) || (buffer.length == 0)) {
            return -5;
        }

        String encoding;
        if (this.inEncodingType == ENCODE_TYPE_UTF8) {
            encoding = "UTF-8";
        } else {
            encoding = "";
        }

        // The reply code is only three characters in this layout. A blank value becomes "9999";
        // otherwise CodecUtil.padTo extends it with '0' to the four-character form the other
        // parsers return.
        String strTempBuff = CodecUtil.readString(buffer, 26, 3, encoding);
        if (strTempBuff.trim().length() == 0) {
            outReplyCode = "9999";
        } else {
            outReplyCode = CodecUtil.padTo(strTempBuff, "0", 4);
        }

        // The terminal id at offset 6 is taken from the reply itself rather than echoed from
        // inCatID.
        outCatID = CodecUtil.readString(buffer, 6, 10, encoding);
        outAuthNo = CodecUtil.readString(buffer, 75, 13, encoding);
        outIssuerCode = CodecUtil.readString(buffer, 88, 3, encoding);
        outIssuerBranchCode = CodecUtil.readString(buffer, 91, 7, encoding);
        outAccepterCode = CodecUtil.readString(buffer, 98, 3, encoding);
        outAccepterBranchCode = CodecUtil.readString(buffer, 101, 7, encoding);
        outCommission = CodecUtil.readString(buffer, 144, 40, encoding);
        outJanAmt = CodecUtil.readString(buffer, 362, 25, encoding);
        outAccountNumber = CodecUtil.readString(buffer, 387, 20, encoding);
        outMerchantRegNo = CodecUtil.readString(buffer, 407, 13, encoding);
        outAuthDate = CodecUtil.readString(buffer, 61, 8, encoding);
        outTotAmt = CodecUtil.readString(buffer, 108, 12, encoding);
        outIssuerName = CodecUtil.readString(buffer, 520, 20, encoding);
        outAccepterName = CodecUtil.readString(buffer, 540, 20, encoding);
        outReplyMsg1 = CodecUtil.readString(buffer, 456, 64, encoding);

        CodecUtil.fillBytes(buffer, (byte) 0, buffer.length);
        CodecUtil.fillBytes(buffer, (byte) -1, buffer.length);
        CodecUtil.fillBytes(buffer, (byte) 0, buffer.length);

        return 0;
    }

    /**
     * Parses a simple-payment reply at fixed offsets from 9 up to 937. A null or empty buffer
     * returns -5. The reply code is read twice: once into temp2 for normalising and once directly,
     * and the normalised value written after all fields replaces the direct read. The buffer is
     * overwritten and 0 returned.
     */
    private int GetSimplePaymentSpec(byte[] buffer, int inSize) {
        if ((buffer == null) || (buffer.length == 0)) {
            return -5;
        }

        String temp2;

        String encoding;
        if (this.inEncodingType == ENCODE_TYPE_UTF8) {
            encoding = "UTF-8";
        } else {
            encoding = "";
        }

        // Read before the field list so the raw four characters at 335 can be normalised after
        // outReplyCode has been assigned from the same bytes.
        temp2 = CodecUtil.readString(buffer, 335, 4, encoding);

        outCatID = CodecUtil.readString(buffer, 9, 10, encoding); 	//가맹점번호
        // Reply date and approval date share offset 62: the first 14 characters form the date-time
        // and the first 8 of them the date.
        outReplyDate = CodecUtil.readString(buffer, 62, 14, encoding);	//거래일시
        outAuthDate = CodecUtil.readString(buffer, 62, 8, encoding);	//거래일자
        outSerialNo = CodecUtil.readString(buffer, 28, 20, encoding);	//거래번호
        outPayType = CodecUtil.readString(buffer, 76, 3, encoding);
        outReplyCode = CodecUtil.readString(buffer, 335, 4, encoding); //응답코드
        outReplyMsg1 = CodecUtil.readString(buffer, 339, 50, encoding); //응답메시지
        outSignYN = CodecUtil.readString(buffer, 389, 1, encoding);
        outAuthNo = CodecUtil.readString(buffer, 440, 32, encoding);	//승인번호
        outOrderNo = CodecUtil.readString(buffer, 472, 32, encoding);	//주문번호
        outAddedPoint = CodecUtil.readString(buffer, 504, 12, encoding);
        outUsablePoint = CodecUtil.readString(buffer, 516, 12, encoding);
        outTotalPoint = CodecUtil.readString(buffer, 528, 12, encoding);
        outPayGubun = CodecUtil.readString(buffer, 540, 5, encoding);
        outUserID = CodecUtil.readString(buffer, 545, 32, encoding);	//사용자 ID
        outMerchantRegNo = CodecUtil.readString(buffer, 577, 20, encoding);   //가맹점번호
        outAccepterCode = CodecUtil.readString(buffer, 597, 4, encoding);     //매입사코드
        outAccepterName = CodecUtil.readString(buffer, 601, 16, encoding);    //매입사명
        outIssuerCode = CodecUtil.readString(buffer, 617, 4, encoding);       //발급사코드
        outIssuerName = CodecUtil.readString(buffer, 621, 16, encoding);      //발급사명
        outMemberShipBarcodeNumber = CodecUtil.readString(buffer, 637, 16, encoding);
        outOTC = CodecUtil.readString(buffer, 673, 40, encoding); 	//OTC
        outCardNo = CodecUtil.readString(buffer, 713, 8, encoding);
        outVanKey = CodecUtil.readString(buffer, 721, 16, encoding);
        outFiller = CodecUtil.readString(buffer, 737, 100, encoding);
        outFiller2 = CodecUtil.readString(buffer, 837, 100, encoding);

        // A blank code becomes "9999"; otherwise padTo keeps it at four characters with '0', so
        // outReplyCode never stays blank after a reply is parsed.
        if (temp2.trim().length() == 0) {
            outReplyCode = "9999";
        } else {
            outReplyCode = CodecUtil.padTo(temp2, "0", 4);
        }

        CodecUtil.fillBytes(buffer, (byte) 0, buffer.length);
        CodecUtil.fillBytes(buffer, (byte) -1, buffer.length);
        CodecUtil.fillBytes(buffer, (byte) 0, buffer.length);

        return 0;
    }

    /**
     * Parses the reply to a POS-id request. A null or empty buffer returns -5. A reply code of
     * exactly "0000", with no trimming, yields the 15-character POS id at 21 and 0; any other code
     * returns -1 with outPosId unchanged. The buffer is not overwritten here.
     */
    private int GetPOSIdSpec(byte[] buffer, int inSize) {
        if ((buffer == null) || (buffer.length == 0)) {
            return -5;
        }

        String encoding;
        if (this.inEncodingType == ENCODE_TYPE_UTF8) {
            encoding = "UTF-8";
        } else {
            encoding = "";
        }

        // Date-time and reply code sit at 3 and 17, so this reply has a shorter header than the
        // NACF3 layouts.
        outAuthDate = CodecUtil.readString(buffer, 3, 14, encoding);
        outReplyCode = CodecUtil.readString(buffer, 17, 4, encoding);

        if (outReplyCode.equals("0000")) {
            outPosId = CodecUtil.readString(buffer, 21, 15, encoding);

            return 0;
        }

        return -1;
    }

    /**
     * Parses a device-check reply. A null or empty buffer returns -5. The reply code at 17 is
     * captured first, the dates are read only when the two-character version at offset 1 matches,
     * and the normalised code is then always written. The buffer is overwritten and 0 returned
     * even for a failure code.
     */
    private int GetDeviceCheckSpec(byte[] buffer, int inSize) {
        if ((buffer == null) || (buffer.length == 0)) {
            return -5;
        }

        String encoding;
        if (this.inEncodingType == ENCODE_TYPE_UTF8) {
            encoding = "UTF-8";
        } else {
            encoding = "";
        }

        String temp2;

        temp2 = CodecUtil.readString(buffer, 17, 4, encoding);

        String strVersion = CodecUtil.readString(buffer, 1, 2, encoding);

        // The version check guards only the date fields; the reply-code assignment inside it is
        // replaced by the normalised value below either way.
        if (strVersion.equals("")) {
            outReplyDate = CodecUtil.readString(buffer, 3, 12, encoding);
            outAuthDate = CodecUtil.readString(buffer, 3, 12, encoding);
            outReplyCode = CodecUtil.readString(buffer, 17, 4, encoding);
        }

        // A blank code becomes "9999"; otherwise padTo keeps four characters, as in the other
        // parsers.
        if (temp2.trim().length() == 0) {
            outReplyCode = "9999";
        } else {
            outReplyCode = CodecUtil.padTo(temp2, "0", 4);
        }

        CodecUtil.fillBytes(buffer, (byte) 0, buffer.length);
        CodecUtil.fillBytes(buffer, (byte) -1, buffer.length);
        CodecUtil.fillBytes(buffer, (byte) 0, buffer.length);

        return 0;
    }

    /**
     * Parses a card-validity reply using the main NACF3 card offsets with one fixed
     * approval-number position. A null or empty buffer returns -5; otherwise the fields are read,
     * the buffer is overwritten, and 0 is returned.
     */
    private int GetCheckCardValiditySpec(byte[] buffer, int inSize) {
        if ((buffer == null) || (buffer.length == 0)) {
            return -5;
        }

        // Serial and total amount are echoed from the request, the same way GetNacf3Spec does it.
        outTradeNumber = inSerialNo;

        outTotAmt = inTotAmt;

        String encoding;
        if (this.inEncodingType == ENCODE_TYPE_UTF8) {
            encoding = "UTF-8";
        } else {
            encoding = "";
        }

        outReplyCode = CodecUtil.readString(buffer, 26, 4, encoding);    // 응답코드
        outJanAmt = CodecUtil.readString(buffer, 30, 6, encoding);
        outAccepterCode = CodecUtil.readString(buffer, 36, 2, encoding); // 매입사코드
        outAccepterName = CodecUtil.readString(buffer, 98, 20, encoding);    // 매입사명

        // Unlike GetNacf3Spec, the approval number is always the 8 characters at 70; SubTranCode
        // is not consulted.
        outAuthNo = CodecUtil.readString(buffer, 70, 8, encoding);    // 승인번호

        outIssuerCode = CodecUtil.readString(buffer, 38, 2, encoding);    // 카드사코드(발급사)
        outIssuerName = CodecUtil.readString(buffer, 78, 20, encoding);   // 카드사명(발급사)

        // The same optional issuer-code conversion as the NACF3 parser; it needs outIssuerName,
        // which is read on the line above.
        if (inIssuerCodeConvertYn.equals("")) {
            outIssuerCode = getIssuerCodeConvert(outIssuerCode, outIssuerName);
        }

        outMerchantRegNo = CodecUtil.readString(buffer, 40, 20, encoding);   // 가맹점번호
        outReplyMsg1 = CodecUtil.readString(buffer, 118, 40, encoding);  // 응답메시지
        outAuthDate = CodecUtil.readString(buffer, 163, 8, encoding);

        int spectype = this.inSpecType;
        // The van key at 887 is read only for the VANKEY and HOSPITAL types; the other types get
        // an empty string.
        if (spectype == SPEC_TYPE_NACF3_VANKEY || spectype == SPEC_TYPE_NACF3_HOSPITAL) {
            outVanKey = CodecUtil.readString(buffer, 887, 16, encoding);
        } else {
            outVanKey = "";
        }

        outEMVData = CodecUtil.readString(buffer, 561, 326, encoding);

        CodecUtil.fillBytes(buffer, (byte) 0, buffer.length);
        CodecUtil.fillBytes(buffer, (byte) -1, buffer.length);
        CodecUtil.fillBytes(buffer, (byte) 0, buffer.length);

        return 0;
    }

    /**
     * Parses a DCC-check reply: it echoes serial and amount, reads the reply code at 26 and a
     * one-character card brand at 30, then overwrites the buffer and returns 0. A null or empty
     * buffer returns -5.
     */
    private int GetCheckDCCSpec(byte[] buffer, int inSize) {
        if ((buffer == null) || (buffer.length == 0)) {
            return -5;
        }

        outTradeNumber = inSerialNo;

        outTotAmt = inTotAmt;

        String encoding;
        if (this.inEncodingType == ENCODE_TYPE_UTF8) {
            encoding = "UTF-8";
        } else {
            encoding = "";
        }

        outReplyCode = CodecUtil.readString(buffer, 26, 4, encoding);    		// 응답코드
        outCardBrand = CodecUtil.readString(buffer, 30, 1, encoding);
        CodecUtil.readString(buffer, 31, 3, encoding);
        CodecUtil.readString(buffer, 34, 3, encoding);
        CodecUtil.readString(buffer, 37, 12, encoding);
        CodecUtil.readString(buffer, 49, 1, encoding);
        CodecUtil.readString(buffer, 50, 9, encoding);
        CodecUtil.readString(buffer, 59, 1, encoding);
        CodecUtil.readString(buffer, 60, 9, encoding);
        CodecUtil.readString(buffer, 69, 1, encoding);
        CodecUtil.readString(buffer, 70, 1, encoding);
        CodecUtil.readString(buffer, 71, 8, encoding);
        CodecUtil.readString(buffer, 79, 1, encoding);
        CodecUtil.readString(buffer, 80, 88, encoding);
        CodecUtil.readString(buffer, 88, 1, encoding);
        CodecUtil.readString(buffer, 89, 3, encoding);
        CodecUtil.readString(buffer, 92, 12, encoding);
        CodecUtil.readString(buffer, 104, 1, encoding);
        CodecUtil.readString(buffer, 105, 1, encoding);

        CodecUtil.fillBytes(buffer, (byte) 0, buffer.length);
        CodecUtil.fillBytes(buffer, (byte) -1, buffer.length);
        CodecUtil.fillBytes(buffer, (byte) 0, buffer.length);

        return 0;
    }

    /**
     * Parses a CJ reply by walking a running offset through SpecField widths. A 2-character store
     * type and a 4-character length are skipped, the trade code sits at 6 and the first reply code
     * at 7–10. A code other than "0000" returns -5 at once, and the buffer is not overwritten on
     * any -5 path. Trade types C and H share one layout and J has its own. Any other type
     * overwrites the buffer and returns 0 with only the trade type and reply code set.
     */
    private int GetCJSpec(byte[] buffer, int inSize) {
        if (buffer.length == 0) {
            return -5;
        }

        // Serial and amount are echoed from the request before any check, so they are set even
        // when -5 is returned.
        outTradeNumber = inSerialNo;
        outTotAmt = inTotAmt;

        // This is the only place strEncodingType is set, and every parse() call below depends on
        // it.
        if (this.inEncodingType == ENCODE_TYPE_UTF8) {
            strEncodingType = "UTF-8";
        } else {
            strEncodingType = "";
        }

        // The header skip is STORE_TYPE 2 + MSG_LEN 4 = 6, so the trade code is the single
        // character at offset 6.
        int offset = SpecField.STORE_TYPE.length + SpecField.MSG_LEN.length;
        outTradeType = CodecUtil.readString(buffer, offset, SpecField.TRADE_CODE.length, strEncodingType);
        offset += SpecField.TRADE_CODE.length;
        outReplyCode = parse(buffer, offset, SpecField.REPLY_CODE);
        offset += SpecField.REPLY_CODE.length;

        // The outer reply code decides whether the body is read at all; a failure returns before
        // any body field is touched.
        if (!outReplyCode.equals("0000")) {
            return -5;
        }

        // The trade type from the reply, not the request's inTradeCode, chooses the body layout.
        switch (outTradeType) {
            case "C":
            case "H":
                // Pay type at 11; skipping PAY_TYPE 2 and SUBMIT_DATE 14 moves the offset to 27,
                // where the 10-character cat id sits.
                outPayType = parse(buffer, offset, SpecField.PAY_TYPE);
                offset += SpecField.PAY_TYPE.length + SpecField.SUBMIT_DATE.length;
                outCatID = parse(buffer, offset, SpecField.CAT_ID);
                // Skipping CAT_ID 10, UNIQUE_NUM 16 and two more characters moves from 27 to 55.
                // From there the inner reply code fills 55–58, the van key 59–70 and the reply
                // message 71–102, leaving the offset at 103.
                offset += SpecField.CAT_ID.length + SpecField.UNIQUE_NUM.length + 2;
                outReplyCode = parse(buffer, offset, SpecField.REPLY_CODE);
                offset += SpecField.REPLY_CODE.length;
                outVanKey = parse(buffer, offset, SpecField.OUT_VAN_KEY);
                offset += SpecField.OUT_VAN_KEY.length;
                outReplyMsg1 = parse(buffer, offset, SpecField.OUT_REPLY_MSG);
                offset += SpecField.OUT_REPLY_MSG.length;

                // The inner reply code is checked only after the van key and message are stored,
                // so on failure those fields still describe the rejection.
                if (!outReplyCode.equals("0000")) {
                    return -5;
                }

                if (this.outTradeType.equals("")) {
                    outAuthNo = parse(buffer, offset, SpecField.OUT_AUTH_NO);
                    // The offset grows by the length of the string returned, which equals
                    // OUT_AUTH_NO.length only when readString returns exactly the requested number
                    // of characters.
                    offset += outAuthNo.length();
                    outAuthDate = parse(buffer, offset, SpecField.OUT_AUTH_DATE);
                    offset += SpecField.OUT_AUTH_DATE.length;
                    outIssuerName = parse(buffer, offset, SpecField.OUT_ISSUER_NAME);
                    offset += SpecField.OUT_ISSUER_NAME.length;
                    outAccepterName = parse(buffer, offset, SpecField.OUT_ACCEPTOR_NAME);
                    offset += SpecField.OUT_ACCEPTOR_NAME.length;
                    outDirectDebitType = parse(buffer, offset, SpecField.OUT_DIRECT_DEBIT_TYPE);
                    // The merchant number is read one character past the direct-debit flag without
                    // advancing the offset, because nothing follows it in this layout.
                    outMerchantRegNo = parse(buffer, offset + SpecField.OUT_DIRECT_DEBIT_TYPE.length, SpecField.OUT_MERCHANT_NO);
                } else if (this.outTradeType.equals("")) {
                    // Cash layout: the cash approval number is 9 characters, followed by the
                    // 15-character approval date, a 16-character print message and three
                    // 24-character advertisement lines.
                    outAuthNo = parse(buffer, offset, SpecField.OUT_CASH_AUTH_NO);
                    offset += outAuthNo.length();
                    outAuthDate = parse(buffer, offset, SpecField.OUT_AUTH_DATE);
                    offset += SpecField.OUT_AUTH_DATE.length;
                    outPrintMsg = parse(buffer, offset, SpecField.OUT_PRINT_MSG);
                    offset += SpecField.OUT_PRINT_MSG.length;
                    outPrintAd1 = parse(buffer, offset, SpecField.OUT_PRINT_AD);
                    offset += SpecField.OUT_PRINT_AD.length;
                    outPrintAd2 = parse(buffer, offset, SpecField.OUT_PRINT_AD);
                    outPrintAd3 = parse(buffer, offset + SpecField.OUT_PRINT_AD.length, SpecField.OUT_PRINT_AD);
                }
                break;
            case "J":
                // The J body carries its own inner length and message type, so 4 + 4 = 8
                // characters are skipped: the pay type starts at 19, the serial at 22, the cat id
                // at 34 and the business number at 44.
                offset += SpecField.MSG_LEN.length + SpecField.MSG_TYPE.length;
                outPayType = parse(buffer, offset, SpecField.JEHU_PAY_TYPE);
                offset += SpecField.JEHU_PAY_TYPE.length;
                outSerialNo = parse(buffer, offset, SpecField.SERIAL_NO);
                offset += SpecField.SERIAL_NO.length;
                outCatID = parse(buffer, offset, SpecField.CAT_ID);
                offset += SpecField.CAT_ID.length;
                outBusinessNo = parse(buffer, offset, SpecField.BUSINESS_NO);
                // Skipping BUSINESS_NO 10, SUBMIT_DATE 14 and IN_WCC 1 moves the offset from 44 to
                // 79, where the 37-character track data begins.
                offset += SpecField.BUSINESS_NO.length + SpecField.SUBMIT_DATE.length + SpecField.IN_WCC.length;
                outCardNo = parse(buffer, offset, SpecField.IN_JEHU_TRACK2_DATA);
                // After the track data (79–115) the installment, total, VAT and service fields (2
                // + 9 + 9 + 9) are skipped, so the J reply code sits at 145–148.
                offset += SpecField.IN_JEHU_TRACK2_DATA.length + SpecField.IN_INSTALLMENT.length
                        + SpecField.IN_TOT_AMT.length + SpecField.IN_VAT_AMT.length + SpecField.IN_SVC_AMT.length;
                // The body's own reply code replaces the outer one and is checked at the end of
                // this case, after every J field has been read.
                outReplyCode = parse(buffer, offset, SpecField.REPLY_CODE);
                offset += SpecField.REPLY_CODE.length;
                outAuthNo = parse(buffer, offset, SpecField.OUT_AUTH_NO);
                offset += SpecField.OUT_AUTH_NO.length;
                outAuthDate = parse(buffer, offset, SpecField.OUT_JEHU_AUTH_DATE);
                // The approval date fills 157–170, then the 8-character original date is skipped,
                // so the issuer code sits at 179.
                offset += SpecField.OUT_JEHU_AUTH_DATE.length + SpecField.IN_ORG_AUTH_DATE.length;
                outIssuerCode = parse(buffer, offset, SpecField.OUT_ISSUER_CODE);
                offset += SpecField.OUT_ISSUER_CODE.length;
                outIssuerName = parse(buffer, offset, SpecField.OUT_ISSUER_NAME);
                offset += SpecField.OUT_ISSUER_NAME.length;
                outAccepterCode = parse(buffer, offset, SpecField.OUT_ACCEPTOR_CODE);
                offset += SpecField.OUT_ACCEPTOR_CODE.length;
                outAccepterName = parse(buffer, offset, SpecField.OUT_ACCEPTOR_NAME);
                offset += SpecField.OUT_ACCEPTOR_NAME.length;
                outMerchantRegNo = parse(buffer, offset, SpecField.OUT_JEHU_MERCHANT_NO);
                offset += SpecField.OUT_JEHU_MERCHANT_NO.length;
                outDirectDebitType = parse(buffer, offset, SpecField.OUT_DIRECT_DEBIT_TYPE);
                // After the direct-debit flag at 223, the 3-character count is skipped, so the
                // card type sits at 227, the discount rate at 229, the discount amount at 232 and
                // the pay amount at 241.
                offset += SpecField.OUT_DIRECT_DEBIT_TYPE.length + SpecField.IN_COUNT.length;
                outCardGubun = parse(buffer, offset, SpecField.CARD_TYPE);
                offset += SpecField.CARD_TYPE.length;
                outDiscountRate = parse(buffer, offset, SpecField.CARD_DISCOUNT_RATE);
                offset += SpecField.CARD_DISCOUNT_RATE.length;
                outDiscountAmt = parse(buffer, offset, SpecField.CARD_DISCOUNT_AMT);
                offset += SpecField.CARD_DISCOUNT_AMT.length;
                outPayAmt = parse(buffer, offset, SpecField.CARD_PAY_AMT);
                // Skipping the pay amount 9, OG member number 12 and OG use amount 9 moves the
                // offset from 241 to 271, where the OG balance begins.
                offset += SpecField.CARD_PAY_AMT.length + SpecField.OG_MEMBER_NO.length + SpecField.OG_USE_AMT.length;
                outOGBalance = parse(buffer, offset, SpecField.OG_BALANCE);
                offset += SpecField.OG_BALANCE.length;
                outDayUseCount = parse(buffer, offset, SpecField.DAY_USE_COUNT);
                offset += SpecField.DAY_USE_COUNT.length;
                outDayUseAmt = parse(buffer, offset, SpecField.DAY_USE_AMT);
                // The day-use amount fills 283–291. The reply message starts after it and the
                // skipped save-money type and unique number: 283 + 9 + 2 + 20 = 314, and it is 38
                // characters long.
                outReplyMsg1 = parse(buffer, offset + SpecField.DAY_USE_AMT.length + SpecField.SAVE_MONEY_TYPE.length
                        + SpecField.JEHU_UNIQUE_NUM.length, SpecField.OUT_JEHU_REPLY_MSG);
                // The J reply code is checked last, so outReplyMsg1 and the other fields describe
                // a declined reply as well.
                if (!outReplyCode.equals("0000")) {
                    return -5;
                }
                break;
            // Unknown trade types fall through to the overwrite and return 0 with only
            // outTradeType and outReplyCode set.
            default:
                break;
        }

        CodecUtil.fillBytes(buffer, (byte) 0, buffer.length);
        CodecUtil.fillBytes(buffer, (byte) -1, buffer.length);
        CodecUtil.fillBytes(buffer, (byte) 0, buffer.length);

        return 0;
    }

    /**
     * Routes a reply to the parser for inSpecType; it returns that parser's code, or -2 for a type
     * no branch handles. The inSize argument is handed on, but each parser locates fields by
     * absolute offsets in buffer.
     */
    public int GetResSpec(byte[] buffer, int inSize) {
        int ret;

        int spectype = this.inSpecType;
        // All four NACF3-family types share one parser; the van-key and hospital differences are
        // handled inside it by testing inSpecType again.
        if (spectype == SPEC_TYPE_NACF3 || spectype == SPEC_TYPE_NACF3_MOBILE || spectype == SPEC_TYPE_NACF3_VANKEY || spectype == SPEC_TYPE_NACF3_HOSPITAL) {
            ret = GetNacf3Spec(buffer, inSize);
        } else if (spectype == SPEC_TYPE_POSDOWN) {
            ret = GetPosDownSpec(buffer, inSize);
        } else if (spectype == SPEC_TYPE_KAKAOPAY) {
            ret = GetKakaoPaySpec(buffer, inSize);
        } else if (spectype == SPEC_TYPE_CASHIC) {
            ret = GetCashICSpec(buffer, inSize);
        } else if (spectype == SPEC_TYPE_SIMPLEPAYMENT) {
            ret = GetSimplePaymentSpec(buffer, inSize);
        } else if (spectype == SPEC_TYPE_POSDOWN_MVI) {
            ret = GetPosDownSpec_MVI(buffer, inSize);
        } else if (spectype == SPEC_TYPE_REQ_POSID) {
            ret = GetPOSIdSpec(buffer, inSize);
        } else if (spectype == SPEC_TYPE_DEVICE_CHECK) {
            ret = GetDeviceCheckSpec(buffer, inSize);
        } else if (spectype == SPEC_TYPE_CHECK_CARD_VALIDITY) {
            ret = GetCheckCardValiditySpec(buffer, inSize);
        } else if (spectype == SPEC_TYPE_DCC_CHECK) {
            ret = GetCheckDCCSpec(buffer, inSize);
        } else if (spectype == SPEC_TYPE_CJ) {
            ret = GetCJSpec(buffer, inSize);
        } else {
            ret = -2;
        }

        return ret;
    }

    /**
     * Resets the instance for a new transaction: SubTranCode and almost every in* and out* string
     * become empty, inSpecType goes back to SPEC_TYPE_NACF3, the encoding to ENCODE_TYPE_EUCKR and
     * the agency code to "001", and the multi-van state is cleared. Fields not listed here, such
     * as inTradeCode, inEmvQRData, inFiller3 and readerName, keep whatever value they had.
     */
    public void Init() {
        // Clearing SubTranCode means a reply parsed before the next MakeNacf3Spec call branches as
        // if inCatID contributed nothing.
        SubTranCode = "";
        inSpecType = SPEC_TYPE_NACF3;
        inSerialNo = "";
        outSerialNo = "";

        inTranCode = "";
        // The agency code is the only input with a non-empty default; it feeds the request header
        // and the agency-based choices in the point layouts.
        inAgencyCode = "001";
        inWCC = "";

        // When card data from an earlier transaction exists, it is passed through CodecUtil.fillTo
        // three times and CodecUtil.clear before the field is replaced; on the first call from the
        // constructor the field is null and this block is skipped.
        if (inSafeCardICData != null) {
            inSafeCardICData = CodecUtil.fillTo("", "0", inSafeCardICData.length());
            inSafeCardICData = CodecUtil.fillTo("", "", inSafeCardICData.length());
            inSafeCardICData = CodecUtil.fillTo("", "0", inSafeCardICData.length());
            CodecUtil.clear(inSafeCardICData);
        }
        inSafeCardICData = "";

        if (inSafeCardMSData != null) {
            inSafeCardMSData = CodecUtil.fillTo("", "0", inSafeCardMSData.length());
            inSafeCardMSData = CodecUtil.fillTo("", "", inSafeCardMSData.length());
            inSafeCardMSData = CodecUtil.fillTo("", "0", inSafeCardMSData.length());
            CodecUtil.clear(inSafeCardMSData);
        }
        inSafeCardMSData = "";

        inCardNo = "";
        inInstallment = "";
        inTotAmt = "";
        inCatID = "";
        inCatIDGubun = "";
        inAuthGubun = "";
        inPinBlock = "";
        inVatAmt = "";
        inSvcAmt = "";
        inOilInfo = "";
        inDeviceAuthValue = "";
        inOrgAuthNo = "";
        inOrgAuthDate = "";
        inFallbackCode = "";
        inFiller = "";
        inCashAuthType = "";

        inCashCancelType = "";
        inPointDepositType = "";

        inCheckNumber = "";
        inCheckIssueDate = "";
        inModelName = "";
        inCheckType = "";
        inCheckAccountNo = "";

        inSKTGoodsCode = "";

        // The encoding goes back to the non-UTF-8 choice on every Init, so a UTF-8 caller must set
        // inEncodingType again afterwards.
        inEncodingType = ENCODE_TYPE_EUCKR;

        inBusinessNo = "";
        inPwd = "";
        inIC_DeviceId = "";
        inLocalNo = "";
        inVanKey = "";
        inHospitalInfo = "";

        inIC_KeyDownGubun = "";
        inVanId = "";
        inDIKSerialNo = "";
        inPMKSerialNo = "";
        inIC_RandomNo = "";

        inMemberGubun = "";
        inPinYN = "";

        inCertificationYn = "";
        inCertificationCategory = "";
        inCertificationInfomation = "";
        inCertificationPassword = "";
        inSpecVersion = "";
        inKakaoCancelType = "";
        inPurchaseType = "";
        inTradeType = "";
        inBarcodeNumber = "";
        inOTC = "";
        inPEM = "";
        inTRID = "";

        inCIData = "";

        inEncryptData = "";
        inTrack3Data = "";

        inTradeUnique = "";
        inSimpleFlag = "";

        inIssuerCode = "";
        inIssuerCodeConvertYn = "";
        inCurrencyCode = "";
        inTaxFree = "";
        inExchangeRateInformation = "";
        inExchangeRateAmt = "";

        inAdditionalInfo = "";
        inFiller2 = "";

        inAppPayGubn = "";

        inPosVersion = "";
        inPosModelName = "";
        inIPAddress = "";
        inDepositAmt = "";

        inCardBinEight = "";
        inCount = "";

        outAgencyTelephoneNumber = "";
        outWorkingKey = "";

        outCatID = "";

        outTradeNumber = "";
        outReplyDate = "";
        outReplyCode = "";
        outAuthNo = "";

        outIssuerCode = "";
        outIssuerName = "";
        outAccepterCode = "";
        outAccepterName = "";
        outMerchantRegNo = "";
        outDirectDebitType = "";
        outMerchantName = "";
        outJanAmt = "";

        outAddedPoint = "";
        outUsablePoint = "";
        outTotalPoint = "";
        outUsedPoint = "";
        outDiscountPoint = "";
        outReplyMsg1 = "";
        outReplyMsg2 = "";

        outCardNo = "";
        outVanCode = "";
        outAuthDate = "";
        outBarcodeNumber = "";
        outFiller = "";

        outDecryptSpec = "";
        outVanKey = "";
        outTelephoneNo = "";
        outMerchantAddr = "";
        outChipName = "";
        outBusinessNo = "";
        outTradeType = "";
        outOTC = "";

        outDiscountAmt = "";
        outDiscountRate = "";
        outPayAmt = "";
        outTotAmt = "";

        if (outIC_EncKeyData != null) {
            outIC_EncKeyData = CodecUtil.fillTo("", "0", outIC_EncKeyData.length());
            outIC_EncKeyData = CodecUtil.fillTo("", "", outIC_EncKeyData.length());
            outIC_EncKeyData = CodecUtil.fillTo("", "0", outIC_EncKeyData.length());
            CodecUtil.clear(outIC_EncKeyData);
        }
        outIC_EncKeyData = "";

        outLimitAmt = "";

        outCardBrand = "";
        outRainbowPointYN = "";

        outCardGrade = "";
        outMemberShipBarcode = "";
        outMerchantMemberShipNo = "";
        outPEM = "";
        outTRID = "";

        outAgencyCode = "";

        outHashCode = "";

        outIssuerBranchCode = "";
        outAccepterBranchCode = "";
        outCommission = "";
        outAccountNumber = "";
        outPayGubun = "";
        outPayType = "";
        outSignYN = "";
        outOrderNo = "";
        outUserID = "";
        outMemberShipBarcodeNumber = "";
        outFiller2 = "";

        outStatusICCard = "";

        // The multi-van flag, count and a fresh map are reset together, so entries from an earlier
        // download do not reach the next one.
        outIsMultivan = false;
        outMultivanCount = 0;
        outMultivanData = new HashMap<String, String>();

        outReqDateTime = "";
        outCardGubun = "";
        outPurchaseGubun = "";
    }

    /**
     * Routes request building to the builder for inSpecType and returns that builder's byte length
     * or a negative code. A null or empty buffer gives -1, a type no branch handles gives -2, and
     * -1 is also returned when a required POS id cannot be obtained. The POS-id step runs first,
     * so builders can write inPosID.
     */
    public int MakeReqSpec(byte[] buffer) {
        if ((buffer == null) || (buffer.length <= 0)) {
            return -1;
        }

        // The POS-id check applies only when VanClient.enabled is set, the type is neither
        // REQ_POSID nor POSDOWN (which are the requests used to obtain ids and downloads), and
        // inTranCode is not the one excluded code.
        if (VanClient.enabled) {
            if (this.inSpecType != SPEC_TYPE_REQ_POSID && this.inSpecType != SPEC_TYPE_POSDOWN && !inTranCode.equals("")) {
                // A non-empty inCatID is needed to look up the stored id, and CJ requests never
                // carry a POS id, so both skip the check.
                if (inCatID != null && inCatID.length() > 0 && this.inSpecType != SPEC_TYPE_CJ) {
                    inPosID = getPOSId();
                    // getPOSId returns "99" when nothing is stored or no device id exists and ""
                    // when the stored id fails verification; both start a new request. getPOSId
                    // never returns null as written, so the equals call inside the block below is
                    // always reached with a string.
                    if (inPosID == null || inPosID.length() == 0 || inPosID.equals("99")) {
                        // POSID 발급 요청 후 저장될 때까지 대기
                        POSIdApproval(inPosID.equals("99"));

                        // Polls up to 25 times at 200 ms, so the calling thread blocks for at most
                        // about 5 seconds while the background request from POSIdApproval runs;
                        // the loop ends early once a usable id appears.
                        for (int i = 0; i < 25; i++) {
                            try {
                                // An interrupt is printed and polling continues, so interrupting
                                // the caller does not shorten the wait.
                                Thread.sleep(200L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            inPosID = getPOSId();
                            if (inPosID != null && inPosID.length() > 0 && !inPosID.equals("99")) {
                                break;
                            }
                        }
                    }
                    // If no usable id has appeared by the end of the wait, no request is built and
                    // -1 is returned, the same code as for a bad buffer.
                    if (inPosID == null || inPosID.length() == 0 || inPosID.equals("99")) {
                        return -1;
                    }
                }
            }
        }

        int spectype = this.inSpecType;
        if (spectype == SPEC_TYPE_NACF3 || spectype == SPEC_TYPE_NACF3_MOBILE || spectype == SPEC_TYPE_NACF3_VANKEY || spectype == SPEC_TYPE_NACF3_HOSPITAL) {
            return MakeNacf3Spec(buffer);
        } else if (spectype == SPEC_TYPE_POSDOWN) {
            return Pos_download(buffer);
        } else if (spectype == SPEC_TYPE_KAKAOPAY) {
            return MakeKakaoPaySpec(buffer);
        } else if (spectype == SPEC_TYPE_CASHIC) {
            return MakeCashICSpec(buffer);
        } else if (spectype == SPEC_TYPE_SIMPLEPAYMENT) {
            return MakeSimplePaymentSpec(buffer);
        } else if (spectype == SPEC_TYPE_POSDOWN_MVI) {
            return Pos_download_MVI(buffer);
        } else if (spectype == SPEC_TYPE_REQ_POSID) {
            return MakeReqPOSIdSpec(buffer);
        } else if (spectype == SPEC_TYPE_DEVICE_CHECK) {
            return MakeDeviceCheckSpec(buffer);
        } else if (spectype == SPEC_TYPE_CHECK_CARD_VALIDITY) {
            return MakeCheckCardValidity(buffer);
        } else if (spectype == SPEC_TYPE_DCC_CHECK) {
            return MakeCheckDCC(buffer);
        } else if (spectype == SPEC_TYPE_CJ) {
            return MakeCJSpec(buffer);
        } else {
            // DCC localisation and country-auth types, like any other unhandled value, end here
            // with -2.
            return -2;
        }
    }

    /**
     * Builds the NACF3-family request as a string, picking one of 25 layouts from inTranCode. It
     * then encodes the string with a named charset and copies it into buffer. It returns the
     * encoded byte length, -3 for an unknown transaction code, -4 when the buffer is too small, or
     * -6 when no serial number can be obtained. Several branches also change caller fields, such
     * as inSerialNo, inFiller and inOrgAuthNo, and GetNacf3Spec later relies on those changes.
     */
    private int MakeNacf3Spec(byte[] buffer) {
        String s = "";

        // SubTranCode is derived here and read again by GetNacf3Spec, so the request must be built
        // on the same instance that parses the reply.
        SubTranCode = CodecUtil.slice(inCatID, 8, 2);

        // 거래코드별 전문 종류 판별
        int tranType = -1;
        // A string switch written out by hand: the hash picks a bucket and the exact equals
        // confirms the code, because different strings can share a hash. Codes that match nothing
        // leave tranType at -1 and reach the default case, which returns -3.
        switch (this.inTranCode.hashCode()) {
            case 2126:
                if (inTranCode.equals("")) tranType = 0;
                break;
            case 2157:
                if (inTranCode.equals("")) tranType = 1;
                break;
            case 2158:
                if (inTranCode.equals("")) tranType = 2;
                break;
            case 2163:
                if (inTranCode.equals("")) tranType = 3;
                break;
            case 2164:
                if (inTranCode.equals("")) tranType = 4;
                break;
            case 2165:
                if (inTranCode.equals("")) tranType = 5;
                break;
            case 2252:
                if (inTranCode.equals("")) tranType = 6;
                break;
            case 2253:
                if (inTranCode.equals("")) tranType = 7;
                break;
            case 2281:
                if (inTranCode.equals("")) tranType = 8;
                break;
            case 2282:
                if (inTranCode.equals("")) {
                    tranType = 9;
                } else if (inTranCode.equals("")) {
                    tranType = 10;
                }
                break;
            case 2284:
                if (inTranCode.equals("")) tranType = 11;
                break;
            case 2287:
                if (inTranCode.equals("")) tranType = 12;
                break;
            case 2393:
                if (inTranCode.equals("")) tranType = 13;
                break;
            case 2438:
                if (inTranCode.equals("")) tranType = 14;
                break;
            case 2439:
                if (inTranCode.equals("")) tranType = 15;
                break;
            case 2468:
                if (inTranCode.equals("")) tranType = 16;
                break;
            case 2469:
                if (inTranCode.equals("")) tranType = 17;
                break;
            case 2470:
                if (inTranCode.equals("")) tranType = 18;
                break;
            case 2592:
                if (inTranCode.equals("")) tranType = 19;
                break;
            case 2622:
                if (inTranCode.equals("")) tranType = 20;
                break;
            case 2623:
                if (inTranCode.equals("")) tranType = 21;
                break;
            case 2624:
                if (inTranCode.equals("")) tranType = 22;
                break;
            case 2625:
                if (inTranCode.equals("")) tranType = 23;
                break;
            case 2685:
                if (inTranCode.equals("")) tranType = 24;
                break;
            default:
                break;
        }

        // Cases that share a layout are grouped, for example 1, 4 and 24 or 6, 7, 9, 22 and 23;
        // only the exact checks inside a group separate them.
        switch (tranType) {
            case 0: {
                // getSerialNo reuses a serial the caller already set or draws the next one from
                // the stored counter. An empty result stops the build with -6, and the value is
                // stored back into inSerialNo so the parser can echo it.
                if ((inSerialNo = getSerialNo()).equals("")) {
                    return -6;
                }
                s += "";
                s += String.format("", this.inTranCode);
                s += String.format("", inAgencyCode);
                s += String.format("", inSerialNo);
                s += CodecUtil.getDateTime();

                // One model name changes two things: it adds the model field and widens the amount
                // from 8 to 12 digits, so that model's parser must expect the longer amount.
                if (this.inModelName.equals("#NEWPOS  #")) {
                    s += String.format("", this.inModelName);
                }
                s += String.format("", "");
                s += String.format("", "09");

                s += String.format("", this.inCheckNumber);
                s += String.format("", this.inCheckIssueDate);
                s += String.format("", " ");
                s += String.format("", " ");
                s += String.format("", this.inCheckType);
                // A total of 1000 becomes a 12-character field for the matching model and an
                // 8-character field for all others, padded with '0' by CodecUtil.padTo.
                s += CodecUtil.padTo(inTotAmt, "0", (this.inModelName.equals("#NEWPOS  #") ? 12 : 8));
                s += String.format("", this.inCatID);

                s += String.format("", " ");
                s += String.format("", this.inCheckAccountNo);
                s += String.format("", " ");

                s += "\r";
                s += "";
                break;
            }
            case 1:
            case 4:
            case 24: {
                if ((inSerialNo = getSerialNo()).equals("")) {
                    return -6;
                }
                // When SubTranCode matches, the original approval number is moved into inFiller
                // and inOrgAuthNo is cleared. Because the caller's fields change, building the
                // same request twice on one instance gives a different second message.
                if (SubTranCode.equals("")) {
                    inFiller = String.format("", inOrgAuthNo, inFiller);
                    inOrgAuthNo = "";
                }

                s += "";
                s += String.format("", this.inTranCode);
                s += String.format("", inAgencyCode);
                s += String.format("", inSerialNo);
                s += CodecUtil.getDateTime();

                // msFormatted is the formatted magnetic-stripe data. When it is "00", the WCC
                // field is left out here and the fallback code is skipped further down.
                String msFormatted = String.format("", this.inSafeCardMSData);
                if (msFormatted.equals("00")) {
                    s += "";
                } else {
                    s += String.format("", inWCC);
                }

                // Card data precedence: the plain inCardNo when neither IC nor stripe data is
                // present, otherwise 161 characters of IC data from position 5, otherwise 161
                // characters of stripe data from position 2.
                if (this.inSafeCardICData.equals("") && this.inSafeCardMSData.equals("")) {
                    s += String.format("", inCardNo);
                } else if (!this.inSafeCardICData.equals("")) {
                    s += CodecUtil.slice(this.inSafeCardICData, 5, 161);
                } else {
                    s += CodecUtil.slice(this.inSafeCardMSData, 2, 161);
                }

                // The installment count always takes two '0'-padded characters, and the total
                // amount eight.
                s += CodecUtil.padTo(inInstallment, "0", 2);        //할부개월
                s += CodecUtil.padTo(inTotAmt, "0", 8);

                // With inCatIDGubun set, the cat-id marker is written after the cat id; otherwise
                // only the cat id is written. A null inCatIDGubun is treated like an empty one.
                if (inCatIDGubun != null && inCatIDGubun.length() != 0) {
                    s += String.format("", inCatID);
                    s += String.format("", inCatIDGubun);
                } else {
                    s += String.format("", inCatID);
                }

                // The block after the cat id is chosen in order: certification data, original
                // approval fields for the matching cat-id marker, the PIN block for SubTranCode
                // and inTranCode matches, or plain original approval fields.
                if (inCertificationYn.equals("")) {
                    s += String.format("", inCertificationCategory);
                    s += String.format("", inCertificationInfomation);
                    s += String.format("", inCertificationPassword);
                } else if (this.inCatIDGubun != null && this.inCatIDGubun.equals("")) {
                    s += String.format("", inOrgAuthNo);
                    s += String.format("", inOrgAuthDate);
                    s += "";
                    s += String.format("", " ");
                } else if (!SubTranCode.equals("") && !this.inTranCode.equals("")) {
                    s += String.format("", " ");
                    s += String.format("", " ");
                    s += String.format("", this.inPinBlock);
                } else {
                    s += String.format("", inOrgAuthNo);
                    s += String.format("", inOrgAuthDate);
                    s += String.format("", " ");
                }

                s += String.format("", "");
                s += CodecUtil.padTo(inVatAmt, "0", 8);		//부가세
                s += CodecUtil.padTo(inSvcAmt, "0", 8);		//봉사료

                if (!inOilInfo.equals("")) {
                    s += String.format("", inOilInfo);
                } else {
                    s += String.format("", " ");
                }
                s += String.format("", inFiller);

                // With VanClient.enabled, the POS id fetched by MakeReqSpec and the device id are
                // added, so the message grows by those fields compared with the disabled form.
                if (!VanClient.enabled) {
                    s += String.format("", " ");
                } else {
                    s += String.format("", " ");
                    s += String.format("", inPosID);
                    s += String.format("", CodecUtil.getDeviceId(mContext));
                }

                // A deposit amount adds a marker and a 7-digit amount; without it a plain
                // placeholder field is written.
                if (!inDepositAmt.equals("")) {
                    s += "";
                    s += CodecUtil.padTo(inDepositAmt, "0", 7);
                    s += String.format("", " ");
                } else {
                    s += String.format("", " ");
                }

                s += String.format("", " ");

                // The device authentication value is written unless it is empty and no IC or
                // stripe data is present, in which case a fixed field takes its place.
                if (inDeviceAuthValue.length() <= 0 && this.inSafeCardICData.equals("") && this.inSafeCardMSData.equals("")) {
                    s += String.format("", "");
                } else {
                    s += String.format("", inDeviceAuthValue);
                }
                // The fallback code is the caller's inFallbackCode when set, otherwise the first
                // two characters of the stripe data.
                if (!msFormatted.equals("00")) {
                    s += String.format("", !inFallbackCode.equals("") ? inFallbackCode : CodecUtil.slice(this.inSafeCardMSData, 0, 2));
                }

                // EMV data precedence: inEmvQRData when present, otherwise the chip data from the
                // IC buffer, otherwise a placeholder.
                if (inEmvQRData != null && inEmvQRData.length() > 0) {
                    s += inEmvQRData;
                } else if (!this.inSafeCardICData.equals("")) {
                    // With an 8-digit card BIN, the four-digit chip length sits at 243 instead of
                    // 175. This path has no NumberFormatException handler, so non-digits there
                    // stop the build with an exception.
                    if (!inCardBinEight.equals("")) {
                        // For example, "0120" at 243 gives icLength 120, and slice(…, 243, 124)
                        // copies the four length digits plus 120 chip characters after the first
                        // four characters of the IC data.
                        int icLength = Integer.parseInt(CodecUtil.slice(this.inSafeCardICData, 243, 4));
                        s += String.format("",
                                CodecUtil.slice(this.inSafeCardICData, 0, 4),
                                CodecUtil.slice(this.inSafeCardICData, 243, icLength + 4));
                    } else {
                        try {
                            // Reads the four-digit chip length at 175 and copies it plus that many
                            // characters; if those four characters are not digits, the catch below
                            // copies everything from 175 to the end instead.
                            int icLength = Integer.parseInt(CodecUtil.slice(this.inSafeCardICData, 175, 4));
                            s += String.format("",
                                    CodecUtil.slice(this.inSafeCardICData, 0, 4),
                                    CodecUtil.slice(this.inSafeCardICData, 175, icLength + 4));
                        } catch (NumberFormatException ex) {
                            s += String.format("", CodecUtil.slice(this.inSafeCardICData, 0, 4)
                                    + CodecUtil.slice(this.inSafeCardICData, 175, this.inSafeCardICData.length() - 175));
                        }
                    }
                } else {
                    s += String.format("", " ");
                }

                // VANKEY and HOSPITAL types append inVanKey, and their parser reads a van key at
                // 887 in the reply.
                if (this.inSpecType == SPEC_TYPE_NACF3_VANKEY || this.inSpecType == SPEC_TYPE_NACF3_HOSPITAL) {
                    s += String.format("", inVanKey);
                }

                s += "\r";
                s += "";

                // The hospital type appends a length written with Locale.KOREA, computed from
                // inHospitalInfo's encoded bytes rather than its characters, followed by the info
                // itself, after the message terminator.
                if (this.inSpecType == SPEC_TYPE_NACF3_HOSPITAL) {
                    s += String.format(Locale.KOREA, "", inHospitalInfo.getBytes(Charset.forName("")).length);
                    s += inHospitalInfo;
                }
                break;
            }
            // Cancel-style layout: the message time comes from the original approval date when it
            // has 12 or 14 characters, and the original date field is cut to six characters.
            case 2:
            case 5: {
                if ((inSerialNo = getSerialNo()).equals("")) {
                    return -6;
                }
                // The same move of the original approval number into inFiller as in the approval
                // layout, keyed on SubTranCode.
                if (SubTranCode.equals("")) {
                    inFiller = String.format("", inOrgAuthNo, inFiller);
                    inOrgAuthNo = "";
                }

                s += "";
                s += String.format("", this.inTranCode);
                s += String.format("", inAgencyCode);
                s += String.format("", inSerialNo);

                // A 12- or 14-character inOrgAuthDate replaces the current time in the header; any
                // other length uses CodecUtil.getDateTime().
                if (inOrgAuthDate.length() == 12) {
                    s += String.format("", inOrgAuthDate);
                } else if (inOrgAuthDate.length() == 14) {
                    s += String.format("", this.inOrgAuthDate);
                } else {
                    s += CodecUtil.getDateTime();
                }

                String msFormatted = String.format("", this.inSafeCardMSData);
                // As in the approval layout, the WCC is omitted when the formatted stripe data is
                // "00".
                s += msFormatted.equals("00") ? "" : String.format("", this.inWCC);

                if (this.inSafeCardICData.equals("") && this.inSafeCardMSData.equals("")) {
                    s += String.format("", inCardNo);
                } else if (!this.inSafeCardICData.equals("")) {
                    s += CodecUtil.slice(this.inSafeCardICData, 5, 161);
                } else {
                    s += CodecUtil.slice(this.inSafeCardMSData, 2, 161);
                }

                s += CodecUtil.padTo(inInstallment, "0", 2);        //할부개월
                s += CodecUtil.padTo(inTotAmt, "0", 8);

                if (inCatIDGubun != null && inCatIDGubun.length() != 0) {
                    s += String.format("", inCatID);
                    s += String.format("", inCatIDGubun);
                } else {
                    s += String.format("", inCatID);
                }

                s += String.format("", inOrgAuthNo);
                // A 12-character date gives its first six characters and a 14-character date gives
                // characters 2–7, so both forms yield the same six positions when the 14-character
                // form has two extra leading digits; any other length is written unchanged.
                if (inOrgAuthDate.length() == 12) {
                    s += String.format("", CodecUtil.slice(inOrgAuthDate, 0, 6));
                } else if (inOrgAuthDate.length() == 14) {
                    s += String.format("", CodecUtil.slice(inOrgAuthDate, 2, 6));
                } else {
                    s += String.format("", inOrgAuthDate);
                }

                // A present PIN block takes this slot; otherwise a cat-id-dependent placeholder
                // plus a fixed field keep the width.
                if (this.inPinBlock.length() > 0) {
                    s += String.format("", this.inPinBlock);
                } else {
                    if (this.inCatIDGubun != null && this.inCatIDGubun.equals("")) {
                        s += "";
                        s += String.format("", " ");
                    } else {
                        s += String.format("", " ");
                    }
                    s += String.format("", "");
                }
                s += CodecUtil.padTo(inVatAmt, "0", 8);	//부가세
                s += CodecUtil.padTo(inSvcAmt, "0", 8);	//봉사료

                if (!inOilInfo.equals("")) {
                    s += String.format("", inOilInfo);
                } else {
                    s += String.format("", " ");
                }
                s += String.format("", inFiller);

                if (!VanClient.enabled) {
                    s += String.format("", " ");
                } else {
                    s += String.format("", " ");
                    s += String.format("", inPosID);
                    s += String.format("", CodecUtil.getDeviceId(mContext));
                }

                if (!inDepositAmt.equals("")) {
                    s += "";
                    s += CodecUtil.padTo(inDepositAmt, "0", 7);
                    s += String.format("", " ");
                } else {
                    s += String.format("", " ");
                }

                s += String.format("", " ");

                // Unlike the approval layout, the fallback code is written inside each branch; the
                // else branch formats the stripe prefix once more before writing it.
                if (inDeviceAuthValue.length() <= 0 && this.inSafeCardICData.equals("") && this.inSafeCardMSData.equals("")) {
                    s += String.format("", "");
                    if (!msFormatted.equals("00")) {
                        s += String.format("", !inFallbackCode.equals("") ? inFallbackCode : CodecUtil.slice(this.inSafeCardMSData, 0, 2));
                    }
                } else {
                    s += String.format("", inDeviceAuthValue);
                    if (!msFormatted.equals("00")) {
                        s += String.format("", !inFallbackCode.equals("") ? inFallbackCode
                                : String.format("", CodecUtil.slice(this.inSafeCardMSData, 0, 2)));
                    }
                }

                // Chip data comes from the same two length positions as in the approval layout,
                // but inEmvQRData is not consulted here.
                if (!this.inSafeCardICData.equals("")) {
                    if (!inCardBinEight.equals("")) {
                        int icLength = Integer.parseInt(CodecUtil.slice(this.inSafeCardICData, 243, 4));
                        s += String.format("",
                                CodecUtil.slice(this.inSafeCardICData, 0, 4),
                                CodecUtil.slice(this.inSafeCardICData, 243, icLength + 4));
                    } else {
                        try {
                            int icLength = Integer.parseInt(CodecUtil.slice(this.inSafeCardICData, 175, 4));
                            s += String.format("",
                                    CodecUtil.slice(this.inSafeCardICData, 0, 4),
                                    CodecUtil.slice(this.inSafeCardICData, 175, icLength + 4));
                        } catch (NumberFormatException ex) {
                            s += String.format("", CodecUtil.slice(this.inSafeCardICData, 0, 4)
                                    + CodecUtil.slice(this.inSafeCardICData, 175, this.inSafeCardICData.length() - 175));
                        }
                    }
                } else {
                    s += String.format("", " ");
                }

                if (this.inSpecType == SPEC_TYPE_NACF3_VANKEY || this.inSpecType == SPEC_TYPE_NACF3_HOSPITAL) {
                    s += String.format("", inVanKey);
                }

                s += "\r";
                s += "";

                if (this.inSpecType == SPEC_TYPE_NACF3_HOSPITAL) {
                    s += String.format(Locale.KOREA, "", inHospitalInfo.getBytes(Charset.forName("")).length);
                    s += inHospitalInfo;
                }
                break;
            }
            // Fixed layout for one code: inCardNo is never written, the fallback code or stripe
            // prefix is always added, the chip data is copied from 175 to the end without reading
            // a length, and inVanKey is added whatever the spec type.
            case 3: {
                if ((inSerialNo = getSerialNo()).equals("")) {
                    return -6;
                }
                // Same SubTranCode rule for moving the original approval number into inFiller.
                if (SubTranCode.equals("")) {
                    inFiller = String.format("", inOrgAuthNo, inFiller);
                    inOrgAuthNo = "";
                }

                s += "";
                s += String.format("", this.inTranCode);
                s += String.format("", inAgencyCode);
                s += String.format("", inSerialNo);
                s += CodecUtil.getDateTime();
                s += String.format("", this.inWCC);
                s += String.format("", "");
                s += CodecUtil.padTo(inInstallment, "0", 2);
                s += CodecUtil.padTo(inTotAmt, "0", 8);
                s += String.format("", inCatID);
                s += String.format("", inOrgAuthNo);
                s += String.format("", inOrgAuthDate);

                // The PIN block, or a placeholder followed by a fixed field, keeps the message
                // layout the same whether or not a PIN was entered.
                if (this.inPinBlock.length() > 0) {
                    s += String.format("", this.inPinBlock);
                } else {
                    s += String.format("", " ");
                    s += String.format("", "");
                }
                s += CodecUtil.padTo(inVatAmt, "0", 8);
                s += CodecUtil.padTo(inSvcAmt, "0", 8);

                if (!inOilInfo.equals("")) {
                    s += String.format("", inOilInfo);
                } else {
                    s += String.format("", " ");
                }
                s += String.format("", inFiller);

                if (!VanClient.enabled) {
                    s += String.format("", " ");
                } else {
                    s += String.format("", " ");
                    s += String.format("", inPosID);
                    s += String.format("", CodecUtil.getDeviceId(mContext));
                }

                if (!inDepositAmt.equals("")) {
                    s += "";
                    s += CodecUtil.padTo(inDepositAmt, "0", 7);
                    s += String.format("", " ");
                } else {
                    s += String.format("", " ");
                }

                s += String.format("", " ");

                if (inDeviceAuthValue.length() <= 0 && this.inSafeCardICData.equals("") && this.inSafeCardMSData.equals("")) {
                    s += String.format("", "");
                } else {
                    s += String.format("", inDeviceAuthValue);
                }
                if (!inFallbackCode.equals("")) {
                    s += String.format("", inFallbackCode);
                } else {
                    s += String.format("", CodecUtil.slice(this.inSafeCardMSData, 0, 2));
                }

                s += String.format("", CodecUtil.slice(this.inSafeCardICData, 0, 4)
                        + CodecUtil.slice(this.inSafeCardICData, 175, this.inSafeCardICData.length() - 175));
                s += String.format("", inVanKey);
                s += "\r";
                s += "";

                if (this.inSpecType == SPEC_TYPE_NACF3_HOSPITAL) {
                    s += String.format(Locale.KOREA, "", inHospitalInfo.getBytes(Charset.forName("")).length);
                    s += inHospitalInfo;
                }
                break;
            }
            case 6:
            case 7:
            case 9:
            case 22:
            case 23: {
                // Layout for the 6, 7, 9, 22 and 23 codes: it carries inSKTGoodsCode and
                // inFiller3, and Init leaves inFiller3 untouched, so a caller value from a
                // previous transaction is sent again unless replaced.
                if ((inSerialNo = getSerialNo()).equals("")) {
                    return -6;
                }

                s += "";
                s += String.format("", this.inTranCode);
                s += String.format("", inAgencyCode);
                s += String.format("", inSerialNo);
                s += CodecUtil.getDateTime();
                s += String.format("", this.inWCC);

                if (this.inSafeCardICData.equals("") && this.inSafeCardMSData.equals("")) {
                    s += String.format("", inCardNo);
                } else if (!this.inSafeCardICData.equals("")) {
                    s += CodecUtil.slice(this.inSafeCardICData, 5, 161);
                } else {
                    s += CodecUtil.slice(this.inSafeCardMSData, 2, 161);
                }
                s += CodecUtil.padTo(inInstallment, "0", 2);
                s += CodecUtil.padTo(inTotAmt, "0", 8);

                s += String.format("", inCatID);
                s += String.format("", inFiller);

                // Original date and approval number are sent only for the two excluded codes; all
                // other codes in this group send blank placeholders in those slots.
                if (!this.inTranCode.equals("") && !this.inTranCode.equals("")) {
                    s += String.format("", " ");
                } else {
                    s += String.format("", inOrgAuthDate);
                }

                s += String.format("", inSKTGoodsCode);
                s += String.format("", " ");

                if (!this.inTranCode.equals("") && !this.inTranCode.equals("")) {
                    s += String.format("", " ");
                } else {
                    s += String.format("", inOrgAuthNo);
                }

                s += String.format("", inFiller3);
                s += String.format("", " ");

                s += "\r";
                s += "";
                break;
            }
            case 8:
            case 10:
            case 11:
            case 12: {
                // The short-circuit skips getSerialNo for one code, so that code keeps whatever
                // inSerialNo the caller set and can never return -6.
                if (!this.inTranCode.equals("") && (inSerialNo = getSerialNo()).equals("")) {
                    return -6;
                }

                s += "";
                s += "";
                s += String.format("", this.inTranCode);
                s += String.format("", inAgencyCode);
                s += String.format("", inSerialNo);
                s += CodecUtil.getDateTime();
                s += String.format("", this.inWCC);

                if (this.inSafeCardICData.equals("") && this.inSafeCardMSData.equals("")) {
                    s += String.format("", inCardNo);
                } else if (!this.inSafeCardICData.equals("")) {
                    s += CodecUtil.slice(this.inSafeCardICData, 5, 161);
                } else {
                    s += CodecUtil.slice(this.inSafeCardMSData, 2, 161);
                }

                // The cash authorisation type takes the two-character slot that card requests use
                // for installments.
                s += CodecUtil.padTo(inCashAuthType, "0", 2);
                s += CodecUtil.padTo(inTotAmt, "0", 8);
                s += String.format("", inCatID);
                s += CodecUtil.padTo(inVatAmt, "0", 8);
                s += String.format("", "");
                s += String.format("", " ");
                s += CodecUtil.padTo(inSvcAmt, "0", 8);

                // For one code only, the original approval number, date and cancel type are left
                // out; every other code in this group sends them before the deposit block.
                if (this.inTranCode.equals("")) {
                    if (!inDepositAmt.equals("")) {
                        s += String.format("", " ");
                        s += "";
                        s += CodecUtil.padTo(inDepositAmt, "0", 7);
                        s += String.format("", " ");
                    } else {
                        s += String.format("", " ");
                    }
                } else {
                    s += String.format("", inOrgAuthNo);
                    s += String.format("", inOrgAuthDate);
                    s += String.format("", inCashCancelType);

                    if (!inDepositAmt.equals("")) {
                        s += String.format("", " ");
                        s += "";
                        s += CodecUtil.padTo(inDepositAmt, "0", 7);
                        s += String.format("", " ");
                    } else {
                        s += String.format("", " ");
                    }
                }

                s += "\r";
                s += "";

                if (this.inSpecType == SPEC_TYPE_NACF3_HOSPITAL) {
                    s += String.format(Locale.KOREA, "", inHospitalInfo.getBytes(Charset.forName("")).length);
                    s += inHospitalInfo;
                }
                break;
            }
            // Key-download request: no serial number is drawn, and the card fields are replaced by
            // the device id, key serial numbers and random number, ending with a fixed version
            // text.
            case 13: {
                s += "";
                s += String.format("", this.inTranCode);
                s += String.format("", inAgencyCode);
                s += String.format("", inIC_KeyDownGubun);
                s += String.format("", inVanId);
                s += String.format("", inCatID);
                s += String.format("", inIC_DeviceId);
                s += String.format("", inDIKSerialNo);
                s += String.format("", inPMKSerialNo);
                s += String.format("", inIC_RandomNo);
                s += String.format("", "Welbenia" + "1.1");
                s += "\r";
                s += "";
                break;
            }
            case 14:
            case 15:
            case 16:
            case 17:
            case 18: {
                // Point-transaction layout shared by tranType 14 through 18.
                if ((inSerialNo = getSerialNo()).equals("")) {
                    return -6;
                }

                s += "";
                s += String.format("", this.inTranCode);
                s += String.format("", inAgencyCode);
                s += String.format("", inSerialNo);
                s += CodecUtil.getDateTime();
                s += String.format("", this.inWCC);

                if (this.inSafeCardICData.equals("") && this.inSafeCardMSData.equals("")) {
                    s += String.format("", inCardNo);
                } else if (!this.inSafeCardICData.equals("")) {
                    s += CodecUtil.slice(this.inSafeCardICData, 5, 161);
                } else {
                    s += CodecUtil.slice(this.inSafeCardMSData, 2, 161);
                }

                // Unless the agency code is one of two values, the 2-digit installment and 8-digit
                // total are sent; for those two agencies a single 10-digit total takes both slots.
                if (!this.inAgencyCode.equals("") && !this.inAgencyCode.equals("")) {
                    s += CodecUtil.padTo(inInstallment, "0", 2);
                    s += CodecUtil.padTo(inTotAmt, "0", 8);
                } else {
                    s += CodecUtil.padTo(inTotAmt, "0", 10);
                }

                s += String.format("", inCatID);
                s += String.format("", inMemberGubun);
                s += String.format("", inPinYN);
                s += String.format("", " ");

                if (!this.inTranCode.equals("") && !this.inTranCode.equals("")) {
                    s += String.format("", " ");
                } else {
                    s += String.format("", inOrgAuthDate);
                }

                s += String.format("", " ");
                if (this.inPinBlock != null && this.inPinBlock.length() > 0) {
                    s += String.format("", this.inPinBlock);
                } else {
                    s += String.format("", " ");
                }

                if (!this.inTranCode.equals("") && !this.inTranCode.equals("")) {
                    s += String.format("", " ");
                } else {
                    s += String.format("", inOrgAuthNo);
                }

                // SubTranCode selects between sending inCIData and a placeholder; in the
                // placeholder path one code also sends inPointDepositType.
                if (SubTranCode.equals("")) {
                    s += String.format("", inCIData);
                } else {
                    s += String.format("", " ");
                    if (this.inTranCode.equals("")) {
                        s += String.format("", inPointDepositType);
                    } else {
                        s += String.format("", " ");
                    }
                }

                s += "\r";
                s += "";
                break;
            }
            // No serial is drawn in this case, so inSerialNo goes out as the caller left it, which
            // after Init is the value Init stored.
            case 19: {
                s += "";
                s += String.format("", this.inTranCode);
                s += String.format("", inAgencyCode);
                s += String.format("", inSerialNo);
                s += CodecUtil.getDateTime();
                s += String.format("", this.inWCC);

                if (this.inSafeCardICData.equals("") && this.inSafeCardMSData.equals("")) {
                    s += String.format("", inCardNo);
                } else if (!this.inSafeCardICData.equals("")) {
                    s += CodecUtil.slice(this.inSafeCardICData, 5, 161);
                } else {
                    s += CodecUtil.slice(this.inSafeCardMSData, 2, 161);
                }

                s += CodecUtil.padTo(inInstallment, "0", 2);
                s += CodecUtil.padTo(inTotAmt, "0", 8);
                s += String.format("", inCatID);
                s += String.format("", " ");
                s += String.format("", inOrgAuthDate);
                s += String.format("", inFiller);

                if (this.inSpecType == SPEC_TYPE_NACF3_VANKEY || this.inSpecType == SPEC_TYPE_NACF3_HOSPITAL) {
                    s += String.format("", inVanKey);
                }

                s += "\r";
                s += "";
                break;
            }
            // Cases 20 and 21 always send inCardNo, never the IC or stripe buffers, and add only
            // the first two characters of the stripe data.
            case 20: {
                if ((inSerialNo = getSerialNo()).equals("")) {
                    return -6;
                }

                s += "";
                s += String.format("", this.inTranCode);
                s += String.format("", inAgencyCode);
                s += String.format("", inSerialNo);
                s += CodecUtil.getDateTime();
                s += String.format("", this.inWCC);
                s += String.format("", inCardNo);
                s += CodecUtil.padTo(inInstallment, "0", 2);
                s += CodecUtil.padTo(inTotAmt, "0", 8);
                s += String.format("", inCatID);
                s += String.format("", "");
                s += CodecUtil.padTo(inVatAmt, "0", 8);
                s += CodecUtil.padTo(inSvcAmt, "0", 8);
                s += String.format("", inDeviceAuthValue);
                s += String.format("", CodecUtil.slice(this.inSafeCardMSData, 0, 2));
                s += String.format("", inFiller);
                s += "\r";
                s += "";
                break;
            }
            case 21: {
                if ((inSerialNo = getSerialNo()).equals("")) {
                    return -6;
                }

                s += "";
                s += String.format("", this.inTranCode);
                s += String.format("", inAgencyCode);
                s += String.format("", inSerialNo);
                s += CodecUtil.getDateTime();
                s += String.format("", this.inWCC);
                s += String.format("", inCardNo);
                s += CodecUtil.padTo(inInstallment, "0", 2);
                s += CodecUtil.padTo(inTotAmt, "0", 8);
                s += String.format("", inCatID);
                s += String.format("", inOrgAuthNo);
                s += String.format("", inOrgAuthDate);
                s += String.format("", "");
                s += CodecUtil.padTo(inVatAmt, "0", 8);
                s += CodecUtil.padTo(inSvcAmt, "0", 8);
                s += String.format("", inDeviceAuthValue);
                s += String.format("", CodecUtil.slice(this.inSafeCardMSData, 0, 2));
                s += String.format("", inFiller);
                s += "\r";
                s += "";
                break;
            }
            // Unrecognised codes return -3 before any byte is written to buffer.
            default:
                return -3;
        }

        // The length is the encoded byte count, so multi-byte characters make it larger than
        // s.length(); the buffer check and the return value both use this count.
        int outSpecLen = s.getBytes(Charset.forName("")).length;
        // The message is copied only when it fits entirely; otherwise buffer is left untouched and
        // -4 returned.
        if ((buffer != null) && (buffer.length >= outSpecLen)) {
            System.arraycopy(s.getBytes(Charset.forName("")), 0, buffer, 0, s.getBytes(Charset.forName("")).length);

            CodecUtil.clear(CodecUtil.fillTo("", "0", CodecUtil.fillTo("", "", CodecUtil.fillTo("", "0", s.length()).length()).length()));
        } else {
            return -4;
        }

        // Returns the number of bytes written, so callers send exactly that prefix of buffer.
        return outSpecLen;
    }

    /**
     * Builds a CJ request: a body chosen by inTradeCode (card C, cash H, or J), a terminator,
     * optional card-reader blocks, then a header prefixed in reverse order. The finished message
     * is trade code, then length, then store type. It returns the byte length copied, -4 when the
     * buffer is null or too small, or 0 if any exception occurs before the length is assigned.
     */
    private int MakeCJSpec(byte[] buffer) {
        String s = "", temp;
        SubTranCode = CodecUtil.slice(inCatID, 8, 2);
        int outSpecLen = 0;

        try {
            // 거래구분 판별
            int tradeKind;
            // The hashes 67, 72 and 74 are those of the one-character strings "C", "H" and "J",
            // the same trade types GetCJSpec switches on; the equals test confirms the match
            // inside each hash.
            int hashCode = this.inTradeCode.hashCode();
            if (hashCode == 67 && this.inTradeCode.equals("")) {
                tradeKind = 0;
            } else if (hashCode == 72 && this.inTradeCode.equals("")) {
                tradeKind = 1;
            } else if (hashCode == 74 && this.inTradeCode.equals("")) {
                tradeKind = 2;
            } else {
                tradeKind = -1;
            }

            // Card body: every field is padded to its SpecField width so that GetCJSpec's summed
            // offsets line up with what was sent.
            if (tradeKind == 0) {
                s += String.format("%-" + SpecField.PAY_TYPE.length + "", inPayType);
                s += String.format("%-" + SpecField.SUBMIT_DATE.length + "", inSubmitDate);
                s += String.format("%-" + SpecField.CAT_ID.length + "", inCatID);
                s += String.format("%-" + SpecField.UNIQUE_NUM.length + "", inUniqueNum);
                s += "";
                s += String.format("%-" + SpecField.IN_WCC.length + "", inWCC);
                s += String.format("%-" + SpecField.IN_TRACK2_DATA.length + "", "");
                // Amounts are '0'-padded to their SpecField widths: 2 for installments and 9 each
                // for VAT, service and total.
                s += CodecUtil.padTo(inInstallment, "0", SpecField.IN_INSTALLMENT.length);
                s += CodecUtil.padTo(inVatAmt, "0", SpecField.IN_VAT_AMT.length);
                s += CodecUtil.padTo(inSvcAmt, "0", SpecField.IN_SVC_AMT.length);
                s += CodecUtil.padTo(inTotAmt, "0", SpecField.IN_TOT_AMT.length);
                s += String.format("%-" + SpecField.IN_CURRENCY.length + "", inCurrencyCode);
                s += String.format("%-" + SpecField.IN_ORG_AUTH_DATE.length + "", inOrgAuthDate);
                s += String.format("%-" + SpecField.IN_ORG_AUTH_NO.length + "", inOrgAuthNo);
                s += String.format("%-" + SpecField.STORE_DATA.length + "", "");
                s += String.format("%-" + SpecField.IN_CARD_KEY_INDEX.length + "", "");
                s += String.format("%-" + SpecField.IN_CARD_RESERVED.length + "", "");
            } else if (tradeKind == 1) {
                s += String.format("%-" + SpecField.PAY_TYPE.length + "", inPayType);
                s += String.format("%-" + SpecField.SUBMIT_DATE.length + "", inSubmitDate);
                s += String.format("%-" + SpecField.CAT_ID.length + "", inCatID);
                s += String.format("%-" + SpecField.UNIQUE_NUM.length + "", inUniqueNum);
                s += "";
                s += String.format("%-" + SpecField.IN_WCC.length + "", "");
                s += String.format("%-" + SpecField.IN_CASH_TYPE.length + "", inCashAuthType);
                s += String.format("%-" + SpecField.IN_CARD_NO.length + "", inSafeCardICData);
                s += CodecUtil.padTo(inVatAmt, "0", SpecField.IN_VAT_AMT.length);
                s += CodecUtil.padTo(inSvcAmt, "0", SpecField.IN_SVC_AMT.length);
                s += CodecUtil.padTo(inTotAmt, "0", SpecField.IN_TOT_AMT.length);
                // For pay type "50" the store-data area is blank. Otherwise it packs the original
                // date (8), the cash original approval number (9) and "1", 18 characters in all,
                // padded to the 32-character STORE_DATA width.
                if (inPayType.equals("50")) {
                    s += String.format("%-" + SpecField.STORE_DATA.length + "", "");
                } else {
                    temp = String.format("%-" + SpecField.IN_ORG_AUTH_DATE.length + "", inOrgAuthDate);  //원거래일자
                    temp += String.format("%-" + SpecField.IN_CASH_ORG_AUTH_NO.length + "", inOrgAuthNo);
                    temp += "1";

                    s += String.format("%-" + SpecField.STORE_DATA.length + "", temp);
                }
                s += String.format("%-" + SpecField.IN_CASH_KEY_INDEX.length + "", "");
            } else if (tradeKind == 2) {
                s += String.format("%-" + SpecField.MSG_TYPE.length + "", inMsgType);
                s += String.format("%-" + SpecField.JEHU_PAY_TYPE.length + "", inPayType);
                s += CodecUtil.fillTo(inSerialNo, "0", SpecField.SERIAL_NO.length);
                s += String.format("%-" + SpecField.CAT_ID.length + "", inCatID);
                s += String.format("%-" + SpecField.BUSINESS_NO.length + "", inBusinessNo);
                s += String.format("%-" + SpecField.SUBMIT_DATE.length + "", inSubmitDate);
                s += String.format("%-" + SpecField.IN_WCC.length + "", inWCC);
                s += String.format("%-" + SpecField.IN_JEHU_TRACK2_DATA.length + "", inCardNo);
                // Message type "0200" sends installments and amounts; any other type sends blank
                // fields of the same widths, so the length stays fixed.
                if (inMsgType.equals("0200")) {
                    s += CodecUtil.padTo(inInstallment, "0", SpecField.IN_INSTALLMENT.length);
                    s += CodecUtil.padTo(inTotAmt, "0", SpecField.IN_TOT_AMT.length);
                    s += CodecUtil.padTo(inVatAmt, "0", SpecField.IN_VAT_AMT.length);
                    s += CodecUtil.padTo(inSvcAmt, "0", SpecField.IN_SVC_AMT.length);
                } else {
                    s += String.format("%-" + SpecField.IN_INSTALLMENT.length + "", "");
                    s += String.format("%-" + SpecField.IN_TOT_AMT.length + "", "");
                    s += String.format("%-" + SpecField.IN_VAT_AMT.length + "", "");
                    s += String.format("%-" + SpecField.IN_SVC_AMT.length + "", "");
                }
                s += String.format("%-" + SpecField.REPLY_CODE.length + "", "");
                s += String.format("%-" + SpecField.OUT_AUTH_NO.length + "", inOrgAuthNo);
                s += String.format("%-" + SpecField.OUT_JEHU_AUTH_DATE.length + "", inOrgAuthDate);
                s += String.format("%-" + SpecField.IN_ORG_AUTH_DATE.length + "", inOrgAuthDate);
                s += String.format("%-" + SpecField.OUT_ISSUER_CODE.length + "", "");
                s += String.format("%-" + SpecField.OUT_ISSUER_NAME.length + "", "");
                s += String.format("%-" + SpecField.OUT_ACCEPTOR_CODE.length + "", "");
                s += String.format("%-" + SpecField.OUT_ACCEPTOR_NAME.length + "", "");
                s += String.format("%-" + SpecField.OUT_JEHU_MERCHANT_NO.length + "", "");
                s += String.format("%-" + SpecField.OUT_DIRECT_DEBIT_TYPE.length + "", "");
                s += CodecUtil.padTo(inCount, "0", SpecField.IN_COUNT.length);
                s += String.format("%-" + SpecField.CARD_TYPE.length + "", "");
                // "0200" also sends the discount rate and amounts with blank OG fields; other
                // types do the reverse and send inOGMemberNo and inOGUseAmt.
                if (inMsgType.equals("0200")) {
                    s += CodecUtil.padTo(inDiscountRate, "0", SpecField.CARD_DISCOUNT_RATE.length);
                    s += CodecUtil.padTo(inDiscountAmt, "0", SpecField.CARD_DISCOUNT_AMT.length);
                    s += CodecUtil.padTo(inPayAmt, "0", SpecField.CARD_PAY_AMT.length);
                    s += String.format("%-" + SpecField.OG_MEMBER_NO.length + "", "");
                    s += String.format("%-" + SpecField.OG_USE_AMT.length + "", "");
                } else {
                    s += String.format("%-" + SpecField.CARD_DISCOUNT_RATE.length + "", "");
                    s += String.format("%-" + SpecField.CARD_DISCOUNT_AMT.length + "", "");
                    s += String.format("%-" + SpecField.CARD_PAY_AMT.length + "", "");
                    s += String.format("%-" + SpecField.OG_MEMBER_NO.length + "", inOGMemberNo);
                    s += String.format("%-" + SpecField.OG_USE_AMT.length + "", inOGUseAmt);
                }
                s += String.format("%-" + SpecField.OG_BALANCE.length + "", "");
                s += String.format("%-" + SpecField.DAY_USE_COUNT.length + "", "");
                s += String.format("%-" + SpecField.DAY_USE_AMT.length + "", "");
                s += String.format("%-" + SpecField.SAVE_MONEY_TYPE.length + "", inSaveMoneyType);
                s += String.format("%-" + SpecField.JEHU_UNIQUE_NUM.length + "", inUniqueNum);
                s += String.format("%-" + SpecField.OUT_JEHU_REPLY_MSG.length + "", "");
            }

            s += "\r";

            // Card-reader blocks are added only for the two matching trade codes and only when IC
            // or stripe data exists; IC data takes priority over stripe data.
            if (this.inTradeCode.equals("") || this.inTradeCode.equals("")) {
                if (!inSafeCardICData.equals("") || !inSafeCardMSData.equals("")) {
                    s += "\r";
                    s += "";

                    if (!inSafeCardICData.equals("")) {
                        s += CodecUtil.slice(this.inSafeCardICData, 5, 161);
                    } else {
                        s += CodecUtil.slice(this.inSafeCardMSData, 2, 161);
                    }

                    s += "";
                    // The reader name is padded with '#' to 16 characters; Init does not set
                    // readerName, so the caller provides it.
                    s += CodecUtil.padTo(readerName, "#", 16);
                    s += "##KIS-ANDAGT1101";
                    // Two spaces stand in for the stripe prefix when no stripe data exists,
                    // keeping the block's width.
                    s += (!inSafeCardMSData.equals("") ? CodecUtil.slice(this.inSafeCardMSData, 0, 2) : "  ");
                    s += "";

                    // When inWCC matches, an EMV block is added: the first four IC characters, the
                    // fixed length "0261", then 261 characters from position 247.
                    if (inWCC.equals("")) {
                        s += "\r";
                        s += "";
                        s += CodecUtil.slice(this.inSafeCardICData, 0, 4);
                        s += "0261";
                        s += CodecUtil.slice(this.inSafeCardICData, 247, 261);
                    }
                }

                // For one trade code the body receives its own length prefix before the outer
                // header is added, and GetCJSpec skips this inner length when reading J replies.
                if (this.inTradeCode.equals("")) {
                    s = getCJMessageLength(s.length()) + s;
                }
            }

            // The header is built by prepending in reverse order: trade code first, then the
            // length over everything so far, then the store type. The final order is store type,
            // length, trade code, body.
            s = String.format("%-" + SpecField.TRADE_CODE.length + "", this.inTradeCode) + s;
            // For example, a body of 299 characters plus the one-character trade code gives 300,
            // so the length field is "0306", which counts the 2-character store type and the
            // 4-character field itself.
            s = getCJMessageLength(s.length()) + s;
            s = String.format("%-" + SpecField.STORE_TYPE.length + "", inStoreType) + s;

            // The buffer check uses this length, and the same value is returned as the number of
            // bytes written.
            outSpecLen = s.getBytes().length;
            if ((buffer == null) || (buffer.length < outSpecLen)) {
                return -4;
            }
            System.arraycopy(s.getBytes(Charset.forName("")), 0, buffer, 0, s.getBytes(Charset.forName("")).length);

            CodecUtil.clear(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outSpecLen;
    }

    /**
     * Returns the message length field as four characters: the given length plus the 2-character
     * store type plus the 4 characters of this field. For example, length 50 gives "0056",
     * '0'-padded by CodecUtil.padTo.
     */
    String getCJMessageLength(int length) {
        return CodecUtil.padTo(String.valueOf(SpecField.STORE_TYPE.length + 4 + length), "0", 4);
    }

    /**
     * Builds the SPEC_TYPE_KAKAOPAY request. Only a matching inSpecVersion produces a body; any
     * other version returns -6 with nothing written. The body is prefixed with its character count
     * in four digits and copied into buffer, and the return value is that count plus 4.
     */
    private int MakeKakaoPaySpec(byte[] buffer) {
        String s = "";
        int ret = -6;

        s += String.format("", this.inTranCode);
        s += String.format("", this.inSpecVersion);
        if (inSpecVersion.equals("")) {
            s += String.format("", this.inCatID);
            String datetime = CodecUtil.getDateTime();
            // The serial is chosen per code: two cases send the caller's inSerialNo unchanged, and
            // all others build a number from the current date-time plus a fresh serial.
            if (this.inTranCode.equals("")) {
                s += String.format("", this.inSerialNo);
            } else if (this.inTranCode.equals("") && this.inTradeType.equals("")) {
                s += String.format("", this.inSerialNo);
            } else {
                if ((inSerialNo = getSerialNo()).equals("")) {
                    return -6;
                }
                // characters 2–13 of the date-time string (12 characters) plus an 8-digit serial
                // form a 20-character transaction number; getSerialNo returning empty stops the
                // build with -6.
                s += String.format("", datetime.substring(2, 14));
                s += CodecUtil.padTo(inSerialNo, "0", 8);
            }
            s += String.format("", datetime);
            s += String.format("", this.inWCC);
            s += "";
            s += "";

            s += CodecUtil.padTo(inInstallment, "0", 2);
            // Amounts are 12 digits each in this layout, wider than the 8 digits used by NACF3.
            s += CodecUtil.padTo(inTotAmt, "0", 12);
            s += CodecUtil.padTo(inSvcAmt, "0", 12);
            s += CodecUtil.padTo(inVatAmt, "0", 12);
            s += String.format("", this.inBarcodeNumber);
            if (this.inTranCode.equals("")) {
                s += String.format("", inKakaoCancelType);
                s += String.format("", inOrgAuthNo);
                s += String.format("", inOrgAuthDate);
            } else {
                s += String.format("", "");
            }

            s += String.format("", inTradeType);
            s += String.format("", "");
            // The OTC value is sent only when both inTradeType and inTranCode differ from the
            // compared literal; otherwise a fixed field takes its place.
            if (!inTradeType.equals("") && !inTranCode.equals("")) {
                s += String.format("", this.inOTC);
            } else {
                s += String.format("", "");
            }
            s += String.format("", this.inPEM);
            s += String.format("", this.inTRID);
            s += String.format("", inFiller);
            ret = 0;
        }

        if (ret == 0) {
            if (buffer == null || buffer.length < ret) {
                return -4;
            }
            // The prefix counts characters, not encoded bytes. For example, a 396-character body
            // gives "0396", and the method returns 400.
            int length = s.length();
            String message = CodecUtil.padTo(Integer.toString(length), "0", 4) + s;
            ret = length + 4;
            System.arraycopy(message.getBytes(Charset.forName("")), 0, buffer, 0, message.getBytes(Charset.forName("")).length);
            CodecUtil.clear(CodecUtil.fillTo("", "0", CodecUtil.fillTo("", "", CodecUtil.fillTo("", "0", message.length()).length()).length()));
        }

        return ret;
    }

    /**
     * Maps an issuer code using substrings of the issuer name, checked in order with the first
     * match winning: codes 32, 33, 34, 35, or 37 for any of four names. When no name matches, a
     * code containing "15" becomes "08", which for the two-character reply field means exactly
     * "15"; anything else is returned unchanged.
     */
    private String getIssuerCodeConvert(String issuerCode, String issuerName) {
        String issuerCodeRet = issuerCode;
        String tempStr;

        tempStr = issuerName;
        if (tempStr.contains("")) {
            issuerCodeRet = "32";
        } else if (tempStr.contains("")) {
            issuerCodeRet = "33";
        } else if (tempStr.contains("\uc0bc\uc131\ud574\uc678\uc544\uba55\uc2a4")) {
            issuerCodeRet = "34";
        } else if (tempStr.contains("")) {
            issuerCodeRet = "35";
        } else if (tempStr.contains("")
                || tempStr.contains("")
                || tempStr.contains("\uc0bc\uc131\uc544\uba55\uc2a4\uac00\uc0c1")
                || tempStr.contains("\uc0bc\uc131\uc544\uba55\uc2a4\ubc95\uc778")) {
            issuerCodeRet = "37";
        } else {
            if (issuerCode.contains("15")) {
                issuerCodeRet = "08";
            }
        }

        return issuerCodeRet;
    }

    /**
     * Builds a cash IC request: a length header equal to 604 plus the hospital info's encoded
     * length, then fixed-width fields, then the hospital info with its own length. It returns the
     * encoded byte length, or -4 when the buffer is null or too small.
     */
    private int MakeCashICSpec(byte[] buffer) {
        String temp;

        // Draws a 5-digit serial; an empty result is not checked here, so the padded empty value
        // is sent.
        this.inSerialNo = this.getSerialNo(5);

        // The header length adds 604 to the byte length of inHospitalInfo, so the fixed part is
        // treated as 604 bytes and the variable part as the hospital info.
        temp = "" + String.format(Locale.KOREA, "", inHospitalInfo.getBytes(Charset.forName("")).length + 604);
        temp += String.format("", "");
        temp += String.format("", this.inCatID);
        temp += String.format("", "0200");
        temp += String.format("", this.inTranCode);
        temp += String.format("", "");
        // One date-time value is taken once and written in two places, so both timestamps in the
        // message are identical.
        String datetime = CodecUtil.getDateTime();
        temp += String.format("", datetime);
        temp += String.format("", this.inAgencyCode);
        temp += CodecUtil.padTo(inSerialNo, "0", 5);
        temp += String.format("", this.inFiller);
        temp += String.format("", datetime);
        temp += String.format("", "");
        // The issuer code is '0'-padded to three characters, and the blocks after it are sent as
        // zero strings of 7, 3, 7 and, after the amounts, 40 characters.
        temp += CodecUtil.padTo(inIssuerCode, "0", 3);
        temp += CodecUtil.padTo("", "0", 7);
        temp += CodecUtil.padTo("", "0", 3);
        temp += CodecUtil.padTo("", "0", 7);
        temp += CodecUtil.padTo(inTotAmt, "0", 12);
        temp += CodecUtil.padTo(inSvcAmt, "0", 12);
        temp += CodecUtil.padTo(inVatAmt, "0", 12);
        temp += CodecUtil.padTo("", "0", 40);
        temp += String.format("", this.inEncryptData);
        temp += String.format("", this.inTrack3Data);
        temp += String.format("", this.inCardNo);
        temp += String.format("", "");
        temp += String.format("", "");
        temp += String.format("", "");
        temp += String.format("", this.inOrgAuthDate);
        temp += String.format("", this.inOrgAuthNo);
        temp += String.format("", this.inTradeUnique);
        temp += String.format("", this.inSimpleFlag);
        temp += String.format("", "");
        temp += String.format("", "");

        temp += String.format(Locale.KOREA, "", this.inHospitalInfo.getBytes(Charset.forName("")).length);
        temp += String.format("", this.inHospitalInfo);

        // The byte length in the named charset decides both the buffer check and the count copied.
        int outSpecLen = temp.getBytes(Charset.forName("")).length;
        if ((buffer == null) || (buffer.length < outSpecLen)) {
            return -4;
        }
        System.arraycopy(temp.getBytes(Charset.forName("")), 0, buffer, 0, outSpecLen);

        return outSpecLen;
    }

    /**
     * Builds a card-validity request on the NACF3 card layout with fixed placeholders where
     * original approval data would go. It returns the byte length, -6 when no serial can be
     * obtained, or -4 when the buffer is too small.
     */
    private int MakeCheckCardValidity(byte[] buffer) {
        String s = "";

        // The drawn serial is stored in inSerialNo so GetCheckCardValiditySpec can echo it in
        // outTradeNumber.
        if ((this.inSerialNo = getSerialNo()).equals("")) {
            return -6;
        }

        s += "";
        s += String.format("", this.inTranCode);
        s += String.format("", inAgencyCode);
        s += String.format("", this.inSerialNo);
        s += CodecUtil.getDateTime();
        s += String.format("", this.inWCC);

        // Same card-data precedence as the NACF3 builders: plain card number, then IC data from 5,
        // then stripe data from 2, each 161 characters.
        if (this.inSafeCardICData.equals("") && this.inSafeCardMSData.equals("")) {
            s += String.format("", inCardNo);
        } else if (!this.inSafeCardICData.equals("")) {
            s += CodecUtil.slice(this.inSafeCardICData, 5, 161);
        } else {
            s += CodecUtil.slice(this.inSafeCardMSData, 2, 161);
        }

        s += CodecUtil.padTo(inInstallment, "0", 2);
        s += CodecUtil.padTo(inTotAmt, "0", 8);
        s += String.format("", inCatID);
        s += String.format("", " ");
        s += String.format("", "");
        s += String.format("", "");
        s += String.format("", " ");
        s += CodecUtil.padTo(inVatAmt, "0", 8);
        s += CodecUtil.padTo(inSvcAmt, "0", 8);

        if (!inOilInfo.equals("")) {
            s += String.format("", inOilInfo);
        } else {
            s += String.format("", " ");
        }

        s += String.format("", inFiller);
        // With VanClient.enabled, the POS id and device id are added along with an extra
        // placeholder.
        if (!VanClient.enabled) {
            s += String.format("", " ");
        } else {
            s += String.format("", " ");
            s += String.format("", inPosID);
            s += String.format("", CodecUtil.getDeviceId(mContext));
            s += String.format("", " ");
        }

        s += String.format("", " ");
        // The fallback code or stripe prefix is written in both branches; only the
        // device-authentication part differs.
        if (inDeviceAuthValue.length() <= 0 && this.inSafeCardICData.equals("") && this.inSafeCardMSData.equals("")) {
            s += String.format("", "");

            if (!inFallbackCode.equals("")) {
                s += String.format("", inFallbackCode);
            } else {
                s += String.format("", CodecUtil.slice(this.inSafeCardMSData, 0, 2));
            }
        } else {
            s += String.format("", inDeviceAuthValue);

            if (!inFallbackCode.equals("")) {
                s += String.format("", inFallbackCode);
            } else {
                s += String.format("", CodecUtil.slice(this.inSafeCardMSData, 0, 2));
            }
        }

        // inEmvQRData wins when present; otherwise the chip data is the first four IC characters
        // plus everything from 175, with no length parsing.
        if (inEmvQRData != null && inEmvQRData.length() > 0) {
            s += inEmvQRData;
        } else {
            s += String.format("", CodecUtil.slice(this.inSafeCardICData, 0, 4)
                    + CodecUtil.slice(this.inSafeCardICData, 175, this.inSafeCardICData.length() - 175));
        }

        s += "\r";
        s += "";

        int outSpecLen = s.getBytes().length;
        if ((buffer == null) || (buffer.length < outSpecLen)) {
            return -4;
        }
        System.arraycopy(s.getBytes(Charset.forName("")), 0, buffer, 0, s.getBytes(Charset.forName("")).length);

        CodecUtil.clear(CodecUtil.fillTo("", "0", CodecUtil.fillTo("", "", CodecUtil.fillTo("", "0", s.length()).length()).length()));

        return outSpecLen;
    }

    /**
     * Builds the DCC-check request: header, serial, time, WCC, card data, a fixed "01", an 8-digit
     * amount and the cat id. It returns the byte length, -6 with no serial, or -4 when the buffer
     * is too small.
     */
    private int MakeCheckDCC(byte[] buffer) {
        String s = "";

        if ((this.inSerialNo = getSerialNo()).equals("")) {
            return -6;
        }

        s += "";
        s += String.format("", this.inTranCode);
        s += String.format("", inAgencyCode);
        s += String.format("", this.inSerialNo);
        s += CodecUtil.getDateTime();
        s += String.format("", this.inWCC);

        if (inSafeCardICData.equals("") && inSafeCardMSData.equals(""))
            s += String.format("", inCardNo);
        else if (!inSafeCardICData.equals("")) {
            s += CodecUtil.slice(inSafeCardICData, 5, 161);
        }
        else
            s += CodecUtil.slice(inSafeCardMSData, 2, 161);

        // The fixed "01" takes the two-character slot other layouts use for installments.
        s += String.format("", "01");
        s += CodecUtil.padTo(inTotAmt, "0", 8);
        s += String.format("", inCatID);

        s += "\r";
        s += "";

        int outSpecLen = s.getBytes().length;
        if ((buffer == null) || (buffer.length < outSpecLen)) {
            return -4;
        }

        System.arraycopy(s.getBytes(Charset.forName("")), 0, buffer, 0, s.getBytes(Charset.forName("")).length);

        CodecUtil.clear(CodecUtil.fillTo("", "0", CodecUtil.fillTo("", "", CodecUtil.fillTo("", "0", s.length()).length()).length()));

        return outSpecLen;
    }

    /**
     * Builds the simple-payment request with a four-digit length prefix and copies it into buffer.
     * The caller's currency and exchange-rate fields may be rewritten on the way, and the return
     * value is the body's character count plus 4.
     */
    private int MakeSimplePaymentSpec(byte[] buffer) {
        String s;

        // A 5-digit serial is drawn; later it is padded to 8 digits inside the transaction number.
        this.inSerialNo = getSerialNo(5);

        String datetime = CodecUtil.getDateTime();

        String temp = "";

        if (this.inSpecVersion != "") {
            temp += String.format("", this.inSpecVersion);
        } else {
            inSpecVersion = "";
            temp += String.format("", this.inSpecVersion);
        }

        temp += String.format("", this.inTranCode);
        temp += String.format("", this.inCatID);
        temp += String.format("", "");
        temp += String.format("", this.inAgencyCode);
        // Characters 2–13 of the date-time plus the 8-digit serial form the 20-character
        // transaction number, the same scheme as MakeKakaoPaySpec.
        temp += String.format("", datetime.substring(2, 14)) + CodecUtil.padTo(inSerialNo, "0", 8);
        temp += String.format("", datetime);
        temp += String.format("", "");
        temp += String.format("", this.inAppPayGubn);
        temp += String.format("", this.inBarcodeNumber);
        temp += String.format("", "");
        temp += String.format("", "");
        temp += String.format("", "");
        temp += String.format("", this.inFiller);
        temp += String.format("", this.inWCC);
        // An empty currency code is replaced with a default before being sent, so the caller's
        // inCurrencyCode changes as well.
        if (inCurrencyCode.length() == 0) {
            inCurrencyCode = "";
        }
        temp += String.format("", inCurrencyCode);
        temp += CodecUtil.padTo(inInstallment, "0", 2);
        temp += CodecUtil.padTo(inTotAmt, "0", 12);
        temp += CodecUtil.padTo(inVatAmt, "0", 12);
        temp += CodecUtil.padTo(inSvcAmt, "0", 12);
        temp += CodecUtil.padTo(inTaxFree, "0", 12);

        // For the matching currency code the exchange-rate fields are reset, and then sent as 8
        // and 14 '0'-padded characters.
        if (inCurrencyCode.equals("")) {
            inExchangeRateInformation = "";
            inExchangeRateAmt = "";
        }

        temp += CodecUtil.padTo(inExchangeRateInformation, "0", 8);
        temp += CodecUtil.padTo(inExchangeRateAmt, "0", 14);

        temp += String.format("", inOrgAuthDate);
        temp += String.format("", inOrgAuthNo);
        temp += String.format("", this.inVanKey);
        temp += String.format("", inDeviceAuthValue);
        temp += String.format("", inPwd);
        temp += String.format("", inAdditionalInfo);
        // A deposit amount replaces inFiller2 with a placeholder and a 7-digit amount; otherwise
        // inFiller2 is sent.
        if (!inDepositAmt.equals("")) {
            temp += String.format("", " ");
            temp += CodecUtil.padTo(inDepositAmt, "0", 7);
        } else {
            temp += String.format("", this.inFiller2);
        }

        // inAdditionalInfo2 is appended only for the matching spec version, which makes the length
        // prefix larger by its width.
        if (inSpecVersion.equals("")) {
            temp += String.format("", this.inAdditionalInfo2);
        }

        // For example, a 700-character body gives the prefix "0700" and a return value of 704.
        int outSpecLen = temp.length();
        s = CodecUtil.padTo(Integer.toString(outSpecLen), "0", 4) + temp;
        outSpecLen += 4;

        System.arraycopy(s.getBytes(), 0, buffer, 0, outSpecLen);
        return outSpecLen;
    }

    /**
     * Builds a POS-id request from this instance's fields. inOrgAuthDate is split into its first
     * eight characters and the rest, so it must be at least eight characters long. The method
     * returns the byte length or -4.
     */
    private int MakeReqPOSIdSpec(byte[] buffer) {
        String s = "";

        s += "";
        s += String.format("", this.inTranCode);
        // POSIdApproval fills inOrgAuthDate with CodecUtil.getDateTime(), so the two parts are
        // that value's first eight characters and its remainder.
        s += String.format("", inOrgAuthDate.substring(0, 8));
        s += String.format("", inOrgAuthDate.substring(8));
        s += String.format("", this.inCatID);
        s += String.format("", inDeviceUniqueValue);
        s += String.format("", inMultiVan);
        s += String.format("", inNewData);
        s += String.format("", this.inIC_DeviceId);
        s += String.format("", this.inPosModelName);
        // The device authentication value is padded with '#' to 32 characters.
        s += String.format("", CodecUtil.padTo(this.inDeviceAuthValue, "#", 32));
        s += String.format("", this.inFiller);
        s += "\r";
        s += "";

        int outSpecLen = s.getBytes().length;
        if ((buffer == null) || (buffer.length < outSpecLen)) {
            return -4;
        }
        System.arraycopy(s.getBytes(Charset.forName("")), 0, buffer, 0, s.getBytes(Charset.forName("")).length);

        CodecUtil.clear(CodecUtil.fillTo("", "0", CodecUtil.fillTo("", "", CodecUtil.fillTo("", "0", s.length()).length()).length()));

        return outSpecLen;
    }

    // POSID 발급 요청용 전문
    private int MakeReqPOSIdSpec2(byte[] buffer, WelbeniaSpec inkisvanSpec) {
        // Same layout as MakeReqPOSIdSpec, but every field is read from the given instance.
        // POSIdApproval uses it to build from a freshly initialised instance while leaving this
        // one's fields untouched.
        String s = "";

        s += "";
        s += String.format("", inkisvanSpec.inTranCode);
        s += String.format("", inkisvanSpec.inOrgAuthDate.substring(0, 8));
        s += String.format("", inkisvanSpec.inOrgAuthDate.substring(8));
        s += String.format("", inkisvanSpec.inCatID);
        s += String.format("", inkisvanSpec.inDeviceUniqueValue);
        s += String.format("", inkisvanSpec.inMultiVan);
        s += String.format("", inkisvanSpec.inNewData);
        s += String.format("", inkisvanSpec.inIC_DeviceId);
        s += String.format("", inkisvanSpec.inPosModelName);
        s += String.format("", CodecUtil.padTo(inkisvanSpec.inDeviceAuthValue, "#", 32));
        s += String.format("", inkisvanSpec.inFiller);
        s += "\r";
        s += "";

        int outSpecLen = s.getBytes().length;
        if ((buffer == null) || (buffer.length < outSpecLen)) {
            return -4;
        }
        System.arraycopy(s.getBytes(Charset.forName("")), 0, buffer, 0, s.getBytes(Charset.forName("")).length);

        CodecUtil.clear(CodecUtil.fillTo("", "0", CodecUtil.fillTo("", "", CodecUtil.fillTo("", "0", s.length()).length()).length()));

        return outSpecLen;
    }

    /**
     * Starts a background request for a new POS id and returns at once without waiting.
     * MakeReqSpec then polls getPOSId, which reads the id from preferences.
     */
    private void POSIdApproval(boolean isReId) {
        // The new instance's constructor runs Init, so the request carries only the fields copied
        // below plus Init's defaults.
        WelbeniaSpec welbeniaSpec = new WelbeniaSpec(mContext);

        welbeniaSpec.inSpecType = SPEC_TYPE_REQ_POSID;

        welbeniaSpec.inTranCode = "";
        welbeniaSpec.inOrgAuthDate = CodecUtil.getDateTime();
        welbeniaSpec.inDeviceUniqueValue = CodecUtil.getDeviceId(mContext);

        welbeniaSpec.inMultiVan = "00";
        welbeniaSpec.inCatID = this.inCatID;

        // A cat id of 10 or more characters is cut to its first 8, the same cut getPOSId uses for
        // its preference keys.
        if (welbeniaSpec.inCatID.length() >= 10) {
            welbeniaSpec.inCatID = welbeniaSpec.inCatID.substring(0, 8);
        }

        welbeniaSpec.inIC_DeviceId = this.inIC_DeviceId;
        welbeniaSpec.inDeviceAuthValue = this.inDeviceAuthValue;

        // isReId is true when getPOSId returned "99", which sends "1"; an id that failed
        // verification sends "2".
        if (isReId) {
            welbeniaSpec.inNewData = "1";
        } else {
            welbeniaSpec.inNewData = "2";
        }

        welbeniaSpec.inPosModelName = this.inPosModelName;

        // The 2048-byte buffer and length are final so the thread below can read them; the length
        // would be -4 if the message did not fit.
        final byte[] request = new byte[2048];
        final int requestLength = MakeReqPOSIdSpec2(request, welbeniaSpec);

        // The network call runs on its own thread, so this method never blocks the caller; it also
        // returns no result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                VanClient client = new VanClient(mContext);

                client.reset();
                client.commandCode = 10;
                client.merchantKey = "000000";
                client.protocol = 1;

                client.host = "";
                client.port = 60107;

                client.requestData = request;
                client.requestLength = requestLength;

                // The runnable reads this instance's inCatID when it runs, not when it was
                // created, so a later change to inCatID before the thread starts changes the
                // terminal id sent.
                client.terminalId = inCatID;
                if (client.terminalId.length() >= 10) {
                    client.terminalId = client.terminalId.substring(0, 8);
                }
                client.execute();
            }
        }).start();
    }

    /**
     * Builds a device-check request: header, transaction code, current time, cat id and device
     * authentication value. It copies the default-charset bytes into buffer and returns their
     * count.
     */
    private int MakeDeviceCheckSpec(byte[] buffer) {
        String temp = "";

        temp += "";
        temp += "";
        temp += String.format("", this.inTranCode);
        temp += CodecUtil.getDateTime();
        temp += String.format("", this.inCatID);
        temp += String.format("", this.inDeviceAuthValue);
        temp += "\r";
        temp += "";

        byte[] tempBytes = new byte[temp.getBytes().length];
        tempBytes = temp.getBytes();

        int outSpecLen = temp.getBytes().length;
        System.arraycopy(tempBytes, 0, buffer, 0, outSpecLen);
        // Prints the length to standard output on every call.
        System.out.println("MakeDeviceCheckSpec : " + outSpecLen);
        return outSpecLen;
    }

    /**
     * Builds the POS-download request: STX, then the transaction code and the business, serial,
     * password, local and device fields with their separators. The final byte is then overwritten
     * with a checksum before the bytes are copied into buffer and their count returned.
     */
    private int Pos_download(byte[] buffer) {
        String temp = "";

        // (char) 0x02 is the STX control character.
        temp += "" + (char) 0x02;                        //STX
        if (this.inTranCode != null && this.inTranCode.trim().length() != 0) {
            temp += this.inTranCode;
        } else {
            temp += "";
        }

        temp += "";
        temp += this.inBusinessNo;                                      //사업자번호
        temp += "";
        temp += this.inSerialNo;                                        //일련번호
        temp += "";
        temp += this.inPwd;                                             //비밀번호
        temp += "";
        temp += this.inLocalNo;
        temp += "";
        temp += "10001";
        temp += "";
        temp += this.inIC_DeviceId;
        temp += "";
        temp += "";
        temp += "";
        temp += "";
        temp += "";

        byte[] tempBytes = new byte[temp.getBytes().length];
        tempBytes = temp.getBytes();
        int outSpecLen = temp.getBytes().length;
        byte[] cmdBuf = new byte[1];

        // 체크섬 계산
        cmdBuf[0] = 0x00;
        int i;
        // The checksum starts at byte 7, so the leading bytes through index 6 are excluded. The
        // loop stops at index length - 2 and the next line XORs that byte too, so bytes 7 through
        // length - 2 are covered; indexing bytes by the string's character count assumes one byte
        // per character.
        for (i = 7; i < temp.length() - 2; i++) {
            cmdBuf[0] ^= tempBytes[i];
        }
        cmdBuf[0] ^= tempBytes[i];
        // Setting bit 0x20 keeps the checksum at 0x20 or above; for example, an XOR of 0x05
        // becomes 0x25.
        cmdBuf[0] |= 0x20;

        // i now equals length - 2, so the checksum replaces the last byte of the message.
        tempBytes[i + 1] = cmdBuf[0];

        System.arraycopy(tempBytes, 0, buffer, 0, outSpecLen);

        return outSpecLen;
    }

    /**
     * Builds the multi-van POS-download request from fixed values, version, device, model, IP
     * address, device authentication, the time and the business, serial, password and local
     * fields. It returns the byte length, or -4 when the buffer is null or too small.
     */
    private int Pos_download_MVI(byte[] buffer) {
        String temp = "";

        temp += "";
        temp += String.format("", "09");
        temp += String.format("", inAgencyCode);
        temp += String.format("", "9000");
        temp += String.format("", "");
        temp += String.format("", "000000");
        temp += String.format("", "");
        temp += String.format("", "");
        temp += String.format("", this.inPosVersion);
        temp += String.format("", this.inIC_DeviceId);
        temp += String.format("", "");
        temp += String.format("", this.inPosModelName);
        temp += String.format("", this.inIPAddress);
        // The device authentication value is padded with '#' to 32 characters, as in the POS-id
        // request.
        temp += String.format("", CodecUtil.padTo(this.inDeviceAuthValue, "#", 32));
        temp += String.format("", CodecUtil.getDateTime());
        temp += String.format("", "");
        temp += String.format("", "");
        temp += String.format("", "");
        temp += String.format("", this.inBusinessNo);
        temp += String.format("", this.inSerialNo);
        temp += String.format("", this.inPwd);
        temp += String.format("", this.inLocalNo);

        // The size check uses the default-charset byte count, while the copy uses the named
        // charset's bytes.
        int outSpecLen = temp.getBytes().length;
        if ((buffer == null) || (buffer.length < outSpecLen)) {
            return -4;
        }
        System.arraycopy(temp.getBytes(Charset.forName("")), 0, buffer, 0, temp.getBytes(Charset.forName("")).length);

        CodecUtil.clear(CodecUtil.fillTo("", "0", CodecUtil.fillTo("", "", CodecUtil.fillTo("", "0", temp.length()).length()).length()));

        return outSpecLen;
    }

    /**
     * Returns the stored POS id for this terminal: "99" when nothing is stored or no device id is
     * available, "" when the stored value fails verificationPosID, and otherwise the
     * Base64-decoded id. It never returns null as written, which MakeReqSpec relies on.
     */
    public String getPOSId() {
        String posID;
        String inCatIDSummary = inCatID;
        String encTmp;
        String tempKey;

        // A cat id of 10 or more characters is cut to its first 8, so different terminals that
        // share that prefix share one stored id.
        if (inCatIDSummary.length() >= 10) {
            inCatIDSummary = inCatIDSummary.substring(0, 8);
        }

        // The terminal-specific key "pos_id" plus the cut cat id is tried first, then the plain
        // "pos_id" key.
        encTmp = CodecUtil.getPreference(mContext, "pos_id" + inCatIDSummary, "");
        if (encTmp == null || encTmp.length() == 0) {
            encTmp = CodecUtil.getPreference(mContext, "pos_id", "");
        }

        tempKey = CodecUtil.getDeviceId(mContext);
        // A missing stored value or a missing device id both give "99", which makes MakeReqSpec
        // request a new id rather than a replacement.
        if (encTmp == null || encTmp.length() == 0 || (tempKey == null || tempKey.length() == 0)) {
            posID = "99";
        }
        else {
            // Verification ties the stored id to this device. A failure returns "", which
            // MakeReqSpec treats as missing but reports to POSIdApproval as not a re-issue.
            boolean isChecked = verificationPosID(encTmp, tempKey);
            if (!isChecked) {
                posID = "";
            }
            else {
                // Flag 0 is Base64.DEFAULT, the same mode verificationPosID uses to decode the
                // value.
                byte[] decBytes = Base64.decode(encTmp, 0);
                posID = new String(decBytes);
            }
        }

        return posID;
    }

    /**
     * Checks a stored POS id against this device: it decodes the id, encrypts the device key
     * followed by the id with CipherHelper, and returns whether the stored "encrypted_value"
     * string contains that result.
     */
    private boolean verificationPosID(String encData, String key) {
        String plainStr;
        byte[] plainBytes;
        // Flag 0 is Base64.DEFAULT, matching the decode in getPOSId.
        byte[] decBytes = Base64.decode(encData, 0);

        plainStr = new String(decBytes);
        // The device key comes first and the decoded id second; changing either changes the
        // encrypted text and fails the check.
        plainBytes = new CipherHelper().encryptString(key + plainStr);

        plainStr = new String(plainBytes);

        String inCatIDSummary = inCatID;

        if (inCatIDSummary.length() >= 10) {
            inCatIDSummary = inCatIDSummary.substring(0, 8);
        }
        // The per-terminal key "encrypted_value" plus the cut cat id is read first, then the plain
        // key, mirroring the lookup order in getPOSId.
        String encTmp = CodecUtil.getPreference(mContext, "encrypted_value" + inCatIDSummary, "");
        if (encTmp == null || encTmp.length() == 0) {
            encTmp = CodecUtil.getPreference(mContext, "encrypted_value", "");
        }

        // A substring test rather than equality, so a stored value can hold several valid results.
        // With nothing stored, the check passes only when the computed string is empty.
        return encTmp.contains(plainStr);
    }

    /**
     * Six-digit serial, the width the NACF3 and card builders use.
     */
    private String getSerialNo() {
        return getSerialNo(6);
    }

    /**
     * If inSerialNo differs from the literal Init stores in it, the caller's number is reused and
     * padded to nLen. Otherwise the next number is read from the stored counter using the index
     * from CodecUtil.getSerialIndex. Either failure of the counter returns "", which the builders
     * turn into -6.
     */
    private String getSerialNo(int nLen) {
        if (!this.inSerialNo.equals("")) {
            return CodecUtil.padTo(this.inSerialNo, "0", nLen);
        }

        int serialIndex;
        int serialNumber;
        String saveSerialNo;

        // An index of -1 means no counter slot is available, so an empty serial is returned.
        serialIndex = CodecUtil.getSerialIndex(this.mContext);
        if (serialIndex == -1) {
            return "";
        }

        serialNumber = CodecUtil.getSerialNumber(this.mContext, serialIndex);
        if (serialNumber == -1) {
            return "";
        }

        // The counter value is padded with '0' to nLen by CodecUtil.padTo; for example, counter 42
        // with nLen 6 gives a six-character serial.
        saveSerialNo = Integer.toString(serialNumber);

        return CodecUtil.padTo(saveSerialNo, "0", nLen);
    }
}
