/*
 * Shows the current company's details and links to screens for choosing, registering and deleting
 * companies and for option settings. The data comes from AppIdProvider.getCompany each time the
 * screen is created. A company change made elsewhere is signalled through the static
 * refreshRequested; onResume checks it, clears it, and restarts this activity with its own intent
 * so loadCompanyInfo runs again.
 */
package kr.co.welbenia.andagent.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.Util.LockButton;

import app.receipt.Company;
import app.util.AppIdProvider;
import logging.Logger2;

public class CompanyInfomationActivity extends BaseActivity {
    /**
     * A value of 1 requests a reload and any other value is ignored; CompanyListActivity sets it
     * to 1 after switching the company.
     */
    public static int refreshRequested = 0;

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_setting_company);
        initNavigationbar("사업자 정보", (v) -> openOptionSettings(v), (v) -> openCompanyDelete(v), (v) -> openCompanyRegister(v));
        loadCompanyInfo();
    }

    public void onResume() {
        super.onResume();
        Logger2.debug("onResume");
        // 사업자가 변경된 경우 화면을 다시 띄움
        if (refreshRequested == 1) {
            // Cleared before the restart; otherwise the new instance's onResume would see 1 again
            // and restart once more.
            refreshRequested = 0;
            Logger2.debug("refresh()");
            finish();
            startActivity(getIntent());
        }
    }

    private void loadCompanyInfo() {
        TextView tv_biz_name = (TextView) findViewById(R.id.tv_biz_name);
        TextView tv_biz_no = (TextView) findViewById(R.id.tv_biz_no);
        TextView tv_cat_id = (TextView) findViewById(R.id.tv_cat_id);
        TextView tv_serial_no = (TextView) findViewById(R.id.tv_serial_no);
        TextView tv_non_contact_cat_id = (TextView) findViewById(R.id.tv_non_contact_cat_id);
        TextView tv_tel_no = (TextView) findViewById(R.id.tv_tel_no);
        TextView tv_biz_addr = (TextView) findViewById(R.id.tv_biz_addr);
        TextView tv_card_reader_name = (TextView) findViewById(R.id.tv_card_reader_name);
        LockButton btn_company_select = (LockButton) findViewById(R.id.btn_company_select);
        RelativeLayout rl_biz_name = (RelativeLayout) findViewById(R.id.rl_biz_name);

        // If getCompany returns null, the first getter throws NullPointerException, which is
        // caught here. The fields keep their layout text, and the click listener below is still
        // attached.
        try {
            Logger2.debug("User_No => " + mPref.getInt("user_no", 0));

            Company company = AppIdProvider.getCompany(this);
            tv_biz_name.setText(company.getBizName());
            tv_biz_no.setText(company.getBizNo());
            tv_cat_id.setText(company.getCatId());
            tv_serial_no.setText(company.getSerialNum());
            tv_non_contact_cat_id.setText(company.getCatId());
            tv_tel_no.setText(company.getTelNo());
            tv_biz_addr.setText(company.getBizAddr());
            tv_card_reader_name.setText(company.getChipName());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        rl_biz_name.setOnClickListener((v) -> openCompanyList(v));
    }

    private void openCompanyList(View v) {
        Intent intent = new Intent(this, CompanyListActivity.class);
        // Uses request code 3000. onActivityResult only forwards to super, so the reload after a
        // switch comes from refreshRequested in onResume.
        startActivityForResult(intent, 3000);
    }

    private void openOptionSettings(View v) {
        Intent intent = new Intent(this, OptionSettingActivity.class);
        intent.putExtra("company_no", AppIdProvider.getCompany(this).getCompanyNo());
        startActivity(intent);
    }

    private void openCompanyDelete(View v) {
        Intent intent = new Intent(this, CompanyDeleteActivity.class);
        startActivity(intent);
    }

    private void openCompanyRegister(View v) {
        Intent intent = new Intent(this, CompanyRegisterActivity.class);
        startActivity(intent);
    }
}
