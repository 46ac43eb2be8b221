/*
 * Shows the stored details of the company currently selected for the signed-in user, lets the user
 * refresh them from the merchant-info service, and opens the company list, option, delete and
 * register screens. bindViews2 finds the user Item from the "user_no" preference and the Company
 * whose company_no equals that Item's quantity. It fills the text views and the three strings that
 * onClickUpdateCompany later sends to MerchantInfoFetcher. The fetch answer arrives in
 * onCompanyUpdated, which saves it through CompanyDbHelper and restarts the screen so the new
 * values show. Other screens set the static companyChanged flag to 1, and onResume checks it to
 * reload.
 */
package com.dallario.activity;

import app.payment.CompanyDbHelper;
import app.payment.CompanyInfo;
import app.payment.LoadingDialog;
import app.receipt.Company;
import app.receipt.Item;

import kis.app.DebugLog;
import kis.app.DialogUtils;

import welbenia.merchant.MerchantInfoFetcher;

import logging.Logger2;

import kr.co.welbenia.andagent.app.activity.CompanyListActivity;
import kr.co.welbenia.andagent.R;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import kr.co.welbenia.andagent.app.Util.LockButton;

public class CompanyInfomationActivity extends BaseBluetoothActivity {
    private Item currentUser;
    private TextView companyNameText;
    private TextView ownerText;
    private TextView bizNumberText;
    private TextView phoneText;
    private TextView maskedNumberText;
    private TextView addressText;
    private TextView bizTypeText;
    private TextView managerText;
    private LockButton updateButton;
    private RelativeLayout companyLayout;
    /**
     * Flag shared across screens: CompanyListActivity and CompanyRegisterActivity set it to 1
     * after switching the active company, and onResume resets it to 0 before reloading, so only 0
     * and 1 occur in this code.
     */
    public static int companyChanged;
    /**
     * These three strings are filled in bindViews2 from the loaded Company and reused as request
     * and save arguments; they stay empty when no company is found.
     */
    private String ownerName = "";
    private String phoneNo = "";
    private String bizNumber = "";


    /**
     * bind View component with java code
     */
    private void bindViews2()
    {

        companyNameText = findViewById(R.id.txt_company_name);
        ownerText = findViewById(R.id.txt_owner);
        bizNumberText = findViewById(R.id.txt_biz_number);
        phoneText = findViewById(R.id.txt_phone);
        maskedNumberText = findViewById(R.id.txt_masked_number);
        addressText = findViewById(R.id.txt_address);
        bizTypeText = findViewById(R.id.txt_biz_type);
        managerText = findViewById(R.id.txt_manager);
        updateButton = findViewById(R.id.btn_update);
        companyLayout = findViewById(R.id.layout_company);

        try
        {
            // A missing preference gives user 0; if no Item matches, currentUser is null and
            // getQuantity throws NullPointerException, which the catch below handles by closing
            // the screen.
            int userNo = prefs.getInt("user_no", 0);
            DebugLog.error("User_No => " + userNo);
            currentUser = realm.where(Item.class).equalTo("sequenceNo", userNo).findFirst();
            // The user Item's quantity holds the selected company number, the same field that
            // company selection and registration overwrite with getCompanyNo.
            Company company = (Company) realm.where(Company.class).equalTo("company_no", currentUser.getQuantity()).findFirst();

            if(company == null)
            {
                Toast.makeText(this, "가맹점정보가 없습니다.", Toast.LENGTH_SHORT).show();
            }
            else
            {
                ownerName = company.getBizNo();
                phoneNo = company.getSerialNum();
                bizNumber = company.getDownloadPw();

                companyNameText.setText(company.getBizName());
                ownerText.setText(company.getBizNo());
                bizNumberText.setText(company.getBizNo());
                phoneText.setText(company.getSerialNum());

                try
                {
                    // Keeps the first two characters and everything from index 6, hiding indexes 2
                    // to 5; for example "1234567890" becomes "12****7890". A CAT ID shorter than
                    // six characters, or null, throws, and the catch shows eight asterisks
                    // instead.
                    maskedNumberText.setText(String.format("%s****%s", company.getCatId().substring(0, 2), company.getCatId().substring(6)));
                }
                catch(Exception e)
                {
                    maskedNumberText.setText("********");
                }

                addressText.setText(company.getBizAddr());
                bizTypeText.setText(company.getBizAddr());
                managerText.setText(company.getTelNo());
            }
        } catch (NullPointerException e)
        {

            Logger2.exception(e);

            // finish only schedules the close, so the click listener below is still attached after
            // this path.
            finish();
        }


        companyLayout.setOnClickListener(this::openCompanyList);

    }

    /**
     * open company list
     */
    private void openCompanyList(View v)
    {
        Intent intent = new Intent(this, CompanyListActivity.class);
        startActivity(intent);
    }

    /**
     * dismiss error
     */
    static private void dismissErrorA(View v){
        DialogUtils.dismissDialog();
    }

    static private void dismissErrorB(View v){
        DialogUtils.dismissDialog();
    }


    /**
     * get callback function on company info update
     * @param resCd response code
     * @param resMsg response message
     * @param companyInfo company information
     */
    private void onCompanyUpdated(int resCd, String resMsg, CompanyInfo companyInfo)
    {
        LoadingDialog.cancelTopDialog();
        // A null result or any empty required field counts as failure; when the device is offline
        // the dialog shows a network message in place of the server's resMsg.
        if(companyInfo == null || TextUtils.isEmpty(companyInfo.getBizNo()) ||
                TextUtils.isEmpty(companyInfo.getUserName()) || TextUtils.isEmpty(companyInfo.getDownloadPw()) ||
                TextUtils.isEmpty(companyInfo.getPhone()) || TextUtils.isEmpty(companyInfo.getSerialNum())){
            DialogUtils.showBlockingDialog(this, !isInternetConnected()? "네트워크 상태가 불안정합니다. 네트워크를 확인 후 다시 시도해주세요.": resMsg, CompanyInfomationActivity::dismissErrorA);
            return;
        }


        // A null return means the save did not produce a company, so the user gets a retry dialog
        // instead of a restart.
        Company company = CompanyDbHelper.saveCompany(realm, ownerName, bizNumber, phoneNo, companyInfo);
        if(company != null)
        {
            DebugLog.error("Company => " + company.getCatId() + "," + company.getCatId() + "," +company.getBizAddr()+ "," +company.getWorkingKey() + ","+ company.getTelNo());
            Logger2.debug("[jdoe] 가맹점 대리점 번호 : " + company.getAgencyTelephoneNumber());
            Toast.makeText(this, "사업자정보 갱신이 완료되었습니다", Toast.LENGTH_SHORT).show();
            // Restarting reruns onCreate and bindViews2, which reads the freshly saved Company.
            restartActivity();
        }
        else
        {
            DialogUtils.showDialogIfNotShowing(this, "사업자정보 갱신 실패.\n다시 시도해 주세요.", "확인", CompanyInfomationActivity::dismissErrorB, false);
        }

    }

    /**
     * open option settings
     */
    private void openOptionSettings(View v)
    {
        Intent intent = new Intent(this, OptionSettingActivity.class);
        // The option screen receives the same company number this screen used to load its Company.
        intent.putExtra("company_no", currentUser.getQuantity());
        startActivity(intent);
    }

    /**
     * open company delete activity
     */
    private void openDeleteCompany(View v)
    {
        Intent intent = new Intent(this, CompanyDeleteActivity.class);
        startActivity(intent);
    }


    /**
     * open register company activity
     */
    private void openRegisterCompany(View v)
    {
        Intent intent = new Intent(this, CompanyRegisterActivity.class);
        startActivity(intent);
    }

    /**
     * restart activity
     */
    private void restartActivity()
    {
        Intent intent = getIntent();
        // The no-animation flag and both overridePendingTransition(0, 0) calls make the
        // finish-and-relaunch look like an in-place refresh; the same intent is reused, so the
        // relaunch keeps the original extras.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * update company info
     */
    public void onClickUpdateCompany(View v)
    {
        // The loading dialog stays up until onCompanyUpdated calls cancelTopDialog, which it does
        // first on both success and failure.
        LoadingDialog.showReplacing(this, getString(R.string.msg_loading));
        MerchantInfoFetcher.getInstance().fetchMerchantInfo(this, ownerName, phoneNo, bizNumber, "02",
                this::onCompanyUpdated);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_information);
        initNavigationbar("사업자 정보", this::openOptionSettings, this::openDeleteCompany, this::openRegisterCompany);
        bindViews2();
    }

    @Override
    public void onResume() {
        super.onResume();
        attachCallbacks(this);
        DebugLog.error("onResume");
        // restart when the selected company has changed
        if(companyChanged == 1) {
            companyChanged = 0;
            DebugLog.error("refresh()");
            finish();
            startActivity(getIntent());
        }
    }



}
