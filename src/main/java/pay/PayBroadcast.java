package pay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

import kis.app.FileLogger;
import logging.Logger2;

/**
 * Payment-verification handshake with the calling app (card payments with usePaymentVerification).
 * After an approval the app asks the caller to verify it (ACTION_PAY_VERIFY); the caller answers with
 * ACTION_PAY_CHECK carrying payCheckResult "success" (with its uuid) or "requestCancel"; the app then
 * reports the outcome (ACTION_PAY_RESULT). Each broadcast carries the result map under "result", the
 * status under "payCheckResult" and "resultCode", and the caller's request as in ResultBroadcaster.
 */
public final class PayBroadcast {
    /** Sent by the calling app: its verdict on an approval. */
    public static final String ACTION_PAY_CHECK = "kr.co.welbenia.dallario.PAY_CHECK";
    /** Sent to the calling app: an approval waiting for its verdict. */
    public static final String ACTION_PAY_VERIFY = "kr.co.welbenia.dallario.PAY_VERIFY";
    /** Sent to the calling app: the outcome after its verdict (confirmed, cancelled or failed). */
    public static final String ACTION_PAY_RESULT = "kr.co.welbenia.dallario.PAY_RESULT";

    public static final String SUCCESS_CODE = "0000";
    public static final String FAIL_CODE = "9999";

    private PayBroadcast() {
    }

    public static void sendVerifyRequest(Bundle request, Context context, HashMap result) {
        send(ACTION_PAY_VERIFY, request, context, "verify", SUCCESS_CODE, result);
    }

    public static void sendCheckResult(Bundle request, Context context, String status, String code, HashMap result) {
        send(ACTION_PAY_RESULT, request, context, status, code, result);
    }

    public static void sendResult(Bundle request, Context context, String status, String code, HashMap result) {
        send(ACTION_PAY_RESULT, request, context, status, code, result);
    }

    private static void send(String action, Bundle request, Context context, String status, String code, HashMap result) {
        Intent intent = new Intent(action);
        if (request != null) {
            intent.putExtras(request);
            intent.putExtra("receiveData", request);
        }
        intent.putExtra("payCheckResult", status);
        intent.putExtra("resultCode", code);
        intent.putExtra("result", result);
        if (result != null && result.get("uuid") != null) {
            intent.putExtra("uuid", String.valueOf(result.get("uuid")));
        }
        context.sendBroadcast(intent);
        String line = String.format("%s [%s][%s] %s", action, status, code, result);
        Logger2.debug(line);
        FileLogger.log("", line);
    }
}
