/*
 * Lets the operator switch payment-related app options on or off and edit custom prompt texts,
 * storing each choice through PrefsUtils. Each option row opens showToggleDialog, whose use and
 * unuse buttons write a boolean under that row's key, call refreshSettings and close the dialog.
 * refreshSettings rereads the stored values and rewrites the status labels, shows or hides the
 * detail layouts and refills the text fields, so it is where the screen is brought in line with
 * storage. The popup-size row instead loops a PaymentDialog through popupSizeDialogListener until
 * it reports -1. The context field must be set before initViews runs, which onCreate ensures.
 */
package kr.co.welbenia.andagent.app.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.ui2.PaymentDialog;
import kr.co.welbenia.andagent.R;
import kis.app.DialogUtils;
import kis.app.PrefsUtils;
import watcher.SignpadTextWatcher;

public class SettingAppConfigActivity extends BaseActivity {



    /*
     * ui
     */
    private Context context;
    /**
     * Status labels and detail layouts are filled by refreshSettings; each detail layout is
     * visible only while its option is on.
     */
    private TextView payCompleteAlarmStatus;
    private RelativeLayout payCompleteAlarmLayout;
    private TextView fallbackStatus;
    private TextView integrityStatus;
    private TextView signpadMsgStatus;
    private LinearLayout signpadMsgLayout;
    private TextView cardMsgStatus;
    private LinearLayout cardMsgLayout;
    private TextView pinpadStatus;
    private TextView signAgentStatus;
    /**
     * Each text field gets a watcher bound to its own preference key in initViews: signpad_msg1 to
     * signpad_msg4, iccard_msg and fallback_msg.
     */
    private EditText signpadMsgInput1;
    private EditText signpadMsgInput2;
    private EditText signpadMsgInput3;
    private EditText signpadMsgInput4;
    private TextView popupSizeStatus;

    private EditText iccardMsgInput;
    private EditText fallbackMsgInput;
    private Spinner alarmDelaySpinner;


    /*
     * variables
     */
    private int popupSize = 0;


    /**
     * Each row listener forwards to a handler that opens the toggle dialog with that row's title,
     * preference key and default value.
     */
    private final View.OnClickListener fallbackListener = v -> SettingAppConfigActivity.this.onFallbackClick(v);


    private final View.OnClickListener payCompleteAlarmListener = v -> SettingAppConfigActivity.this.onPayCompleteAlarmClick(v);

    private final View.OnClickListener integrityListener = v -> SettingAppConfigActivity.this.onIntegrityClick(v);

    private final View.OnClickListener signpadMsgListener = v -> SettingAppConfigActivity.this.onSignpadMsgClick(v);

    private final View.OnClickListener cardMsgListener = v -> SettingAppConfigActivity.this.onCardMsgClick(v);

    private final View.OnClickListener pinpadListener = v -> SettingAppConfigActivity.this.onPinpadClick(v);

    private final View.OnClickListener signAgentListener = v -> SettingAppConfigActivity.this.onSignAgentClick(v);

    private final View.OnClickListener popupSizeListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            // Rereads the stored size so the dialog opens at the saved value rather than a preview
            // size left over from an earlier dialog that was never saved.
            popupSize = PrefsUtils.getInt2(SettingAppConfigActivity.this.context, "payment_popup_size");
            PaymentDialog paymentDialog = new PaymentDialog(SettingAppConfigActivity.this.context, SettingAppConfigActivity.this.popupSizeDialogListener, "결제 관련 팝업 사이즈 조절", -1);
            paymentDialog.setPopupSize(SettingAppConfigActivity.this.popupSize);
            paymentDialog.setCancelText("저장");
            paymentDialog.showOptions();
        }
    };

    /**
     * A resultCode of -1 stores popupSize and refreshes the screen; any other code is taken as the
     * newly chosen size and the dialog is reopened at it, so sizes can be previewed before saving.
     * Example: picking 2 gives onResult(2), popupSize becomes 2 and a new dialog opens at 2; a
     * following onResult(-1) stores 2 and the label shows the text for 2.
     */
    final PaymentDialog.Listener popupSizeDialogListener = new PaymentDialog.Listener()
    {
        @Override
        public void onResult(int resultCode) {
            if (resultCode == -1) {
                PrefsUtils.putInt2(SettingAppConfigActivity.this.context, "payment_popup_size", SettingAppConfigActivity.this.popupSize);
                SettingAppConfigActivity.this.refreshSettings();
            } else {
                // The reopened dialog uses this same listener, so the preview loop continues until
                // -1 arrives.
                SettingAppConfigActivity.this.popupSize = resultCode;
                PaymentDialog paymentDialog = new PaymentDialog(SettingAppConfigActivity.this.context, SettingAppConfigActivity.this.popupSizeDialogListener, "결제 관련 팝업 사이즈 조절", -1);
                paymentDialog.setPopupSize(SettingAppConfigActivity.this.popupSize);
                paymentDialog.setCancelText("저장");
                paymentDialog.showOptions();
            }
        }

        @Override
        public void onSubmit(String passward) {

        }
    };


    /**
     * The default passed to showToggleDialog must match the one refreshSettings uses for the same
     * key. That is true for use_fallback, use_integrity and use_point_pinpad and false for the
     * others; otherwise, while the key is unset, the dialog's highlighted button and the status
     * label disagree.
     */
    private void onFallbackClick(View view)
    {
        showToggleDialog("Fallback 거래 사용 여부 설정", "use_fallback", true);
    }


    private void onPayCompleteAlarmClick(View view) {
        showToggleDialog("결제 완료 알람 설정", "use_pay_complete_alarm", false);
    }

    private void onIntegrityClick(View v)
    {
        showToggleDialog("무결성체크 사용 여부 설정", "use_integrity", true);
    }


    private void onSignpadMsgClick(View v)
    {
        showToggleDialog("서명 패드 UI 문구 변경 여부 설정", "use_signpad_msg", false);
    }


    private void onCardMsgClick(View view) {
        showToggleDialog("카드 리딩 문구 변경 여부 설정", "use_card_msg", false);
    }

    private void onPinpadClick(View view) {
        showToggleDialog("PIN 입력 여부 (포인트 결제)", "use_point_pinpad", true);
    }

    private void onSignAgentClick(View view) {
        showToggleDialog("서명 허용 여부 (POS 화면 터치)", "use_sign_agent", false);
    }

    /**
     * Writes true under pref, then refreshes so the label and detail layouts are updated before
     * the dialog closes.
     */
    private void onUseClicked(String pref, View view)
    {
        PrefsUtils.putBoolean2(this.context, pref, true);
        refreshSettings();
        DialogUtils.dismissDialog();
    }

    /**
     * Stores false; turning off the signpad or card messages only hides their layout, and the
     * stored texts stay in storage.
     */
    private void onUnuseClicked(String pref, View view)
    {
        PrefsUtils.putBoolean2(this.context, pref, false);
        refreshSettings();
        DialogUtils.dismissDialog();
    }

    /**
     * Closes the dialog without writing anything, so the preference keeps its previous value.
     */
    private static void onCancelClicked(View view)
    {
        DialogUtils.dismissDialog();
    }

    /**
     * Builds the dialog body in code: the title, then a use button and an unuse button. main is
     * the value assumed when pref has never been stored. The button matching the current value is
     * drawn with button_pressed and white text and the other with button_default and gray, so the
     * dialog shows the present state. Both button handlers capture pref, so whichever is clicked
     * writes under the key the dialog was opened for.
     */
    private void showToggleDialog(String title, String pref, boolean main) {
        LinearLayout layout = new LinearLayout(this.context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -2);
        layout.setLayoutParams(layoutParams);
        layout.setGravity(1);
        layout.setOrientation(1);
        layout.setPadding(100, 80, 100, 50);

        TextView textView = new TextView(this.context);
        textView.setText(title);
        textView.setGravity(1);
        LinearLayout.LayoutParams tempLayoutParams = new LinearLayout.LayoutParams(-1, -2);
        tempLayoutParams.setMargins(0, 0, 0, 100);
        layout.addView(textView, tempLayoutParams);

        Button useButton = new Button(this.context);
        useButton.setText("사용");
        useButton.setOnClickListener(v -> onUseClicked(pref, v));


        // The value is read again for the second button; nothing writes in between, so both reads
        // agree and exactly one button is highlighted.
        if(PrefsUtils.getBoolean2(this.context, pref, main)) {
            useButton.setBackground(ContextCompat.getDrawable(this.context, R.drawable.button_pressed));
            useButton.setTextColor(Color.WHITE);
        } else {
            useButton.setBackground(ContextCompat.getDrawable(this.context, R.drawable.button_default));
            useButton.setTextColor(Color.GRAY);
        }


        // layoutParams2 is shared by both buttons, which gives each the same 30-pixel bottom
        // margin.
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams2.setMargins(0, 0, 0, 30);
        layout.addView((View)useButton, (ViewGroup.LayoutParams)layoutParams2);

        Button unUseButton = new Button(this.context);
        unUseButton.setText("미사용");

        if(PrefsUtils.getBoolean2(this.context, pref, main)) {
            unUseButton.setBackground(ContextCompat.getDrawable(this.context, R.drawable.button_default));
            unUseButton.setTextColor(Color.GRAY);
        } else {
            unUseButton.setBackground(ContextCompat.getDrawable(this.context, R.drawable.button_pressed));
            unUseButton.setTextColor(Color.WHITE);
        }


        unUseButton.setOnClickListener(v -> onUnuseClicked(pref, v));
        layout.addView((View)unUseButton, (ViewGroup.LayoutParams)layoutParams2);

        // Cancel goes through onCancelClicked, which writes nothing.
        DialogUtils.showGroupDialog(this.context, (ViewGroup)layout, "취소", SettingAppConfigActivity::onCancelClicked, false);
    }


    /**
     * Binds the views, wires each row to its listener, and calls refreshSettings before attaching
     * the text watchers, so the first setText calls run with no watcher attached. Later refreshes,
     * after a toggle, set the texts again while the watchers are in place.
     */
    public void initViews() {
        RelativeLayout payCompleteAlarmButton = findViewById(R.id.button_pay_complete_alarm);
        payCompleteAlarmLayout = findViewById(R.id.layout_pay_complete_alarm);
        RelativeLayout fallbackButton = findViewById(R.id.button_fallback);
        RelativeLayout integrityButton = findViewById(R.id.button_integrity);
        RelativeLayout signpadMsgButton = findViewById(R.id.button_signpad_msg);
        signpadMsgLayout = findViewById(R.id.layout_signpad_msg);
        RelativeLayout cardMsgButton = findViewById(R.id.button_card_msg);
        cardMsgLayout = findViewById(R.id.layout_card_msg);
        RelativeLayout pinpadButton = findViewById(R.id.button_pinpad);
        RelativeLayout signAgentButton = findViewById(R.id.button_sign_agent);
        RelativeLayout popupSizeButton = findViewById(R.id.button_popup_size);
        payCompleteAlarmStatus = findViewById(R.id.tv_pay_complete_alarm_status);
        // The spinner's items must parse as floats, because refreshSettings and its listener pass
        // each one to Float.parseFloat; a non-numeric item throws NumberFormatException.
        alarmDelaySpinner = findViewById(R.id.spinAlarm);

        fallbackStatus = findViewById(R.id.tv_fallback_status);
        integrityStatus = findViewById(R.id.tv_integrity_status);
        signpadMsgStatus = findViewById(R.id.tv_signpad_msg_status);

        cardMsgStatus = findViewById(R.id.tv_card_msg_status);
        pinpadStatus = findViewById(R.id.tv_pinpad_status);
        popupSizeStatus = findViewById(R.id.tv_popup_size);

        signAgentStatus = findViewById(R.id.tv_sign_agent_status);
        signpadMsgInput1 = findViewById(R.id.et_signpad_msg1);
        signpadMsgInput2 = findViewById(R.id.et_signpad_msg2);
        signpadMsgInput3 = findViewById(R.id.et_signpad_msg3);
        signpadMsgInput4 = findViewById(R.id.et_signpad_msg4);
        iccardMsgInput = findViewById(R.id.et_iccard_msg);
        fallbackMsgInput = findViewById(R.id.et_fallback_msg);


        payCompleteAlarmButton.setOnClickListener(payCompleteAlarmListener);
        fallbackButton.setOnClickListener(fallbackListener);

        integrityButton.setOnClickListener(integrityListener);
        signpadMsgButton.setOnClickListener(signpadMsgListener);
        cardMsgButton.setOnClickListener(cardMsgListener);
        pinpadButton.setOnClickListener(pinpadListener);

        popupSizeButton.setOnClickListener(popupSizeListener);
        signAgentButton.setOnClickListener(signAgentListener);

        refreshSettings();


        // Each field's key matches the key refreshSettings reads back into that same field.
        signpadMsgInput1.addTextChangedListener(new SignpadTextWatcher(context, "signpad_msg1", signpadMsgInput1));
        signpadMsgInput2.addTextChangedListener(new SignpadTextWatcher(context, "signpad_msg2", signpadMsgInput2));
        signpadMsgInput3.addTextChangedListener(new SignpadTextWatcher(context, "signpad_msg3", signpadMsgInput3));
        signpadMsgInput4.addTextChangedListener(new SignpadTextWatcher(context, "signpad_msg4", signpadMsgInput4));
        iccardMsgInput.addTextChangedListener(new SignpadTextWatcher(context, "iccard_msg", iccardMsgInput));
        fallbackMsgInput.addTextChangedListener(new SignpadTextWatcher(context, "fallback_msg", fallbackMsgInput));


    }


    public void refreshSettings() {
        // Every refresh selects the stored delay, or position 1 when none matches, and installs a new listener.
        float savedDelay = PrefsUtils.getFloat2(context, "use_pay_complete_alarm_second");
        int selection = 1;
        // The match uses exact float equality, so a stored 5.0 matches an item "5" or "5.0", since
        // both parse to 5.0f. Example: with items 3, 5 and 10, a stored 5.0 selects position 1,
        // and a stored 7.0 matches nothing and also leaves position 1.
        for (int i = 0; i < alarmDelaySpinner.getCount(); i++) {
            if (Float.parseFloat(alarmDelaySpinner.getItemAtPosition(i).toString()) == savedDelay) {
                selection = i;
                break;
            }
        }
        alarmDelaySpinner.setSelection(selection);
        // The listener stores the item at the chosen position as a float under the same key the
        // loop reads, so a selection persists without a separate save step.
        alarmDelaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                PrefsUtils.putFloat2(context, "use_pay_complete_alarm_second", Float.parseFloat(parent.getItemAtPosition(position).toString()));
            }

            @Override
            public void onNothingSelected(AdapterView parent) {}
        });


        // Only the alarm, signpad-message and card-message options have a detail layout; the other
        // options just switch their label between 사용 and 미사용.
        if(PrefsUtils.getBoolean2(context, "use_pay_complete_alarm", false)) {
            payCompleteAlarmStatus.setText("사용");
            payCompleteAlarmLayout.setVisibility(View.VISIBLE);
        } else {
            payCompleteAlarmStatus.setText("미사용");
            payCompleteAlarmLayout.setVisibility(View.GONE);
        }

        if(PrefsUtils.getBoolean2(context, "use_fallback", true)) {
            fallbackStatus.setText("사용");
        } else {
            fallbackStatus.setText("미사용");
        }

        if(PrefsUtils.getBoolean2(context, "use_integrity", true)) {
            integrityStatus.setText("사용");
        } else {
            integrityStatus.setText("미사용");
        }

        if(PrefsUtils.getBoolean2(context, "use_point_pinpad", true)) {
            pinpadStatus.setText("사용");
        } else {
            pinpadStatus.setText("미사용");
        }

        if(PrefsUtils.getBoolean2(context, "use_sign_agent", false)) {
            signAgentStatus.setText("사용");
        } else {
            signAgentStatus.setText("미사용");
        }

        if(PrefsUtils.getBoolean2(context, "use_signpad_msg", false)) {
            signpadMsgStatus.setText("사용");
            signpadMsgLayout.setVisibility(View.VISIBLE);
            // Missing texts default to "", so the selection calls below place the cursor at
            // position 0.
            String signpadMsg1 = PrefsUtils.getString2(context, "signpad_msg1", "");
            String signpadMsg2 = PrefsUtils.getString2(context, "signpad_msg2", "");
            String signpadMsg3 = PrefsUtils.getString2(context, "signpad_msg3", "");
            String signpadMsg4 = PrefsUtils.getString2(context, "signpad_msg4", "");

            signpadMsgInput1.setText(signpadMsg1);
            signpadMsgInput2.setText(signpadMsg2);
            signpadMsgInput3.setText(signpadMsg3);
            signpadMsgInput4.setText(signpadMsg4);

            // 커서를 문자열의 끝으로 이동
            signpadMsgInput1.setSelection(signpadMsg1.length());
            signpadMsgInput2.setSelection(signpadMsg2.length());
            signpadMsgInput3.setSelection(signpadMsg3.length());
            signpadMsgInput4.setSelection(signpadMsg4.length());
        } else {
            signpadMsgStatus.setText("미사용");
            signpadMsgLayout.setVisibility(View.GONE);
        }

        if(PrefsUtils.getBoolean2(context, "use_card_msg", false)) {
            cardMsgStatus.setText("사용");
            cardMsgLayout.setVisibility(View.VISIBLE);

            // The card texts are reloaded only while the option is on; while it is off the fields
            // keep whatever they last held.
            iccardMsgInput.setText(PrefsUtils.getString2(context, "iccard_msg",""));
            fallbackMsgInput.setText(PrefsUtils.getString2(context, "fallback_msg",""));
        } else {
            cardMsgStatus.setText("미사용");
            cardMsgLayout.setVisibility(View.GONE);
        }

        // Replaces any unsaved preview size with the stored one. A stored value other than 0, 1 or
        // 2 leaves popupSizeStatus with its previous text.
        this.popupSize = PrefsUtils.getInt2(this.context, "payment_popup_size");

        if(popupSize == 1)
            popupSizeStatus.setText("크게");
        else if(popupSize == 2)
            popupSizeStatus.setText("더 크게");
        else if(popupSize == 0)
            popupSizeStatus.setText("기본");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_app_config);
        initNavigationbar(true, "앱 기능 설정", null);
        // Must be assigned before initViews, because refreshSettings, showToggleDialog and the
        // text watchers all read this field.
        this.context = this;
        initViews();
    }

}
