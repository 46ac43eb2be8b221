package com.dallario;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import res.LayoutIds;

/**
 * Shows the static license notice layout and holds no state of its own.
 */
public class LicenseNoticeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.licenseNotice);
    }
}
