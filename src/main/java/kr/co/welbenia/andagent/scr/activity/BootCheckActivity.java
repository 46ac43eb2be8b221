/*
 * Runs a startup check of the USB card reader and then of the sign pad, stores each outcome as a
 * boolean in shared data, and closes itself when done. onCreate builds the reader controller; if
 * it is ready, deviceCallback records "Device/Connected" and hands off to checkSignPad, otherwise
 * the reader step is skipped. The sign pad is probed only when its stored flag is already true,
 * and its callback rewrites that flag before finishCheck ends the activity.
 */
package kr.co.welbenia.andagent.scr.activity;

import app.card.session.CardReaderCallback;
import app.card.session.ScreenListener;
import app.card.session.SignPadListener;
import app.card.session.TerminalCallback;
import app.card.session.UsbReaderController;
import app.card.session.UsbSignPad;
import app.data.PosPacket;
import app.data.SignPadSpec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import java.util.ArrayList;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.scr.util.Util;

public class BootCheckActivity extends Activity {
	/**
	 * Set in onCreate before any check starts; the callbacks use it for toasts and shared data.
	 */
	Context context;
	private CardReaderCallback controller;
	final SignPadListener signPadCallback = new SignPadListener() {

		@Override
		public void onCancel() {
		}

		@Override
		public void onSignResult(ArrayList devices) {
		}

		@Override
		public void onSuccess(SignPadSpec signPadSpec) {
			Toast.makeText(context, "서명패드 연결체크 성공", Toast.LENGTH_SHORT).show();
			// A failed check stores false, and because checkSignPad gates on this flag, later
			// boots skip the pad until something sets it true again.
			Util.setSharedData(context, "SignPad", "SignPadConnected", true);
			finishCheck();
		}

		@Override
		public void onError(String error) {
			Toast.makeText(context, "서명패드 연결체크 실패", Toast.LENGTH_SHORT).show();
			Util.setSharedData(context, "SignPad", "SignPadConnected", false);
			finishCheck();
		}
	};
	
	private final ScreenListener deviceCallback = new ScreenListener() {

		@Override
		public void onSuccess(PosPacket packet) {
			onDeviceChecked(true);
		}

		@Override
		public void onError(String reason) {
			onDeviceChecked(false);
		}

		@Override
		public void onPartialResult(PosPacket packet, String reason) {
		}
	};

	private void startDeviceCheck()
	{
		// The callback is attached before onActivityResult is called, so a result from the request
		// reaches deviceCallback.
		controller.onReaderInfo(deviceCallback);
		controller.onActivityResult(true, new Intent());
	}
	private void onDeviceChecked(boolean success)
	{
		if(success){
			Toast.makeText(context, "리더기 연결체크 성공", Toast.LENGTH_SHORT).show();
			Util.setSharedData(this, "Device", "Connected", true);
		}
		else{
			Toast.makeText(context, "리더기 연결체크 실패", Toast.LENGTH_SHORT).show();
			Util.setSharedData(this, "Device", "Connected", false);
		}
		// Both outcomes continue to the sign pad, so a reader failure does not stop the sequence.
		checkSignPad();
	}

	private void checkSignPad() {
		if(Util.getSharedData_Boolean(this, "SignPad", "SignPadConnected")) {
			Intent intent = new Intent();
			TerminalCallback signPad = new UsbSignPad(this);
			signPad.onEvent(signPadCallback);
			signPad.onResult(true, intent);
		}
		else
			finishCheck();
	}

	private void finishCheck() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_creditcard);
		overridePendingTransition(0, 0);

		context = this;

		Toast.makeText(this, "BootCheckActivity", Toast.LENGTH_SHORT).show();
		controller = new UsbReaderController(context, 0);
        // When the reader is not ready, its stored state is left as it is and only the sign pad
        // check runs, so the activity still closes.
        if (controller.isReady())
            startDeviceCheck();
        else
            checkSignPad();
    }
}
