/*
 * Menu screen with two entries, a combined receipt list and a per-terminal company list, whose
 * titles and targets depend on the today extra it was started with. When that extra is present,
 * both entries pass its value on; without it, the combined entry opens PeriodActivity and the
 * terminal entry opens CompanyListActivity with statistic set to true.
 */
package com.dallario.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dallario.Util.LockRelativeLayout;

import res.LayoutIds;
import res.ViewIds;

public class SalesActivity extends BaseBluetoothActivity implements View.OnClickListener {

    private LockRelativeLayout receiptButton, companyButton;
    private TextView totalLabel, terminalLabel;

    private void initViews() {
        receiptButton = (LockRelativeLayout) findViewById(ViewIds.sales_receipt_layout);
        companyButton = (LockRelativeLayout) findViewById(ViewIds.sales_terminal_layout);
        totalLabel = (TextView) findViewById(ViewIds.sales_total_receipt_label);
        terminalLabel = (TextView) findViewById(ViewIds.sales_terminal_receipt_label);

        receiptButton.setOnClickListener(this);
        companyButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (receiptButton == view) {
            // The presence of the extra, not its value, picks the target; its value is passed on
            // so that ReceiptSearchActivity can limit its queries to today's date.
            if (getIntent().hasExtra("today") == true) {
                Intent intent = new Intent(this, ReceiptSearchActivity.class);
                intent.putExtra("today", getIntent().getBooleanExtra("today", false));
                startActivity(intent);
            } else {
                startActivity(new Intent(this, PeriodActivity.class));
            }
        }
        if (companyButton == view) {
            if (getIntent().hasExtra("today") == true) {
                Intent intent = new Intent(this, CompanyListActivity.class);
                intent.putExtra("today", getIntent().getBooleanExtra("today", false));
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, CompanyListActivity.class);
                intent.putExtra("statistic", true);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_sales);

        initViews();

        // There are three labellings: today true, today false, and no today extra at all.
        if (getIntent().hasExtra("today") == true) {
            if (getIntent().getBooleanExtra("today", false ) == true ) {
                initNavigationbar(true, "당일 거래내역", null);
                totalLabel.setText("통합 당일 거래내역");
                terminalLabel.setText("단말번호 별 당일 거래내역");
            } else {
                initNavigationbar(true, "영수증", null);
                totalLabel.setText("통합 영수증");
                terminalLabel.setText("단말번호 별 영수증");
            }
        } else {
            initNavigationbar(true, "매출현황", null);
            totalLabel.setText("통합 매출현황");
            terminalLabel.setText("단말번호 별 매출현황");
        }
    }
}
