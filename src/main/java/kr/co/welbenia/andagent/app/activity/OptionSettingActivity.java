/*
 * Edits the payment options of one Company record, chosen by the company_no extra. The options are
 * whether no-signature transactions are used, whether a service charge is included, and how that
 * charge is set (rate, fixed amount or manual entry) along with its percent or amount. onCreate
 * opens a Realm, loads the company, builds the shared amountWatcher, and then initViews binds each
 * tappable row to a dialog built in code. Each dialog action writes one or two fields inside a
 * Realm transaction, redraws through refreshViews, and dismisses the dialog, so the rows show the
 * stored record. The Realm stays open until onDestroy.
 */
package kr.co.welbenia.andagent.app.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.realm.Realm;

import kr.co.welbenia.andagent.R;

import app.receipt.Company;

import app.util.AppUtils;
import kis.app.DialogUtils;
import logging.Logger2;

public class OptionSettingActivity extends BaseActivity {

    /**
     * Value labels, written only by refreshViews.
     */
    private TextView usageStatusText;
    private TextView usageAmountText;
    private TextView cardFeeText;
    private TextView payMethodText;
    private TextView rateText;
    private TextView fixedAmountText;

    /**
     * Rows whose visibility refreshViews toggles. cardFeeRow, rateRow and fixedAmountRow also open
     * dialogs; usageAmountRow only displays the no-sign amount and has no click handler.
     */
    private RelativeLayout usageAmountRow;
    private RelativeLayout cardFeeRow;
    private RelativeLayout rateRow;
    private RelativeLayout fixedAmountRow;

    /**
     * Created in onCreate and attached to each new amountInput. amountInput is replaced whenever
     * the amount or percent dialog opens, so saveAmount and savePercent read the field of the
     * dialog shown last.
     */
    private TextWatcher amountWatcher;
    private EditText amountInput;

    /**
     * Managed Realm object for the company_no passed in the intent; every setter call on it must
     * sit inside a transaction on realm.
     */
    private Company company;
    private Realm realm;

    /**
     * Include/exclude dialog for the service charge. The button matching company.isServiceTrue()
     * gets the sky-blue background with white text, and the other gets gray; padding values are in
     * pixels.
     */
    private void showCardFeeDialog(View v) {
        LinearLayout outer = new LinearLayout(this);
        outer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        outer.setGravity(Gravity.CENTER_HORIZONTAL);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setPadding(100, 80, 100, 50);

        TextView label = new TextView(this);
        label.setText("봉사료 적용방식을 설정해주세요.");
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(0, 0, 0, 100);
        outer.addView(label, labelParams);

        Button includeButton = new Button(this);
        includeButton.setText("포함");
        includeButton.setOnClickListener(this::includeCardFee);

        if (company.isServiceTrue()) {
            includeButton.setTextColor(Color.WHITE);
            includeButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_skyblue_clickable));
        }
        else {
            includeButton.setTextColor(Color.GRAY);
            includeButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray_clickable));
        }

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(0, 0, 0, 30);
        outer.addView(includeButton, buttonParams);

        Button excludeButton = new Button(this);
        excludeButton.setText("미포함");

        if (company.isServiceTrue()) {
            excludeButton.setTextColor(Color.GRAY);
            excludeButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray_clickable));
        }
        else {
            excludeButton.setTextColor(Color.WHITE);
            excludeButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_skyblue_clickable));
        }

        excludeButton.setOnClickListener(this::excludeCardFee);
        outer.addView(excludeButton, buttonParams);

        // Cancel only closes the dialog; the two buttons save through includeCardFee and
        // excludeCardFee.
        DialogUtils.showGroupDialog(this, outer, "취소", OptionSettingActivity::closeCardFeeDialog, false);
    }

    /**
     * Service type 0 is rate mode, as read back by refreshViews. Each mode setter writes the field
     * between realm.beginTransaction() and realm.commitTransaction(), then redraws before closing the dialog, so the rows show
     * the new value.
     */
    private void selectRateMode(View v) {
        realm.beginTransaction();
        company.setServiceType(0);
        realm.commitTransaction();
        refreshViews();
        DialogUtils.dismissDialog();
    }

    private void selectFixedMode(View v) {
        realm.beginTransaction();
        company.setServiceType(1);
        realm.commitTransaction();
        refreshViews();
        DialogUtils.dismissDialog();
    }

    private void selectManualEntryMode(View v) {
        realm.beginTransaction();
        // refreshViews has no branch of its own for 2; this value falls into its else branch, with
        // both value rows hidden.
        company.setServiceType(2);
        realm.commitTransaction();
        refreshViews();
        DialogUtils.dismissDialog();
    }

    /**
     * Static because it uses no activity state; it serves as the cancel action of the
     * payment-method dialog.
     */
    private static void closeRateDialog(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * Highlights the button whose number equals getServiceType(); a stored type outside 0 to 2
     * leaves all three buttons gray.
     */
    private void showPaymentMethodDialog(View v) {
        LinearLayout outer = new LinearLayout(this);
        outer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        outer.setGravity(Gravity.CENTER_HORIZONTAL);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setPadding(100, 80, 100, 50);

        TextView label = new TextView(this);
        label.setText("봉사료 입력방식을 설정해주세요.");
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(0, 0, 0, 100);
        outer.addView(label, labelParams);

        Button rateButton = new Button(this);
        rateButton.setText("요율설정");

        if (company.getServiceType() == 0) {
            rateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_skyblue_clickable));
            rateButton.setTextColor(Color.WHITE);
        }
        else {
            rateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray_clickable));
            rateButton.setTextColor(Color.GRAY);
        }

        rateButton.setOnClickListener(this::selectRateMode);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(0, 0, 0, 30);
        outer.addView(rateButton, buttonParams);

        Button fixedButton = new Button(this);
        fixedButton.setText("고정금액");

        if (company.getServiceType() == 1) {
            fixedButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_skyblue_clickable));
            fixedButton.setTextColor(Color.WHITE);
        }
        else {
            fixedButton.setTextColor(Color.GRAY);
            fixedButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray_clickable));
        }

        fixedButton.setOnClickListener(this::selectFixedMode);
        outer.addView(fixedButton, buttonParams);

        Button manualButton = new Button(this);
        manualButton.setText("수기입력");

        if (company.getServiceType() == 2) {
            manualButton.setTextColor(Color.WHITE);
            manualButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_skyblue_clickable));
        }
        else {
            manualButton.setTextColor(Color.GRAY);
            manualButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray_clickable));
        }

        manualButton.setOnClickListener(this::selectManualEntryMode);
        outer.addView(manualButton, buttonParams);

        DialogUtils.showGroupDialog(this, outer, "취소", OptionSettingActivity::closeRateDialog, false);
    }

    private static void closeAmountDialog(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * Commas inserted by amountWatcher are stripped before parsing. An empty field, or a value
     * above Integer.MAX_VALUE, makes parseInt throw NumberFormatException; nothing is saved then
     * and the dialog stays open.
     */
    private void saveAmount(View v) {
        int amount;
        try {
            // For example, "12,500" becomes "12500" and is stored as 12500; no bound is applied
            // beyond the int range.
            amount = Integer.parseInt(amountInput.getText().toString().replace(",", ""));
        } catch (NumberFormatException e) {
            return;
        }
        realm.beginTransaction();
        company.setServiceAmount(amount);
        realm.commitTransaction();
        refreshViews();
        DialogUtils.dismissDialog();
    }

    private void showFixedAmountDialog(View v) {
        LinearLayout outer = new LinearLayout(this);
        outer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        outer.setGravity(Gravity.CENTER_HORIZONTAL);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setPadding(30, 80, 30, 50) ;

        TextView label = new TextView(this);
        label.setText("봉사료 금액을 설정해주세요.");
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        outer.addView(label);

        // Replaces the shared field, so the EditText of any earlier dialog is no longer read.
        amountInput = new EditText(this);
        LinearLayout inner = new LinearLayout(this);

        inner.setOrientation(LinearLayout.HORIZONTAL);
        inner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inner.setGravity(Gravity.CENTER_HORIZONTAL);
        // Weights of 24 and 2 out of a sum of 26 split the row between the input and the unit
        // label.
        inner.setWeightSum(26);

        amountInput.setHint("금액 설정");
        amountInput.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        amountInput.setHintTextColor(ContextCompat.getColor(this, R.color.grayLight));
        amountInput.setBackground(ContextCompat.getDrawable(this, R.drawable.edittext_border));
        amountInput.setPadding(0, 30, 30, 30);
        amountInput.setGravity(66);
        // Formatting is applied while typing, which is why saveAmount strips commas before
        // parsing.
        amountInput.addTextChangedListener(amountWatcher);

        inner.addView(amountInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 24));

        TextView rateLabel = new TextView(this);
        rateLabel.setText("원");
        rateLabel.setPadding(20, 0, 0, 0);
        inner.addView(rateLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));

        LinearLayout.LayoutParams innerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        innerLayoutParams.setMargins(0, 50, 0, 50);
        outer.addView(inner, innerLayoutParams);

        // Confirm calls saveAmount, which leaves the dialog open when the text does not parse;
        // cancel only dismisses.
        DialogUtils.showCustomDialog(this, outer, "취소", OptionSettingActivity::closeAmountDialog, "확인", this::saveAmount, true);
    }

    private static void closePercentDialog(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * Parses the same way as saveAmount, commas included, because the percent field also carries
     * amountWatcher. No range is enforced, so 150 is stored as 150.
     */
    private void savePercent(View v) {
        int percent;
        try {
            percent = Integer.parseInt(amountInput.getText().toString().replace(",", ""));
        } catch (NumberFormatException e) {
            return;
        }
        realm.beginTransaction();
        company.setServicePercent(percent);
        realm.commitTransaction();
        refreshViews();
        DialogUtils.dismissDialog();
    }

    private void showPercentDialog(View v) {
        LinearLayout outer = new LinearLayout(this);

        outer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        outer.setGravity(Gravity.CENTER_HORIZONTAL);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setPadding(30, 80, 30, 50);

        TextView label = new TextView(this);
        label.setText("봉사료 요율을 설정해주세요.");
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        outer.addView(label);

        // Shares amountInput and amountWatcher with showFixedAmountDialog; only the hint, the unit
        // label and the confirm handler differ.
        amountInput = new EditText(this);
        LinearLayout inner = new LinearLayout(this);

        inner.setOrientation(LinearLayout.HORIZONTAL);
        inner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inner.setGravity(Gravity.CENTER_HORIZONTAL);
        inner.setWeightSum(26);

        amountInput.setHint("퍼센트");
        amountInput.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        amountInput.setHintTextColor(ContextCompat.getColor(this, R.color.grayLight));
        amountInput.setBackground(ContextCompat.getDrawable(this, R.drawable.edittext_border));
        amountInput.setPadding(0, 30, 30, 30);
        amountInput.setGravity(66);
        amountInput.addTextChangedListener(amountWatcher);

        inner.addView(amountInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 24));

        TextView percentLabel = new TextView(this);
        percentLabel.setText("%");
        percentLabel.setPadding(20, 0, 0, 0);
        inner.addView(percentLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));

        LinearLayout.LayoutParams innerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        innerLayoutParams.setMargins(0, 50, 0, 50);
        outer.addView(inner, innerLayoutParams);

        DialogUtils.showCustomDialog(this, outer, "취소", OptionSettingActivity::closePercentDialog, "확인", this::savePercent, true);
    }

    /**
     * Turning the feature on always resets the no-sign amount to 50000, replacing any value stored
     * before; this screen offers no other way to set that amount.
     */
    private void useNoSignFee(View v) {
        realm.beginTransaction();
        company.setNosignUse(true);
        company.setNosignAmount(50000);
        realm.commitTransaction();
        refreshViews();
        DialogUtils.dismissDialog();
    }

    /**
     * Only the flag is cleared; the amount stays in the record but is reset to 50000 if the
     * feature is turned on again.
     */
    private void unuseNoSignFee(View v) {
        realm.beginTransaction();
        company.setNosignUse(false);
        realm.commitTransaction();
        refreshViews();
        DialogUtils.dismissDialog();
    }

    private static void closeNoSignDialog(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * Same two-button pattern as showCardFeeDialog, with the highlight chosen by isNosignUse().
     */
    private void showNoSignDialog(View v) {
        LinearLayout outer = new LinearLayout(this);
        outer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        outer.setGravity(Gravity.CENTER_HORIZONTAL);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setPadding(100, 80, 100, 50);

        TextView label = new TextView(this);
        label.setText("무서명 거래를 설정해주세요.");
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(0, 0, 0, 100);
        outer.addView(label, labelParams);

        Button useButton = new Button(this);
        useButton.setText("사용");
        useButton.setOnClickListener(this::useNoSignFee);

        if (company.isNosignUse()) {
            useButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_skyblue_clickable));
            useButton.setTextColor(Color.WHITE);
        }
        else {
            useButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray_clickable));
            useButton.setTextColor(Color.GRAY);
        }

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(0, 0, 0, 30);
        outer.addView(useButton, buttonParams);

        Button unuseButton = new Button(this);
        unuseButton.setText("미사용");

        if (company.isNosignUse()) {
            unuseButton.setTextColor(Color.GRAY);
            unuseButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_gray_clickable));
        }
        else {
            unuseButton.setTextColor(Color.WHITE);
            unuseButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_skyblue_clickable));
        }

        unuseButton.setOnClickListener(this::unuseNoSignFee);
        outer.addView(unuseButton, buttonParams);

        DialogUtils.showGroupDialog(this, outer, "취소", OptionSettingActivity::closeNoSignDialog, false);
    }

    /**
     * Only the include flag changes. Service type, percent and amount keep their values and
     * reappear through refreshViews.
     */
    private void includeCardFee(View v) {
        realm.beginTransaction();
        company.setServiceTrue(true);
        realm.commitTransaction();
        refreshViews();
        DialogUtils.dismissDialog();
    }

    private void excludeCardFee(View v) {
        realm.beginTransaction();
        company.setServiceTrue(false);
        realm.commitTransaction();
        refreshViews();
        DialogUtils.dismissDialog();
    }

    private static void closeCardFeeDialog(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * noSignUsageRow and cardFeeFillterRow are kept local because only their click listeners are
     * needed; the other rows are fields that refreshViews shows and hides.
     */
    public void initViews() {
        RelativeLayout noSignUsageRow = findViewById(R.id.noSignUsageRow);
        usageAmountRow = findViewById(R.id.usageAmountRow);
        RelativeLayout cardFeeFillterRow = findViewById(R.id.cardFeeFillterRow);
        cardFeeRow = findViewById(R.id.cardFeeRow);
        rateRow = findViewById(R.id.rateRow);
        fixedAmountRow = findViewById(R.id.fixedAmountRow);

        usageStatusText = findViewById(R.id.usageStatusText);
        usageAmountText = findViewById(R.id.usageAmountText);
        cardFeeText = findViewById(R.id.cardFeeText);
        payMethodText = findViewById(R.id.payMethodText);
        rateText = findViewById(R.id.rateText);
        fixedAmountText = findViewById(R.id.fixedAmountText);

        noSignUsageRow.setOnClickListener(this::showNoSignDialog);
        cardFeeFillterRow.setOnClickListener(this::showCardFeeDialog);
        cardFeeRow.setOnClickListener(this::showPaymentMethodDialog);
        fixedAmountRow.setOnClickListener(this::showFixedAmountDialog);
        rateRow.setOnClickListener(this::showPercentDialog);

        refreshViews();
    }

    /**
     * Recomputes every label and row visibility from company. The amount row appears only while
     * no-sign is on. The payment-method row, and at most one of the rate or fixed-amount rows,
     * appear only while the service charge is included.
     */
    public void refreshViews() {
        Logger2.debug("Service percent => " + company.getServicePercent());

        if (company.isNosignUse()) {
            usageStatusText.setText("사용");
            usageAmountRow.setVisibility(View.VISIBLE);
            usageAmountText.setText(AppUtils.formatAmount(Integer.toString(company.getNosignAmount())) + " 원");
        }
        else {
            usageStatusText.setText("미사용");
            usageAmountRow.setVisibility(View.GONE);
        }

        // Excluding the service charge hides all three dependent rows whatever the stored service
        // type, but leaves the type, percent and amount unchanged in the record.
        if (company.isServiceTrue()) {
            cardFeeText.setText("포함");
            cardFeeRow.setVisibility(View.VISIBLE);

            // 0: rate, 1: fixed amount, otherwise manual entry
            if (company.getServiceType() == 0) {
                payMethodText.setText("요율설정");
                rateRow.setVisibility(View.VISIBLE);
                fixedAmountRow.setVisibility(View.GONE);
                rateText.setText(company.getServicePercent() + " %");
            }
            else if (company.getServiceType() == 1) {
                payMethodText.setText("고정금액");
                rateRow.setVisibility(View.GONE);
                fixedAmountRow.setVisibility(View.VISIBLE);
                fixedAmountText.setText(AppUtils.formatAmount(Integer.toString(company.getServiceAmount())) + " 원");
            }
            else {
                payMethodText.setText("수기입력");
                rateRow.setVisibility(View.GONE);
                fixedAmountRow.setVisibility(View.GONE);
            }
        }
        else {
            cardFeeText.setText("미포함");
            cardFeeRow.setVisibility(View.GONE);
            fixedAmountRow.setVisibility(View.GONE);
            rateRow.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews, whose findViewById calls depend on it.
        setContentView(R.layout.activity_option_setting);
        initNavigationbar(true, "결제 옵션 설정", null);

        // Held open for the activity's whole lifetime, because company is a live object of this
        // instance; it is closed in onDestroy.
        realm = Realm.getDefaultInstance();

        // The caller must pass extras with a company_no that matches a Company; a missing key
        // becomes -1. initViews ends in refreshViews, which reads company at once.
        company = realm.where(Company.class).equalTo("company_no", getIntent().getExtras().getInt("company_no", -1)).findFirst();

        // Keeps the input formatted with thousands separators while typing
        amountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Strips commas, reformats, and rewrites the text only when the result differs.
                // setText re-enters this method, but the second pass finds the text already
                // formatted and stops there; the cursor is then moved to the end, after the
                // rewritten text.
                String commaStringWithoutComma = amountInput.getText().toString();
                commaStringWithoutComma = commaStringWithoutComma.replace(",", "");
                String commaStringWithComma = AppUtils.formatAmount(commaStringWithoutComma);

                if (!amountInput.getText().toString().equals(commaStringWithComma)) {
                    amountInput.setText(AppUtils.formatAmount(amountInput.getText().toString().replace(",", "")));
                    amountInput.setSelection(amountInput.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        // Must run after amountWatcher is built and company is loaded, since refreshViews at its
        // end reads company.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed after super.onDestroy(); company must not be used once the Realm is closed.
        realm.close();
    }
}
