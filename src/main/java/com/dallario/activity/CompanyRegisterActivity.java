/*
 * Registers a new company from a business number, a management number and a terminal serial number
 * typed by the user. onRegisterClick checks the input lengths and rejects a combination already
 * stored. It then asks MerchantInfoFetcher for the merchant details, while the registering flag
 * turns repeated taps into a wait message. onRegisterResult clears the flag and, on a complete
 * answer, saves the company through CompanyDbHelper. saveCompany then makes it the active company
 * by updating the user Item, the default preference, the connector store and the CAT ID, and sets
 * CompanyInfomationActivity's reload flag before the screen closes.
 */
package com.dallario.activity;

import welbenia.merchant.MerchantInfoFetcher;

import app.payment.CardReaderManager;
import app.payment.CompanyDbHelper;
import app.payment.CompanyInfo;
import app.payment.LoadingDialog;

import app.receipt.Company;
import app.receipt.Item;

import kis.app.DebugLog;
import kis.app.DialogUtils;
import kis.app.FormatUtil;
import kis.app.PrefsUtils;

import listener.ActivityClickListener;

import logging.Logger2;

import kr.co.welbenia.andagent.R;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import kr.co.welbenia.andagent.app.Util.LockButton;

import java.util.concurrent.atomic.AtomicBoolean;

public class CompanyRegisterActivity extends BaseBluetoothActivity {
    private EditText bizNoInput;
    private EditText managerNoInput;
    private EditText posNoInput;
    private LockButton registerButton;
    private LinearLayout bizNoContainer;
    private LinearLayout managerNoContainer;
    private LinearLayout posNoContainer;
    private RelativeLayout registerLayout;
    private String bizNo;
    private String managerNo;
    private String posNo;
    /**
     * Set to true only in onRegisterClick when a fetch starts, and back to false only in
     * onRegisterResult.
     */
    private AtomicBoolean registering = new AtomicBoolean(false);


    /**
     * bind views
     */
    private void bindViews3()
    {
        bizNoContainer = findViewById(R.id.layout_biz_no);
        managerNoContainer = findViewById(R.id.layout_manager_no);
        posNoContainer = findViewById(R.id.layout_pos_no);

        bizNoInput = findViewById(R.id.edit_biz_no);
        managerNoInput = findViewById(R.id.edit_manager_no);
        posNoInput = findViewById(R.id.edit_pos_no);
        registerButton = findViewById(R.id.btn_register);
        registerLayout = findViewById(R.id.layout_register);
        registerLayout.setOnClickListener(new ActivityClickListener(this));
        // Each input's focus drives its container's selected state, so a container shows as
        // selected while its field has focus.
        bizNoInput.setOnFocusChangeListener(this::setBizNoFocus);
        posNoInput.setOnFocusChangeListener(this::setPosNoFocus);
        managerNoInput.setOnFocusChangeListener(this::setManagerNoFocus);
        registerButton.setOnClickListener(this::onRegisterClick);
    }

    /**
     * dismiss pos number error
     */
    static private void dismissPosNoError(View v){
        DialogUtils.dismissDialog();
    }

    /**
     * dismiss error
     */
    static private void dismissRegisteredError(View v){
        DialogUtils.dismissDialog();
    }

    static private void dismissRegisterError(View v){
        DialogUtils.dismissDialog();
    }

    /**
     * on register result
     *
     * @param resCd response code
     * @param resMsg response message
     * @param companyInfo company information
     */
    private void onRegisterResult(int resCd, String resMsg, CompanyInfo companyInfo)
    {
        LoadingDialog.cancelTopDialog();
        // The flag is cleared before the result is checked, so a failed answer allows the user to
        // tap register again.
        registering.set(false);
        // A null result or any empty required field counts as failure; when offline the dialog
        // shows a network message instead of resMsg.
        if(companyInfo == null || TextUtils.isEmpty(companyInfo.getBizNo()) ||
                TextUtils.isEmpty(companyInfo.getDownloadPw()) || TextUtils.isEmpty(companyInfo.getPhone()) ||
                TextUtils.isEmpty(companyInfo.getUserName()) || TextUtils.isEmpty(companyInfo.getSerialNum())){
            DialogUtils.showBlockingDialog(this, !isInternetConnected()? "네트워크 상태가 불안정합니다. 네트워크를 확인 후 다시 시도해주세요.": resMsg, CompanyRegisterActivity::dismissRegisterError);
        }
        else
        {
            // Saves using the three values captured when register was tapped, not the current
            // contents of the fields.
            Company company = CompanyDbHelper.saveCompany(realm, bizNo, managerNo, posNo, companyInfo);
            DebugLog.error("Company => " + company.getCatId() + "," + company.getCatId() + "," +company.getBizAddr()+ "," +company.getWorkingKey() + ","+ company.getTelNo());
            saveCompany(company);
            Toast.makeText(this, "사업자 등록 및 변경이 완료되었습니다", Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * register company
     * @param company company
     */
    private void saveCompany(Company company)
    {
        // The user Item is managed, so its quantity is set inside a write transaction; note that
        // the user lookup here defaults to 1 when "user_no" is unset.
        realm.beginTransaction();
        Item currentUser = realm.where(Item.class).equalTo("sequenceNo", prefs.getInt("user_no", 1)).findFirst();
        currentUser.setQuantity(company.getCompanyNo());
        realm.commitTransaction();
        setPref("DEFAULT_COMPANY_NO", currentUser.getQuantity() + "");
        CompanyInfo companyInfo = new CompanyInfo();

        // Builds the connector's store from the saved Company with the same getter-to-setter
        // pairing used in CompanyListActivity when a company is selected.
        companyInfo.setBizNo(company.getCatId());
        companyInfo.setSerialNum(company.getChipName());
        companyInfo.setPhone(company.getBizAddr());
        companyInfo.setDownloadPw(company.getBizName());
        companyInfo.setUserName(company.getBizNo());
        companyInfo.setAddress(company.getTelNo());
        companyInfo.setEmail(company.getWorkingKey());
        connector.setStore(companyInfo);

        // A DEFAULT_READER_TID preference longer than one character overrides the company's CAT
        // ID; an empty or one-character value falls back to company.getCatId().
        if(PrefsUtils.getString2(getApplicationContext(), "DEFAULT_READER_TID", "").length() > 1)
        {
            Logger2.debug("USING PREFERENCE CATID : " + PrefsUtils.getString2(getApplicationContext(), "DEFAULT_READER_TID", ""));
            CardReaderManager.setCatId(PrefsUtils.getString2(getApplicationContext(), "DEFAULT_READER_TID", ""));
        }
        else
        {
            CardReaderManager.setCatId(company.getCatId());
        }

        //makes CompanyInfomationActivity restart on resume
        CompanyInfomationActivity.companyChanged = 1;
    }

    /**
     * set focus on bizNoInput
     */
    private void setBizNoFocus(View v, boolean isChecked)
    {
        if(isChecked)
        {
            bizNoContainer.setSelected(true);
        }
        else
        {
            bizNoContainer.setSelected(false);
        }
    }

    /**
     * set focus on posNoInput
     */
    private void setPosNoFocus(View v, boolean isChecked)
    {
        if(isChecked)
        {
            posNoContainer.setSelected(true);
        }
        else
        {
            posNoContainer.setSelected(false);
        }
    }

    /**
     * register company after fetching information of company
     */
    private void onRegisterClick(View v)
    {
        // While a fetch is pending, a tap only shows the wait dialog and never sends a second
        // request.
        if(registering.get()){
            DialogUtils.showBlockingDialog(this, "가입이 진행중입니다\n잠시만 기다려주세요", CompanyRegisterActivity::dismissProgressError);
            return;
        }

        // Stored in fields because onRegisterResult needs the same values after the asynchronous
        // fetch.
        bizNo = bizNoInput.getText().toString();
        managerNo = managerNoInput.getText().toString();
        posNo = posNoInput.getText().toString();

        // Checks run in order and stop at the first failure; only lengths are tested, so a
        // nine-character business number fails here, while ten characters of any kind pass.
        if(bizNo.length() != 10){
            DialogUtils.showBlockingDialog(this, "사업자 번호 10자리를 입력하세요", CompanyRegisterActivity::dismissBizNoError);
            return;
        }else if(managerNo.length() != 4){
            DialogUtils.showBlockingDialog(this, "관리번호 4자리를 입력하세요", CompanyRegisterActivity::dismissManagerNoError);
            return;
        }else if(posNo.length() == 0){
            DialogUtils.showBlockingDialog(this, "단말기 일련번호를 입력하세요", CompanyRegisterActivity::dismissPosNoError);
            return;
        }

        // An existing company with the same three values is refused before any network call.
        if(CompanyDbHelper.findCompany(realm, bizNo, managerNo, posNo) != null){
            DialogUtils.showDialogIfNotShowing(this, "이미 등록된 가맹점 입니다..", "확인", CompanyRegisterActivity::dismissRegisteredError, false);
        }else{
            registering.set(true);
            connector.setStore(FormatUtil.loadStore(getApplicationContext(), realm));
            LoadingDialog.showReplacing(this, getString(R.string.msg_loading));
            // The fetcher takes the values in the order business number, serial number, management
            // number; the answer comes back through onRegisterResult.
            MerchantInfoFetcher.getInstance().fetchMerchantInfo(this, bizNo, posNo, managerNo, "02", this::onRegisterResult);
        }

    }

    /**
     * set focus on managerNoInput
     */
    private void setManagerNoFocus(View v, boolean hasFocus)
    {
        if(hasFocus)
        {
            managerNoContainer.setSelected(true);
        }
        else
        {
            managerNoContainer.setSelected(false);
        }
    }


    /**
     * dismiss progress error
     */
    static private void dismissProgressError(View v){
        DialogUtils.dismissDialog();
    }


    /**
     * dismiss biz no error
     */
    static private void dismissBizNoError(View v){
        DialogUtils.dismissDialog();
    }


    /**
     * dismiss manager no error
     */
    static private void dismissManagerNoError(View v){
        DialogUtils.dismissDialog();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_register);
        initNavigationbar(true, "사업자 등록하기", null);
        bindViews3();
    }


    @Override
    protected void onResume() {
        super.onResume();
        attachCallbacks(this);
    }



}
