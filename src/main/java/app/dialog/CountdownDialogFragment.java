package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Locale;

import logging.Logger2;
import kr.co.welbenia.andagent.R;

/**
 * Shows a countdown with a cancel button and calls the timeout listener when the time runs out.
 */
public class CountdownDialogFragment extends AppCompatDialogFragment {

	public interface OnTimeoutListener {
		public void onTimeout();
	}

	// dialog
	private int timeoutSeconds = 20; // 대기 시간 (초)
	private Dialog dialog = null;
	private TextView timerText;
	private ProgressBar progressBar;

	// listener
	private OnTimeoutListener timeoutListener = null;
	private DialogInterface.OnClickListener cancelListener = null;

	private CountDownTimer countdownTimer = null;

	/*
		카운트다운에 따라 로딩창을 그린다.
		취소 버튼을 누를 수 있다.
	 */

	@Override
	public void dismissAllowingStateLoss() {
		// Cancelling first stops a pending onFinish from calling the listener after this point.
		// The listener is also cleared so it is no longer held.
		if (countdownTimer != null) countdownTimer.cancel();
		countdownTimer = null;
		timeoutListener = null;
		super.dismissAllowingStateLoss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// inflate view
		LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_countdown, null, false);

		// mapping ui objects
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
		builder.setView(view);
		// cancelListener is passed as it stands now, so setListeners must run before the dialog is
		// built. A later call has no effect on the button.
		final DialogInterface.OnClickListener onCancel = cancelListener;
		builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (countdownTimer != null) countdownTimer.cancel();
				if (onCancel != null) onCancel.onClick(d, which);
			}
		});
		builder.setCancelable(false);
		dialog = builder.create();

		// 라벨 및 프로그레스바
		progressBar = view.findViewById(R.id.progress_bar);
		timerText = view.findViewById(R.id.timer_text);
		progressBar.setMax(timeoutSeconds);

		// 타이머
		countdownTimer = new CountDownTimer(timeoutSeconds * 1000, 500) {
			@Override
			public void onTick(long millisUntilFinished) {
				// 남은시간 업데이트
				long leftSeconds = (long) (millisUntilFinished / 1000.0);
				// Example: with 20 seconds and 12,700 ms left, leftSeconds is 12, progress is 20 -
				// 12 = 8, and the label reads "[12 / 20]".
				progressBar.setProgress(progressBar.getMax() - (int) leftSeconds);
				timerText.setText(String.format(Locale.KOREA, "[%d / %d]", leftSeconds, timeoutSeconds));
			}

			@Override
			public void onFinish() {
				// 시간 지나면 콜백 실행
				try {
					// The listener is read when the timer finishes, so it may be set late, and it
					// is null once dismissAllowingStateLoss has run.
					if (timeoutListener != null) {
						timeoutListener.onTimeout();
					}
				} catch (Exception e) {
					Logger2.d(e);
				}
			}
		}.start();
		return dialog;
	}

	public void setTimeoutListener(OnTimeoutListener listener) {
		timeoutListener = listener;
	}

	/**
	 * @param onTimeoutListener         타이머 종료 조건에 걸렸을 때
	 * @param onDialogClickListener 취소버튼에 걸리는 리스너
	 */
	public void setListeners(OnTimeoutListener onTimeoutListener, DialogInterface.OnClickListener onDialogClickListener) {
		this.timeoutListener = onTimeoutListener;
		this.cancelListener = onDialogClickListener;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Replaces the field default, falling back to 20 when "waitTime" is absent. The progress
		// max and the timer length both come from this value.
		timeoutSeconds = getArguments().getInt("waitTime", 20);
	}

}
