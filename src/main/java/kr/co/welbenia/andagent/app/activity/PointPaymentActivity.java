/*
 * Takes a point payment amount, reads a card through the configured reader driver or through
 * QrcodeScanActivity, and sends one request built in the shared WelbeniaSpec. The reader path ends
 * in paymentCallback.onSuccess and the scan path ends in onActivityResult. Both fill spec's input
 * fields and call sendTransaction, which hands the encoded buffer to the PaymentProcessor. Its
 * transactionCallback then either saves a Receipt and opens ReceiptActivity or shows a failure
 * dialog, and it closes the processor in both cases. spec, sender, request and terminalInfo are
 * created in onCreate and must exist before any callback runs.
 */
package kr.co.welbenia.andagent.app.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.Util.LockButton;
import kr.co.welbenia.andagent.inapp.InAppActivity;
import kr.co.welbenia.lib.WelbeniaSpec;

import app.util.AppIdProvider;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.DialogType;
import kis.app.DialogUtils;
import kis.app.PrefsUtils;

import app.receipt.Company;
import app.receipt.Receipt;
import app.data.PosPacket;
import app.payment2.PaymentCallback;
import app.payment2.PaymentProcessor;

import app.card.session.CardReaderCallback;
import app.card.session.PosReaderPresenter;
import app.card.session.ReaderFlowController;
import app.card.session.ScreenListener;
import app.card.session.UsbReaderController;

import app.device.config.ReaderConfig;

import result.ResultState;
import listener.ActivityClickListener;

/**
 * Point payment screen. It takes an amount, reads a card through the connected reader or a scanned
 * barcode, sends the request built by WelbeniaSpec and opens the receipt on approval.
 */
public class PointPaymentActivity extends BaseActivity {
	/**
	 * Request type from the launching intent, used as the navigation title, as the receipt trade
	 * type and as an extra for the scanner.
	 */
	private String type                             = "";
	private String tranCode                         = "";
	private EditText amountInput;
	private TextView amountText;
	/**
	 * Amount in whole units parsed from the input field; the watcher resets it to 0 when the field
	 * is empty, and onPayClick refuses anything not above 0.
	 */
	private int amount                              = 0;
	/**
	 * Filled for the reader path and read again at receipt time, where its receiptText supplies
	 * the card number to mask for non-barcode payments.
	 */
	private PosPacket request                      = null;
	private PaymentProcessor sender                         = null;
	private WelbeniaSpec spec                         = null;
	private Company terminalInfo                           = null;
	/**
	 * Receives the outcome of the request started in sendTransaction; both methods end by closing
	 * sender.
	 */
	final PaymentCallback transactionCallback = new PaymentCallback() {

		@Override
		public void onError(int paramInt, String msg) {

			// Shows the processor's message; the button clears the progress and the dialog through
			// paymentResultError.
			DialogUtils.showDialogIfNotShowing(PointPaymentActivity.this, "결제 실패\n" + msg, getString(R.string.ok),
							view -> paymentResultError(view), false)
					.show();

			sender.close();
		}

		@Override
		public void onSuccess(byte[] responseBuffer) {
			// The response is parsed before outReplyCode and the other output fields are read
			// below.
			spec.GetResSpec(responseBuffer, responseBuffer.length);
			try {
				// Only reply code "0000", after trimming, counts as approval; any other code shows
				// the failure dialog with outReplyMsg1.
				if (spec.outReplyCode.trim().equals("0000")) {
					String dd = String.format("[결제성공] 카드 : %s\n승인번호 : %s", spec.outAccepterName, spec.outAuthNo);
					Intent intent = new Intent(PointPaymentActivity.this, ReceiptActivity.class);

					Receipt receipt = new Receipt();

					receipt.setCardCompanyName(spec.inTranCode);
					receipt.setTradeType(type); // 거래 구분
					receipt.setCancelType(0); // 거래 타입
					receipt.setTranSeq(amount); // 거래 금액
					try {
						// Any parse failure of the balance, including null or text with a comma
						// such as "1,000", stores -1 instead of aborting the receipt.
						receipt.setJanAmt(Integer.parseInt(ResultState.balance)); // 잔액
					} catch (Exception e) {
						receipt.setJanAmt(-1); // 잔액
					}
					// Both date strings come from the same Date, so the six-digit yyMMdd trade
					// date and the full timestamp always agree.
					DateFormat df = new SimpleDateFormat("yyMMdd", Locale.KOREA);
					Date today   = new Date();
					String tdate = df.format(today);
					receipt.setTranDate(tdate); // 단말기 거래 일자

					SimpleDateFormat transactionDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA);
					receipt.setTranDateWithTime(transactionDateFormat.format(today)); // 거래 일시
					receipt.setBizAddr(terminalInfo.getBizAddr()); // 가맹점(사업자) 주소
					receipt.setBizNo(terminalInfo.getBizNo()); // 가맹점(사업자) 번호
					receipt.setCatId(terminalInfo.getCatId());
					receipt.setChipName(terminalInfo.getChipName());
					receipt.setTelNo(terminalInfo.getTelNo()); // 가맹점(사업자) 전화번호
					receipt.setApprovalNo(spec.outAuthNo); // 승인번호
					receipt.setBizName(terminalInfo.getBizName()); // 상점명
					receipt.setCardKind(spec.outAccepterName.trim() + "/" + spec.outIssuerName.trim()); // 카드명
					receipt.setCompanyNo(terminalInfo.getCompanyNo());
					String trantype       = ResultState.code;
					// inWCC is "K" only on the barcode path, so the masked number below comes from
					// the scanned barcode there and from request.receiptText on the reader path.
					receipt.setCardDetail(spec.inWCC); // 카드구분
					// 카드번호 마스킹 처리
					receipt.setCardNo(PosPacket.maskCardNumber("K".equals(spec.inWCC) ? spec.inCardNo : request.receiptText));

					// Each point value falls back to 0 when ResultState holds nothing parseable,
					// unlike the balance, which falls back to -1.
					try {
						receipt.setUsablePoint(Integer.parseInt(ResultState.usablePoint)); // 가용 포인트
					} catch (Exception e) {
						receipt.setUsablePoint(0); // 가용
					}
					try {
						receipt.setTotalPoint(Integer.parseInt(ResultState.totalPoint)); // 누적 포인트
					} catch (Exception e) {
						receipt.setTotalPoint(0); // 누적
					}
					try {
						receipt.setAddedPoint(Integer.parseInt(ResultState.addedPoint)); // 적립
					} catch (Exception e) {
						receipt.setAddedPoint(0); // 적립
					}

					// Only the id returned by saveReceipt travels in the intent, not the Receipt
					// object.
					intent.putExtra("receipt_id", AppIdProvider.saveReceipt(receipt));
					intent.putExtra("payInstant", 1);
					intent.putExtra("isPayComplete", true);
					// Vibration runs only when the use_pay_complete_alarm preference is set; its
					// length in seconds comes from use_pay_complete_alarm_second.
					if (PrefsUtils.getBoolean2(PointPaymentActivity.this.getApplicationContext(),
							"use_pay_complete_alarm", false))
					    {
					        float second = PrefsUtils.getFloat2(
									PointPaymentActivity.this.getApplicationContext(),
									"use_pay_complete_alarm_second"
					        );
					        Vibrator vib = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
					        // The multiply applies before the cast, so fractional seconds are
					        // kept: 2.7 gives 2700 ms.
					        if (vib != null) vib.vibrate((long)(second * 1000));
					    }

					startActivity(intent);
					// Finishing removes the payment screen, so going back from the receipt does
					// not return to a completed payment.
					finish();
				} else {
					DialogUtils.showDialogIfNotShowing(PointPaymentActivity.this,
									"결제 실패\n[" + spec.outReplyMsg1.trim()
											+ "]",
									getString(R.string.ok),
									view -> paymentResultFailure(view), false)
							.show();
				}
			} catch (Exception e) {
				// Any exception while building the receipt marks ResultState with code -9000 and
				// closes every activity in the task via finishAffinity; execution still reaches
				// sender.close below.
				ResultState.code = "-9000";
				ResultState.message      = "앱 오류 실패";
				e.printStackTrace();
				AppLog.d("", e.getMessage());

				Toast.makeText(PointPaymentActivity.this, "앱을 다시 실행 해 주세요.", Toast.LENGTH_LONG).show();
				finishAffinity();
			}
			sender.close();
		}
	};
	private ReaderConfig readerDevice                     = null;

	/**
	 * Reader-path listener handed to paymentDriver in onCreate; its onError shows a failure dialog
	 * without touching sender.
	 */
	private final ScreenListener paymentCallback = new ScreenListener() {

		@Override
		public void onError(String errorMsg) {

			DialogUtils.showDialogIfNotShowing(PointPaymentActivity.this, "결제 실패\n[" + errorMsg + "]", getString(R.string.ok),
					view -> paymentResultError(view), false)
					.show();
		}

		@Override
		public void onSuccess(PosPacket posPacket) {
			// These values match the barcode path in onActivityResult except inWCC, which is "S"
			// here and "K" there.
			spec.inSpecType     = 3;
			spec.inTranCode     = tranCode;
			spec.inVanId        = "09";
			spec.inCatID        = terminalInfo.getCatId();
			spec.inTotAmt       = Integer.toString(amount);
			// 디바이스 접근권한 인증값
			spec.inDeviceAuthValue = readerDevice.name + DialogType.getPosModelName();
			spec.inWCC          = "S";
			// Only message types 0x6c and 0x6e copy card data into spec; for any other type
			// neither field is updated before sending.
			if (posPacket.messageType == 0x6c) {
				spec.inSafeCardICData = posPacket.pageDataA;
			} else if (posPacket.messageType == 0x6e) {
				spec.inSafeCardMSData = posPacket.pageDataB;
			}
			sendTransaction();
		}

		@Override
		public void onPartialResult(PosPacket posPacket, String mstData) {

		}
	};
	private CardReaderCallback paymentDriver;

	/**
	 * Encodes spec into a 2048-byte buffer; MakeReqSpec returns how many bytes it used, and only
	 * that length is passed on.
	 */
	private void sendTransaction() {
		byte[] writeBuffer = new byte[2048];
		int length         = spec.MakeReqSpec(writeBuffer);

		// Posting to the main looper runs configure, progress and start on the UI thread whichever
		// thread called this, and configureConnection supplies the buffer before start.
		new Handler(getMainLooper()).post(() -> {
			// 주어진 실행 유닛에 전송정보 구성
			sender.configureConnection(spec.inSpecType, writeBuffer, length);
			// 결제 프로그래스 시작
			sender.showProgress(PointPaymentActivity.this);
			// 결제 시작
			sender.start();
		});
	}

	/**
	 * Posted so the dismissal runs after the dialog's click handling returns; paymentResultFailure
	 * does the same for a declined reply.
	 */
	private void paymentResultError(View v) {
		new Handler().post(() -> {
			dismissProgress();
			DialogUtils.dismissDialog();
		});
	}

	private void paymentResultFailure(View v) {
		new Handler().post(() -> {
			dismissProgress();
			DialogUtils.dismissDialog();
		});
	}

	/**
	 * The input watcher keeps amount current, so an empty field or 0 shows the blocking prompt
	 * instead of the input dialog.
	 */
	private void onPayClick(View v) {
		if (amount <= 0) {
			DialogUtils.showBlockingDialog(PointPaymentActivity.this, "금액을 입력해주세요", view -> dismissAlert(view));
		} else {
			showInputTypeDialog();
		}
	}

	/**
	 * which follows the item order in showInputTypeDialog: 0 is reader reading and 1 is the QR or
	 * barcode scan.
	 */
	private void onInputTypeSelected(DialogInterface dialog, int which) {
		Class<QrcodeScanActivity> clz = null;
		if (which == 0) {
		} else {
			clz = QrcodeScanActivity.class;
		}
		if (which == 0) // 리더기 리딩 시작
		{
			// On the reader path the packet carries the reader timeout, the reader's tid and the
			// amount as text, so 15000 becomes "15000"; the result returns through
			// paymentCallback.
			request.groupCode     = InAppActivity.readerTimeout;
			request.deviceType    = "0";
			request.terminalId    = readerDevice.tid;
			request.enabled       = true;
			request.transactionNo = Integer.toString(amount);

			paymentDriver.onTransactionStart(request);
		} else {
			Intent ss = new Intent(PointPaymentActivity.this, clz);
			ss.putExtra("type", type); // 요청구분
			ss.putExtra("money", amount);

            // Request code 6000 is the value onActivityResult checks.
            startActivityForResult(ss, 6000);

		}
	}

	public void showInputTypeDialog() {
		CharSequence[] items = { "리더기 리딩", "QR/바코드 인식" };

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(PointPaymentActivity.this, android.R.style.Theme_Dialog));

		builder.setTitle("입력장치 선택");
		builder.setItems(items, (dialog, which) -> {
			onInputTypeSelected(dialog, which);
		});

		builder.show();
	}

	/**
	 * A scan returns here, and only request 6000 with RESULT_OK sends a payment, so backing out of
	 * the scanner sends nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 6000) {
			if (resultCode == RESULT_OK) {
				spec.inSpecType = 3;
				spec.inTranCode = tranCode;
				spec.inVanId    = "09";
				spec.inCatID    = terminalInfo.getCatId();
				spec.inTotAmt   = Integer.toString(amount);
				// 디바이스 접근권한 인증값
				spec.inDeviceAuthValue = readerDevice.name + DialogType.getPosModelName();
				spec.inWCC          = "K";
				// The barcode text that QrcodeScanActivity puts under outBarcodeNumber serves as
				// the card number and later as the receipt's masked number.
				spec.inCardNo       = data.getStringExtra("outBarcodeNumber");

				sendTransaction();
			}
		}
	}

	/**
	 * Runs setup in order: intent extras, company info, reader driver, packet, processor and spec,
	 * so all of them exist before the pay button can lead to a callback.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_point_payment);
		AppLog.d("PointPaymentActivity", "=====================================");
		boolean isApp2App     = getIntent().getBooleanExtra("isApp2App", false);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_point_payment);
		LockButton payButton  = (LockButton) findViewById(R.id.btn_payment);
		amountInput = (EditText) findViewById(R.id.textMoney);
		amountText  = (TextView) findViewById(R.id.textMoneyText);

		// On each edit the watcher removes commas, parses the digits into amount and rewrites the
		// field with formatAmount's output. setText calls this method again, and the inequality
		// check ends that loop once the text already equals the formatted value. The cursor then
		// moves to the end of the field.
		TextWatcher tw = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (amountInput.length() > 0) {
					String temp;
					temp   = amountInput.getText().toString();
					amount = Integer.parseInt(temp.replace(",", ""));
				} else {
					amount = 0;
				}
				amountText.setText(AppUtils.formatAmount(Integer.toString(amount)));

				if (!amountInput.getText().toString().equals(AppUtils.formatAmount(Integer.toString(amount)))) {
					amountInput.setText(AppUtils.formatAmount(Integer.toString(amount)));
					amountInput.setSelection(amountInput.getText().toString().length());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
		amountInput.addTextChangedListener(tw);
		payButton.setOnClickListener(v -> {
			onPayClick(v);
		});
		layout.setOnClickListener(new ActivityClickListener(PointPaymentActivity.this));

		try {
			// Missing extras raise a NullPointerException that is caught, which leaves type and
			// tranCode empty; a missing key instead makes getString return null.
			type    = getIntent().getExtras().getString("type");
			tranCode = getIntent().getExtras().getString("tran_code");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		initNavigationbar(true, type, null);

		checkConnected(this);

		AppIdProvider.init(this);
		terminalInfo = AppIdProvider.getCompany(this);

		readerDevice = new ReaderConfig(this);
		// connectType 0 selects the USB controller, 4 selects the presenter, and any other value
		// selects the flow controller.
		if (readerDevice.connectType == 0) {
			paymentDriver = new UsbReaderController(this, 0);
		}
        else if (readerDevice.connectType == 4)
        {
            paymentDriver = new PosReaderPresenter(this);
        }
		else {
			paymentDriver = new ReaderFlowController(this);
		}
		// The driver reports reader results to paymentCallback.
		paymentDriver.onReaderInfo(paymentCallback);

		// 패킷
		request = new PosPacket();
		sender    = new PaymentProcessor(transactionCallback, this);

		// Spec을 생성
		spec = new WelbeniaSpec(this);
		// Init runs once here, and every attempt on this screen reuses the same spec.
		spec.Init();
		// 화면에 가맹점명 출력
		TextView textView = (TextView) findViewById(R.id.textViewShopName);
		textView.setText(terminalInfo.getBizName());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppLog.d("", "=====================================");
	}

	private static void dismissAlert(View v) {
		DialogUtils.dismissDialog();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
