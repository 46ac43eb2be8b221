/*
 * Checks that a connected card reader is the model the caller asked for and returns the verdict.
 * onCreate reads the interface type, reader class and reader type from the launch intent, picks a
 * matching controller and requests reader info. The callback closes the reader, adjusts the packet
 * and passes it to finishWithResult. That method downgrades a success when the model reported in
 * issuerCode does not fit the class or type, stores the outcome with Util.setIntegrityResult and
 * returns it to the caller.
 */
package kr.co.welbenia.andagent.scr.activity;

import app.card.session.CardReaderCallback;
import app.card.session.PosReaderPresenter;
import app.card.session.ReaderFlowController;
import app.card.session.ScreenListener;
import app.card.session.SerialReader;
import app.card.session.SerialReaderMulti;
import app.card.session.SerialReaderSub;
import app.card.session.UsbReaderController;
import app.card.session.UsbReaderMultiController;
import app.card.session.UsbReaderSub;
import app.data.PosPacket;
import app.util.AppLog;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.scr.util.Util;

/**
 * 리더기 무결성 체크
 */
public class IntegrityActivity extends Activity {

	CardReaderCallback controller;
	private int interfaceType;
	private int readerClass;
	private int readerType;

	/**
	 * On success, interface 0 clears tag while other interfaces zero the paging fields, and
	 * version is overwritten with the requested reader type before the packet is stored.
	 */
	final ScreenListener callback = new ScreenListener() {

		@Override
		public void onSuccess(PosPacket packet) {
			closeReader();
			if (interfaceType == 0) {
				packet.tag = "";
			} else {
				packet.pageIndex = 0;
				packet.pageSize = 0;
			}
			packet.version = readerType;
			finishWithResult(true, packet);
		}

		@Override
		public void onError(String reason) {
			closeReader();
			finishWithResult(false, new PosPacket());
		}

		@Override
		public void onPartialResult(PosPacket packet, String reason) {
		}
	};

	private void finishWithResult(boolean result, PosPacket packet) {
		AppLog.d("IntegrityActivity", "close");
		boolean isSubReader = readerClass == 1;
		boolean isMultiPad = readerClass == 2;
		// NR-100 and BTR-1200N count as sub-reader models: reader class 1 needs one of them and
		// every other class must not report one. For example, class 1 reporting "R210S" fails, as
		// does class 0 reporting "NR-100".
		boolean isNRReader = (packet.issuerCode.contains("NR-100") || packet.issuerCode.contains("BTR-1200N")) ;
		boolean isMainButChargeReader = !isSubReader && isNRReader;
		boolean isSubButAnotherReader = isSubReader && !isNRReader;
		boolean isMismatchType = false;
		// reader_type 1은 R210S만, 2는 R210S 이외의 리더기만 허용
		if ( (readerType == 1) && (packet.issuerCode.contains("R210S") == false) ) {
			isMismatchType = true;
		}
		if ( (readerType == 2) && (packet.issuerCode.contains("R210S") == true) ) {
			isMismatchType = true;
		}
		// An empty model name also fails; reader type 0 skips the R210S rule entirely.
		if (packet.issuerCode.equals("") || isMainButChargeReader || isSubButAnotherReader || isMismatchType) {
			result = false;
		}
		// Called on both outcomes, with the result after any downgrade above.
		Util.setIntegrityResult(this, result, packet, readerClass);

		if (result) {
			Toast.makeText(
					this,
					isMultiPad ? "멀티패드 인증 성공"
							: isSubReader ? "서브 리더기 인증 성공" : "리더기 인증 성공",
					Toast.LENGTH_SHORT).show();
		}

		Intent intent = new Intent().putExtra("result", result);
		intent.putExtra("readerClass", readerClass);
		// RESULT_OK is set even on failure; the caller must read the "result" extra, with
		// "readerClass" telling which check it was.
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(0, 0);
	}

	private void closeReader() {
		if (controller != null)
			controller.onStartCommand();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AppLog.d("IntegrityActivity", "onBackPressed");

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_integrity);

		Intent intent = getIntent();
		// Missing extras default to 0, which means USB interface, main reader class and reader
		// type 0.
		interfaceType = intent.getIntExtra("reader_interface_type", 0);
		readerClass = intent.getIntExtra("reader_class", 0);
		readerType = intent.getIntExtra("reader_type", 0);

		Intent params = new Intent();
		params.putExtra(UsbManager.EXTRA_DEVICE,
				(UsbDevice) getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE));
		// Falls back to 115200 when the caller supplies no baud rate.
		params.putExtra("baudrate",
				getIntent().getIntExtra("baudrate", 115200));
		params.putExtra("dev_name",
				getIntent().getStringExtra("dev_name"));

		// Interface 0 selects a USB controller and interface 2 a serial one, each chosen by reader
		// class (0 main, 1 sub, 2 multi pad); 4 and any other value use a controller that takes
		// neither class nor type.
		switch (interfaceType) {
		case 0:
			switch (readerClass) {
			case 0:
				controller = new UsbReaderController(this, readerType);
				break;
			case 1:
				controller = new UsbReaderSub(this, readerType);
				break;
			case 2:
				controller = new UsbReaderMultiController(this, readerType);
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (readerClass) {
			case 0:
				controller = new SerialReader(this, readerType);
				break;
			case 1:
				controller = new SerialReaderSub(this, readerType);
				break;
			case 2:
				controller = new SerialReaderMulti(this, readerType);
				break;
			default:
				break;
			}
			break;
		case 4:
			controller = new PosReaderPresenter(this);
			break;
		default:
			controller = new ReaderFlowController(this);
			break;
		}

		// The callback is set first, then onActivityResult is called with the device, baud rate
		// and device name gathered above.
		controller.onReaderInfo(callback);
		controller.onActivityResult(true, params);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppLog.d("IntegrityActivity", "onDestroy");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back closes the reader and reports a failed check before the default key handling runs.
				closeReader();
				finishWithResult(false, new PosPacket());
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppLog.d("IntegrityActivity", "onPause");

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		AppLog.d("IntegrityActivity", "onRestart");

	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.d("IntegrityActivity", "onResume");

	}

	@Override
	protected void onStart() {
		super.onStart();
		AppLog.d("IntegrityActivity", "onStart");

	}

	@Override
	protected void onStop() {
		super.onStop();
		AppLog.d("IntegrityActivity", "onStop");

	}

}
