package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDialogFragment;

import kr.co.welbenia.andagent.R;

/**
 * The dialog can only be closed through its button: back, outside touch and cancel are all
 * disabled.
 */
public class ActionDialogFragment extends AppCompatDialogFragment {

	public interface ActionListener {
		void onAction();
	}

	private Button actionButton;
	private ActionListener actionListener = null;

	public ActionDialogFragment() {
		clickListener = view -> onButtonClick(view);
	}

	private View.OnClickListener clickListener;

	/**
	 * The listener is optional, and dismiss() runs whether or not one is set.
	 */
	private void onButtonClick(View v) {
		if (actionListener != null) {
			actionListener.onAction();
		}
		dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context ctx = this.requireContext();
		// onBackPressed is overridden empty because setCancelable(false) alone is not the only
		// guard used here.
		Dialog dialog = new Dialog(ctx) {
			@Override
			public void onBackPressed() {
				// disable back button
			}
		};
		dialog.setContentView(R.layout.dialog_action);
		dialog.setCancelable(false);  // not cancelable
		dialog.setCanceledOnTouchOutside(false); // not close when touching outside

		// 버튼 세팅
		actionButton = dialog.findViewById(R.id.action_button);
		actionButton.setOnClickListener(clickListener);

		// transparent background
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);


		return dialog;
	}

	/**
	 * 버튼 클릭시 동작할 리스너
	 *
	 * @param listener 다이얼로그 내부의 버튼을 클릭했을때 동작을 정의한다.
	 */
	public void setActionListener(ActionListener listener) {
		// The listener is read at click time, so it can be set after the dialog is built.
		this.actionListener = listener;
	}
}
