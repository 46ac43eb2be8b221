/*
 * Menu screen with a total button and a per-company button, whose titles and targets depend on the
 * launching intent. With no extras it acts as the sales menu: total opens PeriodActivity, and
 * company opens CompanyListActivity with statistic set. With extras, the today flag picks the
 * wording for today's transactions or for receipts and is passed on to ReceiptSearchActivity or
 * CompanyListActivity.
 */
package kr.co.welbenia.andagent.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.Util.LockRelativeLayout;

public class SalesActivity extends BaseActivity implements View.OnClickListener
{
	private LockRelativeLayout receiptButton;
	private LockRelativeLayout companyButton;
	private TextView totalTitle;
	private TextView terminalTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sales);

		initViews();

		// Having no extras at all, not the flag's value, selects sales mode; an intent carrying
		// today=false still gets the receipt titles.
		if (getIntent().getExtras() == null)
		{
			initNavigationbar(true, "매출현황", null);
			totalTitle.setText("통합 매출현황");
			terminalTitle.setText("단말번호 별 매출현황");
		}
		else
		{
			if (getIntent().getExtras().getBoolean("today", false))
			{
				initNavigationbar(true, "당일 거래내역", null);
				totalTitle.setText("통합 당일 거래내역");
				terminalTitle.setText("단말번호 별 당일 거래내역");
			}
			else
			{
				initNavigationbar(true, "영수증", null);
				totalTitle.setText("통합 영수증");
				terminalTitle.setText("단말번호 별 영수증");
			}
		}
	}

	private void initViews()
	{
		receiptButton = findViewById(R.id.button_payment_all);
		companyButton = findViewById(R.id.button_payment_company);
		totalTitle = findViewById(R.id.payment_total_title);
		terminalTitle = findViewById(R.id.payment_terminal_title);

		receiptButton.setOnClickListener(this);
		companyButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		if (receiptButton == v)
		{
			if (getIntent().getExtras() == null)
			{
				Intent intent = new Intent(SalesActivity.this, PeriodActivity.class);
				startActivity(intent);
				overridePendingTransition(0,0);
			}
			else
			{
				// No company_no is passed, so ReceiptSearchActivity falls back to -3000 and lists
				// receipts of every company except company_no 0.
				Intent intent = new Intent(SalesActivity.this, ReceiptSearchActivity.class);
				intent.putExtra("today", getIntent().getExtras().getBoolean("today", false));
				startActivity(intent);
				overridePendingTransition(0,0);
			}
		}

		if (companyButton == v)
		{
			if (getIntent().getExtras() == null)
			{
				Intent intent = new Intent(SalesActivity.this, CompanyListActivity.class);
				intent.putExtra("statistic", true);
				startActivity(intent);
				overridePendingTransition(0,0);
			}
			else
			{
				Intent intent = new Intent(SalesActivity.this, CompanyListActivity.class);
				intent.putExtra("today", getIntent().getExtras().getBoolean("today", false));
				startActivity(intent);
				overridePendingTransition(0,0);
			}
		}
	}
}
