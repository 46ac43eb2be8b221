/*
 * Scans continuously and returns the first barcode or QR text to the caller under outBarcodeNumber
 * with RESULT_OK, then closes; leaving without a scan keeps the default cancelled result.
 */
package kr.co.welbenia.andagent.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

import kr.co.welbenia.andagent.R;

import logging.Logger2;

public class QrcodeScanActivity extends BaseActivity {
	private DecoratedBarcodeView scannerView;
	private String lastResult                = null;
	private String payType                   = "";
	private boolean resultReceived = false;
	private final BarcodeCallback barcodeCallback = new BarcodeCallback() {
		@Override
		public void barcodeResult(BarcodeResult result) {
			// Null text and a repeat of the previous result are dropped before the lock is taken.
			if (result.getText() == null || result.getText().equals(lastResult)) {
				return;
			}

			// The lock is the callback object; resultReceived lets only the first accepted result
			// set the activity result and call finish, even if the scanner reports again before
			// the screen closes.
			synchronized (this) {
			    if (resultReceived) return;
			    lastResult       = result.getText();
			    resultReceived = true;
			}
			Logger2.log("Scan => " + result.getText());
			Logger2.log("TTTTT => " + payType);
			Intent resultIntent = new Intent();
			resultIntent.putExtra("outBarcodeNumber", result.getText());
			setResult(Activity.RESULT_OK, resultIntent);

			finish();
		}

		@Override
		public void possibleResultPoints(List<ResultPoint> list) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_scanner);

		initNavigationbar(true, "QR코드 / 바코드인식", null);

		// type and money are only logged here.
		payType = getIntent().getStringExtra("type");
		int money = getIntent().getIntExtra("money", 0);
		int rid = getIntent().getIntExtra("receiptId", -1);

		scannerView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);
		scannerView.decodeContinuous(barcodeCallback);

		Logger2.log("typeString => " + payType);
		Logger2.log("money => " + money);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Decoding is paused and resumed together with the activity's lifecycle.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		scannerView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		scannerView.resume();
	}
}
