/*
 * Downloads merchant details from a VAN host and turns them into a CompanyInfo for the caller.
 * fetchMerchantInfo takes a one-permit semaphore on an IO thread, builds a fresh request in
 * connectAndRequestInfo and sends it. The main-thread handler then parses the response, copies the
 * spec outputs into CompanyInfo and releases the permit. The terminal, spec, buffer and resultCode
 * fields are shared between these steps, so the semaphore keeps one download running at a time.
 */
package welbenia.merchant;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.Semaphore;

import app.payment.CompanyInfo;
import app.payment.SimplePayRequests;

import kr.co.welbenia.lib.WelbeniaSpec;
import kr.co.welbenia.lib.VanClient;

import logging.Logger2;

/**
 * Downloads merchant information
 */
@SuppressWarnings({"SpellCheckingInspection", "UnusedReturnValue", "ResultOfMethodCallIgnored"})
public class MerchantInfoFetcher {

    private static final MerchantInfoFetcher INSTANCE = new MerchantInfoFetcher();
    private Disposable subscription;
    private VanClient terminal;
    private WelbeniaSpec spec;
    private byte[] buffer;
    private int resultCode = 0;
    // One permit: a second fetch blocks its IO thread in acquire until the handler of the first
    // fetch releases the permit.
    private final Semaphore lock = new Semaphore(1);

    private MerchantInfoFetcher() {
    }

    public static MerchantInfoFetcher getInstance() {
        return INSTANCE;
    }

    public interface MerchantInfoCallback {
        void onMerchantInfo(int resultCode, String errorMessage, CompanyInfo companyInfo);
    }

    // Returns a negative code when building the request fails, otherwise the code from execute; it
    // replaces terminal, spec and buffer on every call, and the result handler reads them
    // afterward.
    private Integer connectAndRequestInfo(Context context, String businessNo, String localNo, String serialNo, String pwd) {
        terminal = new VanClient(context);
        spec = new WelbeniaSpec(context);
        buffer = new byte[4096];
        spec.inSpecType = 2;
        spec.inIC_DeviceId = "";
        spec.inBusinessNo = businessNo;
        spec.inLocalNo = localNo;
        spec.inSerialNo = serialNo;
        spec.inPwd = pwd;

        resultCode = spec.MakeReqSpec(buffer);
        if (resultCode < 0) {
            Logger2.log("ReturnCodeMsg %s", VanClient.getResultMessage(resultCode));
        } else {
            // a non-negative result is the request length to send
            terminal.reset();
            terminal.commandCode = 2;
            terminal.protocol = 1;
            terminal.host = "203.0.113.10";
            terminal.port = 60100;
            terminal.requestData = buffer;
            terminal.requestLength = resultCode;
            terminal.merchantKey = "000000";
            // execute blocks this IO thread, and its code replaces the request length in
            // resultCode; that code is what the main-thread handler receives.
            resultCode = terminal.execute();
        }
        return resultCode;
    }

    // Runs on the main thread and reads the spec and terminal that connectAndRequestInfo filled;
    // each branch calls the callback once, then the subscription is disposed.
    private void handleInfoResult(MerchantInfoCallback callback, Integer resultCode) {
        Logger2.log("1 result : %s", resultCode);
        logTerminalState();

        if (resultCode == 0) {
            resultCode = spec.GetResSpec(terminal.responseData, terminal.responseLength);
            Logger2.log("2 result : %s", resultCode);
            logTerminalState();
            // A response that parses to 0 but has an empty outCatID is still reported with code 0,
            // a fixed message and a null CompanyInfo, so callers must check the CompanyInfo for
            // null and not only the code.
            if (resultCode == 0) {
                if (TextUtils.isEmpty(spec.outCatID)) {
                    callback.onMerchantInfo(resultCode,"가맹점 정보를 다운받을 수 없습니다\n" +
                            "가맹점 정보를 확인하세요.",null);
                } else {
                    CompanyInfo companyInfo = new CompanyInfo();
                    companyInfo.setBizNo(spec.outCatID);
                    // Optional outputs that are null or empty are stored as empty strings.
                    if (TextUtils.isEmpty(spec.outWorkingKey)) companyInfo.setEmail("");
                    else companyInfo.setEmail(spec.outWorkingKey);
                    companyInfo.setDownloadPw(spec.outMerchantName);
                    companyInfo.setPhone(spec.outMerchantAddr);
                    companyInfo.setSerialNum(spec.outChipName);
                    companyInfo.setUserName(spec.outBusinessNo);
                    companyInfo.setAddress(spec.outTelephoneNo.trim());
                    if (TextUtils.isEmpty(spec.outAgencyTelephoneNumber)) companyInfo.setRemark("");
                    else
                        companyInfo.setRemark(spec.outAgencyTelephoneNumber);
                    callback.onMerchantInfo(resultCode, SimplePayRequests.getResultMessage(resultCode), companyInfo);
                }
            } else {
                callback.onMerchantInfo(resultCode, SimplePayRequests.getResultMessage(resultCode), null);
            }
        } else {
            // A nonzero code from building or sending, negative MakeReqSpec codes included, skips
            // parsing and goes straight to the callback with a null CompanyInfo.
            callback.onMerchantInfo(resultCode, SimplePayRequests.getResultMessage(resultCode), null);
        }
        subscription.dispose();
    }

    private void handleInfoError(MerchantInfoCallback callback, Throwable e) {
        callback.onMerchantInfo(9999, "가맹점 다운로드 실패\n잠시후 다시 시도해 주세요.", null);
        subscription.dispose();
    }

    private void logTerminalState() {
        Logger2.log("Welbenia.inServerIP : %s", terminal.host);
        Logger2.log("Welbenia.inServerPort : %s", terminal.port);
        Logger2.log("Welbenia.outCatId : %s", spec.outCatID);
        Logger2.log("Welbenia.outMerchantName : %s", spec.outMerchantName);
        Logger2.log("Welbenia.outMerchantAddr : %s", spec.outMerchantAddr);
        Logger2.log("Welbenia.outChipName : %s", spec.outChipName);
        Logger2.log("Welbenia.outBusinessNo : %s", spec.outBusinessNo);
        Logger2.log("Welbenia.outTelephoneNo : %s", spec.outTelephoneNo);
    }

    public void fetchMerchantInfo(Context context, String businessNo, String serialNo, String pwd, String localNo, MerchantInfoCallback callback) {
        // The one-element array gives the handlers this call's own Disposable; each handler copies
        // it into the field, so the dispose inside the handler targets this call's subscription.
        final Disposable[] own = new Disposable[1];
        own[0] = Single
                .fromCallable(() -> {
                    lock.acquire();
                    return connectAndRequestInfo(context, businessNo, localNo, serialNo, pwd);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            subscription = own[0];
                            try {
                                handleInfoResult(callback, (Integer) result);
                            } finally {
                                // The release is in finally so a callback that throws does not
                                // leave the permit held and block every later fetch.
                                lock.release();
                            }
                        },
                        error -> {
                            subscription = own[0];
                            try {
                                handleInfoError(callback, (Throwable) error);
                            } finally {
                                lock.release();
                            }
                        }
                );
    }
}
