/*
 * Shows a notice dialog with a countdown that back presses, outside touches and cancel cannot
 * close. The Bundle arguments read in onAttach choose the duration, the layout type and the texts.
 * Type 1 shows one line and can show a confirm button that calls onConfirm. Type 2 shows two
 * lines. When the timer runs out, the listener's onCancel is called. The timer sits in a static
 * field shared by all instances, and the constructor cancels whatever countdown a previous
 * instance left running.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Locale;

import app.payment.DialogHelper;
import logging.Logger2;
import kr.co.welbenia.andagent.R;

public class NoticeCountdownDialogFragment extends AppCompatDialogFragment {

	private int totalSeconds;
	/**
	 * Static, so there is at most one running countdown, and any new instance stops the last one.
	 */
	private static CountDownTimer countdownTimer;
	private ProgressBar progressBar;
	private TextView timerText;
	private DialogHelper.DialogCallback listener;
	private Button confirmButton;
	private int type;
	private String topMessage, bottomMessage;
	private boolean showButton;

	public NoticeCountdownDialogFragment() {
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
	}

	@Override
	public void dismissAllowingStateLoss() {
		super.dismissAllowingStateLoss();
		try {
			if (countdownTimer != null) countdownTimer.cancel();
		} catch (Exception e) {
			Logger2.d(e);
		}
		countdownTimer = null;
		// The timer is cancelled and the listener cleared, so nothing calls back after dismissal.
		this.listener = null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(requireContext()) {
			@Override
			public void onBackPressed() {
				// disable back button
			}
		};
		// Only type 1 looks up confirmButton. Type 2 fills both the top and the bottom text.
		if (type == 1) {
			dialog.setContentView(R.layout.dialog_notice);
			((TextView) dialog.findViewById(R.id.notice_top_text)).setText(topMessage);
			confirmButton = dialog.findViewById(R.id.confirm_button);
		} else if (type == 2) {
			dialog.setContentView(R.layout.dialog_notice_two_line);
			TextView t1 = dialog.findViewById(R.id.notice_top_text);
			TextView t2 = dialog.findViewById(R.id.notice_bottom_text);
			t1.setText(topMessage);
			t2.setText(bottomMessage);
		}

		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		// text, progressbar
		progressBar = dialog.findViewById(R.id.progress_bar);
		progressBar.setMax(totalSeconds);
		timerText = dialog.findViewById(R.id.timer_text);

		// The button is shown only for type 1, and only when setShowButton(true) was called before
		// the dialog was created.
		if (type == 1 && showButton) {
			confirmButton.setVisibility(View.VISIBLE);
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// 콜백 처리
						if (listener != null) {
							listener.onConfirm();
						}
					} catch (Exception e) {
						Logger2.d(e);
					}
				}
			});
		}

		// transparent background
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		}
		// Ticks every 500 ms across totalSeconds. leftSeconds is truncated, so with totalSeconds
		// 10 and 9,600 ms left, the text shows 9 and the bar is at 10 - 9 = 1.
		countdownTimer = new CountDownTimer(totalSeconds * 1000, 500) {
			@Override
			public void onTick(long millisUntilFinished) {
				long leftSeconds = (long) (millisUntilFinished / 1000.0);
				progressBar.setProgress(progressBar.getMax() - (int) leftSeconds);
				timerText.setText(String.format(Locale.KOREA, "[%d초 남음]", leftSeconds));
			}

			@Override
			public void onFinish() {
				try {
					// if timed out (no action)
					if (listener != null) {
						// A timeout is reported as onCancel, and any exception from the callback
						// is logged, not rethrown.
						listener.onCancel();
					}
				} catch (Exception e) {
					Logger2.d(e);
				}
			}
		}.start();
		return dialog;
	}

	public void setListener(DialogHelper.DialogCallback listener) {
		this.listener = listener;
	}

	public void setShowButton(boolean showButton) {
		this.showButton = showButton;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Bundle bundle = getArguments();
		// Missing keys default to 0 seconds, type 1 and empty messages. getArguments must not be
		// null here, or reading it throws.
		totalSeconds = bundle.getInt("seconds", 0);
		type = bundle.getInt("type", 1);
		topMessage = bundle.getString("msg_noticeTop", "");
		bottomMessage = bundle.getString("msg_noticeBottom", "");
	}
}
