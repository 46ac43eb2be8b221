/*
 * Shows the license notice screen; the activity only inflates the license_notice layout and has no
 * behavior of its own.
 */
package com.dallario;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import kr.co.welbenia.andagent.R;

public class LicenseNoticeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_notice);
    }
}
