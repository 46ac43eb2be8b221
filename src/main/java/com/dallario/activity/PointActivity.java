/*
 * Shows the point and membership menu. Accumulate and use buttons open PointPaymentActivity for a
 * result, and inquiry buttons ask whether to read the card on the Bluetooth reader or scan a
 * QR/barcode. For a reader inquiry, launchReader stores the target intent and type, then connects
 * to or discovers the reader through connector. onCoupon, onData and onRequest carry the flow on
 * until onReadingResult hands the card data to PaymentHandler. pendingCardReading, pendingIntent
 * and selectedType are the state shared across those callbacks, so launchReader must run before
 * the reader answers. When started with RESULT_PAYMENT_DATA-style extra RECEIVE_PAYMENT_DATA, the
 * screen runs in app-to-app mode and disconnects the reader on destroy.
 */
package com.dallario.activity;

import app.payment.PaymentHandler;
import app.payment.CardReaderManager;
import app.payment.DialogHelper;

import device.DiscoveredDevice;

import kr.co.welbenia.andagent.R;

import kis.app.DebugLog;
import kis.app.DialogUtils;
import kis.app.FormatUtil;
import kis.app.PrefsUtils;
import kis.app.ReaderUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import kr.co.welbenia.andagent.app.Util.LockRelativeLayout;

public class PointActivity extends BaseBluetoothActivity implements View.OnClickListener {
	private LockRelativeLayout accumulateButton;
	private LockRelativeLayout useButton;

	private LockRelativeLayout okCashbagInquiry;
	private LockRelativeLayout sktAccumulateButton;
	private LockRelativeLayout sktInquiry;

	private LockRelativeLayout ktAccumulateButton;
	private LockRelativeLayout ktInquiry;

	private LockRelativeLayout lgAccumulateButton;
	private LockRelativeLayout lgInquiry;

	private Bundle paymentData;

	/** APP2APP 연동 유무 */
	private boolean appToApp;

	/** 연결할 리더기를 찾았는지 여부 */
	private boolean readerSelected;
	/** 선택한 포인트 조회 서비스 종류 */
	private String selectedType;
	/** 블루투스에서 결과 수신시 사용할 Intent */
	private Intent pendingIntent;
	/** 리더기 연결 후 카드 리딩을 요청할지 여부 */
	private boolean pendingCardReading;


	/**
	 * Receives the result of PointPaymentActivity. Only RESULT_OK is passed on to this screen's
	 * caller and closes it; any other code leaves the menu open.
	 */
	private final ActivityResultLauncher<Intent> cardLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),result -> {
		if(result.getResultCode() == Activity.RESULT_OK){
			setResult(Activity.RESULT_OK);
			finish();
		}

	});

	/**
	 * Bound to the main looper, so onReadingResult always runs on the main thread whatever thread
	 * delivers onRequest.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	private final ActivityResultLauncher<Intent> bluetoothEnableLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleBluetoothEnableResult);

	private final ActivityResultLauncher<Intent> bluetoothSettingLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleBluetoothSettingResult);

	/**
	 * 버튼 초기화
	 */
	private void bindViews(){
		this.accumulateButton = (LockRelativeLayout) findViewById(R.id.pointOkCashbagAccumulate);
		this.useButton = (LockRelativeLayout) findViewById(R.id.pointOkCashbagUse);

		this.okCashbagInquiry = (LockRelativeLayout) findViewById(R.id.pointOkCashbagInquiry);
		this.sktAccumulateButton = (LockRelativeLayout) findViewById(R.id.pointSktAccumulate);
		this.sktInquiry = (LockRelativeLayout) findViewById(R.id.pointSktInquiry);
		this.ktAccumulateButton = (LockRelativeLayout) findViewById(R.id.pointKtAccumulate);
		this.ktInquiry = (LockRelativeLayout) findViewById(R.id.pointKtInquiry);
		this.lgAccumulateButton = (LockRelativeLayout) findViewById(R.id.pointLgAccumulate);
		this.lgInquiry = (LockRelativeLayout) findViewById(R.id.pointLgInquiry);

		this.accumulateButton.setOnClickListener(this);
		this.useButton.setOnClickListener(this);
		this.okCashbagInquiry.setOnClickListener(this);
		this.sktAccumulateButton.setOnClickListener(this);
		this.sktInquiry.setOnClickListener(this);
		this.ktAccumulateButton.setOnClickListener(this);
		this.ktInquiry.setOnClickListener(this);
		this.lgAccumulateButton.setOnClickListener(this);
		this.lgInquiry.setOnClickListener(this);
	}

	private void launchReader(View view, DialogInterface dialog, int which) {
		// Item index 0 of selectInputSource is the reader and any other index is the QR/barcode
		// scanner. The type label is picked by comparing the clicked view by identity, and a view
		// outside the four inquiry buttons leaves it empty. money is 0 because an inquiry has no
		// amount.
		Class<?> cls = (which == 0) ? CardReadingActivity.class : QrcodeScanActivity.class;
		Intent intent = new Intent(PointActivity.this, cls);
		intent.putExtra("RECEIVE_PAYMENT_DATA", this.paymentData);
		String type = "";
		if (this.okCashbagInquiry == view) {
			type = "OK캐쉬백 조회";
		} else if (this.sktInquiry == view) {
			type = "SKT T멤버십 조회";
		} else if (this.ktInquiry == view) {
			type = "KT 올레클럽 조회";
		} else if (this.lgInquiry == view) {
			type = "LG U+멤버십 조회";
		}
		intent.putExtra("type", type);
		intent.putExtra("money", 0);
		// The intent is kept instead of started and is handed to PaymentHandler once the card has
		// been read. pendingCardReading is cleared once the card request is sent or answered.
		if(which == 0 && (view == sktInquiry || view == ktInquiry || view == okCashbagInquiry || view == lgInquiry)) {
			selectedType = type;
			pendingCardReading = true;
			pendingIntent = intent;
			attachCallbacks(this);
			// A checkBluetoothState of 0 lets the reader path go ahead at once: a connected reader
			// gets the card request now, with no saved device discovery starts and onCoupon
			// follows, and otherwise ensureConnected reconnects and onData sends the request. A
			// value of 1 shows the system enable dialog and handleBluetoothEnableResult continues;
			// any other value does nothing.
			if(checkBluetoothState() == 0) {
				if (connector.isDeviceConnected()) {
					connector.payCard(100, 0, 0);
				} else if (!connector.hasSavedDevice()) {
					connector.startDiscovery();
				} else {
					connector.ensureConnected();
				}
			}else if(checkBluetoothState() == 1){
				Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				this.bluetoothEnableLauncher.launch(bluetoothIntent);
			}
		} else {
			// The QR/barcode path starts the scanner with plain startActivity, so no result comes
			// back to this screen from it.
			startActivity(intent);
		}
	}

	/**
	 * Continues the reader path after the enable-Bluetooth request. The store is reloaded first,
	 * then discovery or reconnection starts; pendingCardReading is still set, so the next onData
	 * sends the card request. A refusal only shows a toast, and the pending state stays as it was.
	 */
	private void handleBluetoothEnableResult(ActivityResult result) {
		connector.setStore(FormatUtil.loadStore(getApplicationContext(), realm));
		if(result.getResultCode() == Activity.RESULT_OK){
			if (!connector.hasSavedDevice()) {
				connector.startDiscovery();
			} else {
				connector.ensureConnected();
			}
		} else {
			Toast.makeText(this, "카드 리딩은 블루투스를 활성화를 해야 이용할 수 있습니다.",Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reloads the store when the settings screen returns RESULT_OK; any other result shows a toast
	 * and closes this screen.
	 */
	private void handleBluetoothSettingResult(ActivityResult result) {
		if(result.getResultCode() == Activity.RESULT_OK){
			connector.setStore(FormatUtil.loadStore(getApplicationContext(), realm));
		}else{
			Toast.makeText(this, "블루투스를 설정하셔야 이용하실 수 있습니다",Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void goToReader() {
		Intent intent = new Intent(this, ReaderActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Runs after the reader is rejected for this merchant. Connector state is cleared, and after
	 * 3000 ms ReaderActivity is opened and this screen finishes. The Handler is created on the
	 * thread running the dialog click, so goToReader runs there.
	 */
	private void retryReaderSetup(View view) {
		DialogUtils.dismissDialog();
		connector.clearState();
		Handler handler = new Handler();
		handler.postDelayed(this::goToReader, 3000);
	}

	private static void dismissDialog(View view) {
		DialogUtils.dismissDialog();
	}

	/**
	 * needSign is the inverse of the reader's smart-card flag, so true from onRequest gives
	 * needSign false. On success the inquiry is sent with amount 0 and request code S through the
	 * intent kept by launchReader. Last error -46 clears DEFAULT_READER_TID in preferences and
	 * offers retryReaderSetup; any other failure only shows the reader's message.
	 */
	private void onReadingResult(boolean success, String data, boolean checkCashIc, String message) {
		if(success) {
			String pType = selectedType;
			int money = 0;
			String requestCode = "S";
			boolean needSign = !(checkCashIc);
			PaymentHandler.requestPayment(realm, connector, this, pendingIntent, pType, data, money, requestCode, needSign);
		}else if(connector.getLastErrorCode() == -46) {
			PrefsUtils.putString2(PointActivity.this, "DEFAULT_READER_TID", "");
			DialogUtils.showBlockingDialog(PointActivity.this,"해당 가맹점의 리더기가 아닙니다.\n최초키 설정을 다시하세요.", this::retryReaderSetup);
		}else{
			DialogUtils.showBlockingDialog(PointActivity.this, message, PointActivity::dismissDialog);
		}
	}

	@Override
	public void onDiscoverComplete(){
		// readerSelected is set only by onCoupon. A discovery that ends without a supported reader
		// therefore shows a dialog whose button closes this screen.
		if(!this.readerSelected){
			DialogUtils.showBlockingDialog(PointActivity.this,"블루투스가 현재 연결되어있지 않습니다.\n설정에서 블루투스를 연결해 주세요.", this::closeOnConnectFail);
		}
	}

	private void closeOnConnectFail(View view) {
		DialogUtils.dismissDialog();
		finish();
	}

	private void connectReader(String deviceName, String deviceAddress, View view) {
		DialogUtils.dismissDialog();
		connector.connect(deviceName, deviceAddress);
	}

	private static void dismissTimeoutDialog(View view) {
		DialogUtils.dismissDialog();
	}

	@Override
	public void onData(int onType, byte[] onData) {
		DebugLog.debug("연결 성공");
		bluetoothConnected();
		// The flag is cleared before the request, so later onData calls on the same connection do
		// not start another card reading.
		if(pendingCardReading){
			pendingCardReading = false;
			connector.payCard(100, 0, 0);
		}
	}

	@Override
	public void onError(String msg) {

	}

	@Override
	public void onFinish() {
		DebugLog.debug("on Timeout");
		DialogUtils.showBlockingDialog(PointActivity.this,getString(R.string.readerTimeoutMessage), PointActivity::dismissTimeoutDialog);
	}

	@Override
	public void onRequest(boolean success, boolean smartCardSign, String data, String message) {
		// The progress dialog is closed and the pending flag cleared before the result is posted,
		// so a late onData cannot request a second read.
		DialogHelper.dismissDialog();
		pendingCardReading = false;
		DebugLog.debug("Card Reading" + success);
		DebugLog.debug("data " + data);
		this.uiHandler.post(() -> onReadingResult(success, data, smartCardSign, message));
	}

	@Override
	public void onCancel() {
		setDisconnectedIcon();
	}

	@Override
	public void onCoupon(DiscoveredDevice payDevice) {
		// Type 0 is passed to ReaderUtils.isSupportedDevice with the device name. On a supported
		// device, readerSelected is set, discovery is cancelled and a confirm dialog lets the user
		// connect through connectReader.
		int type = 0;
		if(ReaderUtils.isSupportedDevice(type,payDevice.getName())){
			readerSelected = true;
			String deviceAddress = payDevice.getName();
			String deviceName = payDevice.getAddress();
			DialogUtils.showCancelConfirmDialog(this,("[" + deviceAddress + "] 리더기와 연결하시겠습니까?"), view -> connectReader(deviceName, deviceAddress, view), true);
			this.connector.cancelDiscovery();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 6000 with RESULT_OK ends this screen with RESULT_OK.
		if (requestCode == 6000 && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (this.accumulateButton == v) {
			Intent intent = new Intent(this, PointPaymentActivity.class);
			intent.putExtra("type", "OK캐쉬백 적립");
			this.cardLauncher.launch(intent);
		}
		if (this.useButton == v) {
			Intent intent = new Intent(this, PointPaymentActivity.class);
			intent.putExtra("type", "OK캐쉬백 사용");
			this.cardLauncher.launch(intent);
		}
		if (this.sktAccumulateButton == v) {
			Intent intent = new Intent(this, PointPaymentActivity.class);
			intent.putExtra("type", "SKT T멤버십");
			this.cardLauncher.launch(intent);
		}
		if (this.ktAccumulateButton == v) {
			Intent intent = new Intent(this, PointPaymentActivity.class);
			intent.putExtra("type", "KT 올레클럽");
			this.cardLauncher.launch(intent);
		}
		if (this.lgAccumulateButton == v) {
			Intent intent = new Intent(this, PointPaymentActivity.class);
			intent.putExtra("type", "LG U+멤버십");
			this.cardLauncher.launch(intent);
		}
		if (this.okCashbagInquiry == v || this.sktInquiry == v || this.ktInquiry == v || this.lgInquiry == v) {
			selectInputSource(v);

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_point);
		connector.setStore(FormatUtil.loadStore(getApplicationContext(), realm));

		initNavigationbar(true, "포인트/멤버십", null);

		// RECEIVE_PAYMENT_DATA marks an app-to-app call: the caller's bundle is kept and tagged
		// with isAppToApp, and launchReader forwards it to the next screen. Otherwise an empty
		// bundle is used.
		if (getIntent().hasExtra("RECEIVE_PAYMENT_DATA")) {
			this.appToApp = true;
			this.paymentData = getIntent().getBundleExtra("RECEIVE_PAYMENT_DATA");
			this.paymentData.putBoolean("isAppToApp", this.appToApp);
		}else{
			this.appToApp = false;
			this.paymentData = new Bundle();
		}

		bindViews();

		CardReaderManager.showPendingTransactions(this);
		updateConnectionIcon(connector);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The reader is disconnected only for app-to-app calls, and the connector state is cleared
		// in every case.
		if(this.appToApp) {
			if(connector.isDeviceConnected()) {
				connector.disconnect();
			}
		}
		connector.clearState();
	}

	@Override
	protected void onResume() {
		// attachCallbacks is repeated on each resume, so reader callbacks are registered to this
		// screen each time it comes to the front.
		super.onResume();
		updateConnectionIcon(connector);
		attachCallbacks(this);
	}

	/**
	 * Lists the two input sources. The clicked view is captured so launchReader can tell which
	 * inquiry was chosen.
	 */
	public void selectInputSource(View view) {
		final CharSequence[] items = { "리더기 리딩", "QR/바코드 인식" };

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_Dialog));
		alertBuilder.setTitle("입력장치 선택");
		alertBuilder.setItems(items, (dialogInterface, i) -> launchReader(view, dialogInterface, i));

		alertBuilder.show();
	}
}
