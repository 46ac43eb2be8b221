/*
 * Shows three rows for picking a yearly, monthly or daily sales view. Each click opens
 * StatisticActivity with a period extra of year, month or day. The company number received in the
 * intent is passed along only when one was supplied.
 */
package com.dallario.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dallario.Util.LockRelativeLayout;

import res.LayoutIds;
import res.ViewIds;

public class PeriodActivity extends BaseBluetoothActivity {

    private LockRelativeLayout yearLayout;
    private LockRelativeLayout monthLayout;
    private LockRelativeLayout dayLayout;
    /**
     * -1 marks that no company_no came with the intent. The open handlers forward the extra only
     * when the value differs from -1.
     */
    private int companyNo = -1;

    /**
     * The three open handlers differ only in the period string they put in the intent.
     */
    private void openYearStatistic(View view) {
        Intent intent = new Intent(this, StatisticActivity.class);
        intent.putExtra("period", "year");
        if (companyNo != -1) {
            intent.putExtra("company_no", companyNo);
        }
        startActivity(intent);
    }

    private void openMonthStatistic(View view) {
        Intent intent = new Intent(this, StatisticActivity.class);
        intent.putExtra("period", "month");
        if (companyNo != -1) {
            intent.putExtra("company_no", companyNo);
        }
        startActivity(intent);
    }

    private void openDayStatistic(View view) {
        Intent intent = new Intent(this, StatisticActivity.class);
        intent.putExtra("period", "day");
        if (companyNo != -1) {
            intent.putExtra("company_no", companyNo);
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activity_period);
        initNavigationbar(true, "매출현황", null);

        // Read before the listeners are set, so every click forwards the value this activity
        // received.
        companyNo = getIntent().getIntExtra("company_no", -1);

        yearLayout = findViewById(ViewIds.year_layout);
        monthLayout = findViewById(ViewIds.month_layout);
        dayLayout = findViewById(ViewIds.day_layout);
        yearLayout.setOnClickListener(view -> openYearStatistic(view));
        monthLayout.setOnClickListener(view -> openMonthStatistic(view));
        dayLayout.setOnClickListener(view -> openDayStatistic(view));
    }
}
