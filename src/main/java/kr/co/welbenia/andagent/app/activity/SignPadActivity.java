/*
 * Shows the merchant name and payment amount, starts a signature capture on a USB or serial sign
 * pad chosen from shared preferences, and draws the dots the pad reports into a full-size view.
 * The pad reports back through signListener: point batches replace the points list and trigger a
 * redraw, a successful end saves the drawn area as a JPEG, and errors finish the screen with
 * RESULT_CANCELED. The same signData object is handed to the pad in onCreate and later given scale
 * factors in onWindowFocusChanged. Cancels from the button, back press or a broadcast all set
 * result code "06" and close the pad.
 */
package kr.co.welbenia.andagent.app.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.data.SignPadSpec;
import app.data.ScalePoint;
import app.util.AppLog;
import app.util.AppUtils;
import kis.app.DialogUtils;
import logging.Logger2;
import app.card.session.SerialSignPad;
import app.card.session.SignPadListener;
import app.card.session.TerminalCallback;
import app.card.session.UsbSignPad;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.KisAgentApplication;
import kr.co.welbenia.andagent.inapp.InAppActivity;
import kr.co.welbenia.andagent.scr.util.Util;

public class SignPadActivity extends Activity{
	SignatureView signView;
	Intent requestIntent;
	/**
	 * Points reported by the pad. onSignResult swaps in the pad's own list, so this reference can
	 * change on every update, and an empty list means nothing has been signed.
	 */
	ArrayList<ScalePoint> points = new ArrayList<ScalePoint>();
	private TerminalCallback signDevice;
	/**
	 * Request sent to the pad in onCreate; onSuccess replaces it with the pad's reply spec.
	 */
	private SignPadSpec signData;
	private RelativeLayout signContainer;

	public TextView companyView;
	public TextView priceView;
	public Button cancelButton;
	public Button okButton;
	public TextView messageView;
	public long timeStamp;

	/**
	 * Pad callbacks, attached in onCreate and detached in saveSignature before the result is
	 * written, so no further events arrive while the screen finishes.
	 */
	final SignPadListener signListener = new SignPadListener() {

		@Override
		public void onSignResult(ArrayList Points) {
			points = Points;
			signView.invalidate();
		}

		@Override
		public void onError(String error) {
			Intent intent = new Intent();
			intent.putExtra("outResCode", error);
			SignPadActivity.this.setResult(Activity.RESULT_CANCELED, intent);
			SignPadActivity.this.finish();
		}

		@Override
		public void onSuccess(SignPadSpec signData) {
			SignPadActivity.this.signData = signData;
			AppLog.d("SignPadActivity", "onSignEnd");

			// A save happens only when the reply has resultCode 0 and resultText "00"; any other
			// reply leaves the activity open.
			if(signData.resultCode == 0 && signData.resultText.equals("00"))
			{
				saveSignature();
			}
		}

		@Override
		public void onCancel() {
			// A cancel on the pad clears the drawing but keeps the session and the activity alive.
			points.clear();
			signView.invalidate();
		}
	};

	class SignatureView extends View
	{
		public SignatureView(Context context) {
			super(context);
			setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			Paint p = new Paint();
			p.setColor(Color.BLACK);
			p.setStrokeWidth(5);

			// Each point is drawn as a separate 5-pixel black dot with no lines joining them, so a
			// stroke looks continuous only when the pad reports points densely.
			for(int i = 0; i < points.size(); i++)
			{
				canvas.drawPoint(points.get(i).x, points.get(i).y, p);

			}
		}
	}

	private BroadcastReceiver cancelReceiver = null;
	/**
	 * Registers at most once. The null check makes repeated calls no-ops until onDestroy
	 * unregisters the receiver and clears the field.
	 */
	void registerCancelReceiver() {
		if (cancelReceiver != null)
			return;

		IntentFilter filter = new IntentFilter();
		filter.addAction("kr.co.welbenia.andagent.cancel");
		cancelReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// A cancel broadcast ends the screen the same way as the cancel button: result
				// "06", pad closed if connected, then finish.
				sendCancelResult();
				SignPadActivity.this.finish();
			}
		};
		// From API 33 the exported flag is required; the cancel may come from the calling app.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(cancelReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(cancelReceiver, filter);
		}
	}

    /**
     * Sets RESULT_CANCELED with outResCode "06" and closes the pad only when the shared
     * "SignPadConnected" flag is true. It does not finish the activity, so each caller finishes
     * afterwards.
     */
    public void sendCancelResult() {
        Intent intent = new Intent();
        intent.putExtra("outResCode", "06");
        setResult(RESULT_CANCELED, intent);
        if (signDevice!= null) {
            if(Util.getSharedData_Boolean(this, "SignPad", "SignPadConnected"))
                signDevice.close();
        }
    }

	@Override
	public void onBackPressed() {
		sendCancelResult();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Seconds since the epoch, taken once per screen and reused as the signature file name.
		this.timeStamp = System.currentTimeMillis() / 1000L;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_signpad);
		
		companyView = (TextView) findViewById(R.id.companyName);
		priceView = (TextView) findViewById(R.id.price);
		signContainer = (RelativeLayout)findViewById(R.id.signPad);
		cancelButton = ((Button) findViewById(R.id.button_goback));
		okButton = ((Button) findViewById(R.id.button_proceed));
		messageView = (TextView) findViewById(R.id.signMessage);

		
		requestIntent = getIntent();

		final String companyname = requestIntent.getStringExtra("companyname");
		int money = requestIntent.getIntExtra("money", 0);

        try {
            String signMsg = requestIntent.getStringExtra("text");
            if(signMsg != null && signMsg.length() > 0)
            {
                messageView.setText(signMsg);
            }
        }catch (Exception ex){
            Logger2.e(ex.getMessage(), ex);
        }
		
		companyView.setText(companyname);		
		
		// Example: if formatAmount turns 15000 into "15,000", the text is "총 결제금액 : 15,000 원". The
		// start is 9, which is the length of the prefix, and the bold span covers indexes 9 to 15.
		String totalmoney = "총 결제금액 : ".concat(AppUtils.formatAmount(Integer.toString(money))).concat(" 원");
		
		// Start position of price
		int start  = totalmoney.indexOf(AppUtils.formatAmount(Integer.toString(money)));
		
		// Price Length
		int length = AppUtils.formatAmount(Integer.toString(money)).length();
		
		SpannableStringBuilder sb = new SpannableStringBuilder(totalmoney);
		
		sb.setSpan(new StyleSpan(Typeface.BOLD), start, start + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		priceView.setText(sb);
				
		cancelButton.setOnClickListener(v -> onCancelClicked(v));
		okButton.setOnClickListener(v -> onOkClicked(v));
		
		this.signView = new SignatureView(this);
		this.signContainer.addView(this.signView);
		
		// Type 0 builds a UsbSignPad and type 2 builds a SerialSignPad.
		int connectType = Util.getSharedData_Int(this, "SignPad", "SignPadConnectType");
		if(connectType == 0)
		{
			this.signDevice = new UsbSignPad(this);
		}
		else if(connectType == 2)
		{
			this.signDevice = new SerialSignPad(this);
		}

		this.signData = new SignPadSpec();
		this.signData.commandId = "E8";
		// terminalId carries the requested amount as a decimal string, for example 15000 becomes
		// "15000"; counter takes the timeout from InAppActivity.signTimeout.
		this.signData.terminalId = Integer.toString(requestIntent.getIntExtra("money", 0));
		this.signData.counter = InAppActivity.signTimeout;


		// 사인 데이터 처리를 위한 Listener 등록.
		this.signDevice.onEvent(this.signListener);
		this.signDevice.startWrite(this.signData);
		
		getWindow().getDecorView().setSystemUiVisibility(0x00000b06);

		registerCancelReceiver();
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters the cancel receiver and clears the field, so registerCancelReceiver could
		// register it again.
		super.onDestroy();
		if (cancelReceiver != null) {
			unregisterReceiver(cancelReceiver);
			cancelReceiver = null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes menu, back and app-switch key presses with a toast, so the back
		// key does not reach the default handling that would call onBackPressed.
		if (KeyEvent.KEYCODE_MENU == keyCode) {
			Toast.makeText(this, "MenuKey 입력 불가", Toast.LENGTH_SHORT).show();
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			Toast.makeText(this, "BackKey 입력 불가", Toast.LENGTH_SHORT).show();
			return true;
		} else if (KeyEvent.KEYCODE_APP_SWITCH == keyCode) {
			Toast.makeText(this, "SwitchKey 입력 불가", Toast.LENGTH_SHORT).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 서명완료를 누르면 사인을 이미지로 바꾸고 파일로 저장한다.
	private int saveSignature()
	{
		Intent intent = new Intent();

		// Returns -1 and shows a blocking prompt when nothing has been drawn. Otherwise it always
		// finishes the activity and returns 0, even if writing the file fails.
		if (points.size() < 1)
		{
			AppLog.d("SignPadActivity", "서명 필요");
			DialogUtils.showBlockingDialog(this, "서명을 해주세요.", SignPadActivity::dismissWarning);
			return -1;
		}
		else
		{
			// Detaching the listener first stops further point updates from changing the view
			// while its drawing cache is captured.
			this.signDevice.onEvent(null);
			
			setResult(RESULT_OK, intent);

			// 사인패드에 그림을 이미지로 바꾸기 위한 압축.
			signContainer.buildDrawingCache();
	        // The bitmap is the container's drawing cache, so it holds the signature view as
	        // rendered on screen at its current size.
	        Bitmap bitmap = signContainer.getDrawingCache();

			//sign Path 설정.
			File file = new File(KisAgentApplication.signPath);

			// 해당 디렉토리가 없을 경우 디렉토리를 생성합니다.
			if(!file.exists())
			{
				file.mkdirs();
			}

			FileOutputStream fos = null;

			try
			{
		        // The file name is the screen's start time in seconds; a timeStamp of 12345 gives
		        // signPath + "12345.jpeg". signPath is concatenated directly, so any separator
		        // must already be part of it.
		        String imagePath = KisAgentApplication.signPath + this.timeStamp + ".jpeg";
		        
				fos = new FileOutputStream(imagePath);

                intent.putExtra("sign_path", imagePath);

	            bitmap.compress(Bitmap.CompressFormat.JPEG,  100, fos);

		        fos.close();
			}
			catch (Exception e)
			{
	            e.printStackTrace();
	            // On any failure the path extra is dropped, so the caller still gets RESULT_OK but
	            // no "sign_path".
	            intent.removeExtra("sign_path");
			}
			finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception ignored) {
					}
				}
				// setResult is repeated here so the intent passed back reflects whether sign_path
				// survived.
				setResult(RESULT_OK, intent);
				SignPadActivity.this.finish();
			}
		}
		return 0;
	}
	
	private static void dismissWarning(View v) {
		DialogUtils.dismissDialog();
	}

	private void onCancelClicked(View v)
	{
		AppLog.d("SignPadActivity", "Cancel Button Pressed");
		sendCancelResult();

		SignPadActivity.this.finish();
	}

	private void onOkClicked(View view) {
		AppLog.d("SignPadActivity", "OK Button Pressed");

		// saveSignature finishes the activity on success, but execution continues here, so the pad
		// reset still runs before the activity goes away.
		if(saveSignature() == -1)
			return;

		if(this.signDevice != null)
		{
			if(Util.getSharedData_Boolean(this, "SignPad", "SignPadConnected"))
				this.signDevice.reset();
		}
	}

	/**
	 * Scales sign pad coordinates to the size of the sign area
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
        int width = signContainer.getWidth(); 
        int height = signContainer.getHeight(); 
        
        
        // Example: a 640 by 320 container gives a scale of 5.0 in x and 5.0 in y. This runs on
        // every focus change, gained or lost, and writes into whichever signData object is
        // current; onSuccess may already have replaced the one passed to startWrite.
        ScalePoint rate = new ScalePoint((float)width / 128, (float)height / 64, false);
        this.signData.scale.x = rate.x;
        this.signData.scale.y = rate.y;
	}
}
