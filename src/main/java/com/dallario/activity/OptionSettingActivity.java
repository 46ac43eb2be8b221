/*
 * Lets the user view and change the payment options stored on a Realm Company record:
 * signature-free transactions, whether and how a service charge is applied, VAT use and the VAT
 * calculation mode. onCreate loads the Company that matches the intent's company_no and builds the
 * shared amount watcher. It then calls bindViews5, which wires each settings row to a dialog
 * builder and calls refreshUi. Each choice handler writes one field inside a Realm write
 * transaction, calls refreshUi so labels and row visibility follow the stored values, and closes
 * the dialog. The two numeric dialogs share the inputField field, and their confirm handlers read
 * it back.
 */
package com.dallario.activity;

import app.util.AppUtils;
import kis.app.DebugLog;
import kis.app.DialogUtils;
import app.receipt.Company;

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

import kr.co.welbenia.andagent.R;

/**
 * The realm instance and initNavigationbar used throughout come from BaseBluetoothActivity, since
 * neither is declared here.
 */
public class OptionSettingActivity extends BaseBluetoothActivity {

    /**
     * Each settings row is a clickable layout paired with a TextView that shows the current value,
     * and refreshUi keeps both in step with company.
     */
    private RelativeLayout signatureLayout;
    private TextView signatureText;
    /**
     * This row gets no click listener in bindViews5. It only displays the signature-free amount
     * and is visible only while signature-free is on.
     */
    private RelativeLayout limitLayout;
    private TextView limitText;
    private RelativeLayout serviceAmountLayout;
    private TextView serviceAmountText;
    private RelativeLayout servicePercentLayout;
    private TextView servicePercentText;
    private RelativeLayout servicePolicyLayout;
    private TextView servicePolicyText;
    private RelativeLayout serviceApplyLayout;
    private TextView serviceApplyText;
    private RelativeLayout vatLayout;
    private TextView vatText;
    private RelativeLayout vatCalcLayout;
    private TextView vatCalcText;
    /**
     * Built in onCreate and attached to each new inputField. It reads the inputField field rather
     * than its callback arguments, so it always works on the field created most recently.
     */
    private TextWatcher amountWatcher;
    /**
     * Replaced by whichever numeric dialog opened last. onLimitConfirmed and onPercentConfirmed
     * read it, so they see only the current dialog's field.
     */
    private EditText inputField;
    /**
     * A Realm-managed record. Every setter call on it here is wrapped in
     * beginTransaction/commitTransaction because Realm rejects writes to managed objects outside a
     * write transaction.
     */
    private Company company;
    /**
     * Turning the option on also resets the no-signature limit to 50000 each time, replacing any
     * stored amount. refreshUi then shows that amount in the limit row.
     */
    private void onSignatureFreeEnabled(View view) {
        realm.beginTransaction();
        company.setNosignUse(true);
        company.setNosignAmount(50000);
        realm.commitTransaction();
        refreshUi();
        DialogUtils.dismissDialog();
    }
    /**
     * Leaves nosignAmount as stored; refreshUi only hides the limit row.
     */
    private void onSignatureFreeDisabled(View view) {
        realm.beginTransaction();
        company.setNosignUse(false);
        realm.commitTransaction();
        refreshUi();
        DialogUtils.dismissDialog();
    }
    /**
     * Service type 2 is the third choice. For it, refreshUi hides both the percent row and the
     * amount row.
     */
    private void onServiceInputSelected(View view) {
        realm.beginTransaction();
        company.setServiceType(2);
        realm.commitTransaction();
        refreshUi();
        DialogUtils.dismissDialog();
    }
    /**
     * Cancel handler: it closes the dialog without writing anything, so company stays unchanged.
     */
    private static void dismissServicePolicyDialog(View view) {
        DialogUtils.dismissDialog();
    }
    /**
     * Builds a vertical panel with a prompt and three buttons, one for each service type 0, 1 and
     * 2. The button matching company.getServiceType() gets the selected drawable and white text,
     * and the others are grey. Tapping a button saves that type at once, so there is no confirm
     * step.
     */
    private void showServicePolicyDialog(View view) {
        LinearLayout linearLayout = new LinearLayout(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Padding values are in pixels, in the order left, top, right, bottom.
        linearLayout.setPadding(100, 80, 100, 50);

        TextView textView = new TextView(this);
        textView.setText("봉사료 입력방식을 설정해주세요.");
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 100 px bottom margin separates the prompt from the buttons.
        params3.setMargins(0, 0, 0, 100);
        linearLayout.addView(textView, params3);

        Button button = new Button(this);
        button.setText("요율설정");
        if(company.getServiceType() == 0) {
            button.setBackground(ContextCompat.getDrawable(this, R.drawable.button_selected));
            button.setTextColor(Color.WHITE);
        } else{
            button.setBackground(ContextCompat.getDrawable(this, R.drawable.button_unselected));
            button.setTextColor(Color.GRAY);
        }
        button.setOnClickListener(view1 -> onServicePercentSelected(view1));


        LinearLayout.LayoutParams buttonWidthParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // One params object is reused for all three buttons, giving each full width and a 30 px
        // gap below.
        buttonWidthParam.setMargins(0, 0, 0, 30);
        linearLayout.addView(button, buttonWidthParam);

        Button button2 = new Button(this);
        button2.setText("고정금액");
        if(company.getServiceType() == 1) {
            button2.setBackground(ContextCompat.getDrawable(this, R.drawable.button_selected));
            button2.setTextColor(Color.WHITE);
        } else{
            button2.setTextColor(Color.GRAY);
            button2.setBackground(ContextCompat.getDrawable(this, R.drawable.button_unselected));
        }
        button2.setOnClickListener(view1 -> onServiceAmountSelected(view1));


        linearLayout.addView(button2, buttonWidthParam);

        Button button3 = new Button(this);
        button3.setText("수기입력");
        if(company.getServiceType() == 2) {
            button3.setTextColor(Color.WHITE);
            button3.setBackground(ContextCompat.getDrawable(this, R.drawable.button_selected));
        } else{
            button3.setTextColor(Color.GRAY);
            button3.setBackground(ContextCompat.getDrawable(this, R.drawable.button_unselected));
        }
        button3.setOnClickListener(view1 -> onServiceInputSelected(view1));


        linearLayout.addView(button3, buttonWidthParam);

        // Only a cancel action is passed, because the choice is made through the buttons inside
        // the panel.
        DialogUtils.showGroupDialog(this, linearLayout, "취소", view1 -> dismissServicePolicyDialog(view1), false);
    }

    private static void dismissServiceApplyDialog(View view) {
        DialogUtils.dismissDialog();

    }
    /**
     * Commas inserted by amountWatcher are stripped before parsing, so "12,000" becomes 12000 and
     * is saved as the service amount. Empty text, or a value beyond int range such as
     * "3,000,000,000", throws NumberFormatException. The method then returns early, writing
     * nothing and leaving the dialog open.
     */
    private void onLimitConfirmed(View view) {
        int amount;
        try {
            amount = Integer.parseInt(inputField.getText().toString().replace(",", ""));
        } catch (NumberFormatException e) {
            return;
        }
        realm.beginTransaction();
        company.setServiceAmount(amount);
        realm.commitTransaction();
        refreshUi();
        DialogUtils.dismissDialog();
    }
    /**
     * Opened from the service-amount row. It builds a prompt plus a numeric input with a unit
     * label beside it, and confirming hands off to onLimitConfirmed.
     */
    private void showLimitDialog(View view) {
        LinearLayout linearLayout = new LinearLayout(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(30, 80,30, 50);

        TextView textView = new TextView(this);
        textView.setText("봉사료 금액을 설정해주세요.");
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        linearLayout.addView(textView);

        // Assigning a fresh EditText to the shared field is what lets onLimitConfirmed read this
        // dialog's value.
        inputField = new EditText(this);
        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        ViewGroup.LayoutParams layoutParams2 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout2.setLayoutParams(layoutParams2);
        linearLayout2.setGravity(Gravity.CENTER_HORIZONTAL);
        // With a weight sum of 26, the input (weight 24) takes 24/26 of the row width and the unit
        // label (weight 2) takes the remaining 2/26.
        linearLayout2.setWeightSum(26F);
        inputField.setHint("금액 설정");
        inputField.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        // TYPE_CLASS_NUMBER brings up a digit keyboard, but the watcher still inserts commas,
        // which the confirm handler removes again.
        inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputField.setHintTextColor(ContextCompat.getColor(this, R.color.hint_text));
        inputField.setBackground(ContextCompat.getDrawable(this, R.drawable.input_background));
        inputField.setPadding(0, 30, 30, 30);
        inputField.setGravity(66);
        // amountWatcher must already exist here. Dialogs open only on row clicks, which come after
        // onCreate has built the watcher.
        inputField.addTextChangedListener(amountWatcher);
        linearLayout2.addView(inputField, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 24F));

        TextView phoneYearText = new TextView(this);
        phoneYearText.setText("원");
        phoneYearText.setPadding(20, 0, 0, 0);

        linearLayout2.addView(phoneYearText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2F));

        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params3.setMargins(0, 50, 0, 50);
        linearLayout.addView(linearLayout2, params3);

        // Cancel closes the dialog without saving, and confirm parses the field and stores the
        // value.
        DialogUtils.showCustomDialog(this, linearLayout, "취소",view1 -> dismissServiceApplyDialog(view1), "확인", view1 -> onLimitConfirmed(view1), true);
    }

    private static void dismissLimitDialog(View view) {
        DialogUtils.dismissDialog();
    }
    /**
     * Parses the same way as onLimitConfirmed: a value the watcher shows as "1,500" is stored as
     * 1500. Empty or unparsable text returns without saving and leaves the dialog open.
     */
    private void onPercentConfirmed(View view) {
        int percent;
        try {
            percent = Integer.parseInt(inputField.getText().toString().replace(",", ""));
        } catch (NumberFormatException e) {
            return;
        }
        realm.beginTransaction();
        company.setServicePercent(percent);
        realm.commitTransaction();
        refreshUi();
        DialogUtils.dismissDialog();
    }
    /**
     * Mirrors showLimitDialog but labels the field as a percent and confirms through
     * onPercentConfirmed. The same amountWatcher is attached, so entries of four or more digits
     * get commas here too.
     */
    private void showPercentDialog(View view) {
        LinearLayout linearLayout = new LinearLayout(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(30, 80,30, 50);

        TextView textView = new TextView(this);
        textView.setText("봉사료 요율을 설정해주세요.");
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        linearLayout.addView(textView);

        inputField = new EditText(this);
        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        ViewGroup.LayoutParams layoutParams2 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout2.setLayoutParams(layoutParams2);
        linearLayout2.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout2.setWeightSum(26F);
        inputField.setHint("퍼센트");
        inputField.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputField.setHintTextColor(ContextCompat.getColor(this, R.color.hint_text));
        inputField.setBackground(ContextCompat.getDrawable(this, R.drawable.input_background));
        inputField.setPadding(0, 30, 30, 30);
        inputField.setGravity(66);
        inputField.addTextChangedListener(amountWatcher);
        linearLayout2.addView(inputField, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 24F));

        TextView phoneYearText = new TextView(this);
        phoneYearText.setText("%");
        phoneYearText.setPadding(20, 0, 0, 0);

        linearLayout2.addView(phoneYearText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2F));

        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params3.setMargins(0, 50, 0, 50);
        linearLayout.addView(linearLayout2, params3);

        DialogUtils.showCustomDialog(this, linearLayout, "취소", view1 -> dismissLimitDialog(view1), "확인", view1 -> onPercentConfirmed(view1), true);
    }

    /**
     * exemptedTaxpayer 0 is the "in use" state. With it, refreshUi shows the VAT calculation row.
     */
    private void onVatEnabled(View view) {
        realm.beginTransaction();
        company.setExemptedTaxpayer(0);
        realm.commitTransaction();
        refreshUi();
        DialogUtils.dismissDialog();
    }
    private static void dismissSignatureDialog(View view) {
        DialogUtils.dismissDialog();
    }
    /**
     * With value 1, refreshUi hides the VAT calculation row; the stored taxAddType is kept.
     */
    private void onVatDisabled(View view) {
        realm.beginTransaction();
        company.setExemptedTaxpayer(1);
        realm.commitTransaction();
        refreshUi();
        DialogUtils.dismissDialog();
    }
    private static void dismissVatDialog(View view) {
        DialogUtils.dismissDialog();
    }
    /**
     * Two-button choice over exemptedTaxpayer. The first button is highlighted when the value is 0
     * and the second for any other value, so exactly one button is lit.
     */
    private void showVatDialog(View view) {
        LinearLayout linearLayout = new LinearLayout(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(100, 80, 100, 50);

        TextView textView = new TextView(this);
        textView.setText("부가가치세 설정");
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params3.setMargins(0, 0, 0, 100);
        linearLayout.addView(textView, params3);

        Button button = new Button(this);
        button.setText("사용");
        button.setOnClickListener(view1 -> onVatEnabled(view1));
        if(company.getExemptedTaxpayer() == 0) {
            button.setBackground(ContextCompat.getDrawable(this, R.drawable.button_selected));
            button.setTextColor(Color.WHITE);
        } else{
            button.setBackground(ContextCompat.getDrawable(this, R.drawable.button_unselected));
            button.setTextColor(Color.GRAY);
        }

        LinearLayout.LayoutParams buttonWidthParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonWidthParam.setMargins(0, 0, 0, 30);
        linearLayout.addView(button, buttonWidthParam);

        Button button2 = new Button(this);
        button2.setText("비사용");
        // Tests the same condition as the first button with the branches swapped.
        if(company.getExemptedTaxpayer() == 0) {
            button2.setTextColor(Color.GRAY);
            button2.setBackground(ContextCompat.getDrawable(this, R.drawable.button_unselected));
        } else{
            button2.setTextColor(Color.WHITE);
            button2.setBackground(ContextCompat.getDrawable(this, R.drawable.button_selected));
        }
        button2.setOnClickListener(view1 -> onVatDisabled(view1));
        linearLayout.addView(button2, buttonWidthParam);

        DialogUtils.showGroupDialog(this, linearLayout, "취소", view1 -> dismissVatDialog(view1), false);
    }
    /**
     * taxAddType 0 is the first option, and refreshUi labels the calculation row from it.
     */
    private void onVatCalcIncluded(View view) {
        realm.beginTransaction();
        company.setTaxAddType(0);
        realm.commitTransaction();
        refreshUi();
        DialogUtils.dismissDialog();
    }
    /**
     * taxAddType 1 is the second option.
     */
    private void onVatCalcSeparated(View view) {
        realm.beginTransaction();
        company.setTaxAddType(1);
        realm.commitTransaction();
        refreshUi();
        DialogUtils.dismissDialog();
    }
    private static void dismissVatCalcDialog(View view) {
        DialogUtils.dismissDialog();
    }
    /**
     * Follows the same pattern as showVatDialog, but over taxAddType: the first button is lit for
     * 0 and the second for any other value.
     */
    private void showVatCalcDialog(View view) {
        LinearLayout linearLayout = new LinearLayout(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(100, 80, 100, 50);

        TextView textView = new TextView(this);
        textView.setText("부가가치세 계산방식 설정");
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params3.setMargins(0, 0, 0, 100);
        linearLayout.addView(textView, params3);

        Button button = new Button(this);
        button.setText("포함");
        button.setOnClickListener(view1 -> onVatCalcIncluded(view1));
        if(company.getTaxAddType() == 0) {
            button.setBackground(ContextCompat.getDrawable(this, R.drawable.button_selected));
            button.setTextColor(Color.WHITE);
        } else{
            button.setBackground(ContextCompat.getDrawable(this, R.drawable.button_unselected));
            button.setTextColor(Color.GRAY);
        }

        LinearLayout.LayoutParams buttonWidthParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonWidthParam.setMargins(0, 0, 0, 30);
        linearLayout.addView(button, buttonWidthParam);

        Button button2 = new Button(this);
        button2.setText("별도");
        if(company.getTaxAddType() == 0) {
            button2.setTextColor(Color.GRAY);
            button2.setBackground(ContextCompat.getDrawable(this, R.drawable.button_unselected));
        } else{
            button2.setTextColor(Color.WHITE);
            button2.setBackground(ContextCompat.getDrawable(this, R.drawable.button_selected));
        }
        button2.setOnClickListener(view1 -> onVatCalcSeparated(view1));
        linearLayout.addView(button2, buttonWidthParam);

        DialogUtils.showGroupDialog(this, linearLayout, "취소", view1 -> dismissVatCalcDialog(view1), false);
    }
    /**
     * Choice over isNosignUse. The first button enables signature-free with the default limit, the
     * second disables it, and the highlight follows the stored boolean.
     */
    private void showSignatureDialog(View view) {
        LinearLayout linearLayout = new LinearLayout(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(100, 80, 100, 50);

        TextView textView = new TextView(this);
        textView.setText("무서명 거래를 설정해주세요.");
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params3.setMargins(0, 0, 0, 100);
        linearLayout.addView(textView, params3);

        Button button = new Button(this);
        button.setText("사용");
        button.setOnClickListener(view1 -> onSignatureFreeEnabled(view1));
        if(company.isNosignUse()) {
            button.setBackground(ContextCompat.getDrawable(this, R.drawable.button_selected));
            button.setTextColor(Color.WHITE);
        } else{
            button.setBackground(ContextCompat.getDrawable(this, R.drawable.button_unselected));
            button.setTextColor(Color.GRAY);
        }


        LinearLayout.LayoutParams buttonWidthParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonWidthParam.setMargins(0, 0 , 0, 30);
        linearLayout.addView(button, buttonWidthParam);

        Button button2 = new Button(this);
        button2.setText("미사용");
        if(company.isNosignUse()) {
            button2.setTextColor(Color.GRAY);
            button2.setBackground(ContextCompat.getDrawable(this, R.drawable.button_unselected));
        } else{
            button2.setTextColor(Color.WHITE);
            button2.setBackground(ContextCompat.getDrawable(this, R.drawable.button_selected));
        }
        button2.setOnClickListener(view1 -> onSignatureFreeDisabled(view1));
        linearLayout.addView(button2, buttonWidthParam);

        DialogUtils.showGroupDialog(this, linearLayout, "취소", view1 -> dismissSignatureDialog(view1), false);
    }
    /**
     * Turning the service charge on makes refreshUi show the policy row and whichever detail row
     * matches the stored service type.
     */
    private void onServiceApplyIncluded(View view) {
        realm.beginTransaction();
        company.setServiceTrue(true);
        realm.commitTransaction();
        refreshUi();
        DialogUtils.dismissDialog();
    }
    /**
     * Turning it off hides the policy, percent and amount rows, while the stored type, percent and
     * amount remain unchanged.
     */
    private void onServiceApplyExcluded(View view) {
        realm.beginTransaction();
        company.setServiceTrue(false);
        realm.commitTransaction();
        refreshUi();
        DialogUtils.dismissDialog();
    }
    private static void dismissServiceApplyDialogAlt(View view) {
        DialogUtils.dismissDialog();
    }
    /**
     * Choice over isServiceTrue, using the same highlighting scheme as the signature dialog.
     */
    private void showServiceApplyDialog(View view) {
        LinearLayout linearLayout = new LinearLayout(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(100, 80, 100, 50);

        TextView textView = new TextView(this);
        textView.setText("봉사료 적용방식을 설정해주세요.");
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params3.setMargins(0, 0, 0, 100);
        linearLayout.addView(textView, params3);

        Button button = new Button(this);
        button.setText("포함");
        button.setOnClickListener(view1 -> onServiceApplyIncluded(view1));
        if(company.isServiceTrue()) {
            button.setBackground(ContextCompat.getDrawable(this, R.drawable.button_selected));
            button.setTextColor(Color.WHITE);
        } else{
            button.setBackground(ContextCompat.getDrawable(this, R.drawable.button_unselected));
            button.setTextColor(Color.GRAY);
        }

        LinearLayout.LayoutParams buttonWidthParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonWidthParam.setMargins(0, 0, 0, 30);
        linearLayout.addView(button, buttonWidthParam);

        Button button2 = new Button(this);
        button2.setText("미포함");
        if(company.isServiceTrue()) {
            button2.setTextColor(Color.GRAY);
            button2.setBackground(ContextCompat.getDrawable(this, R.drawable.button_unselected));
        } else{
            button2.setTextColor(Color.WHITE);
            button2.setBackground(ContextCompat.getDrawable(this, R.drawable.button_selected));
        }

        button2.setOnClickListener(view1 -> onServiceApplyExcluded(view1));

        linearLayout.addView(button2, buttonWidthParam);

        DialogUtils.showGroupDialog(this, linearLayout, "취소", view1 -> dismissServiceApplyDialogAlt(view1), false);
    }
    /**
     * Type 0 is the percent mode; refreshUi then shows the percent row and hides the amount row.
     */
    private void onServicePercentSelected(View view) {
        realm.beginTransaction();
        company.setServiceType(0);
        realm.commitTransaction();
        refreshUi();
        DialogUtils.dismissDialog();
    }
    /**
     * Type 1 is the fixed-amount mode; refreshUi shows the amount row instead of the percent row.
     */
    private void onServiceAmountSelected(View view) {
        realm.beginTransaction();
        company.setServiceType(1);
        realm.commitTransaction();
        refreshUi();
        DialogUtils.dismissDialog();
    }
    /**
     * Looks up every row and value view in the layout set in onCreate, so it must run after
     * setContentView. It must also run after company is loaded, because it ends with refreshUi.
     * The limit row gets no listener, and each of the other seven rows opens its own dialog.
     */
    public void bindViews5(){
        vatLayout = findViewById(R.id.vat_layout);
        vatText = findViewById(R.id.vat_text);
        signatureLayout = findViewById(R.id.signature_layout);
        limitLayout = findViewById(R.id.limit_layout);
        serviceApplyLayout = findViewById(R.id.service_apply_layout);
        servicePolicyLayout = findViewById(R.id.service_policy_layout);
        servicePercentLayout = findViewById(R.id.service_percent_layout);
        serviceAmountLayout = findViewById(R.id.service_amount_layout);
        vatCalcLayout = findViewById(R.id.vat_calc_layout);
        vatCalcText = findViewById(R.id.vat_calc_text);
        signatureText = findViewById(R.id.signature_text);
        limitText = findViewById(R.id.limit_text);
        serviceApplyText = findViewById(R.id.service_apply_text);
        servicePolicyText = findViewById(R.id.service_policy_text);
        servicePercentText = findViewById(R.id.service_percent_text);
        serviceAmountText = findViewById(R.id.service_amount_text);
        signatureLayout.setOnClickListener(view -> showSignatureDialog(view));
        serviceApplyLayout.setOnClickListener(view -> showServiceApplyDialog(view));
        servicePolicyLayout.setOnClickListener(view -> showServicePolicyDialog(view));
        serviceAmountLayout.setOnClickListener(view -> showLimitDialog(view));
        servicePercentLayout.setOnClickListener(view -> showPercentDialog(view));
        vatLayout.setOnClickListener(view -> showVatDialog(view));
        vatCalcLayout.setOnClickListener(view -> showVatCalcDialog(view));
        refreshUi();
    }

    /**
     * Recomputes every label and row visibility from company, so it can run after any change. The
     * rows nest: the limit row depends on signature-free, the policy row on service inclusion, and
     * the percent or amount row on the service type. For example, service included with type 1
     * shows the policy row as fixed amount, hides the percent row and shows the amount row with
     * the formatted serviceAmount.
     */
    public void refreshUi(){
        // Logs the stored percent on every refresh through DebugLog's error level.
        DebugLog.error("Service percent => "+company.getServicePercent());
        if(company.isNosignUse()){
            signatureText.setText("사용");
            limitLayout.setVisibility(View.VISIBLE);
            // formatAmount receives the amount as a decimal string, and the unit suffix is
            // appended after the result.
            limitText.setText(AppUtils.formatAmount(Integer.toString(company.getNosignAmount())) + " 원");
        }else {
            signatureText.setText("미사용");
            limitLayout.setVisibility(View.GONE);
        }

        if(company.isServiceTrue()){
            serviceApplyText.setText("포함");
            servicePolicyLayout.setVisibility(View.VISIBLE);
            if(company.getServiceType() == 0) {//0이 요율
                servicePolicyText.setText("요율설정");
                servicePercentLayout.setVisibility(View.VISIBLE);
                serviceAmountLayout.setVisibility(View.GONE);
                servicePercentText.setText(company.getServicePercent() + " %");
            } else if (company.getServiceType() == 1) {
                servicePolicyText.setText("고정금액");
                servicePercentLayout.setVisibility(View.GONE);
                serviceAmountLayout.setVisibility(View.VISIBLE);
                serviceAmountText.setText(AppUtils.formatAmount(Integer.toString(company.getServiceAmount())) +" 원");
            }else{
                servicePolicyText.setText("수기입력");
                servicePercentLayout.setVisibility(View.GONE);
                serviceAmountLayout.setVisibility(View.GONE);
            }
        } else {
            serviceApplyText.setText("미포함");
            servicePolicyLayout.setVisibility(View.GONE);
            serviceAmountLayout.setVisibility(View.GONE);
            servicePercentLayout.setVisibility(View.GONE);
        }

        // Values other than 0 or 1 match neither branch, leaving the label and row visibility as
        // they were.
        if(company.getExemptedTaxpayer() == 0){
            vatText.setText("사용");
            vatCalcLayout.setVisibility(View.VISIBLE);
        } else if (company.getExemptedTaxpayer() == 1) {
            vatText.setText("비사용");
            vatCalcLayout.setVisibility(View.GONE);
        }

        // The calculation label is updated even while its row is hidden, so it is already current
        // when VAT is switched back on. Values outside 0 and 1 leave it untouched.
        if(company.getTaxAddType() == 0) {
            vatCalcText.setText("포함");
        }else if (company.getTaxAddType() == 1) {
            vatCalcText.setText("별도");
        }
    }

    /**
     * A Company with the given company_no must exist. findFirst yields null when none matches, and
     * refreshUi, reached through bindViews5, reads company directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dallario_activity_option_setting);
        initNavigationbar(true,"결제 옵션 설정", null);
        // -1 is the default when the intent carries no company_no.
        int companyNo = getIntent().getIntExtra("company_no", -1);
        company = realm.where(Company.class).equalTo("company_no", companyNo).findFirst();
        // Only onTextChanged does any work; the other two callbacks are empty.
        amountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Reformat the input with thousands separators, keeping the cursor at the end
                if(!inputField.getText().toString().equals(AppUtils.formatAmount(inputField.getText().toString().replace(",", "")))) {
                    // setText calls back into onTextChanged. On that second pass the text is
                    // already formatted, so the comparison fails and the recursion stops.
                    inputField.setText(AppUtils.formatAmount(inputField.getText().toString().replace(",", "")));
                    // setText leaves the cursor at the start, so it is moved back to the end to
                    // keep typing continuous.
                    inputField.setSelection(inputField.getText().length());
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        // Runs last so that company and amountWatcher are both set before any view is bound or
        // refreshed.
        bindViews5();
    }
}
