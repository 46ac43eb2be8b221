/*
 * Non-cancellable countdown dialog showing a message, a progress bar and a remaining-seconds
 * label. It ticks on a Handler every 500 ms and calls CancelCallback.onExpired when time runs out
 * or, if enabled, when the confirm button is pressed. Callers set cancellable, buttonLabel and
 * optionally sizeMode after construction, then call setupAndShow. cancelTimer stops ticking and
 * dismisses the dialog.
 */
package app.payment3;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import app.cardreader.ImmersiveModeHelper;

import kis.app.PrefsUtils;
import kr.co.welbenia.andagent.R;

public class ProgressDialog2
extends Dialog {
    boolean cancellable;
    final CancelCallback callback;
    final Context context;
    Button confirmButton;
    TextView countdownView;
    Dialog selfDialog2;
    /**
     * -1 means unset, and onCreate then reads the saved size preference. 0, 1 and 2 choose normal,
     * large and extra-large dimensions; any other value keeps the layout defaults.
     */
    int sizeMode = -1;
    final String message;
    ProgressBar progressBar;
    /**
     * Ticks advance only while this is true. A tick that sees false does not reschedule, which
     * ends the chain.
     */
    boolean running;
    int totalSeconds;
    TextView titleView;
    String buttonLabel;
    // Ticks every 500 ms, so the progress bar counts two steps per second.
    private final Handler timerHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            // Progress is counted in half-seconds. With totalSeconds 30 the max is 60, and the
            // tick after the 60th increment, about 30.5 s in, stops the timer and calls onExpired.
            // cancelTimer runs first, so the dialog is already dismissed when the callback runs.
            if (ProgressDialog2.this.progressBar.getProgress() >= ProgressDialog2.this.totalSeconds * 2) {
                ProgressDialog2.this.cancelTimer();
                ProgressDialog2.this.callback.onExpired();
                return false;
            }
            if (ProgressDialog2.this.running) {
                ProgressBar progressBar = ProgressDialog2.this.progressBar;
                progressBar.setProgress(progressBar.getProgress() + 1);
                ProgressDialog2.this.timerHandler.sendEmptyMessageDelayed(0, 500L);
                TextView textView = ProgressDialog2.this.countdownView;
                Locale locale = Locale.KOREA;
                // Remaining whole seconds, e.g. 30 - 7 / 2 = 27 after seven ticks. Integer
                // division rounds the shown value up between full seconds.
                Object[] objectArray = new Object[] { ProgressDialog2.this.totalSeconds - ProgressDialog2.this.progressBar.getProgress() / 2 };
                textView.setText(String.format(locale, "[%d\ucd08 \ub0a8\uc74c]", objectArray));
            }
            return false;
        }
    });

    public ProgressDialog2(Context context, CancelCallback cancelCallback, String message, int seconds) {
        super(context, R.style.Progress2Dialog);
        this.setContentView(R.layout.dialog_progress2);
        this.setCancelable(false);
        ImmersiveModeHelper.enableDialogImmersiveMode(this);
        this.context = context;
        this.callback = cancelCallback;
        this.running = false;
        this.message = message;
        this.totalSeconds = seconds;
    }

    private void onConfirmClick(View view) {
        // Disabled first, so repeated taps cannot call onExpired again.
        this.confirmButton.setEnabled(false);
        this.callback.onExpired();
    }

    public void cancelTimer() {
        // The huge total makes the expiry check unreachable, so a tick that still arrives does
        // nothing. With running false, it is not rescheduled either.
        this.totalSeconds = 999999;
        this.cancellable = false;
        this.running = false;
        Handler handler = this.timerHandler;
        if (handler != null) {
            handler.removeMessages(0);
        }
        if (this.isShowing()) {
            this.dismiss();
        }
    }

    public void setupAndShow() {
        this.progressBar = (ProgressBar)this.findViewById(R.id.progress2_bar);
        this.titleView = (TextView)this.findViewById(R.id.progress2_title);
        this.confirmButton = (Button)this.findViewById(R.id.progress2_confirm);
        this.countdownView = (TextView)this.findViewById(R.id.progress2_countdown);
        this.progressBar.setMax(this.totalSeconds * 2);
        this.titleView.setText(this.message);
        this.countdownView.setText(String.format(Locale.KOREA, "[%d\ucd08 \ub0a8\uc74c]", Integer.valueOf(this.totalSeconds)));
        this.confirmButton.setText(this.buttonLabel);
        this.timerHandler.sendEmptyMessageDelayed(0, 500L);
        if (this.cancellable) {
            this.confirmButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    ProgressDialog2.this.onConfirmClick(view);
                }
            });
        } else {
            this.confirmButton.setEnabled(false);
            // 8 is View.GONE, so without cancellable the button is hidden and takes no space.
            this.confirmButton.setVisibility(8);
        }
        // The views must already be looked up here: the first show() runs onCreate, which resizes
        // titleView, countdownView, progressBar and confirmButton.
        this.show();
        // Set only after show(), because onCreate, run by the first show(), resets running to
        // false.
        this.running = true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.running = false;
        this.selfDialog2 = this;
        WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
        if (this.sizeMode == -1) {
            this.sizeMode = PrefsUtils.getInt2(this.context, "payment_popup_size");
        }
        if (this.sizeMode == 0) {
            attributes.width = (int)this.context.getResources().getDimension(R.dimen.progress2_width_normal);
            // -2 is WRAP_CONTENT, so only the width is fixed from the dimension resource.
            attributes.height = -2;
            this.titleView.setTextSize(18.0f);
            this.countdownView.setTextSize(16.0f);
            this.progressBar.getLayoutParams().height = (int)this.context.getResources().getDimension(R.dimen.progress2_bar_height_normal);
            this.confirmButton.getLayoutParams().height = (int)this.context.getResources().getDimension(R.dimen.progress2_button_height_normal);
            this.confirmButton.setTextSize(22.0f);
        } else if (this.sizeMode == 1) {
            attributes.width = (int)this.context.getResources().getDimension(R.dimen.progress2_width_large);
            attributes.height = -2;
            this.titleView.setTextSize(27.0f);
            this.countdownView.setTextSize(24.0f);
            this.progressBar.getLayoutParams().height = (int)this.context.getResources().getDimension(R.dimen.progress2_bar_height_large);
            this.confirmButton.getLayoutParams().height = (int)this.context.getResources().getDimension(R.dimen.progress2_button_height_large);
            this.confirmButton.setTextSize(33.0f);
        } else if (this.sizeMode == 2) {
            attributes.width = (int)this.context.getResources().getDimension(R.dimen.progress2_width_xlarge);
            attributes.height = -2;
            this.titleView.setTextSize(36.0f);
            this.countdownView.setTextSize(32.0f);
            this.progressBar.getLayoutParams().height = (int)this.context.getResources().getDimension(R.dimen.progress2_bar_height_xlarge);
            this.confirmButton.getLayoutParams().height = (int)this.context.getResources().getDimension(R.dimen.progress2_button_height_xlarge);
            this.confirmButton.setTextSize(44.0f);
        }
        // Applying the attributes is what makes the new width take effect on the window.
        this.selfDialog2.getWindow().setAttributes(attributes);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Menu (82), back (4) and app-switch (187) key codes are consumed with a short toast, so
        // these keys do nothing else while the dialog is up.
        if (82 == keyCode) {
            Toast.makeText(this.context, "MenuKey \uc785\ub825 \ubd88\uac00.", 0).show();
            return true;
        }
        if (4 == keyCode) {
            Toast.makeText(this.context, "BackKey \uc785\ub825 \ubd88\uac00.", 0).show();
            return true;
        }
        if (187 == keyCode) {
            Toast.makeText(this.context, "SwitchKey \uc785\ub825 \ubd88\uac00.", 0).show();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Re-applies the immersive setting whenever the window regains focus.
            ImmersiveModeHelper.enableDialogImmersiveMode(this);
        }
    }

    /**
     * Called on expiry and from the confirm button.
     */
    public static interface CancelCallback {
        public void onExpired();
    }

}
