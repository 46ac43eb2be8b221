/*
 * Scans QR codes or barcodes continuously with the camera and turns the first newly read code into
 * one payment request. onCreate reads the payment type and amount from the launching intent, loads
 * the store into the shared connector, and starts continuous decoding. The callback then passes
 * the scanned text, amount and type to PaymentHandler.requestPayment. onPause and onResume stop
 * and restart the camera, so decoding runs only while the screen is in front.
 */
package com.dallario.activity;

import app.payment.PaymentHandler;

import kis.app.DebugLog;
import kis.app.FormatUtil;

import android.os.Bundle;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

import kr.co.welbenia.andagent.R;

/**
 * 카메라로 QR코드 또는 바코드를 인식해서 결제를 요청하는 Activity.
 */
public class QrcodeScanActivity extends BaseBluetoothActivity {
    private DecoratedBarcodeView decodeView;
    private String scannedText;
    private String type = "";
    private int money;
    private int receiptId;
    /**
     * One-shot guard: it is set the first time a code is accepted and never cleared here, so later
     * scans in this activity instance are ignored.
     */
    private boolean resultHandled = false;
    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Skips results without text and repeats of the text already accepted; the lock is
            // taken on the callback object itself.
            if (result.getText() != null && !result.getText().equals(scannedText)){
                // 연속 인식 중에도 결제 요청은 한 번만 보낸다
                synchronized (this){
                    if (resultHandled) {
                        return;
                    }
                    scannedText = result.getText();
                    resultHandled = true;
                }
                // Called outside the lock and at most once per activity instance because of
                // resultHandled, with "K" and false passed as fixed arguments.
                PaymentHandler.requestPayment(realm, connector, QrcodeScanActivity.this, getIntent(), type, scannedText, money, "K", false);
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scan);
        initNavigationbar(true, "QR\ucf54\ub4dc / \ubc14\ucf54\ub4dc\uc778\uc2dd", null);

        // getStringExtra returns null when the extra is missing, which replaces the empty default;
        // money falls back to 0 and receiptId to -1.
        type = getIntent().getStringExtra("type");
        money = getIntent().getIntExtra("money",0);
        receiptId = getIntent().getIntExtra("receiptId", -1);

        connector.setStore(FormatUtil.loadStore(this.getApplicationContext(), realm));

        decodeView = findViewById(R.id.dbv_barcode);
        decodeView.decodeContinuous(barcodeCallback);

        DebugLog.debug("typeString => " + type);
        DebugLog.debug("money => " + money);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        decodeView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        decodeView.resume();
    }
}
