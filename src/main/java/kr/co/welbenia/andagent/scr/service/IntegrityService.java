/*
 * Runs a reader authentication check in a foreground service, started either for a newly attached
 * USB reader (action Attached) or after boot (action Boot). onStartCommand picks a StartupThread
 * mode. The thread waits and then posts message 0 to StartHandler, which copies the intent extras
 * into fields, builds a PaymentHelper and calls initReader. Results come back through
 * readerCallback or initReader's return code. An Attached check posts one result and stops, while
 * a Boot check posts a result for each reader and openReader chains on from main to sub to
 * multipad.
 */
package kr.co.welbenia.andagent.scr.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import app.cardreader.PaymentHelper;
import app.cardreader.RealmDataFixer;
import app.data.PosPacket;
import app.device.config.DeviceConfig;
import app.util.AppLog;

import zalnoto.CatPacket;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.lib.WelbeniaSpec;

import compat.NotificationChannels;

public class IntegrityService extends Service {
	private Context context;
	/**
	 * Reader class taken from the reader_class extra; initReader maps 2 to the multipad label, 1
	 * to the sub-reader label and anything else to the main-reader label.
	 */
	private int readerClass;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private PaymentHelper reader;

	public StartHandler startHandler;
	/**
	 * Together with device and baudrate, filled by StartHandler from the start intent and copied
	 * into reader.data by initReader; readers chained on boot reuse the same three values.
	 */
	private boolean connected;
	private UsbDevice device;
	private int baudrate;

	/**
	 * Compared with Boot by the callbacks and by initReader to choose between finishing the
	 * service and moving on to the next reader.
	 */
	private String action = "";
	StartupThread startupThread;

	private final PaymentHelper.PaymentCallback readerCallback = new PaymentHelper.PaymentCallback() {
		@Override
		public void onDeviceInfo(PosPacket data) {
		}

		@Override
		public void onReaderError(String packet, String msg) {
			// The reply code is 77 followed by the packet text, so a packet "XY" shows as [77XY]
			// in the notification.
			String replyCode = "77" + packet;
			String readerName = getReaderLabel();
			String message = readerName + " 인증 오류";
			if (!action.equals("Boot")) {
				finishWithResult(replyCode, message);
			} else {
				postResultNotification(replyCode, message);
				openReader();
			}
		}

		@Override
		public void onServerError(int what, String msg) {
		}

		@Override
		public void onCatResult(CatPacket packet) {
		}

		@Override
		public void onApprovalResult(WelbeniaSpec spec) {
			// The reply code comes from the approval spec; postResultNotification appends it in
			// brackets unless it is 0000.
			String replyCode = spec.outReplyCode;
			String readerName = getReaderLabel();
			String message = readerName + " 인증 성공";
			if (!action.equals("Boot")) {
				finishWithResult(replyCode, message);
			} else {
				postResultNotification(replyCode, message);
				openReader();
			}
		}

		@Override
		public void onCatError(String replyCode, String message) {
		}

		@Override
		public void onSignError(String replyCode, String message) {
		}
	};

	private boolean started = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only ever used through start commands.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		context = this;
		// Started with startForegroundService, so the service goes to the foreground at once,
		// before the 5 s attach wait; StartHandler posts the same notification again.
		createNotificationChannel2();
		startForegroundNotification();
		// Further start commands are ignored while a check runs; finishWithResult or the end of
		// the boot chain clears this flag.
		if (!started) {
			started = true;
			// A sticky restart after the process died delivers no intent.
			action = intent == null ? null : intent.getAction();
			AppLog.debug("IntegrityService", "onStartCommand() IntentAction: " + (action == null ? "0" : "1"));
			if ("Attached".equals(action)) {
				AppLog.debug("IntegrityService", "Attached");
				startHandler = new StartHandler(intent);
				startupThread = new StartupThread(0);
				startupThread.start();
			} else if ("Boot".equals(action)) {
				AppLog.debug("IntegrityService", "Boot");
				startHandler = new StartHandler(intent);
				startupThread = new StartupThread(1);
				startupThread.start();
			} else {
				// Any other action starts no check and only leaves the foreground state; later
				// starts run again.
				started = false;
				stopForeground(true);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public void initReader() {
		AppLog.debug("IntegrityService", "InitSCR()");
		// reader.data is filled from the fields StartHandler set, so each reader in a boot chain
		// gets the same ready flag, baud rate and USB device.
		reader.data.tranCode = "RI";
		reader.data.isDirectApproval = false;
		reader.data.ready = connected;
		reader.data.baudRate = baudrate;
		reader.data.usbDevice = device;
		int ret = reader.readerInit();
		if (ret != 0) {
			// Here the label follows readerClass, while the Boot branch uses getReaderLabel, which
			// follows the current helper's connect type as openReader changes it.
			String readerName = readerClass == 2 ? "멀티패드" : (readerClass == 1 ? "서브 리더기" : "리더기");
			String replyCode;
			String message;
			if (!action.equals("Boot")) {
				// A return of -2 maps to reply code 77PT (not connected); any other nonzero return
				// maps to 6666.
				if (ret == -2) {
					replyCode = "77PT";
					message = readerName + " - 실패 [연결 안됨]";
					finishWithResult(replyCode, message);
				} else {
					replyCode = "6666";
					message = readerName + " - 기타 오류";
					finishWithResult(replyCode, message);
				}
			} else {
				if (ret == -2) {
					replyCode = "77PT";
					message = getReaderLabel() + " - 실패 [연결 안됨]";
					postResultNotification(replyCode, message);
				} else {
					replyCode = "6666";
					message = getReaderLabel() + " - 기타 오류";
					postResultNotification(replyCode, message);
				}
				// On boot a failed reader does not end the run; openReader moves on to the next
				// configured reader or stops the service.
				openReader();
			}
		}
	}

	private void finishWithResult(String replyCode, String message) {
		// Ends the reader session before the result is posted, and clears started so the next
		// start command runs a new check.
		reader.endApproval();
		postResultNotification(replyCode, message);
		started = false;
		stopService(new Intent(this, IntegrityService.class));
	}

	public void startForegroundNotification() {
		String title = "리더기 인증";
		int smallIcon = R.drawable.ic_stat_andagent;
		notificationBuilder = new NotificationCompat.Builder(context, "kr.co.welbenia.andagent.scr.service.Integrity");
		notificationBuilder.setSmallIcon(smallIcon);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
		notificationBuilder.setOngoing(true);
		Notification notification = notificationBuilder.build();
		// The same id 43 is used for the result notification, so a result replaces the ongoing
		// notification in place.
		int id = 43;
		startForeground(id, notification);
	}

	private String getReaderLabel() {
		// A connect type of 2 gives the multipad label, 1 gives the sub-reader label, and any
		// other value gives the main-reader label.
		return reader.getConnectType() == 2 ? "멀티패드" : reader.getConnectType() == 1 ? "서브 리더기" : "리더기";
	}

	private void createNotificationChannel2() {
		// This sets the manager that postResultNotification uses, so it must run before any result
		// is posted; onStartCommand and StartHandler both call it first.
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = NotificationChannels.create("kr.co.welbenia.andagent.scr.service.Integrity", "Integrity", NotificationManager.IMPORTANCE_HIGH);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(notificationChannel);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	// Moves on to the next connected reader (main -> sub -> multipad)
	private void openReader() {
		reader.endApproval();
		// The chain follows the current helper's connect type: 0 goes to 1 when a sub reader is
		// configured, and 1 goes to 2 in sign-pad mode. A main reader with no sub reader, or a sub
		// reader without sign-pad mode, ends the chain.
		if (reader.getConnectType() == 0 && DeviceConfig.isSubDeviceConnected(context)) {
			reader = new PaymentHelper(context, readerCallback, 1);
			initReader();
		} else if (reader.getConnectType() == 1 && DeviceConfig.isSignPadMode(this)) {
			reader = new PaymentHelper(context, readerCallback, 2);
			initReader();
		} else {
			// The boot chain has checked its last reader: the service stops, and the next start
			// command runs a new check.
			started = false;
			stopService(new Intent(this, IntegrityService.class));
		}
	}

	private void postResultNotification(String replyCode, String message) {
		String title = getReaderLabel() + " 체크";
		String text = message;
		int smallIcon = R.drawable.ic_stat_andagent;
		notificationBuilder = new NotificationCompat.Builder(context, "kr.co.welbenia.andagent.scr.service.Integrity");
		notificationBuilder.setSmallIcon(smallIcon);
		notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
		notificationBuilder.setOngoing(false);
		notificationBuilder.setContentTitle(title);
		// Success code 0000 shows the message alone; for example, code 6666 shows as "message
		// [6666]".
		if (!replyCode.equals("0000")) {
			text += " [" + replyCode + "]";
		}
		notificationBuilder.setContentText(text);
		Notification notification = notificationBuilder.build();
		int id = 43;
		notificationManager.notify(id, notification);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Flag 2 is STOP_FOREGROUND_DETACH: the service leaves the foreground, but the result
			// notification stays posted.
			stopForeground(2);
		}
	}

	/**
	 * Built inside onStartCommand, which runs on the service's main thread, so handleMessage and
	 * the reader setup run there rather than on StartupThread.
	 */
	public class StartHandler extends Handler {
		final Intent intent;

		public StartHandler(Intent intent) {
			this.intent = intent;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// When an extra is absent, connected defaults to true, baudrate to 115200 and
				// reader_class to 0; both shown senders put connected as false.
				connected = intent.getBooleanExtra("connected", true);
				device = (UsbDevice) intent.getParcelableExtra("device");
				baudrate = intent.getIntExtra("baudrate", 115200);
				readerClass = intent.getIntExtra("reader_class", 0);
				createNotificationChannel2();
				startForegroundNotification();
				reader = new PaymentHelper(context, readerCallback, readerClass);
				initReader();
			}
		}
	}

	private class StartupThread extends Thread {
		private final int mode;

		public StartupThread(int mode) {
			this.mode = mode;
		}

		private void waitUntilReady() {
			// Polls once a second while test mode is on; an interrupt ends the wait early, and the
			// message is still sent.
			while (RealmDataFixer.isTestMode()) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					AppLog.debug("IntegrityService", e.getMessage());
					break;
				}
			}
		}

		@Override
		public void run() {
			switch (mode) {
				// There is no break here: Attached sleeps 5000 ms and then falls through to the
				// Boot steps. An interrupted sleep is logged and the steps continue.
				case 0: // Attached
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				case 1: // Boot
					waitUntilReady();
					startHandler.obtainMessage(0).sendToTarget();
					break;
			}
		}
	}
}
