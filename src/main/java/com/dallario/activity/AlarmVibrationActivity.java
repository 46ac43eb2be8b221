/*
 * Settings screen for the payment-complete alarm, kept in two preferences: an on/off flag under
 * use_pay_complete_alarm and a delay value under use_pay_complete_alarm_second. onCreate inflates
 * the layout and initViews wires the views, then refreshState copies both stored values onto the
 * screen. Tapping the setting row opens a dialog built in code, whose two buttons write the flag,
 * refresh the screen and close the dialog. The delay is written straight from the spinner's
 * selection.
 */
package com.dallario.activity;

import kis.app.DialogUtils;
import kis.app.PrefsUtils;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import kr.co.welbenia.andagent.R;

public class AlarmVibrationActivity extends BaseBluetoothActivity {
    private RelativeLayout layoutUse;
    /**
     * Row holding the delay spinner; it is shown only while the alarm flag is on.
     */
    private RelativeLayout layoutNotUse;

    private TextView statusText;

    private Spinner delaySpinner;

    /**
     * Attached only to the setting row in initViews; each tap builds a new dialog.
     */
    private View.OnClickListener onLayoutClick =(v) -> {
        showPayAlarmDialog(v);
    };

    /**
     * Stores true, then refreshes before dismissing, so the status text and the delay row are up
     * to date when the dialog closes.
     */
    private void onUseClick(View v) {
        PrefsUtils.putBoolean2(getApplicationContext(), "use_pay_complete_alarm", true);
        refreshState();
        DialogUtils.dismissDialog();
    }

    private void onNotUseClick(View v) {
        PrefsUtils.putBoolean2(getApplicationContext(), "use_pay_complete_alarm", false);
        refreshState();
        DialogUtils.dismissDialog();
    }

    /**
     * Static because it only closes the dialog and changes no stored value.
     */
    private static void onCancelClick(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * Builds the dialog content: a title and the use / not-use buttons stacked vertically, with
     * the stored flag deciding which button looks selected.
     */
    private void showPayAlarmDialog(View v) {

        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding and margins here are raw pixels, so their size on screen depends on the display
        // density.
        layout.setPadding(100, 80, 100, 50);

        TextView textView = new TextView(this);
        textView.setText("결제 완료 알람 설정");
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 100);
        layout.addView(textView, layoutParams);

        Button btnUse = new Button(this);
        btnUse.setText("사용");
        btnUse.setOnClickListener((view) -> onUseClick(view));
        // Both buttons read the same flag with the same false default, so exactly one gets the
        // selected drawable and white text; with no stored flag the not-use button is the selected
        // one.
        if (PrefsUtils.getBoolean2(getApplicationContext(), "use_pay_complete_alarm", false)) {
            btnUse.setBackground(ContextCompat.getDrawable(this, R.drawable.selected_button));
            btnUse.setTextColor(Color.WHITE);
        } else {
            btnUse.setBackground(ContextCompat.getDrawable(this, R.drawable.unselected_button));
            btnUse.setTextColor(Color.GRAY);
        }

        // A fresh params object is made here and then shared by both buttons, giving each a 30 px
        // bottom gap instead of the title's 100 px.
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 30);
        layout.addView(btnUse, layoutParams);

        Button btnNotUse = new Button(this);
        btnNotUse.setText("미사용");
        if (PrefsUtils.getBoolean2(getApplicationContext(), "use_pay_complete_alarm", false)) {
            btnNotUse.setTextColor(Color.GRAY);
            btnNotUse.setBackground(ContextCompat.getDrawable(this, R.drawable.unselected_button));
        } else {
            btnNotUse.setTextColor(Color.WHITE);
            btnNotUse.setBackground(ContextCompat.getDrawable(this, R.drawable.selected_button));
        }

        btnNotUse.setOnClickListener((view) -> onNotUseClick(view));
        layout.addView(btnNotUse, layoutParams);

        // Cancel only dismisses the dialog, leaving the stored flag as it was.
        DialogUtils.showGroupDialog(this, layout, "취소", AlarmVibrationActivity::onCancelClick, false);
    }

    public void initViews() {
        // findViewById needs the layout set in onCreate, so this must run after setContentView.
        layoutUse = (RelativeLayout)findViewById(R.id.alarmSettingLayout);
        layoutNotUse = (RelativeLayout)findViewById(R.id.alarmSecondLayout);
        statusText = (TextView)findViewById(R.id.alarmStatusText);
        delaySpinner = (Spinner)findViewById(R.id.alarmSecondSpinner);

        layoutUse.setOnClickListener(onLayoutClick);

        refreshState();
    }

    public void refreshState() {
        // Every refresh moves the spinner to the stored delay, or to index 1 when none matches.
        float savedDelay = PrefsUtils.getFloat2(getApplicationContext(), "use_pay_complete_alarm_second");
        // Matching compares parsed floats exactly: a stored 1.5 matches an item "1.5" or "1.50",
        // but a stored 1.49 matches neither, and the fallback index 1 is used.
        int selection = 1;
        for (int i = 0; i < delaySpinner.getCount(); i++) {
            // Every spinner item's text must parse as a float, or this throws
            // NumberFormatException.
            if (Float.parseFloat(delaySpinner.getItemAtPosition(i).toString()) == savedDelay) {
                selection = i;
                break;
            }
        }
        delaySpinner.setSelection(selection);
        // A new listener replaces the old one on every refresh; it saves the chosen item's parsed
        // value as the delay.
        delaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PrefsUtils.putFloat2(getApplicationContext(), "use_pay_complete_alarm_second", Float.parseFloat(parent.getItemAtPosition(position).toString()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The same flag drives both the status text and the delay row, which is set to GONE, not
        // just hidden, while the alarm is off.
        if (PrefsUtils.getBoolean2(getApplicationContext(), "use_pay_complete_alarm", false)) {
            statusText.setText("사용");
            layoutNotUse.setVisibility(View.VISIBLE);
        } else {
            statusText.setText("미사용");
            layoutNotUse.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_vibration_layout);
        initNavigationbar(true, "결제 진동 알람 설정", null);
        initViews();
    }
}
