/*
 * Shows two rows: one opens the phone dialer with a preset number when telephony is available, and
 * the other opens TelActivity.
 */
package kr.co.welbenia.andagent.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.Util.LockRelativeLayout;

public class CustomerCenterActivity extends BaseActivity implements View.OnClickListener {
	private LockRelativeLayout dialLayout;
	private LockRelativeLayout telLayout;
	@Override
	public void onClick(View v) {
		// The clicked view is compared by identity against the two registered rows, and the dial
		// intent is sent only when isTelephonyEnabled returns true.
		if (this.dialLayout==v) {
			if(isTelephonyEnabled()) {
				startActivity(new Intent("android.intent.action.DIAL", Uri.parse("tel:0000-0000")));
			}
		} else if (this.telLayout==v) {
			startActivity(new Intent(this, TelActivity.class));
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_center);
		initNavigationbar(true, "고객센터", null);
		this.dialLayout = this.findViewById(R.id.lockRelative_dial);
		this.telLayout = this.findViewById(R.id.lockRelative_recordVoice);
		dialLayout.setOnClickListener(this);
		telLayout.setOnClickListener(this);
	}
}
