package com.dallario.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import kr.co.welbenia.andagent.R;

public class AppVersionCheckActivity extends BaseBluetoothActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_version_check_layout);
        initNavigationbar(true, "버전 확인", null);

        TextView textView = findViewById(R.id.appVersionText);
    }

    /**
     * Searches the store for the package through a market: URI. Nothing happens if no app
     * handles it.
     */
    public void clickAppVersionCheck(View v) {
        Uri uri = Uri.parse("market://search?q=pname:com.example.payagent");

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // No store app is available to open the search.
        }
    }
}
