/*
 * Builds simple-pay approval ("AC") and cancellation ("RR") requests, sends them through VanClient
 * and reports the outcome through ResultCallback. Each request is checked first, and bad input is
 * answered at once, on the caller's thread, with code "9999" and a null spec. Valid input fills a
 * WelbeniaSpec, which MakeReqSpec serializes into a 4096-byte buffer. A VanClient is configured
 * with those bytes and a signature mode, a 30-second progress dialog is shown, and both objects go
 * to TerminalStatusRequester. Its response lambda closes the dialog, trims text fields after
 * transport success, turns nonzero transport codes into messages via getResultMessage, and calls
 * the callback.
 */
package app.payment;

import welbenia.merchant.TerminalStatusRequester;

import kis.app.DialogUtils;
import logging.Logger2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.util.Locale;

import kr.co.welbenia.lib.WelbeniaSpec;
import kr.co.welbenia.lib.VanClient;

/**
 * 간편결제 승인/취소 요청 처리 유틸리티
 */
public abstract class SimplePayRequests {


    /**
     * isOK is true only when transport returned 0 and the reply code is "0000". spec is null for
     * input errors, the request spec for serialization errors, and the response spec otherwise.
     */
    public interface ResultCallback {
        void onResult(boolean isOK, String resultCode, String resultMessage, WelbeniaSpec spec);
    }

    /**
     * Applied to the request spec just before sending; as written it changes nothing.
     */
    public static void prepareSpec(WelbeniaSpec outSpec) {
    }

    /**
     * 응답 결과 로그 기록
     */
    public static void logSpec(WelbeniaSpec outSpec) {
        // A null spec or any other exception while reading fields is printed, not thrown, so
        // logging cannot break the response path.
        try {
            Logger2.debug("Welbenia.outReplyCode : %s", outSpec.outReplyCode);
            Logger2.debug("Welbenia.outCatId : %s", outSpec.outCatID);
            Logger2.debug("Welbenia.inCatId : %s", outSpec.inCatID);
            Logger2.debug("Welbenia.outJanAmt : %s", outSpec.outJanAmt);
            Logger2.debug("Welbenia.outAccepterCode : %s", outSpec.outAccepterCode);
            Logger2.debug("Welbenia.outAccepterName : %s", outSpec.outAccepterName);
            Logger2.debug("Welbenia.outAuthNo : %s", outSpec.outAuthNo);
            Logger2.debug("Welbenia.outIssuerCode  : %s", outSpec.outIssuerCode);
            Logger2.debug("Welbenia.outIssuerName : %s", outSpec.outIssuerName);
            Logger2.debug("Welbenia.outMerchantRegNo : %s", outSpec.outMerchantRegNo);
            Logger2.debug("Welbenia.outReplyMsg1 : %s", outSpec.outReplyMsg1);
            Logger2.debug("Welbenia.outReplyMsg2 : %s", outSpec.outReplyMsg2);
            Logger2.debug("Welbenia.outReplyMsg2 : %s", outSpec.outReplyMsg2);
            Logger2.debug("Welbenia.outAddedPoint : %s", outSpec.outAddedPoint);
            Logger2.debug("Welbenia.outUsablePoint : %s", outSpec.outUsablePoint);
            Logger2.debug("Welbenia.outTotalPoint : %s", outSpec.outTotalPoint);
            Logger2.debug("Welbenia.outTradeType : %s", outSpec.outTradeType);
            Logger2.debug("Welbenia.outOTC : %s", outSpec.outOTC);
            Logger2.debug("Welbenia.outSerialNo : %s", outSpec.outSerialNo);
            Logger2.debug("Welbenia.outPEM : %s", outSpec.outPEM);
            Logger2.debug("Welbenia.outTRID : %s", outSpec.outTRID);
            Logger2.debug("Welbenia.outDiscountAmt : %s", outSpec.outDiscountAmt);
            Logger2.debug("Welbenia.outTotAmt : %s", outSpec.outTotAmt);
            Logger2.debug("Welbenia.outAuthDate : %s", outSpec.outAuthDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 간편결제 승인 요청
     */
    public static void requestApproval(Context context, boolean useKeyRotation, final String inCatId, final String productCode, int installment, int amountAfterDiscount, int taxAmount, int serviceAmount, final String encryptedSign, final ResultCallback callback) {
        // Logs whether the callback is missing before the early return drops the request.
        Logger2.debug("requestApprovalSimplePay %s", callback == null);
        Logger2.debug("isZeroPay %s", useKeyRotation);

        if (callback == null) return;
        // inCatId must be non-null and exactly 8 characters. Checks run in order and the first
        // failure is reported.
        if (inCatId.length() != 8) {
            callback.onResult(false, "9999", String.format("잘못된 단말기 번호 [%s]", inCatId), null);
            return;
        } else if (TextUtils.isEmpty(productCode)) {
            callback.onResult(false, "9999", "OTC 누락", null);
            return;
        } else if (useKeyRotation == false && amountAfterDiscount > 50000 && TextUtils.isEmpty(encryptedSign)) {
            callback.onResult(false, "9999", "서명 누락(5만원 초과 거래)", null);
            return;
        } else if (useKeyRotation == true && amountAfterDiscount > 50000 && (!productCode.startsWith("800") && !productCode.startsWith("880") && !productCode.startsWith("3-") && !productCode.startsWith("4-"))) {
            Logger2.debug("제로페이 바코드/QR 아닙니다.");
            callback.onResult(false, "9999", "제로페이 바코드/QR 아닙니다.", null);
            return;
        }


        final VanClient welbeniaClient = new VanClient(context);
        final WelbeniaSpec inSpecData = new WelbeniaSpec(context);
        final byte[] outMessage = new byte[4096];
        inSpecData.inSpecType = 8;
        inSpecData.inCatID = inCatId;
        inSpecData.inTranCode = "AC";
        inSpecData.inWCC = "K";
        inSpecData.inSafeCardICData = "";
        // Length-prefixed with three digits, so productCode "12345" becomes "00512345".
        inSpecData.inBarcodeNumber = String.format(Locale.KOREA, "%03d%s", productCode.length(), productCode);
        inSpecData.inDeviceAuthValue = kr.co.welbenia.andagent.scr.util.Util.leftPad("##KIS-MOBILE1101", "#", 32);

        // Values below 2, including 0, 1 and negatives, are sent as 0; larger values pass through
        // padLeft with width 2.
        if (installment < 2) {
            inSpecData.inInstallment = HexUtils.padLeft("" + 0, 2);
        } else {
            inSpecData.inInstallment = HexUtils.padLeft("" + installment, 2);
        }

        // Amounts are sent as plain decimal strings, for example 15000 becomes "15000".
        inSpecData.inTotAmt = "" + amountAfterDiscount;
        inSpecData.inSvcAmt = "" + serviceAmount;
        inSpecData.inVatAmt = "" + taxAmount;

        // A non-negative return is the number of bytes written to outMessage, used as
        // requestLength below. A negative return is one of the codes mapped by getResultMessage.
        int nResult = inSpecData.MakeReqSpec(outMessage);
        if (nResult < 0) {
            // Unlike requestCancel, this message carries no "[code]" suffix.
            callback.onResult(false, "" + nResult, getResultMessage(nResult), inSpecData);
        } else {
            welbeniaClient.host = "210.112.100.63";
            welbeniaClient.port = 60110;
            welbeniaClient.commandCode = 8;
            welbeniaClient.protocol = 1;
            welbeniaClient.requestData = outMessage;
            welbeniaClient.requestLength = nResult;

            welbeniaClient.merchantKey = "000000";


            // encryptedSign is treated as a file URI or path. serviceKey holds it, and
            // encryptedLength is the file's size in bytes, cast to int; File.length reports 0 for
            // a missing file.
            if (!TextUtils.isEmpty(encryptedSign)) {
                welbeniaClient.signMode = 4;
                welbeniaClient.serviceKey = encryptedSign; // sign file path
                File updateFile = new File(Uri.parse(encryptedSign).getPath());
                welbeniaClient.encryptedLength = (int) updateFile.length();
            } else {
                welbeniaClient.signMode = 1;
                welbeniaClient.encryptedLength = 0;
            }

            prepareSpec(inSpecData);

            // While the request runs, a progress dialog with a 30 argument is shown. Its onCancel
            // opens a blocking timeout notice whose button closes both dialogs.
            DialogHelper.showDialog(context, "결제/취소가 진행중입니다.", 30, new DialogHelper.DialogCallback() {
                @Override
                public void onConfirm() {
                }

                @Override
                public void onCancel() {

                    DialogUtils.showBlockingDialog(context, "결제시간초과", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogHelper.dismissDialog();
                            DialogUtils.dismissDialog();

                        }
                    });
                }
            });

            TerminalStatusRequester.getInstance().requestStatus(welbeniaClient, inSpecData,
                    (resultCode, outC, outS) -> {
                        Logger2.debug("resultCode : %s", resultCode);
                        // The progress dialog is closed before any result handling, on both
                        // success and failure.
                        DialogHelper.dismissDialog();

                        boolean isOK = false;
                        logSpec(outS);

                        if (resultCode == 0) { // success
                            // Trimming happens only after transport success, and these four fields
                            // are expected to be non-null then.
                            outS.outAuthNo = outS.outAuthNo.trim();
                            outS.outAccepterName = outS.outAccepterName.trim();
                            outS.outIssuerName = outS.outIssuerName.trim();
                            outS.outReplyMsg1 = outS.outReplyMsg1.trim();

                            // Any reply code other than "0000" is passed on unchanged with isOK
                            // false.
                            if ("0000".equals(outS.outReplyCode)) isOK = true;
                        } else { // error
                            // After a transport failure, the spec's reply fields are overwritten:
                            // -21 gives code "-21" and its mapped message followed by "[-21]".
                            outS.outReplyCode = String.valueOf(resultCode);  // set error code
                            outS.outReplyMsg1 = getResultMessage(resultCode) + "[" + resultCode + "]"; // set error message
                        }

                        callback.onResult(isOK, outS.outReplyCode, outS.outReplyMsg1, outS);
                    });
        }

    }

    /**
     * 결제취소
     */
    public static void requestCancel(Context context, boolean useKeyRotation, final String inCatId, final String productCode, int installment, int amountAfterDiscount, int taxAmount, int serviceAmount, String origAuthNo, String origAuthDate, final String encryptedSign, final ResultCallback callback) {
        Logger2.debug("requestCancelSimplePay");
        Logger2.debug("isZeroPay :%s ", useKeyRotation);
        Logger2.debug("signFilePath :%s ", encryptedSign);

        if (callback == null) return;
        // All four required values are checked together, and the message lists each of them. A
        // zero amount is rejected here, unlike in requestApproval.
        if (inCatId.length() != 8 || amountAfterDiscount == 0 || TextUtils.isEmpty(origAuthNo) || TextUtils.isEmpty(origAuthDate)) {
            callback.onResult(false, "9999", String.format("누락 정보 있음 [storeTid : %s] [payTotalAmount : %s] [orgAuthNo : %s] [orgAuthDate : %s]", inCatId, "" + amountAfterDiscount, origAuthNo, origAuthDate), null);
            return;
        } else if (TextUtils.isEmpty(productCode)) {
            callback.onResult(false, "9999", "OTC 누락", null);
            return;
        } else if (useKeyRotation == false && amountAfterDiscount > 50000 && TextUtils.isEmpty(encryptedSign)) {
            callback.onResult(false, "9999", "서명 누락(5만원 초과 거래)", null);
            return;
        } else if (useKeyRotation == true && amountAfterDiscount > 50000 && (!productCode.startsWith("800") && !productCode.startsWith("880") && !productCode.startsWith("3-") && !productCode.startsWith("4-"))) {
            Logger2.debug("제로페이 바코드/QR 아닙니다.");
            callback.onResult(false, "9999", "제로페이 바코드/QR 아닙니다.", null);
            return;
        }


        final VanClient welbeniaClient = new VanClient(context);
        final WelbeniaSpec inSpecData = new WelbeniaSpec(context);
        final byte[] outMessage = new byte[4096];

        inSpecData.inSpecType = 8;
        inSpecData.inCatID = inCatId;
        // Same fields as approval except the transaction code, the original-approval fields below,
        // and inSafeCardICData, which is not set.
        inSpecData.inTranCode = "RR";
        inSpecData.inWCC = "K";
        inSpecData.inBarcodeNumber = String.format(Locale.KOREA, "%03d%s", productCode.length(), productCode);
        inSpecData.inDeviceAuthValue = kr.co.welbenia.andagent.scr.util.Util.leftPad("##KIS-MOBILE1101", "#", 32);

        if (installment < 2) {
            inSpecData.inInstallment = HexUtils.padLeft("" + 0, 2);
        } else {
            inSpecData.inInstallment = HexUtils.padLeft("" + installment, 2);
        }

        inSpecData.inTotAmt = "" + amountAfterDiscount;
        inSpecData.inSvcAmt = "" + serviceAmount;
        inSpecData.inVatAmt = "" + taxAmount;
        inSpecData.inOrgAuthNo = "" + origAuthNo;

        // A six-character date gets "20" prepended to make eight characters; other lengths are
        // sent unchanged.
        if (origAuthDate.length() == 6) {
            inSpecData.inOrgAuthDate = "20" + origAuthDate;
        } else {
            inSpecData.inOrgAuthDate = "" + origAuthDate;
        }

        int nResult = inSpecData.MakeReqSpec(outMessage);
        Logger2.debug("nResult : %s", nResult);
        if (nResult < 0) {
            // Unlike in approval, the message here ends with the code in brackets.
            callback.onResult(false, "" + nResult, getResultMessage(nResult) + "[" + nResult + "]", inSpecData);
        } else {
            welbeniaClient.host = "210.112.100.63";
            welbeniaClient.port = 60110;
            welbeniaClient.commandCode = 8;
            welbeniaClient.protocol = 1;
            welbeniaClient.requestData = outMessage;
            welbeniaClient.requestLength = nResult;

            welbeniaClient.merchantKey = "000000";

            if (!TextUtils.isEmpty(encryptedSign)) {
                welbeniaClient.signMode = 4;
                welbeniaClient.serviceKey = encryptedSign; // sign file path
                File updateFile = new File(Uri.parse(encryptedSign).getPath());
                welbeniaClient.encryptedLength = (int) updateFile.length();
            } else {
                welbeniaClient.signMode = 1;
                welbeniaClient.encryptedLength = 0;
            }

            prepareSpec(inSpecData);

            DialogHelper.showDialog(context, "결제/취소가 진행중입니다.", 30, new DialogHelper.DialogCallback() {
                @Override
                public void onConfirm() {
                }

                @Override
                public void onCancel() {

                    DialogUtils.showBlockingDialog(context, "결제시간초과", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogHelper.dismissDialog();
                            DialogUtils.dismissDialog();

                        }
                    });
                }
            });
            // The response is handled exactly as in requestApproval: the dialog is closed, fields
            // are trimmed on success, and transport errors are mapped.
            TerminalStatusRequester.getInstance().requestStatus(welbeniaClient, inSpecData,
                    (resultCode, outC, outS) -> {
                        Logger2.debug("resultCode : %s", resultCode);
                        DialogHelper.dismissDialog();

                        boolean isOK = false;
                        logSpec(outS);

                        if (resultCode == 0) { // success
                            outS.outAuthNo = outS.outAuthNo.trim();
                            outS.outAccepterName = outS.outAccepterName.trim();
                            outS.outIssuerName = outS.outIssuerName.trim();
                            outS.outReplyMsg1 = outS.outReplyMsg1.trim();

                            if ("0000".equals(outS.outReplyCode)) isOK = true;
                        } else { // error
                            outS.outReplyCode = String.valueOf(resultCode);  // set error code
                            outS.outReplyMsg1 = getResultMessage(resultCode) + "[" + resultCode + "]"; // set error message
                        }

                        callback.onResult(isOK, outS.outReplyCode, outS.outReplyMsg1, outS);
                    });
        }

    }

    /**
     * Maps transport and serialization codes to user-facing Korean text. Codes in -1 to -18 cover
     * request building, encryption and signatures, and -21 to -33 cover connect, send and read
     * failures; several of these share one text. -99 says the automatic reversal succeeded and
     * asks for a retry, while -98 says it failed and asks for the approval to be checked and
     * cancelled.
     */
    public static String getResultMessage(int resultCode) {
        String resultMessage = "";

        if (resultCode == 0) resultMessage = "정상";
        else if (resultCode == -1) resultMessage = "지원되지 않는 전문암호화 방식";
        else if (resultCode == -2) resultMessage = "지원되지 않는 전문 형식";
        else if (resultCode == -3) resultMessage = "지원되지 않는 거래구분";
        else if (resultCode == -4) resultMessage = "inReqSpec 메모리 부족";
        else if (resultCode == -5) resultMessage = "응답전문 데이터 확인요망";
        else if (resultCode == -6) resultMessage = "지원되지 않는 전문버전";
        else if (resultCode == -11) resultMessage = "요청데이터 확인 요망.";
        else if (resultCode == -12) resultMessage = "요청 전문 암호화 실패[Key생성오류]";
        else if (resultCode == -13) resultMessage = "요청 데이터 암호화 실패[암호화오류]";
        else if (resultCode == -14) resultMessage = "응답 데이터 복호화 실패[Key생성오류]";
        else if (resultCode == -15) resultMessage = "응답 데이터 복호화 실패[복호화오류]";
        else if (resultCode == -16) resultMessage = "응답 데이터 길이 오류";
        else if (resultCode == -17) resultMessage = "서명 암호화 오류";
        else if (resultCode == -18) resultMessage = "서명 관련 데이터 확인 요망";
        else if (resultCode == -21) resultMessage = "거래 실패. 통신오류[connect].";
        else if (resultCode == -22) resultMessage = "거래 실패. 통신오류[SEND]\n승인내역 확인요망";
        else if (resultCode == -23) resultMessage = "거래 실패. 통신오류[SEND]\n승인내역 확인요망";
        else if (resultCode == -24) resultMessage = "거래 실패. 통신오류[READ]\n승인내역 확인요망";
        else if (resultCode == -25) resultMessage = "거래 실패. 통신오류[READ]\n승인내역 확인요망";
        else if (resultCode == -26) resultMessage = "거래 실패. 통신오류[READ]\n승인내역 확인요망";
        else if (resultCode == -27)
            resultMessage = "거래 실패. 통신오류[READ NULL]\n승인내역 확인요망";
        else if (resultCode == -28)
            resultMessage = "거래 실패. 통신오류[SEND ACK]\n승인내역 확인요망";
        else if (resultCode == -29)
            resultMessage = "거래 실패. 통신오류[SEND ACK FLUSH]\n승인내역 확인요망";
        else if (resultCode == -30)
            resultMessage = "거래 실패. 통신오류[READ ESC]\n승인내역 확인요망";
        else if (resultCode == -31)
            resultMessage = "거래 실패. 통신오류[READ ESC]\n승인내역 확인요망";
        else if (resultCode == -32)
            resultMessage = "거래 실패. 통신오류[READ ESC]\n승인내역 확인요망";
        else if (resultCode == -33)
            resultMessage = "거래 실패. 통신오류[READ ESC]\n승인내역 확인요망";
        else if (resultCode == -98)
            resultMessage = "거래 실패. 망상취소 실패!!\n승인내역 확인 후 취소요망";
        else if (resultCode == -99) resultMessage = "거래 실패. 망상취소 성공!!\n재거래 요망";
        else resultMessage = "미확인 에러";

        // Any code not listed, including every positive code, gets the generic unknown-error text.
        return resultMessage;
    }
}
