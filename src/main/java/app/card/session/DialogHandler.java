/*
 * Shows a PaymentDialog for six device status codes and keeps the new dialog in the dialog field,
 * first dismissing any dialog still on screen. Codes outside that set leave the current dialog
 * untouched. E9 and 21 use their own dialog types, while the other four get a cancelable dialog
 * with a cancel label.
 */
package app.card.session;

import android.content.Context;

import app.data.SignPadSpec;
import app.ui2.PaymentDialog;
import app.util.DialogType;

public abstract class DialogHandler {
    /**
     * Holds the last dialog shown, so that the next matching status can dismiss it before
     * replacing it.
     */
    PaymentDialog dialog;

    /**
     * status must be non-null, because equals is called on it before the null-safe check for 21.
     * signPadSpec is only read for F6.
     */
    protected void showStatusDialog(Context context, SignPadSpec signPadSpec, PaymentDialog.Listener listener, String status) {
        String message;
        if (status.equals("E9")
                || status.equals("FA")
                || status.equals("F6")
                || status.equals("D1")
                || status.equals("FE")
                || "21".equals(status)) {

            if (dialog != null && dialog.isShowing()) {
                dialog.stopAndDismiss();
            }

            switch (status) {
                case "E9":
                    message = "서명패드 검색 중";
                    dialog = new PaymentDialog(context, listener, message, DialogType.SIGN_PAD_SEARCH);
                    break;
                case "F6":
                    // An empty remark falls back to the fixed message, so the spec's text replaces
                    // the default only when it is set.
                    message = signPadSpec.remark.length() == 0 ? "비밀번호 입력 중" : signPadSpec.remark;
                    dialog = new PaymentDialog(context, listener, message, DialogType.CANCELABLE);
                    dialog.setCancelText("취소");
                    break;
                case "D1":
                    message = "결제계좌 선택 중";
                    dialog = new PaymentDialog(context, listener, message, DialogType.CANCELABLE);
                    dialog.setCancelText("취소");
                    break;
                case "FA":
                    message = "고객정보 입력 중";
                    dialog = new PaymentDialog(context, listener, message, DialogType.CANCELABLE);
                    dialog.setCancelText("취소");
                    dialog.setInputHint("휴대폰 또는 사업자번호", false);
                    break;
                case "FE":
                    message = "QR코드를 스캔해 주세요.";
                    dialog = new PaymentDialog(context, listener, message, DialogType.CANCELABLE);
                    dialog.setCancelText("취소");
                    break;
                case "21":
                    message = "디바이스 버전 정보 조회 중입니다.";
                    dialog = new PaymentDialog(context, listener, message, DialogType.VERSION_QUERY);
                    break;
                // Unreachable, since the outer check already limits status to the six cases above.
                default:
                    break;
            }
            // Reached only after one of the six cases, so dialog has just been assigned.
            dialog.showInputDialog();
        }
    }
}
