/*
 * Registers a merchant. It validates the entered business number, password, terminal serial and
 * optional multivan code, sends them through a PaymentHelper approval request, and on a valid
 * reply stores the merchant locally and opens MainActivity as a new task. storeCheckCallback
 * handles the reply to the submit in onClick; fillStoreInfo and completeSignup then run in that
 * order, both reading the reply kept in spec. signupCallback is wired only to retryHandler, which
 * restarts the helper with getPosId for a serial passed in a message. The failure paths of both
 * callbacks end the current approval with endApproval.
 */
package kr.co.welbenia.andagent.app.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Map;

import zalnoto.CatPacket;

import app.cardreader.PaymentHelper;
import app.payment.CompanyInfo;
import app.cardreader.RealmDataFixer;
import app.data.PosPacket;
import app.mvi.KeyRateManager;
import app.receipt.Company;
import app.receipt.Item;
import listener.ActivityClickListener;
import app.util.AppIdProvider;
import kis.app.DialogUtils;
import logging.Logger2;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.lib.WelbeniaSpec;

public class SignupActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Starts as a locally initialised spec and is replaced by the server reply in
	 * storeCheckCallback. completeSignup reads outIsMultivan, inAgencyCode, outCatID and the
	 * multivan data from it.
	 */
	private WelbeniaSpec spec;
	
    /**
     * Local
     */
    
    private EditText businessNoInput;
    private EditText terminalNoInput;
    private EditText passwordInput;
    private EditText multivanCodeInput;
    private LinearLayout businessLayout;
    private LinearLayout passwordLayout;
    private LinearLayout terminalLayout;
    private CheckBox multivanCheck;
    private LinearLayout multivanLayout;
    /**
     * Parallel lists: indexes 0, 1 and 2 hold the business number, password and terminal number,
     * and onClick pairs each EditText with the layout at the same index.
     */
    private ArrayList<EditText> editTexts;
    private ArrayList<LinearLayout> layouts;
    private CompanyInfo storeInfo;
    /**
     * Recreated on each submit and by retryHandler; the callbacks call endApproval on whichever
     * instance is current at that moment.
     */
    PaymentHelper paymentHelper;

    /**
     * Lifecycle
     */
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        initNavigationbar(true, "회원가입", null);
        initViews();
    }
    
    private void initViews() {
        // Init is called on the fresh spec before any other use.
        spec = new WelbeniaSpec(this);
        spec.Init();
        
        editTexts = new ArrayList<>();
        layouts = new ArrayList<>();
        businessNoInput = (EditText) findViewById(R.id.signup_business_no);
        passwordInput = (EditText) findViewById(R.id.signup_password);
        terminalNoInput = (EditText) findViewById(R.id.signup_terminal_no);
        editTexts.add(businessNoInput);
        editTexts.add(passwordInput);
        editTexts.add(terminalNoInput);
        businessLayout = (LinearLayout) findViewById(R.id.layout_signup_business_no);
        passwordLayout = (LinearLayout) findViewById(R.id.layout_signup_password);
        terminalLayout = (LinearLayout) findViewById(R.id.layout_signup_terminal_no);
        layouts.add(businessLayout);
        layouts.add(passwordLayout);
        layouts.add(terminalLayout);
        Button signupOkButton = (Button) findViewById(R.id.signup_ok_btn);
        RelativeLayout basicLayout = (RelativeLayout) findViewById(R.id.layout_basic_signup);
        basicLayout.setOnClickListener(new ActivityClickListener(this));
        signupOkButton.setOnClickListener(this);

        LinearLayout multivanCheckLayout = ((LinearLayout) findViewById(R.id.layout_use_multivan));
        multivanCheck = ((CheckBox) findViewById(R.id.multivan_check));
        multivanLayout = ((LinearLayout) findViewById(R.id.multivan_code_layout));
        multivanCodeInput = ((EditText) findViewById(R.id.multivan_code_input));

        businessNoInput.setOnFocusChangeListener((v, hasFocus) -> onBusinessFocusChanged(v, hasFocus));
        terminalNoInput.setOnFocusChangeListener((v, hasFocus) -> onTerminalFocusChanged(v, hasFocus));
        passwordInput.setOnFocusChangeListener((v, hasFocus) -> onPasswordFocusChanged(v, hasFocus));
        multivanCodeInput.setOnFocusChangeListener((v, hasFocus) -> onMultivanFocusChanged(v, hasFocus));
        multivanCheck.setOnCheckedChangeListener((v, isChecked) -> onMultivanCheckedChanged(v, isChecked));

        // INVISIBLE rather than GONE keeps the code field's space in the layout, so checking the
        // box shows it without shifting other views.
        multivanLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Visibility follows the checkbox on each change. Hiding the field leaves its typed contents
     * in place.
     */
    private void updateMultivanVisibility() {
        if (multivanCheck.isChecked())
            multivanLayout.setVisibility(View.VISIBLE);
        else
            multivanLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Each focus handler mirrors its field's focus into the selected state of the layout that
     * wraps that field.
     */
    private void onBusinessFocusChanged(View v, boolean hasFocus) {
        businessLayout.setSelected(hasFocus);
    }
    private void onTerminalFocusChanged(View v, boolean hasFocus) {
        terminalLayout.setSelected(hasFocus);
    }
    private void onPasswordFocusChanged(View v, boolean hasFocus) {
        passwordLayout.setSelected(hasFocus);
    }
    private void onMultivanFocusChanged(View v, boolean hasFocus) {
        multivanLayout.setSelected(hasFocus);
    }
    private void onMultivanCheckedChanged(CompoundButton v, boolean isChecked) {
        updateMultivanVisibility();
    }

    /**
     * These handlers only dismiss the current dialog; they change no focus and no field.
     */
    private static void showBusinessNoError(View v) {
        DialogUtils.dismissDialog();
    }

    private static void showPasswordError(View v) {
        DialogUtils.dismissDialog();
    }

    private static void showTerminalNoError(View v) {
        DialogUtils.dismissDialog();
    }

    private static void showMultivanCodeError(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * Generic form of the focus handlers above, used by onClick with whichever layout pairs with a
     * field.
     */
    private static void setLayoutSelected(LinearLayout layout, View v, boolean hasFocus) {
        layout.setSelected(hasFocus);
    }

    /**
     * OnClick EventListener
     */
    
    @Override
    public void onClick(View v) {
        String businessNumber = businessNoInput.getText().toString();
        String termianlNumber = terminalNoInput.getText().toString();
        String password = passwordInput.getText().toString();
        String multiCode = multivanCodeInput.getText().toString();
        
        Logger2.info("get Store Info");
        
        // Checks run in order and stop at the first failure: the business number must be exactly
        // 10 characters, the password exactly 4, and the terminal number non-empty.
        if(businessNumber.length() != 10) {
        	DialogUtils.showBlockingDialog(this, "사업자 번호 10자리를 입력하세요", SignupActivity::showBusinessNoError);
        	return;
        }else if(password.length() != 4) {
        	DialogUtils.showBlockingDialog(this, "비밀번호 4자리를 입력하세요", SignupActivity::showPasswordError);
        	return;
        }
        else if(termianlNumber.length() == 0) {
        	DialogUtils.showBlockingDialog(this, "단말기 일련번호를 입력하세요", SignupActivity::showTerminalNoError);
        	return;
        }

        // The helper is built before the multivan check, so a rejected multivan code leaves a new
        // helper in place without starting it.
        paymentHelper = new PaymentHelper(this, storeCheckCallback);
        // With multivan checked, the request uses tranCode "MD" and the 2-character code as
        // agencyCode; otherwise it uses tranCode "PS" with agencyCode "AA".
        if (multivanCheck.isChecked()) {
            if (multiCode.length() != 2) {
                DialogUtils.showBlockingDialog(this, "대형점코드를 확인해주세요.", SignupActivity::showMultivanCodeError);
                return;
            }
            paymentHelper.data.tranCode = "MD";
            paymentHelper.data.agencyCode = multiCode;
            paymentHelper.data.isVanMode = true;
        } else {
            paymentHelper.data.tranCode = "PS";
            paymentHelper.data.agencyCode = "AA";
            paymentHelper.data.isVanMode = false;
        }
        paymentHelper.data.businessNo = businessNumber;
        paymentHelper.data.serialNo = termianlNumber;
        paymentHelper.data.password = password;

        // Starts the request; the reply arrives later through storeCheckCallback.
        paymentHelper.startCommerApproval();

        // Replaces the three individual focus listeners with setLayoutSelected bound to the layout
        // at the same index, giving the same pairing as in initViews.
        for (int i=0; i<editTexts.size(); i++) {
            EditText editText = editTexts.get(i);
            LinearLayout layout = layouts.get(i);
            editText.setOnFocusChangeListener((v1, hasFocus) -> setLayoutSelected(layout, v1, hasFocus));
        }
	}

    /**
     * Callback for the submit request. The reply is accepted only when its multivan flag agrees
     * with a checked box and it carries a non-blank outCatID.
     */
    final PaymentHelper.PaymentCallback storeCheckCallback = new PaymentHelper.PaymentCallback() {
        @Override
        public void onServerError(int statusCode, String errorMessage) {
            paymentHelper.endApproval();
            DialogUtils.showDialogIfNotShowing(SignupActivity.this, errorMessage, getString(R.string.btnTextClose), this::postDismissOnServerError, false).show();
        }

        private void dismissOnServerError() {
            dismissProgress();
            DialogUtils.dismissDialog();
        }

        private void postDismissOnServerError(View v) {
            // Posting defers the dismissal to a later pass of the current thread's message loop
            // instead of running it inside the dialog's click handling.
            new Handler().post(this::dismissOnServerError);
        }

        @Override
        public void onReaderError(String code, String message) {
            paymentHelper.endApproval();
        }

        @Override
        public void onApprovalResult(WelbeniaSpec welbeniaSpec) {
            spec = welbeniaSpec;
            // A checked box with a reply that is not multivan fails first; a blank outCatID after
            // trimming, such as "   ", fails second. Both cases end the approval and leave the
            // form open for another try.
            if (multivanCheck.isChecked() && !spec.outIsMultivan) {
                DialogUtils.showDialogIfNotShowing(SignupActivity.this, "사업자 등록에 실패하였습니다.\n다시 시도해 주세요.", "확인", v -> dismissDialog(v), false);
                paymentHelper.endApproval();
                return;
            } else if (spec.outCatID.trim().length() == 0) {
                DialogUtils.showDialogIfNotShowing(SignupActivity.this, "정보가 일치하지 않습니다.", getString(R.string.btnTextClose), this::postDismissOnBusinessError, false).show();
                paymentHelper.endApproval();
                return;
            }

            // fillStoreInfo must run before completeSignup, which passes storeInfo to
            // createCompany.
            fillStoreInfo();
            completeSignup();
        }

        @Override
        public void onCatResult(CatPacket catPacket) {

        }

        @Override
        public void onCatError(String code, String message) {

        }

        @Override
        public void onSignError(String code, String message) {
            paymentHelper.endApproval();
        }

        @Override
        public void onDeviceInfo(PosPacket catPacket) {

        }

        private void dismissOnBusinessError() {
            dismissProgress();
            DialogUtils.dismissDialog();
        }

        private void postDismissOnBusinessError(View v) {
            new Handler().post(this::dismissOnBusinessError);
        }

        private static void dismissDialog(View v) {
            DialogUtils.dismissDialog();
        }
    };

    /**
     * Copies trimmed reply fields into a new CompanyInfo, so each copied field must be non-null.
     * Remark holds the agency code for multivan replies and null otherwise.
     */
    private void fillStoreInfo() {
        storeInfo = new CompanyInfo();
        storeInfo.setBizNo(spec.outCatID.trim());
        storeInfo.setEmail(spec.outWorkingKey.trim());
        storeInfo.setDownloadPw(spec.outMerchantName.trim());
        storeInfo.setPhone(spec.outMerchantAddr.trim());
        storeInfo.setSerialNum(spec.outChipName.trim());
        storeInfo.setUserName(spec.outBusinessNo.trim());
        storeInfo.setAddress(spec.outTelephoneNo.trim());
        if (spec.outIsMultivan)
            storeInfo.setRemark(spec.inAgencyCode.trim());
        else
            storeInfo.setRemark(null);
    }

    /**
     * Callback for the retry request from retryHandler. A reply code of "0000" completes signup,
     * and server errors close the screen without a transition animation.
     */
    final PaymentHelper.PaymentCallback signupCallback = new PaymentHelper.PaymentCallback() {
        @Override
        public void onServerError(int statusCode, String errorMessage) {
            paymentHelper.endApproval();
            DialogUtils.showDialogIfNotShowing(SignupActivity.this, errorMessage, getString(R.string.btnTextClose), this::postCloseOnError, false).show();
        }

        @Override
        public void onReaderError(String code, String message) {
            paymentHelper.endApproval();
        }

        @Override
        public void onApprovalResult(WelbeniaSpec welbeniaSpec) {
            if (welbeniaSpec.outReplyCode.equals("0000")) {
                completeSignup();
            } else {
                DialogUtils.showDialogIfNotShowing(SignupActivity.this, "단말기 고유번호 요청을 실패하였습니다. 에러코드[" + welbeniaSpec.outReplyCode + "] \n다시 시도해 주세요.", "확인", v -> dismissDialog(v), false);
                paymentHelper.endApproval();
            }
        }

        @Override
        public void onCatResult(CatPacket catPacket) {

        }

        @Override
        public void onCatError(String code, String message) {

        }

        @Override
        public void onSignError(String code, String message) {
            paymentHelper.endApproval();
        }

        @Override
        public void onDeviceInfo(PosPacket catPacket) {

        }

        private void closeOnError() {
            dismissProgress();
            DialogUtils.dismissDialog();
            finish();
            // Passing zero for both resources turns off the closing animation.
            overridePendingTransition(0, 0);
        }

        private void postCloseOnError(View v) {
            new Handler().post(this::closeOnError);
        }

        private static void dismissDialog(View v) {
            DialogUtils.dismissDialog();
        }
    };

    private void completeSignup() {
        // A fresh Realm instance is opened here and closed only after the item's sequence number
        // has been read, because managed Realm objects cannot be read once their instance is
        // closed.
        Realm realm = Realm.getDefaultInstance();

        RealmResults<Item> items = realm.where(Item.class).findAll();
        realm.where(Company.class).findAll();
        // normalizeRealmData runs before the company is created.
        RealmDataFixer.normalizeRealmData();

        Company user = AppIdProvider.createCompany(businessNoInput.getText().toString(), passwordInput.getText().toString(), terminalNoInput.getText().toString(), storeInfo);

        Item item;
        // Only the first Item is used. With none stored, a new one gets sequence 1 and the company
        // number as quantity; otherwise the first stored item's quantity is updated in its own
        // transaction. For example, company number 7 on an empty store saves an Item with sequence
        // 1 and quantity 7, and user_no becomes 1.
        if (items.size() < 1) {
            item = new Item();
            item.setSequenceNo(1);
            item.setQuantity(user.getCompanyNo());
            realm.beginTransaction();
            realm.copyToRealm(item);
            realm.commitTransaction();
        } else {
            item = items.get(0);
            realm.beginTransaction();
            item.setQuantity(user.getCompanyNo());
            realm.commitTransaction();
        }

        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean("initial", true);
        editor.putBoolean("auto_login", true);
        // user_no comes from the item's sequence number, not from the company number.
        editor.putInt("user_no", item.getSequenceNo());
        editor.apply();
        realm.close();

        // DEFAULT_COMPANY_NO is stored as a string, for example "7".
        setPref("DEFAULT_COMPANY_NO", String.valueOf(user.getCompanyNo()));

        Logger2.info("Company => " + user.getBizNo() + "," + user.getBizName() + "," + user.getBizAddr() + "," + user.getChipName());

        if (spec.outIsMultivan) {
            KeyRateManager mKrManager = new KeyRateManager(this, spec.inAgencyCode, spec.outCatID);
            mKrManager.clearPrefs();
            // Each entry key selects an acquirer from "01" through "08", and any other key is
            // skipped without error. For example, entries "01" and "05" feed parseResponse for KIS
            // and KSNET. clearPrefs runs before the loop and setEnabled(true) once after it.
            for (Map.Entry<String, String> e : spec.outMultivanData.entrySet()) {
                switch (e.getKey()) {
                    case "01":
                        mKrManager.parseResponse(KeyRateManager.Acquirer.KIS, e.getValue());
                        break;
                    case "02":
                        mKrManager.parseResponse(KeyRateManager.Acquirer.NICE, e.getValue());
                        break;
                    case "03":
                        mKrManager.parseResponse(KeyRateManager.Acquirer.KICC, e.getValue());
                        break;
                    case "04":
                        mKrManager.parseResponse(KeyRateManager.Acquirer.DAOU, e.getValue());
                        break;
                    case "05":
                        mKrManager.parseResponse(KeyRateManager.Acquirer.KSNET, e.getValue());
                        break;
                    case "06":
                        mKrManager.parseResponse(KeyRateManager.Acquirer.SMARTRO, e.getValue());
                        break;
                    case "07":
                        mKrManager.parseResponse(KeyRateManager.Acquirer.KOCES, e.getValue());
                        break;
                    case "08":
                        mKrManager.parseResponse(KeyRateManager.Acquirer.KOVAN, e.getValue());
                        break;
                }
            }
            mKrManager.setEnabled(true);
            Toast.makeText(this, "VAN 개수 : " + spec.outMultivanCount, Toast.LENGTH_SHORT).show();
        }

        Toast.makeText(this, "회원가입이 완료되었습니다.", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK removes this screen and everything below it from the
        // task, so Back from MainActivity does not return to signup.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
        // endApproval runs last, after the next screen has been started.
        paymentHelper.endApproval();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the main looper. It ends any running approval, then starts a new helper bound to
     * signupCallback and requests the POS id for the "catid" string in the message, which is null
     * when that key is absent.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            PaymentHelper ph = paymentHelper;
            if (ph != null) {
                ph.endApproval();
            }
            String serialNo = msg.getData().getString("catid", null);
            paymentHelper = new PaymentHelper(SignupActivity.this, signupCallback);
            paymentHelper.getPosId(serialNo, true);
        }
    };

}
