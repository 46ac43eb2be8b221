/*
 * Consent screen with three required terms checkboxes, one optional privacy checkbox and an
 * agree-all box. A single listener keeps agree-all and the next button's look in step with the
 * three required boxes. Next blocks with a dialog until all three are checked, then saves the
 * privacy choice and opens SignupActivity. Each view button opens TermsDetailActivity with the
 * box's label and an index from 1 to 4. Back asks before closing the whole app.
 */
package com.dallario.activity;

import kis.app.PrefsUtils;
import kis.app.DebugLog;
import kis.app.DialogUtils;

import kr.co.welbenia.andagent.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

public class TermsActivity extends BaseBluetoothActivity
{
	private CheckBox allAgreeCheck;
	private CheckBox termsCheck1, termsCheck2, termsCheck3;
	private CheckBox privacyCheck;
	private AppCompatButton viewTerms1Button, viewTerms2Button, viewTerms3Button, viewTerms4Button;
	private Button nextButton;

	/**
	 * Shared by all five checkboxes, and every change ends in updateAgreeState.
	 */
	CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// updateAgreeState itself calls allAgreeCheck.setChecked, which runs this listener
				// again. isPressed is false then, so no bulk update follows. For example,
				// unchecking termsCheck2 clears agree-all, and the three terms stay as the user
				// left them.
				if (buttonView.getId() == allAgreeCheck.getId() && buttonView.isPressed()) {
					// 이 플래그에 의해 allAgreeCheck를 누른 경우에만 일괄 세팅이 이뤄진다.
					termsCheck1.setChecked(isChecked);
					termsCheck2.setChecked(isChecked);
					termsCheck3.setChecked(isChecked);
				}
					
				// Also runs for privacyCheck, which has no effect on agree-all or the next button.
				updateAgreeState();
			}
		};

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_terms);

		initNavigationbar(true, "약관", null);
		
		initViews();
	}

	
	private void initViews()
	{
		allAgreeCheck = (CheckBox)findViewById(R.id.all_agree_check);
		termsCheck1 = (CheckBox)findViewById(R.id.terms_check1);
		termsCheck2 = (CheckBox)findViewById(R.id.terms_check2); 
		termsCheck3 = (CheckBox)findViewById(R.id.terms_check3);
		privacyCheck = (CheckBox)findViewById(R.id.privacy_check);
		viewTerms1Button = (AppCompatButton)findViewById(R.id.view_terms1_button);
		viewTerms2Button = (AppCompatButton)findViewById(R.id.view_terms2_button);
		viewTerms3Button = (AppCompatButton)findViewById(R.id.view_terms3_button);
		viewTerms4Button = (AppCompatButton)findViewById(R.id.view_terms4_button);
		nextButton = (Button)findViewById(R.id.next_button);

		// Only the look changes here and in updateAgreeState. The button stays clickable, and
		// onNextClick enforces the required boxes.
		nextButton.setBackgroundResource(R.drawable.btn_disabled);
		allAgreeCheck.setOnCheckedChangeListener(checkListener);
		termsCheck1.setOnCheckedChangeListener(checkListener);
		termsCheck2.setOnCheckedChangeListener(checkListener);
		termsCheck3.setOnCheckedChangeListener(checkListener);
		privacyCheck.setOnCheckedChangeListener(checkListener);

		nextButton.setOnClickListener((View v) -> onNextClick(v));
		viewTerms1Button.setOnClickListener((View v) -> onViewTerms1Click(v));
		viewTerms2Button.setOnClickListener((View v) -> onViewTerms2Click(v));
		viewTerms3Button.setOnClickListener((View v) -> onViewTerms3Click(v));
		viewTerms4Button.setOnClickListener((View v) -> onViewTerms4Click(v));
	}

	
	private void updateAgreeState()
	{
		// Agree-all and the enabled look depend only on the three required terms, not on
		// privacyCheck.
		if (termsCheck1.isChecked() && termsCheck2.isChecked() && termsCheck3.isChecked()) {
			DebugLog.debug("All selected");
			allAgreeCheck.setChecked(true);
			nextButton.setBackgroundResource(R.drawable.btn_enabled);
			nextButton.setTextColor(ContextCompat.getColor(this, R.color.text_enabled));
		}
		else
		{
			DebugLog.debug("Not All selected");
			allAgreeCheck.setChecked(false);
			nextButton.setBackgroundResource(R.drawable.btn_disabled);
			nextButton.setTextColor(ContextCompat.getColor(this, R.color.text_disabled));
		}
	}


	private void onNextClick(View v)
	{
		String msg;
		
		if (!termsCheck1.isChecked()) {
			// The dialog names the unchecked box by its own label, and only the first unchecked
			// box is reported.
			msg = String.format("%s에 동의해야 합니다.", termsCheck1.getText().toString());
			
			DialogUtils.showConfirmDialog(this, msg, true);
			
			return;
		}
		
		if (!termsCheck2.isChecked())
		{
			msg = String.format("%s에 동의해야 합니다.", termsCheck2.getText().toString());

			DialogUtils.showConfirmDialog(this, msg, true);
			
			return;
		}
		
		if (!termsCheck3.isChecked())
		{
			msg = String.format("%s에 동의해야 합니다.", termsCheck3.getText().toString());

			DialogUtils.showConfirmDialog(this, msg, true);
			
			return;
		}
		
		// Saved whether checked or not, so an earlier true is overwritten by false.
		PrefsUtils.putBoolean2(getApplicationContext(), "isPrivacyOption", privacyCheck.isChecked());
		
		Intent intent = new Intent(this, SignupActivity.class);
		
		// This screen stays on the back stack under SignupActivity.
		startActivity(intent);
	}

    
	private void onViewTerms1Click(View v)
	{
		Intent intent = new Intent(this, TermsDetailActivity.class);
		
		intent.putExtra("title", termsCheck1.getText().toString());
		// The index selects which document TermsDetailActivity loads.
		intent.putExtra("index", 1);
		
		startActivity(intent);
	}

	
	private void onViewTerms2Click(View v)
	{
		Intent intent = new Intent(this, TermsDetailActivity.class);
		
		intent.putExtra("title", termsCheck2.getText().toString());
		intent.putExtra("index", 2);
		
		startActivity(intent);
	}
	
	
	private void onViewTerms3Click(View v)
	{
		Intent intent = new Intent(this, TermsDetailActivity.class);
		
		intent.putExtra("title", termsCheck3.getText().toString());
		intent.putExtra("index", 3);

		startActivity(intent);
	}

	
	private void onViewTerms4Click(View v)
	{
		Intent intent = new Intent(this, TermsDetailActivity.class);
		
		// Index 4 is the document for the optional privacy box.
		intent.putExtra("title", privacyCheck.getText().toString());
		intent.putExtra("index", 4);
		
		startActivity(intent);
	}

	
	private void onExitConfirm(View v)
	{
		DialogUtils.dismissDialog();
		// Closes every activity in this task, not just this screen.
		finishAffinity();
	}
	

	@Override
	public void onBackPressed()
	{
		DialogUtils.showCancelConfirmDialog(this, "앱을 종료하시겠습니까?", (View btn) -> onExitConfirm(btn), true);
	}

}
