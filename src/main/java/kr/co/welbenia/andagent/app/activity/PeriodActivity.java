/*
 * Shows three buttons that each open StatisticActivity with a "period" extra of "year", "month" or
 * "day", and passes on the company number from the launching intent only when one was given.
 */
package kr.co.welbenia.andagent.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.Util.LockRelativeLayout;

public class PeriodActivity extends BaseActivity {
	/**
	 * -1 marks "no company number given", so each open method forwards the extra only when the
	 * value differs from it.
	 */
	private int company_no = -1;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.period_layout);
        
        initNavigationbar(true, "매출현황", null);
        
        // getExtras() returns null when the intent carries no extras, and the guard then leaves
        // company_no at -1.
        if(getIntent().getExtras() != null)
        	company_no = getIntent().getExtras().getInt("company_no", -1);
        
    	LockRelativeLayout btn_month = (LockRelativeLayout)findViewById(R.id.btn_month);
    	LockRelativeLayout btn_day = (LockRelativeLayout)findViewById(R.id.btn_day);
    	LockRelativeLayout btn_year = (LockRelativeLayout)findViewById(R.id.btn_year);
        
    	btn_year.setOnClickListener(view -> openYearStatistic(view));
        btn_month.setOnClickListener(view -> openMonthStatistic(view));
        btn_day.setOnClickListener(view -> openDayStatistic(view));
	}
	
    private void openYearStatistic(View view) {
    	Intent intent = new Intent(PeriodActivity.this, StatisticActivity.class);
    	intent.putExtra("period", "year");
    	// When no company number came in, the extra is left out entirely rather than sent as -1.
    	if(company_no != -1)
    		intent.putExtra("company_no", company_no);
    	startActivity(intent);
    }
    private void openMonthStatistic(View view) {
    	Intent intent = new Intent(PeriodActivity.this, StatisticActivity.class);
    	intent.putExtra("period", "month");
    	if(company_no != -1)
    		intent.putExtra("company_no", company_no);
    	startActivity(intent);
    }
    private void openDayStatistic(View view) {
    	Intent intent = new Intent(PeriodActivity.this, StatisticActivity.class);
    	intent.putExtra("period", "day");
    	if(company_no != -1)
    		intent.putExtra("company_no", company_no);
    	startActivity(intent);
    }
	
}
