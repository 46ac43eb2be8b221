/*
 * Validates an app-to-app request to download merchant data, fetches that data, stores it and
 * hands a result back to the calling app. startShopInfoDownload reads bizNo, serialNo,
 * downPasswordNo and localNo from the launching intent and rejects the request if any of the first
 * three is empty. Otherwise it shows a loading dialog and passes the values to
 * MerchantInfoFetcher, whose callback goes to onShopInfoDownloaded. A complete CompanyInfo is
 * saved through saveShopInfo into Realm and preferences and answered with RESULT_OK. Any other
 * outcome goes through returnResult as RESULT_FIRST_USER, and the activity finishes on every path.
 */
package com.dallario.activity.apptoapp.transparent;

import welbenia.merchant.MerchantInfoFetcher;

import app.payment.CardReaderManager;
import app.payment.CompanyInfo;
import app.payment.CompanyDbHelper;
import app.payment.LoadingDialog;

import app.receipt.Company;
import app.receipt.Item;

import kis.app.FileLogger;
import kis.app.PrefsUtils;

import kr.co.welbenia.andagent.inapp.AppErrorCode;
import reply.ReplyConstants;

import com.dallario.activity.BaseBluetoothActivity;

import kr.co.welbenia.andagent.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import io.realm.RealmResults;

public class TransparentShopInfoDownActivity extends BaseBluetoothActivity {
    /**
     * Set to true as soon as the fetch callback runs, whether the download succeeded or failed.
     */
    private boolean shopInfoDownloaded; // 다운로드 응답 수신 여부

    /**
     * The extras are read with defaults, so a missing key counts as empty, and localNo falls back
     * to "02" when absent.
     */
    private void startShopInfoDownload() {
        Bundle args = getIntent().getExtras();
        String bizNo = args.getString("bizNo", "");
        String serialNo = args.getString("serialNo", "");
        String downPasswordNo = args.getString("downPasswordNo", "");
        String localNo = args.getString("localNo", "02");

        // The checks run in a fixed order, so a request missing both bizNo and serialNo reports
        // only EMPTY_BIZ_NO. Each failure also writes its code and message into the static
        // ReplyConstants fields, then returns RESULT_FIRST_USER and finishes before any network
        // work starts.
        if (TextUtils.isEmpty(bizNo)) {
            AppErrorCode errorCode = AppErrorCode.EMPTY_BIZ_NO;
            ReplyConstants.code = errorCode.getCode();
            ReplyConstants.message = errorCode.getMessage();

            Toast.makeText(this, ReplyConstants.message, Toast.LENGTH_SHORT).show();
            returnResult(getIntent(), errorCode.getCode(), errorCode.getMessage());
            finish();
            return;
        }

        if (TextUtils.isEmpty(serialNo)) {
            AppErrorCode errorCode = AppErrorCode.EMPTY_SERIAL_NO;
            ReplyConstants.code = errorCode.getCode();
            ReplyConstants.message = errorCode.getMessage();

            Toast.makeText(this, ReplyConstants.message, Toast.LENGTH_SHORT).show();
            returnResult(getIntent(), errorCode.getCode(), errorCode.getMessage());
            finish();
            return;
        }

        if (TextUtils.isEmpty(downPasswordNo)) {
            AppErrorCode errorCode = AppErrorCode.EMPTY_DOWNLOAD_PWD;
            ReplyConstants.code = errorCode.getCode();
            ReplyConstants.message = errorCode.getMessage();

            Toast.makeText(this, ReplyConstants.message, Toast.LENGTH_SHORT).show();
            returnResult(getIntent(), errorCode.getCode(), errorCode.getMessage());
            finish();
            return;
        }

        // The dialog stays up until onShopInfoDownloaded cancels it. The lambda captures the
        // validated values so the callback can pass them on to saveShopInfo.
        LoadingDialog.showReplacing(TransparentShopInfoDownActivity.this, "\uac00\ub9f9\uc810 \uc815\ubcf4 \ub2e4\uc6b4\ub85c\ub4dc \uc911...");
        MerchantInfoFetcher.getInstance()
                .fetchMerchantInfo(
                        this,
                        bizNo, serialNo, downPasswordNo, localNo,
                        (resultCode, errorMessage, info) -> {
                            onShopInfoDownloaded(bizNo, downPasswordNo, serialNo, resultCode, errorMessage, info);
                        }
                );
    }

    /**
     * Success is decided only from info: it must be non-null and have non-empty bizNo, downloadPw,
     * phone, userName and serialNum. resultCode plays no part in the check.
     */
    private void onShopInfoDownloaded(String bizNo, String downPasswordNo, String serialNo, int resultCode, String errorMessage, CompanyInfo info) {
        LoadingDialog.cancelTopDialog();

        shopInfoDownloaded = true;

        Intent originalIntent = getIntent();
        // 이게 정상 응답임
        if (info != null && !TextUtils.isEmpty(info.getBizNo()) && !TextUtils.isEmpty(info.getDownloadPw()) &&
                !TextUtils.isEmpty(info.getPhone()) && !TextUtils.isEmpty(info.getUserName()) &&
                !TextUtils.isEmpty(info.getSerialNum())) {
            // The data is stored before the success response is built and the result is set.
            saveShopInfo(this, info, null, bizNo, downPasswordNo, serialNo);

            Bundle response = new Bundle();
            // "0000" is the reply code for success, while failures carry codes taken from
            // AppErrorCode.
            response.putString("outReplyCode", "0000");
            response.putString("outDisplayMsg", "\uc815\uc0c1");
            response.putString("catId", info.getBizNo());
            response.putString("chipName", info.getSerialNum());
            response.putString("merchantName", info.getDownloadPw());
            response.putString("merchantAddress", info.getPhone());
            response.putString("TelephoneNo", info.getAddress());
            response.putString("AgencyTelephoneNumber", info.getRemark());

            originalIntent.putExtra("response", response);

            setResult(Activity.RESULT_OK, originalIntent);
        } else {
            // When the network is down, the fetcher's message is replaced by a fixed one. That
            // message only reaches the log and the toast: the caller always receives
            // FAIL_DOWNLOAD_SHOP_INFO's own message.
            if (!isInternetConnected()) {
                errorMessage = "\ub124\ud2b8\uc6cc\ud06c \uc0c1\ud0dc\uac00 \ubd88\uc548\uc815\ud569\ub2c8\ub2e4. \ub124\ud2b8\uc6cc\ud06c\ub97c \ud655\uc778 \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.";
            }
            FileLogger.log("", errorMessage);
            Toast.makeText(this, "\uac00\ub9f9\uc810 \uc815\ubcf4 \ub2e4\uc6b4 \uc2e4\ud328\n" + errorMessage, Toast.LENGTH_LONG).show();

            AppErrorCode errorCode = AppErrorCode.FAIL_DOWNLOAD_SHOP_INFO;
            returnResult(originalIntent, errorCode.getCode(), errorCode.getMessage());
        }

        // The result was set in either branch above, so finishing here delivers it to the caller.
        finish();
    }

    /**
     * RESULT_FIRST_USER marks failure. The caller's intent is reused, so its original extras
     * travel back together with the "response" bundle.
     */
    private void returnResult(Intent originalIntent, String replyCode, String displayMsg) {
        Bundle response = new Bundle();
        response.putString("outReplyCode", replyCode);
        response.putString("outDisplayMsg", displayMsg);

        originalIntent.putExtra("response", response);

        setResult(Activity.RESULT_FIRST_USER, originalIntent);
    }

    /**
     * Runs fixRealmData first, then saveCompany, which returns the stored Company. Its companyNo
     * is kept in the quantity of the Item with sequenceNo 1, which records the current company.
     * Then user_no is set to 1 and the reader's cat id is chosen. realm and prefs are fields
     * inherited from the base activity.
     */
    private void saveShopInfo(Context context, CompanyInfo shopInfo, Company company, String bizNum, String shopPwNum, String serialNum) {
        CompanyDbHelper.fixRealmData(realm);

        RealmResults<Item> results = realm.where(Item.class).findAll();

        Company company1 = CompanyDbHelper.saveCompany(realm, bizNum, shopPwNum, serialNum, shopInfo);
        // With no Item rows, one is created with sequenceNo 1. Otherwise the first row is updated
        // in place. Both branches wrap the write in a transaction.
        if (results.size() == 0) {
            realm.beginTransaction();

            Item item = new Item();
            item.setSequenceNo(1);
            item.setQuantity(company1.getCompanyNo());
            realm.copyToRealmOrUpdate(item);

            realm.commitTransaction();
        } else {
            realm.beginTransaction();

            // 기존 항목을 새 가맹점 정보로 갱신
            Item item = results.get(0);
            if (item != null) {
                item.setQuantity(company1.getCompanyNo());
                realm.copyToRealmOrUpdate(item);
            }

            realm.commitTransaction();
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("user_no", 1);
        editor.apply();

        // A non-empty DEFAULT_READER_TID preference takes priority: if it holds "T100", the cat id
        // becomes "T100". Only when it is empty is the company's own catId used.
        if (!"".equals(PrefsUtils.getString2(context, "DEFAULT_READER_TID", ""))) {
            CardReaderManager.setCatId(PrefsUtils.getString2(context, "DEFAULT_READER_TID", ""));
        } else {
            CardReaderManager.setCatId(company1.getCatId());
        }
    }

    /********** 이벤트 핸들러 **********/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The orientation is requested before the layout is set, so the empty screen is created in
        // landscape.
        if ("landscape".equals(getIntent().getStringExtra("screenOrientation"))) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        setContentView(R.layout.apptoapp_empty_layout);
        // Callbacks are attached before the download starts.
        attachCallbacks(this);
        startShopInfoDownload();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FileLogger.log("", "=========\uac00\ub9f9\uc810 \uc815\ubcf4 \ub2e4\uc6b4\ub85c\ub4dc \ud654\uba74 \uc885\ub8cc=========");
    }
}
