/*
 * Cancels an earlier card or cash-receipt approval on request from another app. onCreate checks
 * the extras, checkShopInfo loads the merchant by catId, and loadApprovalRecord looks up the
 * original receipt by approval number, falling back to checkCancelPayInfo, which validates the
 * request's own amounts. dispatchCancel sends cash straight to requestCashCancel, and everything
 * else through Bluetooth, connection or discovery, and startCardReading. Reader error codes -46,
 * -47 and -5 restart a chain of system-info, mutual-auth, integrity and key steps. Results land in
 * onCardCancelResult or onCashCancelResult, which store a cancel Receipt and return a response
 * bundle.
 */
package com.dallario.activity.apptoapp.transparent;

import app.payment.DialogHelper;
import app.payment.LoadingDialog;

import app.receipt.Company;
import app.receipt.Receipt;
import app.receipt.ReceiptText;

import kis.app.CategoryQuery;
import kis.app.DialogUtils;
import kis.app.FileLogger;
import kis.app.DebugLog;
import kis.app.FormatUtil;
import app.util.AppUtils;
import kis.app.PrefsUtils;

import logging.Logger2;

import payment.bundle.PaymentBundles;

import device.DiscoveredDevice;
import device.DeviceType;

import kr.co.welbenia.andagent.inapp.AppErrorCode;

import com.dallario.activity.BaseBluetoothActivity;

import dialog.DeviceSearchDialog;

import kr.co.welbenia.andagent.R;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.dallario.activity.SignPadActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 앱투앱 결제 취소 액티비티
 *
 * - 승인번호로 원거래 영수증을 DB에서 조회(없으면 요청 파라미터로 취소)
 * - 결제수단(신용/현금)에 따라 리더기 연결 후 취소 요청 전송
 * - 취소 결과를 DB에 취소건으로 저장하고 호출자에게 결과 전달
 */
public class TransparentCancelActivity extends BaseBluetoothActivity {

    // === 기본 참조 ===

    /** The reader (the base's connector) and the last result text, taken from the base in onCreate. */
    private app.payment.CardReaderManager cardReader;
    /**
     * handleReaderError writes an error code into its shop-name field and the message into its
     * cash-text field. The two cancel-result callbacks replace it with the result's text, so after
     * a result its getters hold the values copied into the stored cancel record and the response
     * bundle.
     */
    private ReceiptText receiptText;

    /**
     * 가맹점정보
     */
    private Company shopInfo;
    /**
     * 취소 대상 원거래 영수증
     */
    private Receipt approvalRecord;
    /**
     * 외부 호출자가 전달한 취소 요청 파라미터(번들)
     */
    private Bundle extras;

    /**
     * 취소에 사용할 금액 스냅샷(결제/요청 기반)
     */
    private int installment;
    /**
     * These amounts are filled only by checkCancelPayInfo, from the request extras. When an
     * original receipt is found they stay 0, and the reading and request code uses
     * approvalRecord's amounts instead.
     */
    private int supplyAmount;
    private int taxAmount; // 부가세
    private int feeAmount; // 봉사료
    private int taxFreeAmount;
    private int totalAmount;
    
    // === 식별/경로/UUID ===
    private String signPath = "";
    /**
     * Read from the "uuid" extra both in loadApprovalRecord and in checkCancelPayInfo, then stored
     * as the customer UUID on every cancel record written here.
     */
    private String uuid = "";

    // === 결제/승인 정보 ===
    private String payType = "";
    /**
     * approvalNo and approvalDate are set only from extras in checkCancelPayInfo.
     * loadApprovalRecord uses its own local approvalNo, so on the found-receipt path these stay
     * empty and the original receipt's values are sent instead.
     */
    private String approvalNo = "";
    private String approvalDate = "";
    /**
     * Used only to look up shopInfo. Cancel requests send shopInfo.getCatId(), not this value.
     */
    private String catId = "";

    /**
     * 블루투스 검색 중 발견된 장치(이름→MAC)
     */
    private final Bundle discoveredDevices = new Bundle();

    /**
     * An empty label after checkCancelPayInfo means the request type was neither "card" nor
     * "cash", which is rejected with BAD_REQUEST_TYPE.
     */
    private String cancelTypeLabel = "";

    // === 현금영수증 정보(선택) ===
    private String cashReceiptType = "";
    /**
     * For a "self" cash receipt, checkCancelPayInfo replaces whatever number was supplied with a
     * fixed one.
     */
    private String cashReceiptNo = "";

    /**
     * Text form of the 128x64 signature bitmap, sent back through makePaymentResponse2. It stays
     * empty when no signature was taken, which is the case for amounts of 50,000 or less.
     */
    private String signData="";

    // === 콜백 결과 런처 ===
    private final ActivityResultLauncher<Intent> signPadLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // Any other result code closes the activity with no request sent.
        if (result.getResultCode() == RESULT_OK) {
            // The returned JPEG is decoded at full size, scaled to 128x64 without filtering, and
            // saved as a BMP at the same path with ".jpeg" replaced, e.g. ".../sign.jpeg" becomes
            // ".../sign.bmp". Any exception in these steps, including missing result data, goes to
            // the catch below.
            try {
                signPath = result.getData().getStringExtra("sign_path");
                String bmpFilePath = signPath.replace(".jpeg", ".bmp");
                Logger2.info("TransparentCardPaymentActivity|bmpFilePath : %s", bmpFilePath);
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inJustDecodeBounds = false;
                bitmapOptions.inDither = false;
                bitmapOptions.inSampleSize = 1;
                bitmapOptions.inScaled = false;
                bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bmpOriginal = BitmapFactory.decodeFile(signPath, bitmapOptions);
                Bitmap bmp128x64 = Bitmap.createScaledBitmap(bmpOriginal, 128, 64, false);
                AppUtils.saveBitmapAsImage(bmp128x64, bmpFilePath);
                signData=FormatUtil.bitmapToString(bmp128x64);

                // The BMP path is handed to the reader before the read request below, so it is in
                // place when the card is read.
                cardReader.setPendingKeyPath(bmpFilePath);

                // The first argument is the total minus tax and service. For example, a 60,000
                // total with 5,000 tax and 1,000 service sends 54,000, 5,000 and 1,000, the same
                // split startCardReading uses.
                if (approvalRecord != null) {
                    cardReader.requestCardRead(approvalRecord.getTotalAmount() - approvalRecord.getTax() - approvalRecord.getService(), approvalRecord.getTax(), approvalRecord.getService());
                } else {
                    cardReader.requestCardRead(totalAmount - taxAmount - feeAmount, taxAmount, feeAmount);
                }
            } catch (Exception e) {
                Logger2.error(e);
                // The activity stays open behind this dialog, and its button only closes the
                // dialog, so no card read is requested after a failed signature conversion.
                DialogUtils.showDialogIfNotShowing(this, "서명 이미지 생성 실패\n다시 시도해 주세요.", "확인", v -> {
                    DialogUtils.dismissDialog();
                }, false).show();
            }
        } else {
            // Closing the pad without a signature returns RESULT_CANCELED with the original intent
            // and no response bundle.
            setResult(RESULT_CANCELED, getIntent());
            finish();
        }
    });

    /**
     * 블루투스 활성화 결과 처리
     */
    private final ActivityResultLauncher<Intent> bluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // Runs only after the system Bluetooth-enable prompt started in ensureBluetoothEnabled.
        // Refusing ends the activity without setting a result here.
        if (result.getResultCode() == RESULT_OK) {
            connectBluetoothDevice();
        } else {
            Toast.makeText(this, "블루투스를 활성화를 해야 이용할 수 있습니다.", Toast.LENGTH_LONG).show();
            finish();
        }
    });

    // === 공통 다이얼로그 핸들러들 ===
    private static void onMutualAuthErrorConfirm(View v) {
        // This handler and the three below only close the shared dialog. The activity stays open
        // after these reader errors, and no further request is sent.
        DialogUtils.dismissDialog();
    }

    private static void onSystemInfoErrorConfirm(View v) {
        DialogUtils.dismissDialog();
    }

    private static void onKeySyncErrorConfirm(View v) {
        DialogUtils.dismissDialog();
    }

    private static void onKeyInjectErrorConfirm(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * Ends the activity without setting a result in this method.
     */
    private void onConnectCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    /**
     * Restarts Bluetooth discovery, so the flow continues in onCoupon and onDiscoverComplete.
     */
    private void onConnectRetry(DialogInterface dialog, int which) // 버튼이 2개짜리
    {
        dialog.dismiss();
        searchReader();
    }

    /**
     * Any payType other than "cash", including an empty one, takes the Bluetooth path.
     * loadApprovalRecord sets only "card" or "cash", and checkCancelPayInfo stops unknown types
     * before calling here.
     */
    private void dispatchCancel() {
        if ("card".equalsIgnoreCase(payType)) {
            ensureBluetoothEnabled();
        } else if ("cash".equalsIgnoreCase(payType)) {
            requestCashCancel();
        } else {
            ensureBluetoothEnabled();
        }
    }

    /**
     * 원거래를 찾지 못해 요청 파라미터로 취소하는지 여부
     */
    private boolean isNotFoundReceipt = false;
    /**
     * 검색 중 대상 리더기(C1IT) 발견 여부
     */
    private boolean readerFound = false;
    /**
     * Set when the user accepts the automatically found reader and cleared when they decline.
     * Together with readerFound it stops onDiscoverComplete from opening the device chooser.
     */
    private boolean discoverStopped = false;
    /**
     * Set when the caller passes "customerAppUUID"; the entry log line then includes that value.
     */
    private boolean hasCustomerAppUuid = false;
    /**
     * 무결성 검사 완료 여부(중복 호출 방지)
     */
    boolean integrityChecked = false;
    /**
     * 키 동기화 진행 여부(중복 호출 방지)
     */
    boolean keySyncDone = false;
    /**
     * true면 무결성 검사 후 키 동기화 없이 바로 카드 리딩
     */
    private boolean needsKeyDownload = false;

    private void ensureBluetoothEnabled() {
        // When checkBluetoothState() returns 0 the reader connects right away. When it returns 1 the
        // user is first asked to enable Bluetooth, and the flow continues in bluetoothLauncher.
        if (checkBluetoothState() == 0) {
            connectBluetoothDevice();
        } else if (checkBluetoothState() == 1) {
            // The result of this prompt arrives in bluetoothLauncher, which connects or finishes.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            bluetoothLauncher.launch(enableIntent);
        }
    }

    /**
     * Runs only when no stored receipt has the requested approval number. The cancel is then built
     * entirely from request extras, and the checks at the end decide whether it goes on to
     * dispatchCancel.
     */
    private void checkCancelPayInfo() {

        // Set first so that requestCardPayment, requestCashCancel and the result callbacks all
        // take the request-based branch.
        isNotFoundReceipt = true;

        Logger2.info("checkCancelPayInfo [isNotFoundReceipt : %s]", isNotFoundReceipt);

        uuid = extras.getString("uuid", "");

        try {
            // Each amount may arrive as an int or as text. A 0 from getInt is treated as "not an
            // int", and the raw value is parsed with FormatUtil.parseAmount instead, so a genuine 0
            // also goes through that parse.
            totalAmount = extras.getInt("amount", 0);
            // If the key is absent, extras.get returns null and the text passed to parseAmount is
            // "null". Any exception from parsing lands in the catch below with EMPTY_PAY_INFO.
            if (totalAmount == 0) {
                String strTotalAmount = String.valueOf(extras.get("amount"));
                totalAmount = FormatUtil.parseAmount(strTotalAmount);
            }

            supplyAmount = extras.getInt("supplyAmt", 0);
            if (supplyAmount == 0) {
                String strSupplyAmount = String.valueOf(extras.get("supplyAmt"));
                supplyAmount = FormatUtil.parseAmount(strSupplyAmount);
            }

            taxFreeAmount = extras.getInt("taxFree", 0);
            if (taxFreeAmount == 0) {
                String strTaxFreeAmount = String.valueOf(extras.get("taxFree"));
                taxFreeAmount = FormatUtil.parseAmount(strTaxFreeAmount);
            }

            feeAmount = extras.getInt("fee", 0);
            if (feeAmount == 0) {
                String strFeeAmount = String.valueOf(extras.get("fee"));
                feeAmount = FormatUtil.parseAmount(strFeeAmount);
            }

            installment = extras.getInt("installment", 0);
            if (installment == 0) {
                String strInstallment = String.valueOf(extras.get("installment"));
                installment = FormatUtil.parseAmount(strInstallment);
            }
            // An installment of 1 is treated as a lump sum (0). saveCardCancelRecord later writes
            // "일시불" for values below 2, and for example 3 becomes "3 개월".
            if (1 == installment) {
                installment = 0;
            }

            taxAmount = extras.getInt("tax", 0);
            if (taxAmount == 0) {
                String strTaxAmount = String.valueOf(extras.get("tax"));
                taxAmount = FormatUtil.parseAmount(strTaxAmount);
            }

            approvalNo = extras.getString("approvalNo", "");
            approvalDate = extras.getString("approvalDate", "");
            payType = extras.getString("type", "");

            // Only "card" and "cash", compared without case, give a label. Anything else leaves it
            // empty and is rejected by the checks after the try block.
            if ("card".equalsIgnoreCase(payType)) {
                cancelTypeLabel = "신용카드 취소";
            } else if ("cash".equalsIgnoreCase(payType)) {
                // 현금영수증
                cancelTypeLabel = "현금영수증 취소";
                cashReceiptType = extras.getString("cashReceiptType", "");
                cashReceiptNo = extras.getString("cashReceiptNo", "");

                if ("personal".equalsIgnoreCase(cashReceiptType)) {
                    Logger2.info("현금영수증(개인)");
                } else if ("business".equalsIgnoreCase(cashReceiptType)) {
                    Logger2.info("현금영수증(법인)");
                } else if ("self".equalsIgnoreCase(cashReceiptType)) {
                    Logger2.info("현금영수증(자진발급)");
                    // For a self-issued receipt the fixed number replaces any number supplied by
                    // the caller.
                    cashReceiptNo = "0100001234";
                } else
                    cashReceiptType = "";
            } else {
                cancelTypeLabel = "";
            }
        } catch (Exception e) {
            // A parse failure is returned as EMPTY_PAY_INFO. The return skips the validation chain
            // below, so dispatchCancel is not reached.
            Logger2.error(e);
            Toast.makeText(this, "결제 취소 실패\n[취소 데이터 검증 실패]", Toast.LENGTH_SHORT).show();
            finishWithResult(getIntent(), AppErrorCode.EMPTY_PAY_INFO.getCode(), AppErrorCode.EMPTY_PAY_INFO.getMessage());
            finish();
            return;
        }

        // The checks run in order and only the first failure is reported. Every failing branch
        // sets RESULT_FIRST_USER with its code through finishWithResult before finishing.
        if (TextUtils.isEmpty(approvalNo)) {
            finishWithResult(getIntent(), AppErrorCode.EMPTY_APPROVAL_NO.getCode(), AppErrorCode.EMPTY_APPROVAL_NO.getMessage());
            finish();
        } else if (TextUtils.isEmpty(approvalDate)) {
            finishWithResult(getIntent(), AppErrorCode.EMPTY_APPROVAL_DATE.getCode(), AppErrorCode.EMPTY_APPROVAL_DATE.getMessage());
            finish();
        } else if (totalAmount == 0) {
            finishWithResult(getIntent(), AppErrorCode.EMPTY_PAY_INFO.getCode(), "취소금액 0원");
            finish();
        } else if (totalAmount != (supplyAmount + taxAmount + taxFreeAmount + feeAmount)) {
            finishWithResult(getIntent(), AppErrorCode.EMPTY_PAY_INFO.getCode(), "취소금액과 공급가액, 부가세, 면세금액, 봉사료의 합계와 다름\n" + "취소금액 = 공급가액+부가세+면세금액+봉사료");
            finish();
        } else if (TextUtils.isEmpty(cancelTypeLabel)) {
            finishWithResult(getIntent(), AppErrorCode.BAD_REQUEST_TYPE.getCode(), AppErrorCode.BAD_REQUEST_TYPE.getMessage());
            finish();
        } else if ("cash".equalsIgnoreCase(payType) && TextUtils.isEmpty(cashReceiptNo)) {
            finishWithResult(getIntent(), AppErrorCode.BAD_REQUEST_CASH.getCode(), AppErrorCode.BAD_REQUEST_CASH.getMessage());
            finish();
        } else if ("cash".equalsIgnoreCase(payType) && TextUtils.isEmpty(cashReceiptType)) {
            finishWithResult(getIntent(), AppErrorCode.BAD_REQUEST_CASH_TYPE.getCode(), AppErrorCode.BAD_REQUEST_CASH_TYPE.getMessage());
            finish();
        } else {
            dispatchCancel();
        }
    }

    /**
     * Called once from onCreate. A missing catId ends the activity with EMPTY_SERIAL_NO; otherwise
     * the merchant lookup result is checked in loadPayInfoOrFail.
     */
    private void checkShopInfo() {
        Logger2.info("TransparentCardPaymentActivity | checkShopInfo");

        // 앱투앱 결제 취소 가맹점 정보 조회
        catId = extras.getString("catId", "");
        // Logs only the number of stored Company rows.
        Logger2.info("가맹점 1 size : %s", realm.where(Company.class).findAll().size());
        Logger2.info("mCatId : %s", catId);
        if (TextUtils.isEmpty(catId)) {
            finishWithResult(getIntent(), AppErrorCode.EMPTY_SERIAL_NO.getCode(), AppErrorCode.EMPTY_SERIAL_NO.getMessage());
            finish();
            return;
        }
        // May be null when no merchant matches. loadPayInfoOrFail turns that into
        // BAD_REQUEST_SHOP.
        shopInfo = CategoryQuery.findCategoryById(catId);
        loadPayInfoOrFail();
    }

    // === 연결/취소 진행 ===
    private void connectBluetoothDevice() {
        // An already connected reader goes straight to startCardReading. Otherwise ensureConnected
        // is tried. When it returns true, nothing more happens in this method and the next step
        // comes from a reader callback.
        if (cardReader.isDeviceConnected()) {
            Logger2.info("TransparentCanclePaymentActivity|connectBluetoothDevice : connected");
            startCardReading();
        } else if (cardReader.isDeviceConnected()) {
            startCardReading();
        } else if (!cardReader.ensureConnected()) {
            // The failed connection names the stored "device_name" preference and falls back to
            // Bluetooth discovery.
            Toast.makeText(this, String.format("%s 연결 실패", PrefsUtils.getString2(getApplicationContext(), "device_name", "")), Toast.LENGTH_SHORT).show();
            searchReader();
        }
    }

    /**
     * Copies the original receipt's amounts, card, merchant and issuer fields onto the given
     * record and returns that same object. A null origin leaves the record unchanged. An exception
     * partway through is only logged, so the fields copied before it stay set. Callers overwrite
     * several fields afterward.
     */
    public Receipt copyRecordFields(Receipt origin, Receipt cancelRecord) {

        if (origin != null) {
            try {
                cancelRecord.setTotalAmount(origin.getTotalAmount());
                cancelRecord.setSupplyAmount(origin.getSupplyAmount());
                cancelRecord.setRequestAmount(origin.getRequestAmount());
                cancelRecord.setAmount(origin.getAmount());
                cancelRecord.setService(origin.getService());
                cancelRecord.setTaxFree(origin.getTaxFree());
                cancelRecord.setTax(origin.getTax());
                cancelRecord.setCardNo(origin.getCardNo());
                cancelRecord.setApprovalNo(origin.getApprovalNo());
                cancelRecord.setBizAddr(origin.getBizAddr());
                cancelRecord.setBizName(origin.getBizName());
                cancelRecord.setBizNo(origin.getBizNo());
                cancelRecord.setCardKind(origin.getCardKind());
                cancelRecord.setCatId(origin.getCatId());
                cancelRecord.setChipName(origin.getChipName());
                cancelRecord.setCompanyNo(origin.getCompanyNo());
                cancelRecord.setInstallment(origin.getInstallment());
                cancelRecord.setJanAmt(origin.getJanAmt());
                cancelRecord.setTelNo(origin.getTelNo());
                cancelRecord.setSignPath(origin.getSignPath());
                cancelRecord.setReceiptType(origin.getReceiptType());
                cancelRecord.setMemo(origin.getMemo());
                cancelRecord.setCardAccepterName(origin.getCardAccepterName());
                cancelRecord.setCardAccepterCode(origin.getCardAccepterCode());
                cancelRecord.setCardIssuerName(origin.getCardIssuerName());
                cancelRecord.setCardIssuerCode(origin.getCardIssuerCode());
                cancelRecord.setCardMerchantRegNo(origin.getCardMerchantRegNo());

            } catch (Exception e) {
                Logger2.error(e);
            }
        }

        // Returns the record it was given, filled or not, so the call can be chained.
        return cancelRecord;
    }

    @Override
    public void onCardResult(boolean result, String msg) {
        Logger2.info("TransparentCardPaymentActivity|onKeySync");
        // Only the first callback in a reader-check pass acts. handleReaderError clears
        // keySyncDone before starting a new pass.
        if (keySyncDone) return;

        // On success the next request is a key download. On failure a reader-error dialog is shown
        // unless one is already open, and the cancel waits there.
        if (result) {
            keySyncDone = true;
            cardReader.requestKeyDownload();
        } else {
            if (!DialogUtils.isDialogShowing())
                DialogUtils.showDialog(this, "리더기 오류", msg, TransparentCancelActivity::onKeySyncErrorConfirm);
        }
    }

    /**
     * Amounts up to 50,000 are read at once. Larger amounts first open SignPadActivity, and
     * signPadLauncher requests the read after a signature. For example, 50,000 needs no signature
     * and 50,001 does. The original receipt's total is used when one was found, otherwise the
     * request total.
     */
    public void startCardReading() {
        Log.d("DEVLOG", "requestCardReading !!! value : " + (approvalRecord != null ? approvalRecord.getTotalAmount() : totalAmount) + "and isConnected : " + cardReader.isDeviceConnected());
        if (cardReader.isDeviceConnected()) {
            // The same card-read split as in signPadLauncher: the amount minus tax and service,
            // then tax, then service.
            if (approvalRecord != null && approvalRecord.getTotalAmount() <= 50000) { // 50,000원 이하일 때
                cardReader.requestCardRead(approvalRecord.getTotalAmount() - approvalRecord.getTax() - approvalRecord.getService(), approvalRecord.getTax(), approvalRecord.getService());
            } else if (approvalRecord == null && totalAmount <= 50000) { // 50,000원 이하일 때
                cardReader.requestCardRead(totalAmount - taxAmount - feeAmount, taxAmount, feeAmount);
            } else {
                // shopInfo is non-null here because loadPayInfoOrFail finishes the activity before
                // any reading when the merchant is missing.
                Intent pad = new Intent(this, SignPadActivity.class);
                pad.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                pad.putExtra("money", approvalRecord != null ? approvalRecord.getTotalAmount() : totalAmount);
                pad.putExtra("bizName", shopInfo.getBizName());

                signPadLauncher.launch(pad);
            }
        } else {
            // When the reader is not connected, the "연결" button restarts discovery and the "종료"
            // button ends the activity.
            new AlertDialog.Builder(this).setCancelable(false).setTitle("알림").setMessage("리더기와 연결이 되지 않았습니다.").setPositiveButton("연결",this::onConnectRetry).setNegativeButton("종료",this:: onConnectCancel).show();
        }
    }

    @Override
    public void onPointResult(boolean isSuccess, String errMsg) {
        // On success the next request is an integrity check, whose result is handled in
        // onCouponResult.
        if (isSuccess) {
            cardReader.sendIntegrityCheck();
        } else {
            DebugLog.error("onMutualAuth Error" + errMsg);
            if (!DialogUtils.isDialogShowing())
                DialogUtils.showDialog(this, "리더기 오류", errMsg, TransparentCancelActivity::onMutualAuthErrorConfirm);
        }
    }

    @Override
    public void onDiscoverComplete() {
        Logger2.info("onDiscoverComplete()");
        LoadingDialog.cancelTopDialog(); // 블루투스 검색 창 닫기(Loading Dialog)
        Logger2.info("isFoundReader : %s", readerFound);
        // Returns when a "C1IT" reader was found or already accepted. Otherwise the chooser lists
        // every name-to-MAC pair collected in onCoupon.
        if (readerFound || discoverStopped) return;
        DeviceSearchDialog dlg = DeviceSearchDialog.newInstance(discoveredDevices, "all"); // blueTooth 선택 창
        dlg.setOnDeviceSelectedListener((readerName, macAddress) -> // 블루투스 선택 창에서 확인 버튼을 눌렀을 때.
        {
            connectDiscoveredReader(macAddress, readerName);
        });
        // The dialog is shown only when the fragment manager's state is not yet saved, because
        // showing it after state save throws IllegalStateException.
        if (!getSupportFragmentManager().isStateSaved() && !dlg.isAdded()) {
            dlg.show(getSupportFragmentManager(), dlg.getTag());
        }
    }

    @Override
    public void onFinish() {
        // Ends the cancel with TIMEOUT_CARD_READING as the reply code.
        DebugLog.error("onTimeout");
        Toast.makeText(this, getString(R.string.timeout), Toast.LENGTH_LONG).show();
        finishWithResult(getIntent(), AppErrorCode.TIMEOUT_CARD_READING.getCode(), AppErrorCode.TIMEOUT_CARD_READING.getMessage());
        finish();
    }

    @Override
    public void onRequest(boolean isSuccess, boolean isSwipe, String track, String errMsg) {
        Logger2.info("TransparentCardPaymentActivity|onCardReading");
        DialogHelper.dismissDialog();
        LoadingDialog.cancelTopDialog();

        // The result is handled through the main looper, so the toasts, dialogs and requests that
        // follow run on the main thread whatever thread delivered the callback.
        new Handler(Looper.getMainLooper()).post(() -> {
            onCardReadingResult(isSuccess, isSwipe, track, errMsg);
        });
    }

    private void onCardReadingResult(boolean isSuccess, boolean isSwipe, String track, String errMsg) {
        if (isSuccess) {
            requestCardPayment(isSwipe, track);
        } else {
            String msg = errMsg;
            handleReaderError(msg);
        }
    }

    private void handleReaderError(String msg) {
        // For -46 and -47, the stored DEFAULT_READER_TID is cleared, the check flags are reset and
        // system info is requested, which restarts the full check chain ending in a key sync.
        if (cardReader.getLastErrorCode() == -46 ||
                cardReader.getLastErrorCode() == -47) {
            Logger2.info("TransparentCardPaymentActivity|@@@@@@@@ 해당 가맹점 단말기 아님 ...@@@@@@@@@");
            PrefsUtils.putString2(this, "DEFAULT_READER_TID", "");
            needsKeyDownload = false;
            Toast.makeText(this, "단말기 키 다운로드 진행", Toast.LENGTH_SHORT).show();
            integrityChecked = false;
            keySyncDone = false;
            LoadingDialog.showReplacing(this, "단말기 정보 조회중...");
            cardReader.sendSystemInfo();
        } else if (cardReader.getLastErrorCode() == -5)
        {
            // With -5, needsKeyDownload makes onCouponResult go straight to card reading after the
            // integrity check and skip the key sync.
            needsKeyDownload = true;
            Toast.makeText(this, "리더기 무결성 검사를 진행", Toast.LENGTH_SHORT).show(); // 리더기 무결성 검사 -> 카드 리딩
            integrityChecked = false;
            keySyncDone = false;
            LoadingDialog.showReplacing(this, "단말기 정보 조회중...");
            cardReader.sendSystemInfo();
        } else {
            // The reply code is "77" plus the error code in hex. For example, 26 gives "771A", and
            // a negative code such as -3 formats as "FFFFFFFD", giving "77FFFFFFFD".
            receiptText.setShopName("77" + String.format("%02X", cardReader.getLastErrorCode()));
            receiptText.setCashText(msg);
            Toast.makeText(this, String.format("%s\n[%s]", receiptText.getShopName(), msg), Toast.LENGTH_SHORT).show();
            finishWithResult(getIntent(), receiptText.getShopName(), msg);
            finish();
        }
    }

    @Override
    public void onData(int status, byte[] data) {
        Logger2.info("onConnected()");
        // Waits one second before checking the connection and starting the read in
        // onConnectedDelayed.
        new Handler(getMainLooper()).postDelayed(this::onConnectedDelayed, 1000L);
    }

    private void onConnectedDelayed() {
        LoadingDialog.cancelTopDialog();
        // The connection is checked again after the delay. A lost connection ends with
        // FAIL_DEVICE_CONNECT.
        if (cardReader.isDeviceConnected()) {
            Toast.makeText(this, "리더기 연결", Toast.LENGTH_SHORT).show();
            startCardReading();
        } else {
            Toast.makeText(this, "리더기 연결이 해제되었습니다.", Toast.LENGTH_SHORT).show();
            finishWithResult(getIntent(), AppErrorCode.FAIL_DEVICE_CONNECT.getCode(), AppErrorCode.FAIL_DEVICE_CONNECT.getMessage());
            finish();
        }
    }

    @Override
    public void onCancel() {
        Logger2.info("onDisconnected()");
        // Any disconnect ends the cancel with DISCONNECT_DEVICE, through the main looper.
        new Handler(getMainLooper()).post(this::onDisconnectedDelayed);
    }

    private void onDisconnectedDelayed() {
        LoadingDialog.cancelTopDialog();
        Toast.makeText(this, "리더기 연결이 해제되었습니다.", Toast.LENGTH_SHORT).show();
        finishWithResult(getIntent(), AppErrorCode.DISCONNECT_DEVICE.getCode(), AppErrorCode.DISCONNECT_DEVICE.getMessage());
        finish();
    }

    private void connectDiscoveredReader(String macAddress, String readerName) {
        // An empty name or MAC from the chooser ends the cancel with FAIL_DEVICE_CONNECT instead
        // of trying to connect.
        if (TextUtils.isEmpty(macAddress) || TextUtils.isEmpty(readerName)) {
            Toast.makeText(this, "리더기를 연결해야 합니다.\n리더기 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
            finishWithResult(getIntent(), AppErrorCode.FAIL_DEVICE_CONNECT.getCode(), AppErrorCode.FAIL_DEVICE_CONNECT.getMessage());
            finish();
            return;
        }
        cardReader.connect(macAddress, readerName);
    }

    @Override
    public void onCouponResult(boolean isSuccess, String errMsg) {
        Logger2.info("TransparentCardPaymentActivity|onIntegrityCheck");
        DebugLog.error("onIntegrity Check");
        // Only the first successful check in a pass moves on. A failed check ends the cancel.
        if (integrityChecked) return;

        if (isSuccess) {
            integrityChecked = true;
            // 무결성 검사 성공
            if (needsKeyDownload) {
                startCardReading();
            } else {
                cardReader.sendInitialKeySync();
            }
        } else {
            LoadingDialog.cancelTopDialog();
            Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
            finishWithResult(getIntent(), "77" + String.format("%02X", cardReader.getLastErrorCode()), errMsg);
            finish();
        }
    }

    @Override
    public void onMembershipResult(boolean isSuccess, String errMsg) {
        if (isSuccess) {
            // The system-info text is built only for the log line. Success always goes on to
            // sendMutualF1.
            String msg = "-- SYSTEM INFO --\n";
            msg += "HW Model : " + cardReader.getModelName() + "\n";
            msg += "HW Version : " + cardReader.getFirmwareVersion() + "\n";
            msg += "HW Serial : " + cardReader.getSerialNumber() + "\n";
            msg += "HW ID : " + cardReader.getDeviceId() + "\n";
            msg += "SW Model : " + cardReader.getAppIdentifier() + "\n";
            msg += "SW Version : " + cardReader.getAppVersion() + "\n";

            Logger2.info("TransparentCardPaymentActivity|msg => %s", msg);
            cardReader.sendMutualF1();
        } else {
            DebugLog.error("onSystemInfo Error" + errMsg);
            if (!DialogUtils.isDialogShowing())
                DialogUtils.showDialog(this, "리더기 오류", "리더기 정보 가져오기 실패", TransparentCancelActivity::onSystemInfoErrorConfirm);
        }
    }

    @Override
    public void onPointUsage(boolean isSuccess, String errMsg) {
        Logger2.info("TransparentCardPaymentActivity|onKeyInjection");
        // On success card reading starts again. On failure the error dialog is shown and no
        // further request is sent.
        if (isSuccess) {
            startCardReading();
        } else {
            if (!DialogUtils.isDialogShowing())
                DialogUtils.showDialog(this, "리더기 오류", errMsg, TransparentCancelActivity::onKeyInjectErrorConfirm);
        }
    }

    @Override
    public void onError(String msg) {
        // The loading dialog is closed first, then error codes are handled exactly as for a failed
        // card read.
        LoadingDialog.cancelTopDialog();
        handleReaderError(msg);
    }

    @Override
    public void onCoupon(DiscoveredDevice discoveredDevice) {
        Logger2.info("onDiscoverOneDevice()");
        // Each device with a name and an address is kept for the chooser. A later device with the
        // same name overwrites the earlier MAC.
        if (!TextUtils.isEmpty(discoveredDevice.getName()) && !TextUtils.isEmpty(discoveredDevice.getAddress())) {
            discoveredDevices.putString(discoveredDevice.getName(), discoveredDevice.getAddress());
        }
        // 장치 발견
        if (!readerFound && discoveredDevice.getName() != null && discoveredDevice.getName().contains("C1IT")) {
            // Only the first name containing "C1IT" prompts. If a dialog is already open,
            // readerFound still stays true without a prompt, and onDiscoverComplete then skips the
            // chooser.
            readerFound = true;

            String macAddress = discoveredDevice.getAddress();
            String readerName = discoveredDevice.getName();
            if (!DialogUtils.isDialogShowing()) {
                DialogUtils.showCenteredDialogCancelable(this, String.format(getString(R.string.readerConnectPrompt), readerName), "연결", v -> {
                    // 연결 처리
                    cardReader.cancelDiscovery();
                    // Discovery is cancelled and flagged as stopped before connecting, so
                    // onDiscoverComplete does not open the chooser over the connection.
                    discoverStopped = true;
                    LoadingDialog.cancelTopDialog();
                    DialogUtils.dismissDialog();
                    cardReader.connect(macAddress, readerName);
                }, "취소", v -> {
                    // 취소
                    discoverStopped = false;
                    // Declining clears both flags, so a later "C1IT" match can prompt again, or
                    // the chooser opens when discovery completes.
                    readerFound = false;
                }, false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.info("TransparentCardPaymentActivity|onCreate");
        // Only the exact extra "landscape" switches orientation; any other value keeps the
        // default.
        if ("landscape".equals(getIntent().getStringExtra("screenOrientation"))) {
            // 현재 액티비티를 가로로 전환
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        setContentView(R.layout.apptoapp_empty_layout);
        // The reader and the result text come from the base activity, and the text is cleared so
        // nothing from an earlier use leaks into this cancel.
        cardReader = connector;
        receiptText = bluetoothService;
        receiptText.clear();

        if (getIntent().hasExtra("customerAppUUID")) {
            hasCustomerAppUuid = true;
            FileLogger.log("", String.format("=========결제 취소 화면 진입 [%s]========= ", getIntent().getStringExtra("customerAppUUID")));
        } else {
            FileLogger.log("", "=========결제 취소 화면 진입=========");
        }
        // The store and the callbacks are set up before any reader request, because every later
        // step depends on these callbacks arriving here.
        cardReader.setStore(FormatUtil.loadStore(getApplicationContext(), realm));
        attachCallbacks(this);

        // 외부 요청값 검증 및 플로우 시작
        extras = getIntent().getExtras();
        // Missing extras end the activity with BAD_REQUEST before any lookup.
        if (extras == null) {
            finishWithResult(getIntent(), AppErrorCode.BAD_REQUEST.getCode(), AppErrorCode.BAD_REQUEST.getMessage());
            finish();
            return;
        }
        // The rest of the flow starts here: merchant lookup, then a posted lookup of the original
        // receipt.
        checkShopInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FileLogger.log("", "=========카드 결제 취소 화면 종료=========");
    }

    private void searchReader() {
        // The loading dialog stays open until onDiscoverComplete, or until the found-reader
        // prompt's connect button closes it.
        LoadingDialog.showReplacing(this, "리더기 검색 중...");
        cardReader.startDiscovery();
    }

    private void saveCardCancelRecord() {
        // Called only when isNotFoundReceipt is true, so approvalRecord is null and
        // copyRecordFields leaves the new record untouched. Every field comes from the request
        // amounts, shopInfo and receiptText.
        realm.beginTransaction();

        Receipt card = new Receipt();
        // The ID is one more than getReceiptId() and is set again on rc below, with the same
        // value.
        card.setReceiptId(getReceiptId() + 1);
        card.setTradeType(cancelTypeLabel);
        Date now = new Date();
        card.setTranDate((new SimpleDateFormat("yyMMdd", Locale.KOREA)).format(now));
        card.setTranDateWithTime((new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA)).format(now));

        // rc and card are the same object, because copyRecordFields returns its second argument.
        Receipt rc = copyRecordFields(approvalRecord, card);

        rc.setCustomerUuid(uuid);
        rc.setCancelYn(true);
        rc.setSignPath(signPath);
        rc.setReceiptId(getReceiptId() + 1);// 고유번호값
        rc.setTradeType("신용카드 취소"); // 거래구분
        // 0 and 1 are both stored as "일시불", because checkCancelPayInfo already maps 1 to 0. For
        // example, 6 becomes "6 개월".
        if (installment < 2)
            rc.setInstallment("일시불"); // 카드할부
        else
            rc.setInstallment(installment + " 개월"); // 카드할부

        rc.setTotalAmount(totalAmount); // 거래금액
        rc.setSupplyAmount(supplyAmount); // 공급가액
        // Stored amount is supply plus tax-free. For example, supply 10,000 and tax-free 500 give
        // 10,500.
        rc.setAmount(supplyAmount + taxFreeAmount);

        rc.setTax(taxAmount); // 부가세
        rc.setTaxFree(taxFreeAmount); // 면세금액

        rc.setService(feeAmount); // 봉사료
        rc.setRequestAmount(totalAmount); // 처리요청금액

        try {
            // A non-numeric value stores a balance of 0 instead of failing the save.
            rc.setJanAmt(Integer.parseInt(receiptText.getApprovalNo())); // 잔액
        } catch (Exception e) {
            rc.setJanAmt(0);
        }
        rc.setCardNo(receiptText.getMemoText());
        rc.setBizAddr(shopInfo.getBizAddr()); // 주소
        rc.setBizNo(shopInfo.getBizNo()); // 사업자번호
        rc.setCatId(shopInfo.getCatId());
        rc.setChipName(shopInfo.getChipName()); // CHIP NAME
        rc.setTelNo(shopInfo.getTelNo()); // 대표전화번호

        rc.setApprovalNo(receiptText.getShopNo()); // 승인번호
        rc.setBizName(shopInfo.getBizName()); // 상호명칭
        rc.setCardKind(receiptText.getReceiptNo().trim() + "/" + receiptText.getApprovalDate().trim());

        rc.setCompanyNo(shopInfo.getCompanyNo());
        rc.setSignPath(signPath);
        try {
            // Masks the card number. Empty gives all stars. Length 4 gives "1234-****-****-****".
            // Length 6 or more keeps six digits, e.g. "1234-56**-****-****". Lengths 1 to 3 and 5
            // throw in substring and fall to the fully masked value in the catch.
            String cardNo = receiptText.getChangeText();
            if (cardNo.length() == 0) {
                rc.setCardNo("****-****-****-****");// 카드번호
            } else if (cardNo.length() < 5) {
                cardNo = cardNo.substring(0, 4) + "-" + "****-****-****";
                rc.setCardNo(cardNo);
            } else {
                cardNo = cardNo.substring(0, 4) + "-" + cardNo.substring(4, 6) + "**" + "-****-****";
                rc.setCardNo(cardNo);
            }
        } catch (Exception e) {
            Logger2.error(e);
            rc.setCardNo("****-****-****-****");// 카드번호
        }
        rc.setCustomerUuid(uuid);

        rc.setCardAccepterName(receiptText.getReceiptNo());
        rc.setCardAccepterCode(receiptText.getItemText());
        rc.setCardIssuerName(receiptText.getApprovalDate());
        rc.setCardIssuerCode(receiptText.getPosNo());
        rc.setCardMerchantRegNo(receiptText.getCardNo());

        rc.setMemo("");
        // This record is marked as a card-reader transaction; the cash version stores the cash
        // payment code.
        rc.setPaymentTypeText(DeviceType.CARD_READER_DEVICE.getCode());

        realm.insert(rc);
        realm.commitTransaction();
    }

    private void saveCashCancelRecord() {
        // 현금영수증 취소
        realm.beginTransaction();

        // Same layout as saveCardCancelRecord, without card masking, with "일시불" as the installment
        // and with the cash receipt type added.
        Receipt card = new Receipt();
        card.setReceiptId(getReceiptId() + 1);
        card.setTradeType(cancelTypeLabel);
        Date now = new Date();
        card.setTranDate((new SimpleDateFormat("yyMMdd", Locale.KOREA)).format(now));
        card.setTranDateWithTime((new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA)).format(now));

        Receipt rc = copyRecordFields(approvalRecord, card);

        rc.setCustomerUuid(uuid);
        rc.setCancelYn(true);
        rc.setSignPath(signPath);
        rc.setReceiptId(getReceiptId() + 1);// 고유번호값
        rc.setTradeType("현금영수증 취소"); // 거래구분
        rc.setInstallment("일시불");

        rc.setTotalAmount(totalAmount); // 거래금액
        rc.setSupplyAmount(supplyAmount); // 공급가액
        rc.setAmount(supplyAmount + taxFreeAmount);

        rc.setTax(taxAmount); // 부가세
        rc.setTaxFree(taxFreeAmount); // 면세금액

        rc.setService(feeAmount); // 봉사료
        rc.setRequestAmount(totalAmount); // 처리요청금액

        try {
            rc.setJanAmt(Integer.parseInt(receiptText.getApprovalNo())); // 잔액
        } catch (Exception e) {
            rc.setJanAmt(0);
        }
        rc.setCardNo(receiptText.getMemoText());
        rc.setBizAddr(shopInfo.getBizAddr()); // 주소
        rc.setBizNo(shopInfo.getBizNo()); // 사업자번호
        rc.setCatId(shopInfo.getCatId());
        rc.setChipName(shopInfo.getChipName()); // CHIP NAME
        rc.setTelNo(shopInfo.getTelNo()); // 대표전화번호

        rc.setApprovalNo(receiptText.getShopNo()); // 승인번호
        rc.setBizName(shopInfo.getBizName()); // 상호명칭
        rc.setCardKind(receiptText.getReceiptNo().trim() + "/" + receiptText.getApprovalDate().trim());

        rc.setCompanyNo(shopInfo.getCompanyNo());
        rc.setSignPath(signPath);
        rc.setCardNo(receiptText.getMemoText());
        rc.setCustomerUuid(uuid);

        rc.setCardAccepterName(receiptText.getReceiptNo());
        rc.setCardAccepterCode(receiptText.getItemText());
        rc.setCardIssuerName(receiptText.getApprovalDate());
        rc.setCardIssuerCode(receiptText.getPosNo());
        rc.setCardMerchantRegNo(receiptText.getCardNo());

        rc.setMemo("");
        // The receipt type is chosen from the request's cash receipt type. checkCancelPayInfo has
        // already rejected any other value, so one of the three branches below applies.
        rc.setPaymentTypeText(DeviceType.CASH_PAYMENT.getCode());

        // 개인 : 1, 자진발급 : 2, 사업자 : 3
        if ("personal".equalsIgnoreCase(cashReceiptType))
            rc.setReceiptType(1);
        else if ("business".equalsIgnoreCase(cashReceiptType))
            rc.setReceiptType(3);
        else if ("self".equalsIgnoreCase(cashReceiptType))
            rc.setReceiptType(2);

        realm.insert(rc);
        realm.commitTransaction();
    }

    // === 결과 콜백(취소) ===
    /**
     * 카드 취소 성공/실패 처리 및 DB 저장
     */
    private void onCardCancelResult(boolean isSuccess, ReceiptText text) {
        // The base's text object is cleared and then replaced by the result's text, so later
        // getters and the response bundle read this result.
        receiptText.clear();
        receiptText = text;
        DialogHelper.dismissDialog();

        if (isSuccess) {
            if (isNotFoundReceipt)
                saveCardCancelRecord();
            else {
                // With an original receipt, a new cancel record copies it, and the original is
                // flagged as cancelled within the same write transaction.
                realm.beginTransaction();

                Receipt card = new Receipt();
                card.setReceiptId(getReceiptId() + 1);
                card.setTradeType("신용카드 취소");
                Date now = new Date();
                card.setTranDate((new SimpleDateFormat("yyMMdd", Locale.KOREA)).format(now));
                card.setTranDateWithTime((new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA)).format(now));

                Receipt rc = copyRecordFields(approvalRecord, card);

                rc.setCustomerUuid(uuid);
                rc.setPaymentTypeText(approvalRecord.paymentTypeOrNone());
                // approvalRecord was returned by a realm query, so this change is saved with the
                // commit below.
                approvalRecord.setCancelYn(true);
                rc.setSignPath(signPath);

                realm.insert(rc);
                realm.commitTransaction();
            }

            Intent resultIntent = getIntent();
            // The success response is built from the result text and the signature string, and
            // returned with RESULT_OK on the original intent.
            Bundle bundle = PaymentBundles.makePaymentResponse2(receiptText, signData);
            resultIntent.putExtra("response", bundle);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            // "5006" differs from other failures only in showing the message without the "[취소 실패]"
            // prefix. Both return the result's code and message.
            if ("5006".equals(text.getShopName())) {
                Toast.makeText(this, receiptText.getCashText(), Toast.LENGTH_SHORT).show();
                if (DialogUtils.isDialogShowing()) {
                    DialogUtils.dismissDialog();
                }

                finishWithResult(getIntent(), receiptText.getShopName(), receiptText.getCashText());
                finish();
            } else {
                Toast.makeText(this, "[취소 실패]\n" + receiptText.getCashText(), Toast.LENGTH_SHORT).show();
                if (DialogUtils.isDialogShowing()) {
                    DialogUtils.dismissDialog();
                }

                finishWithResult(getIntent(), receiptText.getShopName(), receiptText.getCashText());
                finish();
            }
        }
    }

    /**
     * 현금 취소 성공/실패 처리 및 DB 저장
     */
    private void onCashCancelResult(boolean isSuccess, ReceiptText text) {
        // Mirrors onCardCancelResult, with the cash save path and cash trade-type label.
        receiptText.clear();
        receiptText = text;
        DialogHelper.dismissDialog();

        if (isSuccess) {
            if (isNotFoundReceipt) {
                saveCashCancelRecord();
            } else {
                realm.beginTransaction();

                Receipt card = new Receipt();
                card.setReceiptId(getReceiptId() + 1);
                card.setTradeType("현금영수증 취소");
                Date now = new Date();
                card.setTranDate((new SimpleDateFormat("yyMMdd", Locale.KOREA)).format(now));
                card.setTranDateWithTime((new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA)).format(now));

                Receipt rc = copyRecordFields(approvalRecord, card);

                rc.setCustomerUuid(uuid);
                rc.setPaymentTypeText(approvalRecord.paymentTypeOrNone());
                // The original receipt is flagged as cancelled inside the open transaction, so the
                // change is saved with the commit.
                approvalRecord.setCancelYn(true);
                rc.setSignPath(signPath);

                realm.insert(rc);
                realm.commitTransaction();
            }

            Intent resultIntent = getIntent();
            Bundle bundle = PaymentBundles.makePaymentResponse2(receiptText, signData);
            resultIntent.putExtra("response", bundle);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            // "7573" only changes the toast text; the returned code and message are the same as
            // for any other failure.
            if ("7573".equals(text.getShopName())) {
                Toast.makeText(this, receiptText.getCashText(), Toast.LENGTH_SHORT).show();
                if (DialogUtils.isDialogShowing()) {
                    DialogUtils.dismissDialog();
                }

                finishWithResult(getIntent(), receiptText.getShopName(), receiptText.getCashText());
                finish();
            } else {
                Toast.makeText(this, "[취소 실패]\n" + receiptText.getCashText(), Toast.LENGTH_SHORT).show();
                if (DialogUtils.isDialogShowing()) {
                    DialogUtils.dismissDialog();
                }

                finishWithResult(getIntent(), receiptText.getShopName(), receiptText.getCashText());
                finish();
            }
        }
    }

    private void finishWithResult(Intent intent, String replyCode, String displayMsg) {
        // Error results carry "outReplyCode" and "outDisplayMsg" in a "response" bundle with
        // RESULT_FIRST_USER. This method does not finish the activity, so each caller calls
        // finish() itself.
        Bundle bundle = new Bundle();
        bundle.putString("outReplyCode", replyCode);
        bundle.putString("outDisplayMsg", displayMsg);
        intent.putExtra("response", bundle);
        setResult(RESULT_FIRST_USER, intent);
    }

    private void loadPayInfoOrFail() {
        Logger2.info("setPayInfoFromCallAppToApp()");
        // A null merchant from checkShopInfo's lookup ends here with BAD_REQUEST_SHOP.
        if (shopInfo == null) {
            Toast.makeText(this, "가맹점 정보 없음", Toast.LENGTH_LONG).show();
            finishWithResult(getIntent(), AppErrorCode.BAD_REQUEST_SHOP.getCode(), AppErrorCode.BAD_REQUEST_SHOP.getMessage());
            finish();
            return;
        }
        // Posted to the main looper, so the receipt lookup runs after the current onCreate call
        // chain returns.
        new Handler(Looper.getMainLooper()).post(this::loadApprovalRecord);
    }

    // === 유틸 ===
    /**
     * 승인번호로 원거래 영수증 조회
     */
    private void loadApprovalRecord() {
        uuid = extras.getString("uuid", "");
        try {
            String approvalNo = extras.getString("approvalNo", "");
            // The first stored receipt whose "approval_no" matches is used. When none matches, the
            // request's own fields are validated instead.
            approvalRecord = realm.where(Receipt.class).equalTo("approval_no", approvalNo).findFirst();
            if (approvalRecord == null) {
                checkCancelPayInfo();
                return;
            }

            // Only the cash payment code selects cash; every other stored type, including none, is
            // treated as card.
            if (DeviceType.CASH_PAYMENT.getCode().equals(approvalRecord.paymentTypeOrNone())) {
                payType = "cash";
            } else {
                payType = "card";
            }

            dispatchCancel();
        } catch (Exception e) {
            Logger2.error(e);
            Toast.makeText(this, "금액 및 할부 요청 인자를 확인해주세요", Toast.LENGTH_SHORT).show();
            finishWithResult(getIntent(), AppErrorCode.EMPTY_PAY_INFO.getCode(), AppErrorCode.EMPTY_PAY_INFO.getMessage());
            finish();
        }
    }

    /**
     * 카드 취소 요청 전송
     */
    private void requestCardPayment(boolean isSwiped, String track) {
        // The callback is set before the request, so the reply reaches onCardCancelResult.
        cardReader.setResultCallback(this::onCardCancelResult);
        if (isNotFoundReceipt) {
            cardReader.requestCardCancelWithCatId(shopInfo.getCatId(), isSwiped, track, installment, totalAmount, taxAmount, feeAmount, approvalNo, approvalDate);
        } else {
            // The stored installment text is turned back into months. "일시불" gives 0, "3 개월" gives
            // 3 from its first two characters "3 ", and "12 개월" gives 12.
            int ii = 0;
            if (!"일시불".equals(approvalRecord.getInstallment()))
                ii = Integer.parseInt(approvalRecord.getInstallment().substring(0, 2).trim());

            // For a found receipt, the original total, tax, service, approval number and
            // transaction date are sent, not the request extras.
            cardReader.requestCardCancelWithCatId(shopInfo.getCatId(), isSwiped, track, ii, approvalRecord.getTotalAmount(), approvalRecord.getTax(), approvalRecord.getService(), approvalRecord.getApprovalNo(), approvalRecord.getTranDate());
        }
    }

    /**
     * 현금영수증 취소 요청 전송
     */
    private void requestCashCancel() {
        cardReader.setResultCallback(this::onCashCancelResult);

        if (isNotFoundReceipt) {
            // Any request type other than "business" counts as personal, so "self" is personal.
            // For a stored receipt, types 1 and 2 are personal and 3 is not.
            boolean personal = !"business".equalsIgnoreCase(cashReceiptType);
            cardReader.requestCashReceiptCancelWithCatId(shopInfo.getCatId(), true, "", personal, cashReceiptNo, totalAmount, taxAmount, feeAmount, approvalNo, approvalDate, "1");
        } else {
            // Cash cancels do not read a card: true and an empty track are passed, and
            // dispatchCancel calls this method without connecting the reader.
            boolean personal = approvalRecord.getReceiptType() == 1 || approvalRecord.getReceiptType() == 2; // 개인 : 1 , 자진발급: 2, 사업자:3
            cardReader.requestCashReceiptCancelWithCatId(shopInfo.getCatId(), true, "", personal, approvalRecord.getCardNo(), approvalRecord.getTotalAmount(), approvalRecord.getTax(), approvalRecord.getService(), approvalRecord.getApprovalNo(), approvalRecord.getTranDate(), "1");
        }
    }
}
