/*
 * Shows a terms-consent screen for a launch whose data URI carries the bizNo, serialNo and downPw
 * query parameters, and downloads merchant information once the first three terms are accepted.
 * onCreate checks the URI and wires the detail and agree buttons only when all three values are
 * present; otherwise a dialog that cannot be cancelled closes the task. The agree click passes the
 * values to MerchantInfoFetcher. Its callback, onDownloadResult, checks the returned CompanyInfo.
 * On success, saveDownloadedData writes it to Realm and preferences, chooses the card reader CAT
 * id and moves on to MainActivity.
 */
package com.dallario.activity;

import welbenia.merchant.MerchantInfoFetcher;

import app.payment.CardReaderManager;
import app.payment.CompanyDbHelper;
import app.payment.CompanyInfo;
import app.payment.LoadingDialog;

import app.receipt.Company;
import app.receipt.Item;

import app.ui.BaseActivity;

import kis.app.DebugLog;
import kis.app.DialogUtils;
import kis.app.PrefsUtils;

import logging.Logger2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import java.util.AbstractCollection;

import kr.co.welbenia.andagent.R;

public class SchemeCatDownActivity extends BaseBluetoothActivity {
    private AppCompatButton firstTermDetailButton;
    private AppCompatButton secondTermDetailButton;
    private AppCompatButton thirdTermDetailButton;
    private AppCompatButton fourthTermDetailButton;

    private AppCompatButton agreeButton;

    private AppCompatCheckBox agreeAllCheckBox;
    private AppCompatCheckBox firstTermCheckBox;
    private AppCompatCheckBox secondTermCheckBox;
    private AppCompatCheckBox thirdTermCheckBox;
    private AppCompatCheckBox fourthTermCheckBox;

    /**
     * Filled from the launch URI in onCreate, so the empty defaults hold only until then;
     * getQueryParameter gives null for an absent key, which is why the checks below use
     * TextUtils.isEmpty.
     */
    private String bizNo = "";
    private String serialNo = "";
    private String downPw = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheme_cat_down);

        initNavigationbar(true, "약관동의 및 단말기다운로드", null);

        agreeButton = findViewById(R.id.btn_agree);

        agreeAllCheckBox = findViewById(R.id.cb_agree_all);

        firstTermCheckBox = findViewById(R.id.cb_term_first);
        secondTermCheckBox = findViewById(R.id.cb_term_second);
        thirdTermCheckBox = findViewById(R.id.cb_term_third);
        fourthTermCheckBox = findViewById(R.id.cb_term_fourth);

        firstTermDetailButton = findViewById(R.id.btn_term_first_detail);
        secondTermDetailButton = findViewById(R.id.btn_term_second_detail);
        thirdTermDetailButton = findViewById(R.id.btn_term_third_detail);
        fourthTermDetailButton = findViewById(R.id.btn_term_fourth_detail);

        agreeAllCheckBox.setOnCheckedChangeListener(checkChangeListener);
        firstTermCheckBox.setOnCheckedChangeListener(checkChangeListener);
        secondTermCheckBox.setOnCheckedChangeListener(checkChangeListener);
        thirdTermCheckBox.setOnCheckedChangeListener(checkChangeListener);
        fourthTermCheckBox.setOnCheckedChangeListener(checkChangeListener);

        // The data URI carries the download password, so it is left out of the log
        Logger2.info("sIntent : %s", new Intent(getIntent()).setData(null).toUri(0));

        Uri intentDate = getIntent().getData();

        // Without a data URI the launch falls through to the error dialog below, so the download
        // cannot be reached.
        if(intentDate != null) {
            bizNo = intentDate.getQueryParameter("bizNo");
            downPw = intentDate.getQueryParameter("downPw");
            serialNo = intentDate.getQueryParameter("serialNo");

            Logger2.info("bizNo : %s", bizNo);
            Logger2.info("downPw : %s", TextUtils.isEmpty(downPw) ? "" : "****");
            Logger2.info("serialNo : %s", serialNo);

            // The values are checked in this order, so only the first missing one is reported.
            // finishAffinity closes this activity and those below it in the task, so the user
            // cannot go back to a half-initialised screen.
            if(TextUtils.isEmpty(bizNo)) {
                new AlertDialog.Builder(this).setMessage("사업자번호가 누락되었습니다.").setCancelable(false).setPositiveButton("종료", (dialog, which) -> {
                    dialog.dismiss();
                    finishAffinity();
                }).show();
            } else if( TextUtils.isEmpty(serialNo)) {
                new AlertDialog.Builder(this).setMessage("단말기일련번호가 누락되었습니다.").setCancelable(false).setPositiveButton("종료", (dialog, which) -> {
                    dialog.dismiss();
                    finishAffinity();
                }).show();
            } else if( TextUtils.isEmpty(downPw)) {
                new AlertDialog.Builder(this).setMessage("관리번호(다운로드비밀번호)가 누락되었습니다.").setCancelable(false).setPositiveButton("종료", (dialog, which) -> {
                    dialog.dismiss();
                    finishAffinity();
                }).show();
            } else {
                ((TextView)findViewById(R.id.tv_biz_no)).setText(bizNo);
                ((TextView)findViewById(R.id.tv_serial_no)).setText(serialNo);
                ((TextView)findViewById(R.id.tv_down_pw)).setText(downPw);

                // The detail and agree listeners are attached only on this branch, so with a
                // missing value those buttons do nothing while the closing dialog is up.
                setClickListeners();
            }
        } else {
            new AlertDialog.Builder(this).setMessage("잘못된 호출입니다.\n단말기 정보를 다운받을 수 없습니다.").setCancelable(false).setPositiveButton("종료", (dialog, which) -> {
                dialog.dismiss();
                finishAffinity();
            }).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        super.attachCallbacks(this);
    }

    private void setClickListeners() {
        firstTermDetailButton.setOnClickListener(this::openFirstTermDetail);
        secondTermDetailButton.setOnClickListener(this::openSecondTermDetail);
        thirdTermDetailButton.setOnClickListener(this::openThirdTermDetail);
        fourthTermDetailButton.setOnClickListener(this::openFourthTermDetail);
        agreeButton.setOnClickListener(this::onAgreeClick);
    }

    /**
     * All five checkboxes share this listener. Only a press on the agree-all box copies its state,
     * and only to the first three terms; the fourth stays as the user set it. The isPressed test
     * matters because updateAgreeState sets agree-all in code, which fires this listener again.
     * Without the test, unchecking term one would clear agree-all, and that change would then
     * clear terms two and three. Every change, including each of the three setChecked calls, ends
     * in updateAgreeState.
     */
    CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(buttonView.getId() == agreeAllCheckBox.getId() && buttonView.isPressed()){
                firstTermCheckBox.setChecked(isChecked);
                secondTermCheckBox.setChecked(isChecked);
                thirdTermCheckBox.setChecked(isChecked);
            }

            updateAgreeState();
        }
    };

    /**
     * The four detail openers differ only in which checkbox label becomes the title extra and in
     * the index extra, 1 to 4, passed to TermsDetailActivity.
     */
    private void openFirstTermDetail(View view) {
        Intent intent = new Intent(this, TermsDetailActivity.class);
        intent.putExtra("title", firstTermCheckBox.getText().toString());
        intent.putExtra("index", 1);
        startActivity(intent);
    }

    private void openSecondTermDetail(View view) {
        Intent intent = new Intent(this, TermsDetailActivity.class);
        intent.putExtra("title", secondTermCheckBox.getText().toString());
        intent.putExtra("index", 2);
        startActivity(intent);
    }

    private void openThirdTermDetail(View view) {
        Intent intent = new Intent(this, TermsDetailActivity.class);
        intent.putExtra("title", thirdTermCheckBox.getText().toString());
        intent.putExtra("index", 3);
        startActivity(intent);
    }

    private void openFourthTermDetail(View view) {
        Intent intent = new Intent(this, TermsDetailActivity.class);
        intent.putExtra("title", fourthTermCheckBox.getText().toString());
        intent.putExtra("index", 4);
        startActivity(intent);
    }

    /**
     * The required terms are tested first to third, so the message names the first unchecked one;
     * the fourth term is never required. With all three checked, the loading dialog appears before
     * the fetch starts, and onDownloadResult cancels it.
     */
    private void onAgreeClick(View view) {
        if(!firstTermCheckBox.isChecked()) {
            String message = String.format("%s에 동의해야 합니다.", firstTermCheckBox.getText().toString());
            DialogUtils.showConfirmDialog(this, message, true);
        } else if(!secondTermCheckBox.isChecked()) {
            String message = String.format("%s에 동의해야 합니다.", secondTermCheckBox.getText().toString());
            DialogUtils.showConfirmDialog(this, message, true);
        } else if(!thirdTermCheckBox.isChecked()) {
            String message = String.format("%s에 동의해야 합니다.", thirdTermCheckBox.getText().toString());
            DialogUtils.showConfirmDialog(this, message, true);
        } else {
            DebugLog.error("ACME 가맹점 정보 다운로드 진행 : " + bizNo);

            LoadingDialog.showReplacing(this, "가맹점 정보 다운로드 진행중...");
            // onDownloadResult is the result callback; it receives a result code, a message and a
            // CompanyInfo that it tests for null.
            MerchantInfoFetcher.getInstance().fetchMerchantInfo(this, bizNo, serialNo, downPw, "02", this::onDownloadResult);
        }
    }

    /**
     * The download counts as successful only when a CompanyInfo came back with a non-empty
     * download password, business number, user name and address; resultCode is not consulted. On
     * failure without an internet connection, a network message replaces the server's. The reason
     * shows in a long toast and the activity finishes, so a retry means launching it again.
     */
    private void onDownloadResult(int resultCode, String resultMessage, CompanyInfo schemeCompany) {
        LoadingDialog.cancelTopDialog();
        boolean successful = true;

        if(schemeCompany == null) {
            successful = false;
        } else if( TextUtils.isEmpty(schemeCompany.getDownloadPw()) ) {
            successful = false;
        } else if( TextUtils.isEmpty(schemeCompany.getBizNo()) ) {
            successful = false;
        } else if( TextUtils.isEmpty(schemeCompany.getBizNo()) ) {
            successful = false;
        } else if( TextUtils.isEmpty(schemeCompany.getUserName()) ) {
            successful = false;
        } else if( TextUtils.isEmpty(schemeCompany.getAddress()) ) {
            successful = false;
        }

        if(successful) {
            saveDownloadedData(schemeCompany);
        } else {
            if(!isInternetConnected()) {
                resultMessage = "네트워크 상태가 불안정합니다. 네트워크를 확인 후 다시 시도해주세요.";
            }
            Toast.makeText(this, "가맹점 정보 다운 실패\n" + resultMessage, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void saveDownloadedData(CompanyInfo downloadedCompanyInfo) {
        Company company;

        CompanyDbHelper.fixRealmData(realm);

        // Queried before saveCompany, so the empty test below reflects Item rows that existed
        // before this download.
        AbstractCollection results1 = realm.where(Item.class).findAll();

        company = CompanyDbHelper.saveCompany(realm, bizNo, downPw, serialNo, downloadedCompanyInfo);

        // With no Item yet, one is created in its own transaction with sequenceNo 1, its quantity
        // holding the new company number; otherwise updateExistingEntry rewrites an existing one.
        if(results1.isEmpty()) {
            realm.beginTransaction();

            Item item = new Item();
            item.setSequenceNo(1);
            item.setQuantity(company.getCompanyNo());

            realm.copyToRealmOrUpdate(item);
            realm.commitTransaction();
        } else {
            updateExistingEntry(company);
        }

        // user_no is written as 1 only after updateExistingEntry has read the stored value, so
        // that lookup used the previous number (default 1), not this one.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("user_no", 1);
        editor.putBoolean("initial", true);
        editor.putBoolean("auto_login", true);
        editor.apply();

        // A stored DEFAULT_READER_TID takes precedence over the downloaded company's CAT id. This
        // choice runs after the one in updateExistingEntry, so it sets the final value.
        if(!TextUtils.isEmpty(PrefsUtils.getString2(this, "DEFAULT_READER_TID", ""))) {
            CardReaderManager.setCatId(PrefsUtils.getString2(this, "DEFAULT_READER_TID", ""));
        } else {
            CardReaderManager.setCatId(company.getCatId());
        }

        PrefsUtils.putBoolean2(getApplicationContext(), "isSchemeCatDown", true);

        // The dialog cannot be cancelled, so the only way on is its confirm button, which opens
        // MainActivity with isScheme set and finishes this screen.
        new AlertDialog.Builder(this).setMessage("단말기 정보 다운로드 성공").setCancelable(false).setPositiveButton("확인", this::goToSchemeHome).show();
    }

    private void goToSchemeHome(DialogInterface dialog, int which) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("isScheme", true);
        startActivity(intent);
        finish();
    }

    /**
     * Finds the Item whose sequenceNo equals the stored user_no (default 1). The new company
     * number goes into its quantity and, as a string, into DEFAULT_COMPANY_NO. If no Item matches,
     * the transaction opens and commits with nothing changed.
     */
    private void updateExistingEntry(Company company) {
        realm.beginTransaction();

        Item i2 = (Item) realm.where(Item.class).equalTo("sequenceNo", prefs.getInt("user_no", 1)).findFirst();
        if(i2 != null) {
            i2.setQuantity(company.getCompanyNo());
            setPref("DEFAULT_COMPANY_NO", "" + i2.getQuantity());
        }

        realm.commitTransaction();

        if(PrefsUtils.getString2(getApplicationContext(), "DEFAULT_READER_TID", "").length() > 1) {
            CardReaderManager.setCatId(PrefsUtils.getString2(getApplicationContext(), "DEFAULT_READER_TID", ""));
        } else {
            CardReaderManager.setCatId(company.getCatId());
        }

        CompanyInfomationActivity.companyChanged = 1;
    }

    /**
     * Agree-all and the agree button's look follow only the first three terms. Setting agree-all
     * here fires checkChangeListener, which just calls this method again; the second pass sets the
     * same value, so the recursion stops. The button is only restyled, never disabled, so
     * onAgreeClick still runs and names the missing term.
     */
    private void updateAgreeState() {
        if(firstTermCheckBox.isChecked() && secondTermCheckBox.isChecked() && thirdTermCheckBox.isChecked()) {
            DebugLog.error("All selected");
            agreeAllCheckBox.setChecked(true);
            agreeButton.setBackgroundResource(R.drawable.button_active);
            agreeButton.setTextColor( ContextCompat.getColor(this, R.color.text_active));
        } else {
            DebugLog.error("Not All selected");
            agreeAllCheckBox.setChecked(false);
            agreeButton.setBackgroundResource(R.drawable.button_inactive);
            agreeButton.setTextColor( ContextCompat.getColor(this, R.color.text_inactive));
        }
    }
}
