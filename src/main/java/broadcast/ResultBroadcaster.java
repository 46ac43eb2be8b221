package broadcast;

import app.payment.CardReaderManager;

import app.receipt.ReceiptText;

import reply.ReplyConstants;

import kis.app.FileLogger;

import logging.Logger2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Set;

import kr.co.welbenia.lib.WelbeniaSpec;

public abstract class ResultBroadcaster {

    public static void broadcastResult(Bundle bundle, Context context, HashMap result) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.MAIN");
        intent.putExtra("result", result);
        if (bundle != null) {
            intent.putExtras(bundle);
            intent.putExtra("receiveData", bundle);
        }
        Logger2.debug("intent : %s", intent.toUri(0));
        context.sendBroadcast(intent);
        try {
            Logger2.debug("BROAD CASTING start ");
            StringBuilder sb = new StringBuilder();
            sb.append("브로드캐스팅 인자  : ");
            for (String key : (Set<String>) result.keySet()) {
                Object value = result.get(key);
                // merchant registration number and terminal id are left out of the log
                if (!("outMerchantRegNo".equals(key) || "inCatId".equals(key))) {
                    sb.append(String.format("[%s]:[%s],", key, value));
                }
            }
            Logger2.debug(sb.toString());
            FileLogger.log("", sb.toString());
        } catch (Exception e) {
            Logger2.error(e);
        }
    }

    public static HashMap buildDefaultResult(String uuid) {
        HashMap map = new HashMap();
        if (!TextUtils.isEmpty(uuid)) {
            map.put("uuid", uuid);
        }
        map.put("outReplyCode", ReplyConstants.code);
        map.put("outDisplayMsg", ReplyConstants.message);
        return map;
    }

    public static HashMap buildFullResult(String result, String cashReceiptNo, String cashReceiptType, String uuid, ReceiptText receipt) {

        HashMap map = new HashMap();

        map.put("uuid", result);
        map.put("inCatId", receipt.getAmountText());
        map.put("inTranAmt", receipt.getSubtitle());
        map.put("inSvcAmt", receipt.getBody());
        map.put("inVatAmt", receipt.getNote());

        map.put("outReplyCode", receipt.getShopName());       // 응답코드
        map.put("outJanAmt", receipt.getApprovalNo());              // 잔액
        map.put("outAccepterCode", receipt.getItemText());
        map.put("outAccepterName", receipt.getCountText());
        map.put("outAuthNo", receipt.getShopNo());                // 승인 번호
        map.put("outAuthDate", CardReaderManager.getShortDate());           // 승인 일자
        map.put("outApprovalNo", receipt.getShopNo());            // 승인 번호
        map.put("outApprovalDate", CardReaderManager.getShortDate());       // 승인 일자

        map.put("outIssuerCode", receipt.getPosNo());          // 카드 발급사 코드
        map.put("outIssuerName", receipt.getReceiptNo());          // 카드 발급사 명
        map.put("outMerchantRegNo", receipt.getCardNo());
        map.put("outDisplayMsg", receipt.getCashText());
        map.put("outAddedPoint", receipt.getApprovalDate());            // ADDED 포인트
        map.put("outUsablePoint", receipt.getTaxText()); // USABLE 포인트
        map.put("outTotalPoint", receipt.getTotalText());           // TOTAL 포인트
        map.put("outReplyMsg1", receipt.getChangeText());
        if (cashReceiptNo.length() == 0) {
            map.put("outCashReceiptNo", receipt.getChangeText());
        } else {
            map.put("outCashReceiptNo", cashReceiptNo);                  // 현금영수증 번호
        }
        map.put("outCashReceiptType", cashReceiptType);                  //현금영수증 타입
        map.put("outCashReceiptCode", uuid);                  // 4th argument: the cash receipt type code
        return map;
    }

    public static HashMap buildCardResult(String uuid, ReceiptText receipt) {
        HashMap map = new HashMap();
        map.put("uuid", uuid);
        map.put("inCatId", receipt.getAmountText());
        map.put("inTranAmt", receipt.getSubtitle());
        map.put("inSvcAmt", receipt.getBody());
        map.put("inVatAmt", receipt.getNote());

        map.put("outReplyCode", receipt.getShopName());       // 응답코드
        map.put("outJanAmt", receipt.getApprovalNo());              // 잔액
        map.put("outAccepterCode", receipt.getItemText());
        map.put("outAccepterName", receipt.getCountText());
        map.put("outAuthNo", receipt.getShopNo());                // 승인 번호
        map.put("outAuthDate", CardReaderManager.getShortDate());           // 승인 일자
        map.put("outApprovalNo", receipt.getShopNo());            // 승인 번호
        map.put("outApprovalDate", CardReaderManager.getShortDate());       // 승인 일자

        map.put("outIssuerCode", receipt.getPosNo());          // 카드 발급사 코드
        map.put("outIssuerName", receipt.getReceiptNo());          // 카드 발급사 명
        map.put("outMerchantRegNo", receipt.getCardNo());
        map.put("outAddedPoint", receipt.getApprovalDate());            // ADDED 포인트
        map.put("outUsablePoint", receipt.getTaxText()); // USABLE 포인트
        map.put("outTotalPoint", receipt.getTotalText());           // TOTAL 포인트

        map.put("outDisplayMsg", receipt.getCashText());
        map.put("outReplyMsg1", receipt.getChangeText());
        map.put("cardBinNo", receipt.getChangeText());
        return map;
    }

    public static HashMap buildSpecResult(String uuid, WelbeniaSpec spec) {
        HashMap map = new HashMap();
        map.put("uuid", uuid);
        map.put("inCatId", spec.outCatID.trim());
        map.put("inTranAmt", spec.inTotAmt.trim());
        map.put("inSvcAmt", spec.inSvcAmt.trim());
        map.put("inVatAmt", spec.inVatAmt.trim());
        map.put("outReplyCode", spec.outReplyCode.trim());
        map.put("outAuthNo", spec.outAuthNo.trim());
        map.put("outAuthDate", spec.outAuthDate);
        map.put("outApprovalNo", spec.outAuthNo.trim());
        map.put("outApprovalDate", CardReaderManager.getShortDate());
        map.put("outJanAmt", spec.outJanAmt.trim());
        map.put("outAccepterCode", spec.outAccepterCode.trim());
        map.put("outAccepterName", spec.outAccepterName.trim());
        map.put("outIssuerCode", spec.outIssuerCode.trim());
        map.put("outIssuerName", spec.outIssuerName.trim());
        map.put("outMerchantRegNo", spec.outMerchantRegNo.trim());
        map.put("outAddedPoint", spec.outAddedPoint);
        map.put("outUsablePoint", spec.outUsablePoint);
        map.put("outTotalPoint", spec.outTotalPoint);
        map.put("outDisplayMsg", spec.outReplyMsg1);
        if (spec.inBarcodeNumber.length() > 3) {
            map.put("inBarcodeNumber", spec.inBarcodeNumber.substring(3));
        }
        map.put("outPayType", spec.outPayType);
        map.put("outPayGubun", spec.outPayGubun);

        return map;
    }

    public static HashMap buildErrorResult(String uuid, String errorCode, String errorMessage) {
        HashMap map = new HashMap();
        if (!TextUtils.isEmpty(uuid)) {
            map.put("uuid", uuid);
        }
        map.put("outReplyCode", errorCode);
        map.put("outDisplayMsg", errorMessage);
        return map;
    }
}
