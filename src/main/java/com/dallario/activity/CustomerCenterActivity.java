/*
 * Builds the customer-center menu: dialing a support number, opening phone and manual screens,
 * and, after confirmation, opening a store page or the privacy policy. loadCustomerPhone replaces
 * the default label and dial number with the agency number of the company selected by user Item 1,
 * when that number is stored. onClick compares the tapped view with each layout to pick the
 * action.
 */
package com.dallario.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.receipt.Company;
import app.receipt.Item;

import kr.co.welbenia.andagent.app.Util.LockRelativeLayout;

import kis.app.DialogUtils;

import kr.co.welbenia.andagent.app.activity.TelActivity;
import kr.co.welbenia.andagent.app.activity.ManualActivity;
import kr.co.welbenia.andagent.R;

public class CustomerCenterActivity extends BaseBluetoothActivity implements View.OnClickListener {
    private LockRelativeLayout callLayout;
    private LockRelativeLayout telLayout;
    private LockRelativeLayout manualLayout;
    private LockRelativeLayout storeLayout;
    private LockRelativeLayout privacyLayout;
    private TextView phoneText;
    private TextView phoneLabel;
    /**
     * Dial number used by the call row; it holds digits only and stays at this default unless
     * loadCustomerPhone finds an agency number.
     */
    private String customerPhone = "15990000";

    private void bindViews4()
    {
        callLayout = findViewById(R.id.layout_call);
        telLayout = findViewById(R.id.layout_tel);
        manualLayout = findViewById(R.id.layout_manual);
        storeLayout = findViewById(R.id.layout_store);
        privacyLayout = findViewById(R.id.layout_privacy);
        phoneText = findViewById(R.id.txt_customer_phone);
        phoneLabel = findViewById(R.id.txt_phone_label);

        // Runs before the listeners are attached, so the call row always dials the
        // already-resolved number.
        loadCustomerPhone();
        callLayout.setOnClickListener(this);
        telLayout.setOnClickListener(this);
        manualLayout.setOnClickListener(this);
        storeLayout.setOnClickListener(this);
        privacyLayout.setOnClickListener(this);

    }

    private void loadCustomerPhone() {
        // Looks up the user with the fixed sequence number 1, not the "user_no" preference.
        Item currentUser = (Item) realm.where(Item.class).equalTo("sequenceNo", 1).findFirst();
        if(currentUser != null) {
            Company company = (Company) realm.where(Company.class).equalTo("company_no", currentUser.getQuantity()).findFirst();
            // A missing company or a null or empty agency number keeps the default label and dial
            // number.
            if(company != null && company.getAgencyTelephoneNumber() != null && !"".equals(company.getAgencyTelephoneNumber())) {
                phoneLabel.setText("관리 대리점 전화번호");
                phoneText.setText(company.getAgencyTelephoneNumber());
                // Removes every non-digit so the number fits a tel: URI; for example "12-345-6789"
                // becomes "123456789".
                customerPhone = company.getAgencyTelephoneNumber().replaceAll("[^0-9]", "");
            }
        }
    }

    private void openPlayStore(View v){
        Uri uri = Uri.parse("market://details?id=com.example.merchantapp");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
        // Closes the confirmation dialog after the external page has been launched.
        DialogUtils.dismissDialog();
    }

    private void openPrivacyPolicy(View v){
        Uri uri = Uri.parse("http://www.vendor.example/sub06_02.html");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
        DialogUtils.dismissDialog();
    }

    @Override
    public void onClick(View v)
    {

        // Each check compares against a different view, so a tap matches at most one branch.
        if(callLayout == v)
            startActivity(new Intent("android.intent.action.DIAL", Uri.parse("tel:" + customerPhone)));

        if(telLayout == v)
        {
            Intent intent = new Intent(this, TelActivity.class);
            startActivity(intent);
        }

        if(manualLayout == v)
        {
            Intent intent = new Intent(this, ManualActivity.class);
            startActivity(intent);
        }

        if(storeLayout == v)
            DialogUtils.showCancelConfirmDialog(this, "구글스토어 셈플러스 페이지로 이동합니다. ", this::openPlayStore, true);


        if(privacyLayout == v)
            DialogUtils.showCancelConfirmDialog(this, "개인정보 처리방침으로 이동하시겠습니까?", CustomerCenterActivity.this::openPrivacyPolicy, true);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dallario_activity_customer_center);
        initNavigationbar(true, "고객센터", null);
        bindViews4();

    }

}
