/*
 * Shows the business name and the payment amount passed in the intent, then captures a
 * finger-drawn signature and saves it as a JPEG. SignatureView turns touches into StrokePoint
 * entries in the shared strokes list, and onDraw joins them into lines. saveSignature reads the
 * same list only to refuse an empty pad. It then snapshots padLayout, which holds the signature
 * view, writes the image under the app's files directory and returns its path as sign_path with
 * RESULT_OK. The file name uses a timestamp fixed in onCreate.
 */
package com.dallario.activity;

import kis.app.DialogUtils;
import kis.app.DebugLog;
import app.util.AppUtils;

import logging.Logger2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kr.co.welbenia.andagent.R;

public class SignPadActivity extends Activity
{
	private RelativeLayout padLayout;
	/**
	 * Raw list of StrokePoint in touch order. SignatureView appends to it and redraws from it, and
	 * saveSignature checks only its size.
	 */
	ArrayList strokes = new ArrayList();
	private TextView bizNameText;
	private String bizName = "";
	private TextView amountText;
	private Button cancelButton, confirmButton;
	private TextView messageText;
	private long startTime;
	/**
	 * Fourteen-digit year-to-second stamp taken once in onCreate, so the saved file name reflects
	 * when the pad opened, not when the user confirmed.
	 */
	private String fileTimestamp;

	@Override
	public void onBackPressed()
	{
		// The result is set before super.onBackPressed finishes the activity, so the caller sees
		// an explicit cancel.
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		startTime = System.currentTimeMillis() / 1000;

		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
		Date today = new Date();
		fileTimestamp = format.format(today);

		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sign_pad);

		bizNameText = (TextView)findViewById(R.id.biz_name_text);
		amountText = (TextView)findViewById(R.id.amount_text);
		
		padLayout = (RelativeLayout)findViewById(R.id.sign_pad_layout);
		cancelButton = (Button)findViewById(R.id.cancel_button);
		confirmButton = (Button)findViewById(R.id.confirm_button);
		messageText = (TextView)findViewById(R.id.message_text);

		Intent intent = getIntent();
		
		// Defaults to 0 when the caller sends no amount, so the label then shows a formatted zero.
		int paymentAmount = intent.getIntExtra("money", 0);

		// The message view keeps its layout text when the extra is missing or empty.
		try {
			String text = intent.getStringExtra("text");
			if (text != null && text.length() > 0) {
				messageText.setText(text);
			}
		} catch (Exception e) {
			DebugLog.errorFormat(e.getMessage(), e);
		}

		// Without the extra, bizName stays the empty string, so the name view is cleared.
		if (getIntent().hasExtra("bizName"))
			bizName = getIntent().getStringExtra("bizName");
		
		bizNameText.setText(bizName);
		
		String str = "총 결제금액 : " + AppUtils.formatAmount(Integer.toString(paymentAmount)) + " 원";

		// The bold span starts where the formatted amount first appears in the label and runs for
		// its length, so only the number is bold.
		int startIndex = str.indexOf(AppUtils.formatAmount(Integer.toString(paymentAmount)));
		int endIndex = startIndex + AppUtils.formatAmount(Integer.toString(paymentAmount)).length();

		SpannableStringBuilder ssb = new SpannableStringBuilder(str);

		ssb.setSpan(new StyleSpan(Typeface.BOLD),
				startIndex, /* 시작 인덱스 */
				endIndex, /* 끝 인덱스 */
				SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE); /* Spanned Flag */

		amountText.setText(ssb);

		
		// Cancel finishes without setting a result, so the caller gets the default
		// RESULT_CANCELED.
		cancelButton.setOnClickListener((View v) -> onCancelClick(v));
		confirmButton.setOnClickListener((View v) -> saveSignature(v));

		// The view sizes itself to MATCH_PARENT, so it fills padLayout and padLayout's snapshot
		// holds the strokes.
		SignatureView sv = new SignatureView(this);
		padLayout.addView(sv);
	}

	private void onCancelClick(View v)
	{
		finish();
	}

	private static void dismissDialog(View v)
	{
		DialogUtils.dismissDialog();
	}

	
	private void saveSignature(View v)
	{
		Intent intent = new Intent();
		
		// A single tap is enough to pass this check, because ACTION_DOWN and ACTION_UP each add a
		// point even when no line is drawn.
		if (strokes.size() < 1) {
			DialogUtils.showBlockingDialog(this, "서명을 해주세요.",
											(View btn) -> dismissDialog(btn));
			return;
		}

		// file save
		padLayout.buildDrawingCache();
		// Captures padLayout with its children, so the bitmap shows the strokes SignatureView
		// drew.
		Bitmap captureView = padLayout.getDrawingCache();
		FileOutputStream fos = null;

		String path = getFilesDir().getAbsolutePath() + "/sign";

		File dir = new File(path);
		if (!dir.exists())
			dir.mkdirs();
		
		try {
			// Gives files like sign/sign_<14 digits>.jpeg in the app's private files directory.
			path = path + "/sign_" + fileTimestamp + ".jpeg";
			
			Logger2.debug("sign file : %s", path);
			
			fos = new FileOutputStream(path);

			captureView.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			// Clearing fos stops the finally block from closing the stream a second time.
			fos = null;

			// The path goes into the result only after the file is written and closed. Without it
			// the caller shows its signature image error.
			intent.putExtra("sign_path", path);

		} catch (Exception e) {
			// On a write failure sign_path is never added, but the finally block still returns
			// RESULT_OK.
			Logger2.error(e);
		}
		finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					Logger2.error(e);
				}
			}
			// Runs on both success and failure, so confirming with a non-empty pad always ends
			// this activity.
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	
	/**
	 * Full-size touch surface. It records each touch point into the outer activity's strokes list
	 * and redraws all recorded lines on every invalidate.
	 */
	class SignatureView extends View
	{

		@SuppressLint("ClickableViewAccessibility")
		public SignatureView(Context context) {
			super(context);

			setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

			this.setOnTouchListener((View v, MotionEvent e) -> handleTouch(v, e) );
		}

		
		private boolean handleTouch(View v, MotionEvent e)
		{
			// Down and up add pen-up points, which no line is drawn into, and only moves add
			// connected points. For down A, move B, move C, up D, down E, the lines drawn are A-B
			// and B-C. The line C-D is not drawn, and E starts a new stroke.
			switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					strokes.add(new StrokePoint(e.getX(), e.getY(), false));
					break;

				case MotionEvent.ACTION_MOVE:
					strokes.add(new StrokePoint(e.getX(), e.getY(),
							true));
					invalidate();
					break;
			}
			// Returning true claims the gesture, so the view keeps receiving MOVE and UP events
			// after DOWN.
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {

			super.onDraw(canvas);
			// A fresh black paint with width 10 is built on each draw.
			Paint p = new Paint();
			p.setColor(Color.BLACK);
			p.setStrokeWidth(10);

			// Starts at index 1 because each line ends at point i and begins at point i-1.
			for (int i = 1; i < strokes.size(); ++i) {
				if (((StrokePoint) strokes.get(i)).drawLineTo)
					canvas.drawLine(((StrokePoint) strokes.get(i - 1)).x,
							((StrokePoint) strokes.get(i - 1)).y,
							((StrokePoint) strokes.get(i)).x,
							((StrokePoint) strokes.get(i)).y, p);
			}
		}

	}

	/**
	 * One recorded touch position. drawLineTo is true when a line should join it to the point
	 * before it.
	 */
	class StrokePoint {

		float x, y;
		boolean drawLineTo;

		public StrokePoint(float x, float y, boolean drawLineTo) {
			this.x = x;
			this.y = y;
			this.drawLineTo = drawLineTo;
		}
	}

}
