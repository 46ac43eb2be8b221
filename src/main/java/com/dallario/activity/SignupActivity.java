/*
 * Registration form that takes a business number, a manager number and a terminal serial. It
 * checks their lengths, then asks MerchantInfoFetcher for the merchant's details behind a loading
 * dialog. When the asynchronous result arrives in onSignupResult, an incomplete answer ends in a
 * toast. A complete one is saved as a Company through CompanyDbHelper, and its number is copied
 * into the first Item record. Default-company and login flags are then written to preferences, and
 * the app restarts on MainActivity with the task cleared. It relies on the inherited realm, prefs
 * and setPref.
 */
package com.dallario.activity;

import welbenia.merchant.MerchantInfoFetcher;

import app.payment.CompanyDbHelper;
import app.payment.CompanyInfo;
import app.payment.LoadingDialog;
import app.receipt.Company;
import app.receipt.Item;

import listener.ActivityClickListener;

import kis.app.DebugLog;
import kis.app.DialogUtils;

import kr.co.welbenia.andagent.R;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import io.realm.RealmResults;

import java.util.ArrayList;

public class SignupActivity extends BaseBluetoothActivity
{
    /**
     * Filled from the inputs on each submit, before validation.
     */
    private String bizNo;
    private String terminalNo;
    private String managerNo;

    private RelativeLayout nextButtonLayout;
    private Button submitButton;

    private EditText bizNoInput;
    private EditText terminalNoInput;
    private EditText managerNoInput;

    private LinearLayout bizNoLayout;
    private LinearLayout managerNoLayout;
    private LinearLayout terminalNoLayout;

    private SharedPreferences.Editor editor;

    /**
     * Parallel lists: entry i of inputList is paired with entry i of editLayoutList for the focus
     * highlight, so both must be filled in the same order.
     */
    private ArrayList inputList;
    private ArrayList editLayoutList;

    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dallario_activity_signup);
        
        initNavigationbar(true, "가맹점 등록 확인", null);
        
        initViews();
        
    }

    
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    
    private void initViews()
    {
        inputList = new ArrayList();
        editLayoutList = new ArrayList();
        
        bizNoInput = (EditText)findViewById(R.id.biz_no_input);
        managerNoInput = (EditText)findViewById(R.id.manager_no_input);
        terminalNoInput = (EditText)findViewById(R.id.terminal_no_input);
        
        inputList.add(bizNoInput);
        inputList.add(managerNoInput);
        inputList.add(terminalNoInput);

        
        bizNoLayout = (LinearLayout)findViewById(R.id.biz_no_layout);
        managerNoLayout = (LinearLayout)findViewById(R.id.manager_no_layout);
        terminalNoLayout = (LinearLayout)findViewById(R.id.terminal_no_layout);

        editLayoutList.add(bizNoLayout);
        editLayoutList.add(managerNoLayout);
        editLayoutList.add(terminalNoLayout);
        
        submitButton = (Button)findViewById(R.id.submit_button);
        nextButtonLayout = (RelativeLayout)findViewById(R.id.next_button_layout);

        nextButtonLayout.setOnClickListener(new ActivityClickListener(this));
        
        submitButton.setOnClickListener((View v) -> onSubmitClick(v) );

        for (int i = 0; i < inputList.size(); ++i) {
            EditText editItem = (EditText)inputList.get(i);
            LinearLayout layoutItem = (LinearLayout)editLayoutList.get(i);

            // layoutItem is a fresh local on each pass, so each input's listener highlights its
            // own layout.
            editItem.setOnFocusChangeListener((View v, boolean f) -> updateFocusState(layoutItem, v, f));
        }
    }

    
    /**
     * The layout's selected state mirrors the input's focus, on when focused and off when not.
     */
    private static void updateFocusState(LinearLayout layout, View v, boolean f)
    {
        if (f) {
            layout.setSelected(true);
        }
        else {
            layout.setSelected(false);
        }
    }

    
    private static void dismissBizNoDialog(View v)
    {
        DialogUtils.dismissDialog();
    }

    
    private static void dismissManagerNoDialog(View v)
    {
        DialogUtils.dismissDialog();
    }

    
    private static void dismissTerminalNoDialog(View v)
    {
        DialogUtils.dismissDialog();
    }    

    
    private void onSubmitClick(View v)
    {
        bizNo = bizNoInput.getText().toString();
        terminalNo = terminalNoInput.getText().toString();
        managerNo = managerNoInput.getText().toString();

        DebugLog.debug("get Store Info");
        
        // Only the length is checked here, and the checks run in order business, manager,
        // terminal, so only the first failure is shown.
        if (bizNo.length() != 10) {
            DialogUtils.showBlockingDialog(this, "사업자 번호 10자리를 입력하세요",
                                           (View btn) -> dismissBizNoDialog(btn));
            return;
        }

        if (managerNo.length() != 4) {
            DialogUtils.showBlockingDialog(this, "관리번호 4자리를 입력하세요",
                                           (View btn) -> dismissManagerNoDialog(btn));
            return;
        }

        // Any non-empty serial is accepted.
        if (terminalNo.length() == 0) {
            DialogUtils.showBlockingDialog(this, "단말기 일련번호를 입력하세요",
                                           (View btn) -> dismissTerminalNoDialog(btn));
            return;
        }

        // onSignupResult cancels this dialog as its first step.
        LoadingDialog.showReplacing(this, getString(R.string.loading_message));
        
        // The fixed "02" argument is passed through unchanged. The lambda routes the asynchronous
        // reply to onSignupResult.
        MerchantInfoFetcher.getInstance().fetchMerchantInfo(this, bizNo, terminalNo, managerNo, "02"
                                                            ,(int resultCode, String message, CompanyInfo company) -> onSignupResult(resultCode, message, company) );
    }


    private void onSignupResult(int resultCode, String message, CompanyInfo companyInfo)
    {
        LoadingDialog.cancelTopDialog();
        
        // A null result or any of these five fields empty counts as failure, and nothing is saved.
        if (companyInfo == null ||
            TextUtils.isEmpty(companyInfo.getBizNo()) ||
            TextUtils.isEmpty(companyInfo.getDownloadPw()) ||
            TextUtils.isEmpty(companyInfo.getPhone()) ||
            TextUtils.isEmpty(companyInfo.getUserName()) ||
            TextUtils.isEmpty(companyInfo.getSerialNum()) ) {

            // When the device is offline the fixed network message replaces the one from the
            // fetch, otherwise the fetch's message is shown.
            String resultMsg = !isInternetConnected() ? "네트워크 상태가 불안정합니다. 네트워크를 확인 후 다시 시도해주세요." : message;
            Toast.makeText(this, resultMsg, Toast.LENGTH_SHORT).show();
            return;
        }

        // The Item query runs before the company is saved, and decides below whether to create or
        // update.
        RealmResults<Item> itemList = realm.where(Item.class).findAll();

        realm.where(Company.class).findAll();

        CompanyDbHelper.fixRealmData(realm);

        // The inputs are read again at callback time, so edits made during the fetch are what gets
        // saved.
        String inputBizNo = bizNoInput.getText().toString();
        String inputTerminalNo = terminalNoInput.getText().toString();
        String inputManagerNo = managerNoInput.getText().toString();
        
        Company company = CompanyDbHelper.saveCompany(realm, inputBizNo, inputManagerNo, inputTerminalNo, companyInfo);
        Item item;

        // With no stored item, one is created with sequence number 1. Otherwise only the first
        // item's quantity is replaced. Either way it holds the new company number.
        if (itemList.size() < 1) {
            // 저장된 item이 없으면 새로 만든다
            item = new Item();
            item.setSequenceNo(1);
            item.setQuantity(company.getCompanyNo());
            
            // Realm writes must sit inside a transaction, which is why both branches wrap their
            // change.
            realm.beginTransaction();
            realm.copyToRealm(item);
            realm.commitTransaction();
        }
        else {
            // 저장된 첫 item을 갱신한다
            item = (Item)itemList.get(0);
                
            realm.beginTransaction();
            item.setQuantity(company.getCompanyNo());
            realm.commitTransaction();
        }

        // Stored as a string, so a company number of 3 is saved as "3".
        setPref("DEFAULT_COMPANY_NO", company.getCompanyNo() + "");

        editor = prefs.edit();
        editor.putBoolean("initial", true);
        editor.putBoolean("auto_login", true);
        // For a newly created item this stores 1.
        editor.putInt("user_no", item.getSequenceNo());
        editor.apply();

        Intent intent = new Intent(this, MainActivity.class);
        
        // Clearing the task stops Back from returning to this form or the terms screen after
        // signup.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
