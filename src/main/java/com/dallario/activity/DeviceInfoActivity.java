/*
 * Shows whether a printer is registered and opens the reader or printer setup screen. initViews
 * reads the stored printer_logical and printer_address preferences to set the status label. The
 * printer button launches DeviceListActivity through deviceListLauncher with the printer extra set
 * to 1. When that screen returns RESULT_OK, the callback re-reads the same two preferences and
 * updates the label. The reader button starts ReaderActivity without waiting for a result.
 */
package com.dallario.activity;

import kis.app.DebugLog;
import kis.app.PrefsUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import kr.co.welbenia.andagent.app.Util.LockRelativeLayout;

import androidx.activity.result.contract.ActivityResultContracts;

import kr.co.welbenia.andagent.R;

public class DeviceInfoActivity extends BaseBluetoothActivity implements View.OnClickListener {

    private LockRelativeLayout readerLayout, printerLayout;
    private TextView statusText;

    /**
     * Registered as a field initializer so the launcher exists before the activity is started, as
     * registerForActivityResult requires. A cancelled result leaves the label as it was.
     */
    private final ActivityResultLauncher<Intent> deviceListLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode()==RESULT_OK) {
                        DebugLog.error("mPref getString => "+ PrefsUtils.getString2(getApplicationContext(), "printer_logical", ""));
                        // The connected text is shown only when both the logical name and the
                        // address are non-empty. If either is empty, the label shows the
                        // disconnected text instead.
                        if (PrefsUtils.getString2(getApplicationContext(), "printer_logical", "").length() == 0 || PrefsUtils.getString2(getApplicationContext(), "printer_address", "").length() == 0) {
                            statusText.setText("연결 해제");
                        } else {
                            statusText.setText(String.format("연결 [%s]", PrefsUtils.getString2(getApplicationContext(), "printer_logical", "")));
                        }
                    }
                }
            });

    private void initViews() {
        readerLayout = findViewById(R.id.btn_connect_reader);
        printerLayout = findViewById(R.id.btn_connect_printer);
        statusText = findViewById(R.id.txt_printer_status);
        // Same two-key check as the result callback, so the label matches the stored preferences
        // at startup. It must run after statusText has been looked up.
        if (PrefsUtils.getString2(getApplicationContext(), "printer_logical", "").length() == 0 || PrefsUtils.getString2(getApplicationContext(), "printer_address", "").length() == 0) {
            statusText.setText("등록 없음");
        } else {
            statusText.setText(String.format("등록 [%s]", PrefsUtils.getString2(getApplicationContext(), "printer_logical", "")));
        }

        readerLayout.setOnClickListener(this);
        printerLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (readerLayout == view) {
            Intent intent = new Intent(this, ReaderActivity.class);
            startActivity(intent);
        }
        if (printerLayout == view) {
            Intent intent = new Intent(this, DeviceListActivity.class);
            // An extra value of 1 runs DeviceListActivity in printer mode rather than its default
            // mode 0.
            intent.putExtra("printer", 1);
            deviceListLauncher.launch(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_info);

        initNavigationbar(true, "단말기 정보", null);

        // initViews must come after setContentView because it looks up views from that layout.
        initViews();
    }

}
