/*
 * Collects a business number, a password, a terminal serial number and an optional two-character
 * multivan code, checks them, and sends a registration request through a PaymentHelper. The reply
 * arrives on registerCallback, which keeps the returned spec, builds a CompanyInfo from it and
 * calls saveRegistration to store a Company and, in multivan mode, per-acquirer rate data before
 * closing the screen. The registering flag is shared by onClick and the callbacks, so taps while a
 * request is pending only show a wait dialog. A second callback, driven by a main-looper handler,
 * requests the terminal id again through getPosId and reuses saveRegistration when the reply code
 * is "0000".
 */
package kr.co.welbenia.andagent.app.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.Util.LockButton;
import kr.co.welbenia.lib.WelbeniaSpec;

import app.payment.CompanyInfo;
import app.cardreader.PaymentHelper;

import logging.Logger2;
import app.util.AppIdProvider;
import kis.app.DialogUtils;

import app.receipt.Company;
import app.mvi.KeyRateManager;

import listener.ActivityClickListener;
import zalnoto.CatPacket;
import app.data.PosPacket;

public class CompanyRegisterActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout businessNoLayout;
	private LinearLayout terminalNoLayout;
	private LinearLayout passwordLayout;
	private EditText businessNoField;
	private EditText terminalNoField;
	private EditText passwordField;
	private CheckBox multivanCheck;
	private LinearLayout multivanLayout;
	private EditText multivanCodeField;
	private String businessNo;
	private String password;
	/**
	 * Set just before a request starts and cleared on reader errors, on rejected registration
	 * replies and on every reissue result; while it is true, onClick shows a wait dialog and
	 * returns.
	 */
	private final AtomicBoolean registering = new AtomicBoolean(false);
	/**
	 * Helper for the request in flight, replaced on each submit and each reissue; the callbacks
	 * and finishActivity end the approval through whichever helper is current.
	 */
	PaymentHelper request;
	private String terminalNo;
	/**
	 * Starts as a freshly initialised spec and is replaced by the spec delivered to
	 * registerCallback.onApprovalResult, whose output fields fillMerchantInfo and saveRegistration
	 * then read.
	 */
	private WelbeniaSpec spec;
	/**
	 * Assigned only in fillMerchantInfo and passed to AppIdProvider.createCompany when the
	 * registration is saved.
	 */
	private CompanyInfo merchantInfo;
	/**
	 * Reissue callback: a server error shows its message and finishes the screen after the dialog
	 * button is pressed; a reply code of "0000" saves the registration, and any other code shows
	 * that code and ends the approval.
	 */
	final PaymentHelper.PaymentCallback reissueCallback = new PaymentHelper.PaymentCallback() {
		@Override
		public void onServerError(int code, String message) {
			request.endApproval();
			DialogUtils.showDialogIfNotShowing(
				CompanyRegisterActivity.this,
				message,
				CompanyRegisterActivity.this.getString(R.string.dialog_ok),
				view -> post(this::finishAfterDismiss),
				false
			).show();
		}

		@Override
		public void onReaderError(final String msg, final String details) {
			request.endApproval();
		}

		@Override
		public void onApprovalResult(final WelbeniaSpec data) {
			// Cleared before branching, so after a failed reissue the user can submit again.
			registering.set(false);
			if (data.outReplyCode.equals("0000")) {
				saveRegistration();
			} else {
				DialogUtils.showDialogIfNotShowing(CompanyRegisterActivity.this, "단말기 고유번호 요청을 실패하였습니다. 에러코드[" + data.outReplyCode + "] \n다시 시도해 주세요.", "확인", this::dismissDialog, false);
				request.endApproval();
			}
		}

		@Override
		public void onSignError(String msg, String details) {
			request.endApproval();
		}

		@Override
		public void onCatResult(CatPacket data) {
		}

		@Override
		public void onCatError(String msg, String details) {
		}

		@Override
		public void onDeviceInfo(PosPacket data) {
		}

		// Clears the progress indicator and the dialog, then finishes with no transition
		// animation.
		private void finishAfterDismiss() {
			dismissProgress();
			DialogUtils.dismissDialog();
			finish();
			overridePendingTransition(0, 0);
		}

		private void post(Runnable r) {
			// A Handler made with no arguments uses the looper of the calling thread, so the
			// finish runs after the dialog click handler has returned.
			new Handler().post(r);
		}

		private void dismissDialog(View v) {
			DialogUtils.dismissDialog();
		}
	};

	// Requests the terminal id again for the "catid" passed in the message
	private final Handler reissueHandler = new Handler(Looper.getMainLooper()) {
		// Ends any helper that is still running before a new one is created, so the earlier
		// request is closed first; if the message has no catid string, null is passed to getPosId.
		@Override
		public void handleMessage(Message message) {
			registering.set(true);
			PaymentHelper current = request;
			if (current != null) {
				current.endApproval();
			}
			String catId = message.getData().getString("catid", null);
			request = new PaymentHelper(CompanyRegisterActivity.this, reissueCallback);
			request.getPosId(catId, true);
		}
	};

	/**
	 * Binds the form views, attaches the focus listeners, the register button and the checkbox
	 * listener, and hides the multivan code row until the box is ticked. It must run after
	 * setContentView because every lookup uses the inflated layout.
	 */
	private void initViews() {
		spec = new WelbeniaSpec(this);
		spec.Init();
		LinearLayout title = this.findViewById(R.id.include_input_title);
		businessNoLayout = this.findViewById(R.id.include_input_businesss);
		terminalNoLayout = this.findViewById(R.id.include_input_terminalno);
		passwordLayout = this.findViewById(R.id.include_input_pass);
		businessNoField = this.findViewById(R.id.editBusinessNo);
		terminalNoField = this.findViewById(R.id.editTerminalNo);
		passwordField = this.findViewById(R.id.editPassword);
		LockButton registButton = this.findViewById(R.id.btnRegist);
		RelativeLayout btnAlarm = findViewById(R.id.btnAlarm);
		btnAlarm.setOnClickListener(new ActivityClickListener(this));
		multivanCheck = this.findViewById(R.id.checkMultivan);
		multivanLayout = this.findViewById(R.id.include_input_multivancode);
		multivanCodeField = this.findViewById(R.id.editMultivanCode);
		businessNoField.setOnFocusChangeListener(businessNoListener);
		terminalNoField.setOnFocusChangeListener(terminalNoListener);
		passwordField.setOnFocusChangeListener(passwordListener);
		multivanCodeField.setOnFocusChangeListener(multivanListener);
		registButton.setOnClickListener(this);
		multivanCheck.setOnCheckedChangeListener(multivanCheckChangeListener);
		// INVISIBLE rather than GONE keeps the row's space reserved, so the rest of the form does
		// not move when the checkbox toggles.
		multivanLayout.setVisibility(View.INVISIBLE);
	}

	private final CompoundButton.OnCheckedChangeListener multivanCheckChangeListener = (compoundButton, b) -> updateMultivanVisibility();

	private void updateMultivanVisibility() {
		if (multivanCheck.isChecked()) {
			multivanLayout.setVisibility(View.VISIBLE);
		} else {
			multivanLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Each focus listener marks its row layout as selected while its field has focus, so any
	 * selection-based styling of the row follows focus.
	 */
	private final View.OnFocusChangeListener businessNoListener = (view1, b) -> highlightBusinessNo(view1, b);

	private void highlightBusinessNo(View view, boolean focused) {
		businessNoLayout.setSelected(focused);
	}

	private final View.OnFocusChangeListener terminalNoListener = (view1, b) -> highlightTerminalNo(view1, b);

	private void highlightTerminalNo(View view, boolean focused) {
		terminalNoLayout.setSelected(focused);
	}

	private final View.OnFocusChangeListener passwordListener = (view1, b) -> highlightPassword(view1, b);

	private void highlightPassword(View view, boolean focused) {
		passwordLayout.setSelected(focused);
	}

	private final View.OnFocusChangeListener multivanListener = (view1, b) -> highlightMultivan(view1, b);

	private void highlightMultivan(View view, boolean focused) {
		multivanLayout.setSelected(focused);
	}

	/**
	 * Posted by saveRegistration with a 150 ms delay; it ends the approval on the current helper
	 * and then closes the screen.
	 */
	private void finishActivity() {
		request.endApproval();
		finish();
	}

	/**
	 * Copies trimmed output fields of the approval spec into a new CompanyInfo, so each of these
	 * fields must be non-null or trim throws. The remark carries the agency code only when the
	 * reply sets outIsMultivan, and is null otherwise.
	 */
	private void fillMerchantInfo() {
		merchantInfo = new CompanyInfo();
		merchantInfo.setBizNo(spec.outCatID.trim());
		merchantInfo.setEmail(spec.outWorkingKey.trim());
		merchantInfo.setDownloadPw(spec.outMerchantName.trim());
		merchantInfo.setPhone(spec.outMerchantAddr.trim());
		merchantInfo.setSerialNum(spec.outChipName.trim());
		merchantInfo.setUserName(spec.outBusinessNo.trim());
		merchantInfo.setAddress(spec.outTelephoneNo.trim());
		if (spec.outIsMultivan) {
			merchantInfo.setRemark(spec.inAgencyCode.trim());
		} else {
			merchantInfo.setRemark(null);
		}
	}

	/**
	 * Builds a Company from the entered business number, password and terminal number plus
	 * merchantInfo, and saves it. In multivan mode it then handles the rate data per acquirer,
	 * shows a completion toast, and schedules finishActivity on the main looper.
	 */
	private void saveRegistration() {
		Company savedData = AppIdProvider.createCompany(businessNo, password, terminalNo, merchantInfo);
		Logger2.debug("Company => " + savedData.getBizNo() + "," + savedData.getCatId() + "," + savedData.getCatId() + "," + savedData.getBizName() + "," + savedData.getRemark());
		AppIdProvider.saveCompany(this, savedData);
		if (spec.outIsMultivan) {
			KeyRateManager rateManager = new KeyRateManager(this, spec.inAgencyCode, spec.outCatID);
			// Clearing first means rates stored by an earlier registration do not remain alongside
			// the new ones.
			rateManager.clearPrefs();
			// Each multivan entry is routed by its two-digit key to one acquirer constant, and
			// keys outside 01 to 08 are skipped; for example, an entry keyed "03" is parsed as the
			// third constant with its value as the response.
			for (Map.Entry<String, String> entry : spec.outMultivanData.entrySet()) {
				switch (entry.getKey()) {
					case "01":
						rateManager.parseResponse(KeyRateManager.Acquirer.KIS, entry.getValue());
						break;
					case "02":
						rateManager.parseResponse(KeyRateManager.Acquirer.NICE, entry.getValue());
						break;
					case "03":
						rateManager.parseResponse(KeyRateManager.Acquirer.KICC, entry.getValue());
						break;
					case "04":
						rateManager.parseResponse(KeyRateManager.Acquirer.DAOU, entry.getValue());
						break;
					case "05":
						rateManager.parseResponse(KeyRateManager.Acquirer.KSNET, entry.getValue());
						break;
					case "06":
						rateManager.parseResponse(KeyRateManager.Acquirer.SMARTRO, entry.getValue());
						break;
					case "07":
						rateManager.parseResponse(KeyRateManager.Acquirer.KOCES, entry.getValue());
						break;
					case "08":
						rateManager.parseResponse(KeyRateManager.Acquirer.KOVAN, entry.getValue());
						break;
				}
			}
			// Rates are enabled only after every entry has been parsed.
			rateManager.setEnabled(true);
		}
		// Duration 0 is Toast.LENGTH_SHORT.
		Toast.makeText(this, "사업자 등록 및 변경이 완료되었습니다", 0).show();
		new Handler(Looper.getMainLooper())
			.postDelayed(this::finishActivity, 150);
	}

	/**
	 * Checks the fields in a fixed order: the business number must be exactly 10 characters, the
	 * password exactly 4, and the terminal number non-empty. Each failure shows a blocking dialog
	 * and returns before any request starts; for example, a 9-character business number stops at
	 * the first check even if the other fields are valid.
	 */
	@Override
	public void onClick(View v) {
		// A second tap while a request is pending only shows the wait dialog.
		if (registering.get()) {
			DialogUtils.showBlockingDialog(this, "가입이 진행중입니다\n잠시만 기다려주세요", CompanyRegisterActivity::onRegistrationBusy);
			return;
		}
		businessNo = businessNoField.getText().toString();
		password = passwordField.getText().toString();
		terminalNo = terminalNoField.getText().toString();
		String multivanCode = multivanCodeField.getText().toString();
		if (businessNo.length() != 10) {
			DialogUtils.showBlockingDialog(this, "사업자 번호 10자리를 입력하세요", CompanyRegisterActivity::onBusinessNoInvalid);
			return;
		}
		if (password.length() != 4) {
			DialogUtils.showBlockingDialog(this, "비밀번호 4자리를 입력하세요", CompanyRegisterActivity::onPasswordInvalid);
			return;
		}
		if (terminalNo.length() == 0) {
			DialogUtils.showBlockingDialog(this, "단말기 일련번호를 입력하세요", CompanyRegisterActivity::onTerminalNoInvalid);
			return;
		}
		// Set before the helper is built, so taps that arrive during setup are turned away.
		registering.set(true);
		if (businessNoField.getText().toString().length() != 10 || passwordField.getText().toString().length() == 0 || terminalNoField.getText().toString().length() == 0) {
			Toast.makeText(this, "빠짐없이 입력해주세요.", 0).show();
			return;
		}
		// A new helper is created for each submit and tied to registerCallback.
		request = new PaymentHelper(this, registerCallback);
		// Multivan mode sends tran code MD with the entered agency code, and otherwise sends PS
		// with agency code AA. A multivan code that is not exactly 2 characters clears
		// registering, so the user can correct it and retry.
		if (multivanCheck.isChecked()) {
			if (multivanCode.length() != 2) {
				DialogUtils.showBlockingDialog(this, "대형점코드를 확인해주세요.", CompanyRegisterActivity::onMultivanCodeInvalid);
				registering.set(false);
				return;
			}
			request.data.tranCode = "MD";
			request.data.isVanMode = true;
			request.data.agencyCode = multivanCode;
		} else {
			request.data.tranCode = "PS";
			request.data.isVanMode = false;
			request.data.agencyCode = "AA";
		}
		request.data.businessNo = businessNo;
		request.data.serialNo = terminalNo;
		request.data.password = password;
		// The result arrives asynchronously on registerCallback.
		request.startCommerApproval();
	}

	final PaymentHelper.PaymentCallback registerCallback = new PaymentHelper.PaymentCallback() {
		@Override
		public void onServerError(int code, String message) {
			request.endApproval();
			DialogUtils.showDialogIfNotShowing(
				CompanyRegisterActivity.this,
				message,
				CompanyRegisterActivity.this.getString(R.string.dialog_ok),
				view -> post(this::finishNow),
				false
			).show();
		}

		@Override
		public void onReaderError(final String msg, final String details) {
			request.endApproval();
			registering.set(false);
		}

		@Override
		public void onApprovalResult(final WelbeniaSpec data) {
			// Stored before any check, so fillMerchantInfo and saveRegistration read the fields of
			// this reply.
			spec = data;
			// A multivan request answered without the multivan flag counts as a failure: the
			// dialog is shown, the approval is ended and registering is cleared, so the user can
			// retry on this screen.
			if (multivanCheck.isChecked() && !data.outIsMultivan) {
				DialogUtils.showDialogIfNotShowing(
					CompanyRegisterActivity.this,
					"사업자 등록에 실패하였습니다.\n다시 시도해 주세요.",
					"확인",
					this::dismissDialog,
					false
				);
				request.endApproval();
				registering.set(false);
			} else if (data.outCatID.trim().length() == 0) {
				DialogUtils.showDialogIfNotShowing(
					CompanyRegisterActivity.this,
					"정보가 일치하지 않습니다.",
					CompanyRegisterActivity.this.getString(R.string.dialog_ok),
					view -> post(this::finishAfterDismiss),
					false
				).show();
				request.endApproval();
				registering.set(false);
			} else {
				fillMerchantInfo();
				saveRegistration();
			}
		}

		@Override
		public void onSignError(String msg, String details) {
			request.endApproval();
		}

		@Override
		public void onCatResult(CatPacket data) {
		}

		@Override
		public void onCatError(String msg, String details) {
			request.endApproval();
		}

		@Override
		public void onDeviceInfo(PosPacket data) {
		}

		private void finishAfterDismiss() {
			dismissProgress();
			DialogUtils.dismissDialog();
			finish();
			overridePendingTransition(0, 0);
		}

		private void finishNow() {
			dismissProgress();
			DialogUtils.dismissDialog();
			finish();
			overridePendingTransition(0, 0);
		}

		private void dismissDialog(View v) {
			DialogUtils.dismissDialog();
		}

		private void post(Runnable r) {
			new Handler().post(r);
		}
	};
	/**
	 * Button handlers for the validation dialogs; each one only dismisses the current dialog.
	 */
	private static void onRegistrationBusy(View v) {
		DialogUtils.dismissDialog();
	}

	private static void onBusinessNoInvalid(View v) {
		DialogUtils.dismissDialog();
	}

	private static void onPasswordInvalid(View v) {
		DialogUtils.dismissDialog();
	}

	private static void onTerminalNoInvalid(View v) {
		DialogUtils.dismissDialog();
	}

	private static void onMultivanCodeInvalid(View v) {
		DialogUtils.dismissDialog();
	}

	/**
	 * The layout must be set before initViews looks up views in it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_regist);
		initNavigationbar(true, "사업자 등록하기", null);
		initViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
