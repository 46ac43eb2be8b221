/*
 * Runs point and membership transactions (OK Cashback, SKT, KT, LG U+) for a fixed amount of 1.
 * Save and use buttons hand off to PointPaymentActivity, while inquiry buttons store a label and
 * tran code and then ask whether to read a card on the reader or scan a QR/barcode. Reader data
 * reaches mSocketResponse.onSuccess and scan data reaches onActivityResult; both fill the shared
 * WelbeniaSpec and call sendRequest. That builds the request bytes and hands them to
 * PaymentProcessor, and responseListener parses the reply. On reply code "0000" it saves a Receipt
 * and opens ReceiptActivity; otherwise it shows a failure dialog.
 */
package kr.co.welbenia.andagent.app.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.Util.LockRelativeLayout;
import kr.co.welbenia.andagent.inapp.InAppActivity;
import kr.co.welbenia.lib.WelbeniaSpec;

import app.util.AppIdProvider;
import app.util.AppLog;
import app.util.DialogType;
import kis.app.DialogUtils;
import kis.app.PrefsUtils;

import app.card.session.CardReaderCallback;
import app.card.session.PosReaderPresenter;
import app.card.session.ReaderFlowController;
import app.card.session.ScreenListener;
import app.card.session.UsbReaderController;

import app.data.PosPacket;
import app.payment2.PaymentCallback;
import app.payment2.PaymentProcessor;
import app.receipt.Company;
import app.receipt.Receipt;
import app.device.config.ReaderConfig;

import result.ResultState;

public class PointActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * onClick compares these buttons by reference to choose the action.
	 */
	private LockRelativeLayout btnOkSave, btnOkUse, btnOkInquiry;
	private LockRelativeLayout btnSktSave, btnSktInquiry;
	private LockRelativeLayout btnKtSave, btnKtInquiry;
	private LockRelativeLayout btnLgSave, btnLgInquiry;
	
	/**
	 * Created in onInputDeviceSelected, with the class chosen by deviceInfo.connectType.
	 */
	private CardReaderCallback mCardReader;
	
	/**
	 * Built for each reader transaction; its receiptText supplies the card number on the receipt
	 * when the request did not come from a scan.
	 */
	private PosPacket transRequest = null;
	
	/**
	 * A new processor is created for each input-device choice and closed after each reply.
	 */
	private PaymentProcessor requestSender = null;
	private WelbeniaSpec spec = null;
	private Company payInfo = null;
	private ReaderConfig deviceInfo = null;
	/**
	 * Set by the inquiry buttons and copied into spec.inTranCode by both the reader path and the
	 * scan path.
	 */
	private String tranCode = "";
	/**
	 * True only between launching the scanner and the next onActivityResult. Scanner results share
	 * request code 6000 with the PointPaymentActivity screens, so this flag tells them apart.
	 */
	private boolean scanPending = false;


	private final ScreenListener mSocketResponse = new ScreenListener() {
		@Override
		public void onError(String error) {
			// The dialog's OK button posts failOkClk, which clears both the progress indicator and
			// the dialog.
			DialogUtils.showDialogIfNotShowing(PointActivity.this, "결제 실패\n[" + error + "]", getString(R.string.strOk), view -> new Handler().post(() -> failOkClk()), false).show();
		}
		
		
		@Override
        public void onPartialResult(PosPacket data, String message) {
		}

		@Override
		public void onSuccess(PosPacket posPayload) {
			// Spec type 3, VAN id "09", amount "1" and WCC "S" mark a reader-based request. The
			// card data goes into the IC field for messageType 108 and into the MS field for 110.
			// Any other type sets neither field but still sends.
			spec.inSpecType = 3;
	    	spec.inTranCode = tranCode;
	    	spec.inVanId = "09";
	    	spec.inCatID = payInfo.getCatId();
	    	spec.inTotAmt = Integer.toString(1);
	    	spec.inDeviceAuthValue = deviceInfo.name + DialogType.getPosModelName();
	    	spec.inWCC = "S";
			if(posPayload.messageType == 108) {
				spec.inSafeCardICData = posPayload.pageDataA;
			}else if(posPayload.messageType == 110) {
				spec.inSafeCardMSData = posPayload.pageDataB;
			}
			sendRequest();
		}
	};
	/**
	 * Shared cleanup after a failed read: dismisses progress first, then the dialog.
	 */
	private void failOkClk() {
        dismissProgress();
        DialogUtils.dismissDialog();
	}
    /**
     * Becomes the receipt's trade type, and is also sent to the scanner as its "type" extra.
     */
    private String payTypeLabel = "";
    final PaymentCallback responseListener = new PaymentCallback() {
		@Override
		public void onError(int resultCode, String resultMsg) {
			DialogUtils.showDialogIfNotShowing(PointActivity.this, "결제 실패\n" + resultMsg, getString(R.string.strOk), view -> onRetryClick(view), false).show();
	        // The sender is closed right after the failure dialog, so a retry needs a new device
	        // choice, which creates a new processor.
	        getSpecSender().close();
		}
		@Override
		public void onSuccess(byte[] message) {
			// Parses the whole reply into the spec's out* fields, which the code below reads.
			getSpec().GetResSpec(message, message.length);
			try {
				if (getSpec().outReplyCode.trim().equals("0000")) {
					String userMsg = String.format("[결제성공] 카드 : %s\n승인번호 : %s", getSpec().outAccepterName, getSpec().outAuthNo);
					Intent receipt = new Intent(PointActivity.this, ReceiptActivity.class);
					Receipt bill = new Receipt();
					bill.setCardCompanyName(getSpec().inTranCode);
					bill.setTradeType(payTypeLabel);
					bill.setCancelType(0);
					bill.setTranSeq(1);
					// Integer.parseInt throws on null or non-numeric text, so an unreadable
					// balance is stored as -1, unlike the point fields below, which fall back to
					// 0.
					try { bill.setJanAmt(Integer.parseInt(ResultState.janAmount)); } catch(Exception e) { bill.setJanAmt(-1); }
					@SuppressLint("SimpleDateFormat")
					SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd", Locale.KOREA);
					// Both date strings are formatted from this one Date, so the short date and
					// the full timestamp always agree.
					Date currentTime = new Date();
					bill.setTranDate(formatter.format(currentTime));
					formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA);
					bill.setTranDateWithTime(formatter.format(currentTime));
					bill.setBizAddr(getPayInfo().getBizAddr());
					bill.setBizNo(getPayInfo().getBizNo());
					bill.setCatId(getPayInfo().getCatId());
					bill.setChipName(getPayInfo().getChipName());
					bill.setTelNo(getPayInfo().getAgencyTelephoneNumber());
					bill.setApprovalNo(getSpec().outAuthNo);
					bill.setBizName(getPayInfo().getBizName());

					String cardKind = getSpec().outAccepterName.trim() + "/" + getSpec().outIssuerName.trim();
					bill.setCardKind(cardKind);
					bill.setCompanyNo(getPayInfo().getCompanyNo());
					String acquireCode = ResultState.code;
					bill.setCardDetail(getSpec().inWCC);
					// A scan sets WCC "K" and keeps the barcode in spec.inCardNo. A reader
					// transaction uses transRequest.receiptText instead. Either value is masked
					// before it is stored.
					bill.setCardNo(PosPacket.maskCardNumber("K".equals(getSpec().inWCC) ? getSpec().inCardNo : getTransRequest().receiptText));
					try {
						bill.setUsablePoint(Integer.parseInt(ResultState.usablePoint));
					}catch(Exception e) {
						bill.setUsablePoint(0);
					}
					try {
						bill.setTotalPoint(Integer.parseInt(ResultState.totalPoint));
					}catch(Exception e) {
						bill.setTotalPoint(0);
					}
					try {
						bill.setAddedPoint(Integer.parseInt(ResultState.addedPoint));
					}catch(Exception e) {
						bill.setAddedPoint(0);
					}
					// The receipt is stored first, and ReceiptActivity receives only the id that
					// saveReceipt returns.
					receipt.putExtra("receipt_id", AppIdProvider.saveReceipt(bill));
					receipt.putExtra("payInstant", 1);
					receipt.putExtra("isPayComplete", true);
					// Vibrates only when the completion-alarm preference is on and the vibrator
					// service is available.
					if(PrefsUtils.getBoolean2(getApplicationContext(), "use_pay_complete_alarm", false)) {
						float sec = PrefsUtils.getFloat2(getApplicationContext(), "use_pay_complete_alarm_second");
						Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
						if(v != null) {
					    	// The multiply runs before the cast, so 1.5 seconds gives 1500 ms.
					    	v.vibrate((long)(sec * 1000));
						}
					}

					startActivity(receipt);
					// Finishing here means Back from the receipt does not return to this screen.
					finish();
				} else {
					DialogUtils.showDialogIfNotShowing(PointActivity.this, "결제 실패\n[" + getSpec().outReplyMsg1.trim() + "]", getString(R.string.strOk), this::onErrorRetryClick, false).show();
				}
			}catch(Exception e) {
				ResultState.code = "-9000";
				ResultState.message = "앱 오류 실패";
				e.printStackTrace();			
				AppLog.debug("", e.getMessage());
				Toast.makeText(PointActivity.this, "앱을 다시 실행 해 주세요.", Toast.LENGTH_LONG).show();
				finishAffinity();
			}
			// Runs after the success, failure and exception branches alike.
			getSpecSender().close();
		}
		private void onErrorRetryClick(View view) {
			// Posting to a Handler lets the dialog callback return before the progress indicator
			// and the dialog are dismissed.
			new Handler().post(() -> {
				dismissProgress();
				DialogUtils.dismissDialog();
			});
		}
		private void onRetryClick(View view) {
			new Handler().post(() -> {
				dismissProgress();
				DialogUtils.dismissDialog();
			});
		}
    };
    /**
     * Besides wiring the buttons, this loads the company data and reader config that every request
     * reads later.
     */
    private void initViews() {
        btnOkSave = (LockRelativeLayout) findViewById(R.id.btnOkSave);
        btnOkUse = (LockRelativeLayout) findViewById(R.id.btnOkUse);
        btnOkInquiry = (LockRelativeLayout) findViewById(R.id.btnOkInquiry);
        btnSktSave = (LockRelativeLayout) findViewById(R.id.btnSktSave);
        btnSktInquiry = (LockRelativeLayout) findViewById(R.id.btnSktInquiry);
        btnKtSave = (LockRelativeLayout) findViewById(R.id.btnKtSave);
        btnKtInquiry = (LockRelativeLayout) findViewById(R.id.btnKtInquiry);
        btnLgSave = (LockRelativeLayout) findViewById(R.id.btnLgSave);
        btnLgInquiry = (LockRelativeLayout) findViewById(R.id.btnLgInquiry);
        
        btnOkSave.setOnClickListener(this);
        btnOkUse.setOnClickListener(this);
        btnOkInquiry.setOnClickListener(this);
        btnSktSave.setOnClickListener(this);
        btnSktInquiry.setOnClickListener(this);
        btnKtSave.setOnClickListener(this);
        btnKtInquiry.setOnClickListener(this);
        btnLgSave.setOnClickListener(this);
        btnLgInquiry.setOnClickListener(this);
        
        payInfo = AppIdProvider.getCompany(this);
        deviceInfo = new ReaderConfig(this);
    }

	private Company getPayInfo() {
		return payInfo;
	}
    
    private PaymentProcessor getSpecSender() {
    	return requestSender;
    }

	private WelbeniaSpec getSpec() {
		return spec;
	}
	private PosPacket getTransRequest() {
		return transRequest;
	}

    /**
     * MakeReqSpec fills the 2048-byte buffer and returns the used length. Posting to a main-looper
     * Handler runs the send on the main thread, whichever thread calls this.
     */
    private void sendRequest() {
		byte [] content = new byte[2048];
		int len = spec.MakeReqSpec(content);
		Handler mHandler = new Handler(getMainLooper());
		mHandler.post(() -> sendSpecBytes(content, len));
    }
	/**
	 * The connection is configured before the progress indicator is shown and start() is called.
	 */
	private void sendSpecBytes(byte[] content, int len) {
		requestSender.configureConnection(spec.inSpecType, content, len);
		requestSender.showProgress(PointActivity.this);
		requestSender.start();
	}
	/**
	 * Makes a new processor and an initialized spec on every choice, so no field from an earlier
	 * transaction carries over. which 0 is the reader item; any other index opens the scanner.
	 */
	private void onInputDeviceSelected(@SuppressWarnings("unused") DialogInterface dialog, int which) {
		requestSender = new PaymentProcessor(responseListener, this);
		spec = new WelbeniaSpec(PointActivity.this);
    	spec.Init();
		if(which == 0) {
	    	// pick the reader implementation by the configured connection type
	    	if(deviceInfo.connectType == 0) {
	    		// connectType 0 uses the USB controller, 4 uses PosReaderPresenter, and any other
	    		// value uses ReaderFlowController.
	    		mCardReader = new UsbReaderController(PointActivity.this, 0);
	    	}else if(deviceInfo.connectType == 4) {
				AppLog.debug("PointActivity", "Nova POS 리더기 설정");
	    		mCardReader = new PosReaderPresenter(this);
	    	}else {
	    		mCardReader = new ReaderFlowController(PointActivity.this);
	    	}
	    	// The listener is registered before the transaction starts, so read results reach
	    	// mSocketResponse.
	    	mCardReader.onReaderInfo(mSocketResponse);
	    	transRequest = new PosPacket();
	    	// The reader packet takes its groupCode from InAppActivity.readerTimeout, the terminal
	    	// id from the reader config, and a fixed transaction number of "1".
	    	transRequest.groupCode = InAppActivity.readerTimeout;
	    	transRequest.deviceType = "0";
	    	transRequest.terminalId = deviceInfo.tid;
	    	transRequest.enabled = true;
	    	transRequest.transactionNo = Integer.toString(1);
	    	mCardReader.onTransactionStart(transRequest);
		}else {
    		Intent intent = new Intent(PointActivity.this, QrcodeScanActivity.class);
    		intent.putExtra("type", payTypeLabel);
    		intent.putExtra("money", 1);
    		// The flag is set before launching, so the matching onActivityResult recognises this
    		// scan.
    		scanPending = true;
    		startActivityForResult(intent, 6000);
		}
	}
	public void showInputDeviceDialog() {
		// The item order must match onInputDeviceSelected: index 0 reads from the reader, index 1
		// scans.
		CharSequence[] items = new CharSequence[] {"리더기 리딩", "QR/바코드 인식"};
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(PointActivity.this, android.R.style.Theme_Dialog));
		builder.setTitle("입력장치 선택");
		builder.setItems(items, this::onInputDeviceSelected);
		builder.show();
	}
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Save/use screens and the scanner all return under request code 6000, so this branch runs
		// only when a scan was started. It needs spec from onInputDeviceSelected.
		boolean scanned = scanPending;
		// The flag is cleared before the check, so a cancelled or failed scan also resets it.
		scanPending = false;
		if(requestCode == 6000 && resultCode == RESULT_OK && scanned) {
	        // Fills the same fields as the reader path, but with WCC "K" and the card number taken
	        // from the scanner's "outBarcodeNumber" extra.
	        spec.inSpecType = 3;
	        spec.inTranCode = tranCode;
	        spec.inVanId = "09";
	        spec.inCatID = payInfo.getCatId();
	        spec.inTotAmt = Integer.toString(1);
	        spec.inDeviceAuthValue = deviceInfo.name + DialogType.getPosModelName();
	        spec.inWCC = "K";
	        spec.inCardNo = data.getStringExtra("outBarcodeNumber");
	        sendRequest();
		}
	}
	@Override
	public void onClick(View v) {
		if(btnOkSave == v) {
			Intent intent = new Intent(PointActivity.this, PointPaymentActivity.class);
			intent.putExtra("type", "OK캐쉬백 적립");
			intent.putExtra("tran_code", "MS");
			startActivityForResult(intent, 6000);
		}
		if(btnOkUse == v) {
			Intent intent = new Intent(PointActivity.this, PointPaymentActivity.class);
			intent.putExtra("type", "OK캐쉬백 사용");
			intent.putExtra("tran_code", "M3");
			startActivityForResult(intent, 6000);
		}
		if(btnSktSave == v) {
			Intent intent = new Intent(PointActivity.this, PointPaymentActivity.class);
			intent.putExtra("type", "SKT T멤버십");
			intent.putExtra("tran_code", "S3");
			startActivityForResult(intent, 6000);
		}
		if(btnKtSave == v) {
			Intent intent = new Intent(PointActivity.this, PointPaymentActivity.class);
			intent.putExtra("type", "KT 올레클럽");
			intent.putExtra("tran_code", "M3");
			startActivityForResult(intent, 6000);
		}
		if(btnLgSave == v) {
			Intent intent = new Intent(PointActivity.this, PointPaymentActivity.class);
			intent.putExtra("type", "LG U+멤버십");
			intent.putExtra("tran_code", "G3");
			startActivityForResult(intent, 6000);
		}
		// Inquiries do not open a payment screen. They set the label and tran code, then ask for
		// the input device.
		if(btnOkInquiry == v) {
    		payTypeLabel = "OK캐쉬백 조회";
    		tranCode = "MQ";
			showInputDeviceDialog();
		}
		if(btnSktInquiry == v) {
    		payTypeLabel = "SKT T멤버십 조회";
    		tranCode = "SQ";
			showInputDeviceDialog();
		}
		if(btnKtInquiry == v) {
    		payTypeLabel = "KT 올레클럽 조회";
    		tranCode = "MQ";
			showInputDeviceDialog();
		}
		if(btnLgInquiry == v) {
    		payTypeLabel = "LG U+멤버십 조회";
    		tranCode = "GQ";
			showInputDeviceDialog();
		}
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_layout);
        initNavigationbar(true, "포인트/멤버십", null);
        // initViews must follow setContentView, because findViewById searches the layout that call
        // sets.
        initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Checks the connection again on every resume, including returns from the scanner and
        // payment screens.
        checkConnected(this);
	}

}
