/*
 * Scans a QR code or barcode with a continuously decoding scanner view and returns the first new
 * text it decodes to the caller. Each decode goes to the callback, which drops null or repeated
 * text, lets one result through under a lock, puts it in the result Intent as barcodeOtc with
 * RESULT_OK and finishes. The type, money and receiptId extras are read at start, and type and
 * money are logged.
 */
package com.dallario.activity;

import kis.app.DebugLog;
import kis.app.FormatUtil;

import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

import kr.co.welbenia.andagent.R;

public class BarcodeScanActivity extends BaseBluetoothActivity {

    private DecoratedBarcodeView barcodeView;
    /**
     * Set once the first result is accepted; later callbacks return without sending a second
     * result.
     */
    private boolean resultSent = false;
    private int money;
    private int receiptId;
    private String type = "";
    private String lastResult;

    private BarcodeCallback callback = new BarcodeCallback() {
        public void barcodeResult(BarcodeResult result) {

            // The repeat check runs before the lock as a cheap filter; lastResult only changes
            // inside the lock.
            if (result.getText() == null || result.getText().equals(lastResult)) {
                return;
            }

            // The lock is the callback object itself, so two callbacks cannot both pass the
            // resultSent test and both send a result.
            synchronized(this) {
                if (resultSent)
                    return;

                lastResult = result.getText();
                resultSent = true;
            }

            Intent returnData = new Intent();
            returnData.putExtra("barcodeOtc", lastResult);
            BarcodeScanActivity.this.setResult(RESULT_OK, returnData);
            BarcodeScanActivity.this.finish();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_scan_layout);
        initNavigationbar(true, "QR코드 / 바코드인식", null);

        type = getIntent().getStringExtra("type");
        money = getIntent().getIntExtra("money", 0);
        receiptId = getIntent().getIntExtra("receiptId", -1);

        connector.setStore(FormatUtil.loadStore(getApplicationContext(), realm));

        barcodeView = (DecoratedBarcodeView)findViewById(R.id.barcodeScanner);
        barcodeView.decodeContinuous(callback);

        DebugLog.error("typeString => " + type);
        DebugLog.error("money => " + money);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here and resuming in onResume keep the scanner decoding only while the screen is
        // in the foreground.
        barcodeView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }
}
