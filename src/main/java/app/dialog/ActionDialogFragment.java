package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.s_2;

import res.LayoutIds;
import res.ViewIds;

/**
 * The dialog can only be closed through its button: back, outside touch and cancel are all
 * disabled.
 */
public class ActionDialogFragment extends s_2 {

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
	 * The listener is optional, and G1() runs whether or not one is set.
	 */
	private void onButtonClick(View v) {
		if (actionListener != null) {
			actionListener.onAction();
		}
		G1();
	}

	@Override
	public Dialog L1(Bundle savedInstanceState) {
		Context ctx = this.j();
		// onBackPressed is overridden empty because setCancelable(false) alone is not the only
		// guard used here.
		Dialog dialog = new Dialog(ctx) {
			@Override
			public void onBackPressed() {
				// disable back button
			}
		};
		dialog.setContentView(LayoutIds.dialog_action);
		dialog.setCancelable(false);  // not cancelable
		dialog.setCanceledOnTouchOutside(false); // not close when touching outside

		// 버튼 세팅
		actionButton = dialog.findViewById(ViewIds.action_button);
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
