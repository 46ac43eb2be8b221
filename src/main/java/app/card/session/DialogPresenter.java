/*
 * Shows one PaymentDialog at a time for a request code and keeps it in currentDialog so the next
 * call can close it. showDialog logs the code and ignores any code outside its list. For a listed
 * code it closes a showing dialog, builds the replacement with a fixed Korean prompt, the caller's
 * listener and the extra value, sets a cancel label and shows it. The field is package-private, so
 * other classes in this package can read or replace it.
 */
package app.card.session;

import android.content.Context;

import app.util.AppLog;
import app.util.DialogType;

import app.ui2.PaymentDialog;

public abstract class DialogPresenter {
    PaymentDialog currentDialog;

    /**
     * key must be non-null, because key.equals throws NullPointerException otherwise. A code
     * missing from the list returns without touching the dialog already on screen.
     */
    protected void showDialog(Context context, PaymentDialog.Listener callback, int extra, String key) {
        AppLog.d("CatClass", "ShowDialog " + key);

        if (key.equals("D1")
                || key.equals("D2")
                || key.equals("CU")
                || key.equals("CD")
                || key.equals("CC")
                || key.equals("CR")
                || key.equals("v1")
                || key.equals("v2")
                || key.equals("v7")
                || key.equals("CI")
                || key.equals("CQ")
                || key.equals("VQ")
                || key.equals("IQ")
                || key.equals("MC")
                || key.equals("MD")
                || key.equals("MF")
                || key.equals("D8")
                || key.equals("D9")
                || key.equals("TQ")
                || key.equals("GA")
                || key.equals("GB")
                || key.equals("GT")
                || key.equals("C")) {

            // Closing first keeps at most one dialog from this presenter on screen; for "C" this
            // close is the whole effect.
            if (currentDialog != null && currentDialog.isShowing() == true) {
                currentDialog.stopAndDismiss();
            }
            switch (key) {
                case "CD":
                    currentDialog = new PaymentDialog(context, callback, "은련거래 취소 요청\n단말기를 이용해주세요.", extra);
                    break;
                case "CR":
                    currentDialog = new PaymentDialog(context, callback, "현금영수증 취소 요청\n단말기를 이용해주세요.", extra);
                    break;
                case "CU":
                    currentDialog = new PaymentDialog(context, callback, "은련거래 승인 요청\n단말기를 이용해주세요.", extra);
                    break;
                case "CC":
                    currentDialog = new PaymentDialog(context, callback, "현금영수증 승인 요청\n단말기를 이용해주세요.", extra);
                    break;
                case "TQ":
                    currentDialog = new PaymentDialog(context, callback, "토큰 생성\n단말기를 이용해주세요.", extra);
                    break;
                case "D1":
                    currentDialog = new PaymentDialog(context, callback, "신용거래 승인 요청\n단말기를 이용해주세요.", extra);
                    break;
                case "D2":
                    currentDialog = new PaymentDialog(context, callback, "신용거래 취소 요청\n단말기를 이용해주세요.", extra);
                    break;
                case "v1":
                    currentDialog = new PaymentDialog(context, callback, "통합간편결제 승인\n단말기를 이용해주세요.", extra);
                    break;
                case "v2":
                // v2 and v7 fall through to the same prompt.
                case "v7":
                    currentDialog = new PaymentDialog(context, callback, "통합간편결제 취소\n단말기를 이용해주세요.", extra);
                    break;
                case "MF":
                    currentDialog = new PaymentDialog(context, callback, "멤버쉽 조회\n단말기를 이용해주세요.", extra);
                    break;
                case "MC":
                    currentDialog = new PaymentDialog(context, callback, "멤버쉽 승인\n단말기를 이용해주세요.", extra);
                    break;
                case "MD":
                    currentDialog = new PaymentDialog(context, callback, "멤버쉽 취소\n단말기를 이용해주세요.", extra);
                    break;
                case "D8":
                    currentDialog = new PaymentDialog(context, callback, "토큰 승인\n단말기를 이용해주세요.", extra);
                    break;
                case "D9":
                    currentDialog = new PaymentDialog(context, callback, "토큰 취소\n단말기를 이용해주세요.", extra);
                    break;
                case "GA":
                    currentDialog = new PaymentDialog(context, callback, "그린카드 승인\n단말기를 이용해주세요.", extra);
                    break;
                case "GB":
                    currentDialog = new PaymentDialog(context, callback, "그린카드 취소\n단말기를 이용해주세요.", extra);
                    break;
                case "GT":
                    currentDialog = new PaymentDialog(context, callback, "그린카드 상품정보 다운로드\n단말기를 이용해주세요.", extra);
                    break;
                case "CQ":
                    // CQ passes DialogType.MODEL_QUERY instead of extra, and it is skipped when
                    // the cancel label is set below.
                    currentDialog = new PaymentDialog(context, callback, "모델명 및 버전 조회 중입니다.", DialogType.MODEL_QUERY);
                    break;
                case "CI":
                    currentDialog = new PaymentDialog(context, callback, "수표 조회\n단말기를 이용해주세요.", extra);
                    break;
                case "VQ":
                    currentDialog = new PaymentDialog(context, callback, "카드 조회\n단말기를 이용해주세요.", extra);
                    break;
                case "IQ":
                    currentDialog = new PaymentDialog(context, callback, "직전거래 조회\n단말기를 이용해주세요.", extra);
                    break;
                case "C":
                    // "C" only closes the current dialog and shows no new one.
                    return;
            }
            if (!"CQ".equals(key)) {
                currentDialog.setCancelText("취소");
            }
            // Every listed code except C has a case above, so currentDialog here is always the
            // dialog just built.
            currentDialog.showInputDialog();
        }
    }
}
