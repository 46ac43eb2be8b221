/*
 * Shows a non-cancelable payment popup in one of three modes (timed text input, file-read
 * progress, or a three-option choice) and reports the outcome to a Listener. A caller constructs
 * it, may call setCancelText, setInputHint or setPopupSize, and then calls one show method. Each
 * show method binds the views before calling show(); the platform runs onCreate during the first
 * show, and onCreate resizes those views by popup size. Outcomes arrive through onResult as 0 to 2
 * for an option, -1 for cancel and -2 when the countdown ends, or through onSubmit with the typed
 * text.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import app.cardreader.ImmersiveModeHelper;

import app.device.config.FileReadBuffer;

import app.util.AppLog;
import kis.app.PrefsUtils;

import kr.co.welbenia.andagent.R;

public class PaymentDialog extends Dialog {
    final String title;
    /**
     * Static, so every instance shares it. It holds the value given to the most recently
     * constructed dialog; each dialog reads its own copy from totalSeconds.
     */
    static int countdownSeconds;
    /**
     * Timeout for this dialog, copied at construction. Input mode scales the bar to 100 steps per
     * second of it. Progress mode also uses it as the bar maximum and as the denominator of the
     * block counter.
     */
    private final int totalSeconds;
    final Context context;
    /**
     * True from the end of a show method until stopAndDismiss. onCreate also clears it, but
     * onCreate runs inside show(), before the show method sets it true.
     */
    boolean displayed;
    /**
     * These flags are set by setCancelText and setInputHint and read only when a show method runs,
     * so those setters must come first. stopAndDismiss clears the first two.
     */
    boolean hasCancelButton;
    boolean hasInput;
    boolean showKeyboard;
    String cancelText;
    String inputHint;
    boolean isLarge;
    /**
     * -1 means setPopupSize was not called, so onCreate loads the size from preferences instead.
     */
    int size=-1;
    Dialog dialog;
    /**
     * Whole seconds left, updated only by input-mode ticks. In other modes it keeps its last
     * value, which starts at 0.
     */
    public int remainingSeconds;
    /**
     * Kept so stopAndDismiss can cancel it; otherwise onFinish would still report -2 after the
     * dialog closes.
     */
    private CountDownTimer timer;
    private final Listener listener;
    ProgressBar progressBar;
    Button cancelButton;
    Button option0Button;
    Button option1Button;
    Button option2Button;
    Button submitButton;
    EditText inputField;
    LinearLayout inputLayout;
    LinearLayout optionsLayout;
    TextView titleView;
    TextView countdownView;

    /**
     * Uses the small layout.
     */
    public PaymentDialog(Context context, Listener listener, String title, int countdownSeconds) {
        this(context, listener, title, countdownSeconds, false, false);
    }

    public PaymentDialog(Context context, Listener listener, String title, int countdownSeconds, boolean isLarge, boolean isz470) {
        super(context, R.style.CustomDialog);
        // The layout is attached here, but views are looked up only in bindViews.
        setContentView(isLarge ? R.layout.payment_dialog : R.layout.payment_dialog2);
        this.isLarge = isLarge;
        // Back presses and outside touches cannot close the dialog. It closes only through its
        // buttons or stopAndDismiss.
        setCancelable(false);
        ImmersiveModeHelper.enableDialogImmersiveMode(this);
        this.context = context;
        this.listener = listener;
        this.displayed = false;
        this.title = title;
        PaymentDialog.countdownSeconds = countdownSeconds;
        this.totalSeconds = countdownSeconds;
    }

    /**
     * onResult receives 0 to 2 for an option, -1 for cancel and -2 on timeout. onSubmit receives
     * non-empty input text.
     */
    public interface Listener{
        void onSubmit(String inputText);
        void onResult(int selectedOption);
    }

    /**
     * Must run after setContentView and before show(), because onCreate uses these fields without
     * null checks.
     */
    private void bindViews() {
        this.progressBar = (ProgressBar)this.findViewById(R.id.ui2_progress_bar);
        this.titleView = (TextView)this.findViewById(R.id.ui2_title_text);
        this.cancelButton = (Button)this.findViewById(R.id.ui2_cancel_button);
        this.countdownView = (TextView)this.findViewById(R.id.ui2_countdown_text);
        this.inputField = (EditText)this.findViewById(R.id.ui2_inputCustomer);
        this.inputLayout = (LinearLayout)this.findViewById(R.id.ui2_inputLayout);
        this.submitButton = (Button)this.findViewById(R.id.ui2_submitButton);
        this.optionsLayout = (LinearLayout)this.findViewById(R.id.ui2_option_layout);
        this.option2Button = (Button)this.findViewById(R.id.ui2_option2_button);
        this.option1Button = (Button)this.findViewById(R.id.ui2_option1_button);
        this.option0Button = (Button)this.findViewById(R.id.ui2_option0_button);
    }

    /**
     * Disables the button so repeated taps cannot report -1 twice. The dialog stays open and its
     * timer keeps running until the listener calls stopAndDismiss.
     */
    private void onCancelClickLogged(View v) {
        AppLog.d("ReaderStateDialog", "취소 버튼 눌림");
        this.cancelButton.setEnabled(false);
        listener.onResult(-1);
    }

    private void onSubmitClick(View v) {
        // Empty text shows a toast and makes no callback; the dialog and its countdown continue.
        if (this.inputField.getText().toString().length() == 0) {
            Toast.makeText(context, "고객정보를 입력하세요.", 0).show();
            return;
        }
        listener.onSubmit(this.inputField.getText().toString());
        // stopAndDismiss rather than dismiss, so the countdown cannot fire -2 after a successful
        // submit.
        this.stopAndDismiss();
    }

    /**
     * Same as onCancelClickLogged without the log line; progress mode uses it.
     */
    private void onCancelClick(View v) {
        this.cancelButton.setEnabled(false);
        listener.onResult(-1);
    }

    /**
     * Options mode starts no timer, so a plain dismiss is enough here and in the option handlers.
     */
    private void onCancelAndDismiss(View v) {
        listener.onResult(-1);
        this.dismiss();
    }

    private void onOption0Click(View v) {
        listener.onResult(0);
        this.dismiss();
    }

    private void onOption1Click(View v) {
        listener.onResult(1);
        this.dismiss();
    }

    private void onOption2Click(View v) {
        listener.onResult(2);
        this.dismiss();
    }

    public void stopAndDismiss() {
        this.hasCancelButton = false;
        this.hasInput = false;
        this.displayed = false;
        // The timer is cancelled before dismissing, so no later tick updates hidden views and
        // onFinish never reports a timeout.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        // Dismisses only a showing dialog, so a second call, or a call before any show, does
        // nothing more.
        if (this.isShowing()) {
            this.dismiss();
        }
    }

    public int getRemainingSeconds() {
        return this.remainingSeconds;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.displayed = false;
        dialog = this;
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // A size given through setPopupSize before the first show takes priority over the stored
        // preference.
        if (this.size == -1) {
            this.size = PrefsUtils.getInt2(this.context, "payment_popup_size");
        }
        // The large layout ignores size and leaves input and option text at the layout's own
        // sizes.
        if (this.isLarge) {
            lp.width = (int)this.context.getResources().getDimension(R.dimen.popupWidthXlarge);
            // -2 is WRAP_CONTENT, so the height follows the content while the width comes from a
            // dimension resource.
            lp.height = -2;
            this.titleView.setTextSize(18.0f);
            this.countdownView.setTextSize(16.0f);
            this.progressBar.getLayoutParams().height = (int)this.context.getResources().getDimension(R.dimen.progressBarHeightLarge);
            this.cancelButton.getLayoutParams().height = (int)this.context.getResources().getDimension(R.dimen.popupCancelButtonHeightLarge);
            this.cancelButton.setTextSize(20.0f);
        } else {
            // Sizes 0, 1 and 2 step up the width, the bar and cancel heights, and text from 16 to
            // 32 sp (cancel from 20 to 36). Any other value keeps the layout's sizes, but lp is
            // still applied.
            if (this.size == 0) {
                lp.width = (int)this.context.getResources().getDimension(R.dimen.popupWidthLarge);
                lp.height = -2;
                this.titleView.setTextSize(18.0f);
                this.countdownView.setTextSize(16.0f);
                this.inputField.setTextSize(16.0f);
                this.submitButton.setTextSize(16.0f);
                this.progressBar.getLayoutParams().height = (int)this.context.getResources().getDimension(R.dimen.progressBarHeightLarge);
                this.option2Button.setTextSize(16.0f);
                this.option1Button.setTextSize(16.0f);
                this.option0Button.setTextSize(16.0f);
                this.cancelButton.getLayoutParams().height = (int)this.context.getResources().getDimension(R.dimen.popupCancelButtonHeightLarge);
                this.cancelButton.setTextSize(20.0f);
            } else if (this.size == 1) {
                lp.width = (int)this.context.getResources().getDimension(R.dimen.popupWidthMid);
                lp.height = -2;
                this.titleView.setTextSize(27.0f);
                this.countdownView.setTextSize(24.0f);
                this.inputField.setTextSize(24.0f);
                this.submitButton.setTextSize(24.0f);
                this.progressBar.getLayoutParams().height = (int)this.context.getResources().getDimension(R.dimen.progressBarHeightMid);
                this.option2Button.setTextSize(24.0f);
                this.option1Button.setTextSize(24.0f);
                this.option0Button.setTextSize(24.0f);
                this.cancelButton.getLayoutParams().height = (int)this.context.getResources().getDimension(R.dimen.popupCancelButtonHeightMid);
                this.cancelButton.setTextSize(28.0f);
            } else if (this.size == 2) {
                lp.width = (int)this.context.getResources().getDimension(R.dimen.popupWidthXlarge);
                lp.height = -2;
                this.titleView.setTextSize(36.0f);
                this.countdownView.setTextSize(32.0f);
                this.inputField.setTextSize(32.0f);
                this.submitButton.setTextSize(32.0f);
                this.progressBar.getLayoutParams().height = (int)this.context.getResources().getDimension(R.dimen.progressBarHeightLarge1920);
                this.option2Button.setTextSize(32.0f);
                this.option1Button.setTextSize(32.0f);
                this.option0Button.setTextSize(32.0f);
                this.cancelButton.getLayoutParams().height = (int)this.context.getResources().getDimension(R.dimen.popupCancelButtonHeightLarge1920);
                this.cancelButton.setTextSize(36.0f);
            }
        }
        // Pushes the edited params back to the window so the new width takes effect.
        dialog.getWindow().setAttributes(lp);
    }

    // Menu, back and app-switch keys are blocked while the dialog is shown
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 82 and 4 are KeyEvent.KEYCODE_MENU and KEYCODE_BACK. Returning true consumes the key, so
        // the default handling never sees it.
        if (82 == keyCode) {
            Toast.makeText(context, "MenuKey 입력 불가.", Toast.LENGTH_SHORT).show();
            return true;
        } else if (4 == keyCode) {
            Toast.makeText(context, "BackKey 입력 불가.", Toast.LENGTH_SHORT).show();
            return true;
        } else if (KeyEvent.KEYCODE_APP_SWITCH == keyCode) {
            Toast.makeText(context, "SwitchKey 입력 불가.", Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Restores the immersive mode set in the constructor each time the window regains focus.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            ImmersiveModeHelper.enableDialogImmersiveMode(this);
        }
    }

    public void setCancelText(String cancelText) {
        this.hasCancelButton = true;
        this.cancelText = cancelText;
    }

    public void setInputHint(String inputHint, boolean show) {
        this.hasInput = true;
        this.inputHint = inputHint;
        this.showKeyboard = show;
    }

    /**
     * Takes effect only before the first show, because onCreate reads size once.
     */
    public void setPopupSize(int size) {
        this.size = size;
    }

    public void showInputDialog() {
        this.bindViews();
        this.titleView.setText(this.title);
        this.cancelButton.setText(this.cancelText);
        // The bar counts hundredths of a second, so 30 seconds gives a maximum of 3000.
        this.progressBar.setMax(totalSeconds * 100);
        // Ticks every 20 ms keep the bar moving smoothly. onFinish reports -2 but does not
        // dismiss.
        this.timer = new CountDownTimer(totalSeconds * 1000L, 20L) {
            public void onFinish() {
                listener.onResult(-2);
            }

            public void onTick(long millisUntilFinished) {
                // Example: 30 seconds with 12000 ms left gives progress 1200, so the bar fills to
                // 3000 - 1200 = 1800.
                int progress = (int)(millisUntilFinished / 10L);
                progressBar.setProgress(progressBar.getMax() - progress);
                // The cast applies to the millisecond value, then integer division rounds down and
                // +1 raises it. So 12500 ms gives 13, 12000 ms gives 13, and 11999 ms gives 12.
                remainingSeconds = (int)millisUntilFinished / 1000 + 1;
                countdownView.setText(String.format(Locale.KOREA, "[%d초 남음]", remainingSeconds));
            }
        };
        this.timer.start();
        if (this.hasCancelButton) {
            this.cancelButton.setOnClickListener(this::onCancelClickLogged);
        } else {
            // 8 is View.GONE, so the hidden button takes no space.
            this.cancelButton.setEnabled(false);
            this.cancelButton.setVisibility(8);
        }
        if (this.hasInput) {
            this.inputLayout.setVisibility(0);
            this.inputField.setHint(this.inputHint);
            // 3 is SOFT_INPUT_STATE_ALWAYS_HIDDEN, so the keyboard does not open by itself when
            // the dialog appears.
            if (!this.showKeyboard) {
                this.getWindow().setSoftInputMode(3);
            }
            this.submitButton.setOnClickListener(this::onSubmitClick);
        } else if (this.inputLayout != null) {
            this.inputLayout.setVisibility(8);
        }
        this.show();
        this.displayed = true;
    }

    public void showProgressDialog(FileReadBuffer fileReadBuffer) {
        this.bindViews();
        this.titleView.setText(this.title);
        this.cancelButton.setText(this.cancelText);
        // The bar's maximum is the timeout count, and its progress is the block index, so the
        // number passed in serves as both the expected block total and the timeout in seconds.
        this.progressBar.setMax(totalSeconds);
        // One-second ticks poll fileReadBuffer, so the bar follows blocks read rather than elapsed
        // time.
        this.timer = new CountDownTimer(totalSeconds * 1000L, 1000L) {
            public void onFinish() {
                listener.onResult(-2);
            }

            public void onTick(long millisUntilFinished) {
                int block = fileReadBuffer.getBlockIndex();
                progressBar.setProgress(block);
                // Example: block 12 with a count of 30 shows "[ 12 / 30 ]".
                countdownView.setText(new StringBuilder().append("[ ").append(block).append(" / ").append(totalSeconds).append(" ]").toString());
            }
        };
        this.timer.start();
        if (this.hasCancelButton) {
            this.cancelButton.setOnClickListener(this::onCancelClick);
        } else {
            this.cancelButton.setEnabled(false);
            this.cancelButton.setVisibility(8);
        }
        this.show();
        this.displayed = true;
    }

    /**
     * Starts no timer. The bar is fixed at 10 of 20 and the countdown text never changes.
     */
    public void showOptions() {
        this.bindViews();
        this.optionsLayout.setVisibility(0);
        this.titleView.setText(this.title);
        this.progressBar.setMax(20);
        this.progressBar.setProgress(10);
        this.countdownView.setText("[10초 남음]");
        this.cancelButton.setText(this.cancelText);
        // Unlike the other modes, this cancel handler is attached whatever hasCancelButton is, and
        // the button stays visible.
        this.cancelButton.setOnClickListener(this::onCancelAndDismiss);
        this.option0Button.setOnClickListener(this::onOption0Click);
        this.option1Button.setOnClickListener(this::onOption1Click);
        this.option2Button.setOnClickListener(this::onOption2Click);
        this.show();
        this.displayed = true;
    }
}
