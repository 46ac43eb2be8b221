/*
 * Shows one switch backed by the is_auto_connect_reader_device preference; each toggle is saved at
 * once through PrefsUtils and logged, with no separate save step.
 */
package com.dallario.activity;

import kis.app.PrefsUtils;

import logging.Logger2;

import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import kr.co.welbenia.andagent.R;

public class SettingReaderAutoConnectActivity extends BaseBluetoothActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_reader_auto_connect);

        initNavigationbar(true, "블루투스 결제리더기 자동연결", null);

        SwitchCompat switchButton = findViewById(R.id.switch_auto_connect);

        // An unset preference shows as on. The listener is attached only after this line, so
        // setting the starting value does not write it back.
        switchButton.setChecked(PrefsUtils.getBoolean2(getApplicationContext(), "is_auto_connect_reader_device", true));
        switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> onAutoConnectChanged(buttonView, isChecked));
    }

    private void onAutoConnectChanged(CompoundButton buttonView, boolean isChecked) {
        Logger2.info("isChecked : %s", isChecked);
        PrefsUtils.putBoolean2(getApplicationContext(), "is_auto_connect_reader_device", isChecked);
    }
}
