/*
 * Collects a point amount and runs a point payment by Bluetooth card reader or QR/barcode scan.
 * The amount comes from an EditText whose watcher keeps amount and a formatted display in step.
 * For app-to-app calls it comes from the caller's bundle instead, with input locked. onPayClick
 * checks the amount and the input-source dialog calls launchReader. The reader path goes through
 * connector: onCoupon, onData and onRequest lead to onReadingResult, which hands amount, type and
 * the caller's bundle to PaymentHandler. pendingIntent, pendingType, pendingCardReading and
 * uiHandler carry state between launchReader and those callbacks.
 */
package com.dallario.activity;

import app.payment.PaymentHandler;
import app.payment.DialogHelper;

import kr.co.welbenia.andagent.inapp.AppErrorCode;
import device.DiscoveredDevice;
import broadcast.ResultBroadcaster;
import listener.ActivityClickListener;

import kr.co.welbenia.andagent.R;

import kis.app.DebugLog;
import kis.app.DialogUtils;
import kis.app.FileLogger;
import kis.app.FormatUtil;
import app.util.AppUtils;
import kis.app.PrefsUtils;
import kis.app.ReaderUtils;

import logging.Logger2;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import kr.co.welbenia.andagent.app.Util.LockButton;

public class PointPaymentActivity extends BaseBluetoothActivity {
	/**
	 * Parsed from amountInput by amountWatcher with commas removed; it is 0 when the field is
	 * empty.
	 */
	private int amount;

	private EditText amountInput;

	private TextView amountDisplay;

	private LockButton payButton;

	private TextWatcher amountWatcher;
	private String pointType = "";
	private String uuid = "";

	private RelativeLayout paymentContainer;

	/** Bundle로부터 참조되는 데이터 */
	private Bundle paymentData;

	/** 외부연동 유무 */
	private boolean appToApp;

	/** 연결할 리더기를 찾았는지 여부 */
	private boolean ledgerSelected;
	private Intent pendingIntent;
	/**
	 * Field initialisers run in order, so this starts as the empty string held by pointType at
	 * that point; launchReader sets it to the final type.
	 */
	private String pendingType = pointType;
	private boolean pendingCardReading = false;

	private Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * RESULT_OK from the scanner ends this screen with RESULT_OK. Any other result ends it only in
	 * app-to-app mode, after disconnecting the reader; otherwise the user stays here.
	 */
	private final ActivityResultLauncher<Intent> cardLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					if(result.getResultCode() == Activity.RESULT_OK){
						setResult(Activity.RESULT_OK);
						finish();
					}else{
						if(appToApp){
							connector.disconnect();
							finish();
						}
					}
				}
			});

	private final ActivityResultLauncher<Intent> bluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),this::onBluetoothEnableResult2);
	private final ActivityResultLauncher<Intent> bluetoothEnableLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),this::handleBluetoothEnableResult);

	/**
	 * Reloads the store on RESULT_OK; any other result shows a toast and closes the screen.
	 */
	private void handleBluetoothEnableResult(ActivityResult result) {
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
	 * Opens ReaderActivity and finishes after 3000 ms. The Handler is created on the thread
	 * running the dialog click.
	 */
	private void retryReaderSetup(View view) {
		DialogUtils.dismissDialog();
		Handler handler = new Handler();
		handler.postDelayed(this::goToReader, 3000);
	}

	private static void dismissDialog(View view) {
		DialogUtils.dismissDialog();
	}

	/**
	 * needSign is the inverse of smartCardSign from onRequest, so a reader reporting true gives
	 * false. On success, the caller's bundle and the isAppToApp flag are added to the intent kept
	 * by launchReader before PaymentHandler takes over. Last error -46 clears DEFAULT_READER_TID
	 * and leads to retryReaderSetup; other failures show the reader's message.
	 */
	private void onReadingResult(boolean success, String data, boolean checkCashIc, String message) {
		if(success) {
			String pType = pendingType;
			int money = amount;
			String requestCode = "S";
			boolean needSign = !(checkCashIc);
			pendingIntent.putExtra("RECEIVE_PAYMENT_DATA", paymentData);
			pendingIntent.putExtra("isAppToApp", appToApp);
			PaymentHandler.requestPayment(realm, connector, this, pendingIntent, pType, data, money, requestCode, needSign);
		}else if(connector.getLastErrorCode() == -46) {
			PrefsUtils.putString2(PointPaymentActivity.this, "DEFAULT_READER_TID", "");
			DialogUtils.showBlockingDialog(PointPaymentActivity.this,"해당 가맹점의 리더기가 아닙니다.\n최초키 설정을 다시하세요.", this::retryReaderSetup);
		}else{
			DialogUtils.showBlockingDialog(PointPaymentActivity.this, message, PointPaymentActivity::dismissDialog);
		}
	}

	@Override
	public void onDiscoverComplete(){
		// ledgerSelected is set only in onCoupon. A discovery that found no supported reader
		// therefore ends in a dialog that closes the screen.
		if(!this.ledgerSelected){
			DialogUtils.showBlockingDialog(PointPaymentActivity.this, getString(R.string.bluetoothNotConnectedMessage), this::closeOnConnectFail);
		}
	}

	private static void dismissAmountDialog(View view) {
		DialogUtils.dismissDialog();
	}

	private void closeOnConnectFail(View view) {
		DialogUtils.dismissDialog();
		finish();
	}

	/**
	 * finishAffinity closes this screen together with the activities below it in the same task.
	 */
	private void exitAfterError(View view) {
		DialogUtils.dismissDialog();
		finishAffinity();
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
		// pendingCardReading is only set when the reader was not yet connected. It is cleared
		// here, so only the first onData after connecting requests a card.
		if(this.pendingCardReading){
			this.pendingCardReading = false;
			connector.payCard(100, 0, 0);
		}
	}

	@Override
	public void onError(String msg) {

	}

	@Override
	public void onFinish() {
		DebugLog.debug("on Timeout");
		DialogUtils.showBlockingDialog(PointPaymentActivity.this,"리더기가 응답하지 않습니다.", PointPaymentActivity::dismissTimeoutDialog);
	}

	@Override
	public void onRequest(boolean success, boolean smartCardSign, String data, String message) {
		DebugLog.debug("Card Reading" + success);
		DebugLog.debug("data " + data);
		DialogHelper.dismissDialog();
		this.uiHandler.post(() -> onReadingResult(success, data, smartCardSign, message));

	}

	@Override
	public void onCancel() {
		setDisconnectedIcon();
	}

	@Override
	public void onCoupon(DiscoveredDevice payDevice) {
		int type = 0;
		if(ReaderUtils.isSupportedDevice(type, payDevice.getName())){
			this.ledgerSelected = true;
			String deviceName = payDevice.getAddress();
			String deviceAddress = payDevice.getName();
			DialogUtils.showCancelConfirmDialog(this,String.format("[%s] 리더기와 연결하시겠습니까?",deviceAddress), view -> connectReader(deviceName, deviceAddress, view), true);
			connector.cancelDiscovery();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dallario_activity_point_payment);
		FileLogger.log("", "=============== 포인트 결제 화면 진입 ======================");

		// bluetoothService is cleared before any of its fields are set for the error broadcast
		// below.
		bluetoothService.clear();
		// isAppToApp marks an app-to-app call. The caller's bundle is kept, and its uuid (default
		// empty) goes into any error result sent back.
		if (getIntent().getBooleanExtra("isAppToApp", false)) {
			this.appToApp = true;
			this.paymentData = getIntent().getBundleExtra("RECEIVE_PAYMENT_DATA");
			if (this.paymentData != null) {
				uuid = this.paymentData.getString("uuid", "");
			}
		} else {
			this.appToApp = false;
			this.paymentData = new Bundle();
		}

		this.paymentContainer = (RelativeLayout) findViewById(R.id.pointPaymentContainer);
		this.payButton = (LockButton) findViewById(R.id.pointPayButton);
		this.amountInput = (EditText) findViewById(R.id.pointAmountInput);
		this.amountDisplay = (TextView) findViewById(R.id.pointAmountText);

		this.amountWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Commas are removed before parsing so the watcher can read its own formatted
				// text. Typing 1234 sets amount to 1234 and the display to formatAmount of that.
				// If the field text differs, it is rewritten and the cursor moved to the end.
				// Rewriting calls onTextChanged again, and the second pass finds the text equal
				// and stops. Integer.parseInt throws for numbers above 2147483647, and nothing
				// here catches it.
				if (PointPaymentActivity.this.amountInput.length() > 0) {
					PointPaymentActivity.this.amount = Integer.parseInt(PointPaymentActivity.this.amountInput
							.getText().toString().replace(",", ""));
				} else {
					PointPaymentActivity.this.amount = 0;
				}

				PointPaymentActivity.this.amountDisplay.setText(AppUtils.formatAmount(Integer
						.toString(amount)));

				if (!PointPaymentActivity.this.amountInput.getText().toString()
						.equals(AppUtils.formatAmount(Integer.toString(amount)))) {
					PointPaymentActivity.this.amountInput.setText(AppUtils.formatAmount(Integer
							.toString(amount)));
					PointPaymentActivity.this.amountInput.setSelection(PointPaymentActivity.this.amountInput
							.getText().toString().length());
				}
			}
		};

		this.amountInput.addTextChangedListener(this.amountWatcher);
		this.payButton.setOnClickListener(this::onPayClick);
		this.paymentContainer.setOnClickListener(new ActivityClickListener(this));

		// getExtras returns null when the intent has no extras. The resulting exception is logged
		// and pointType keeps its empty value.
		try {
			pointType = getIntent().getExtras().getString("type");
		} catch (Exception e) {
			Logger2.logException(e);
		}
		if (this.appToApp)
			try {
				// Bundle.getInt gives 0 when point is missing or not an int, so a string point is
				// then parsed with FormatUtil.parseAmount. Setting the text runs amountWatcher,
				// which fills amount, and the field is then locked.
				int pointAmount = paymentData.getInt("point");

				if (pointAmount == 0) {
					pointAmount = FormatUtil.parseAmount(paymentData.getString("point"));
				}
				pointType = paymentData.getString("pointTypeString");

				amountInput.setText(String.valueOf(pointAmount));
				amountInput.setEnabled(false);
				findViewById(R.id.pointPaymentContainer).requestFocus();
			} catch (Exception e) {
				// Any failure reading the caller's bundle sends EMPTY_PAY_INFO's code and message
				// back through ResultBroadcaster with the uuid. A dialog then leads to
				// exitAfterError.
				Logger2.logException(e);
				bluetoothService.setShopName(AppErrorCode.EMPTY_PAY_INFO.getCode());
				bluetoothService.setCashText(AppErrorCode.EMPTY_PAY_INFO.getMessage());
				ResultBroadcaster.broadcastResult(this.paymentData,getApplicationContext(), ResultBroadcaster.buildCardResult(uuid, bluetoothService));
				DialogUtils.showBlockingDialog(PointPaymentActivity.this, "요청 인자를 확인해주세요", PointPaymentActivity.this::exitAfterError);
			}

		initNavigationbar(true, pointType, null);
		connector.setStore(FormatUtil.loadStore(getApplicationContext(), realm));
		updateConnectionIcon(connector);

		TextView merchantName = (TextView) findViewById(R.id.merchantName);
		merchantName.setText(connector.getStore().getDownloadPw());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		connector.clearState();
		FileLogger.log("", "=====================================");
	}

	/**
	 * 결제하기 버튼 클릭
	 */
	private void onPayClick(View btn) {
		// amount is 0 for an empty field, so both empty and zero input stop here with a dialog.
		if (this.amount <= 0) {
			DialogUtils.showBlockingDialog(PointPaymentActivity.this,"금액을 입력해주세요", PointPaymentActivity::dismissAmountDialog);
			return;
		}
		showInputSourceDialog();
	}

	public void showInputSourceDialog() {
		final CharSequence[] items = { "리더기 리딩", "QR/바코드 인식" };

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_Dialog));
		alertBuilder.setTitle("입력장치 선택");
		alertBuilder.setItems(items, this::launchReader);
		alertBuilder.show();
	}


	/**
	 * Index 0 is the reader and any other index the QR/barcode scanner, which is started for a
	 * result through cardLauncher. For the reader, the intent is kept for onReadingResult,
	 * uiHandler is recreated on the calling thread, and a connected reader gets the card request
	 * at once. Otherwise pendingCardReading is set so onData sends the request after connecting.
	 * checkBluetoothState 0 leads to discovery or reconnection and 1 to the system enable request;
	 * any other value does nothing.
	 */
	private void launchReader(DialogInterface arg0, int which) {
		Class<?> cls = (which == 0) ? CardReadingActivity.class : QrcodeScanActivity.class;

		Intent intent = new Intent(PointPaymentActivity.this, cls);
		intent.putExtra("type", pointType);
		intent.putExtra("money", amount);
		if(which != 0) {
			this.cardLauncher.launch(intent);
		}else{
			this.pendingType = pointType;
			this.uiHandler = new Handler();
			this.pendingIntent = intent;
			attachCallbacks(this);
			if (connector.isDeviceConnected()) {
				connector.payCard(100, 0, 0);
			} else {
				this.pendingCardReading = true;
				if (checkBluetoothState() == 0) {
					if (!connector.isDeviceConnected()) {
						if (!connector.hasSavedDevice()) {
							connector.startDiscovery();
						} else {
							connector.ensureConnected();
						}
					}else{
						connector.payCard(100, 0, 0);
					}

				} else if (checkBluetoothState() == 1) {
					Intent bluetoothintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					bluetoothLauncher.launch(bluetoothintent);

				}
			}

		}
	}

	/**
	 * Runs for any result code from the enable request: the store is reloaded and discovery or
	 * reconnection started. pendingCardReading is still set, so onData requests the card.
	 */
	private void onBluetoothEnableResult2(ActivityResult result) {
		connector.setStore(FormatUtil.loadStore(getApplicationContext(), realm));
		if (!connector.hasSavedDevice()) {
			connector.startDiscovery();
		} else {
			connector.ensureConnected();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		updateConnectionIcon(connector);
		attachCallbacks(this);
	}

	@Override
	protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
		super.onActivityResult(paramInt1, paramInt2, paramIntent);
	}
}
