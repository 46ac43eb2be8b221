package dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Explains why the app asks for its runtime permissions before the system request appears.
 * Confirming runs the listener (normally the permission check); the dialog cannot be cancelled
 * by a back press or an outside touch, so the request is never skipped silently.
 */
public class PermissionDialogFragment extends DialogFragment {

    public interface OnConfirmListener {
        void onConfirm();
    }

    private OnConfirmListener onConfirmListener;

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.onConfirmListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        String message = "앱 사용을 위해 다음 권한이 필요합니다.\n\n"
                + "· 위치: 주변 블루투스 리더기 검색\n"
                + "· 저장공간: 영수증·서명 이미지 저장\n"
                + "· 카메라: 바코드·QR 코드 인식";
        return new AlertDialog.Builder(requireContext())
                .setTitle("권한 안내")
                .setMessage(message)
                .setPositiveButton("확인", (dialogInterface, which) -> {
                    if (onConfirmListener != null) {
                        onConfirmListener.onConfirm();
                    }
                })
                .create();
    }
}
