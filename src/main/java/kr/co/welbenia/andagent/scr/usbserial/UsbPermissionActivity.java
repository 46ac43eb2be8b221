/*
 * Handles a USB device-attached intent by asking the user for permission to use the device. If
 * permission is granted, the device is matched to a main reader, sub reader or multipad, and
 * IntegrityService is started with an Attached intent for it. The receiver is registered before
 * the request so that the permission reply is caught. After the first reply it unregisters itself
 * and the activity finishes, whatever the result.
 */
package kr.co.welbenia.andagent.scr.usbserial;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import java.util.Objects;

import app.device.config.DeviceConfig;
import app.util.AppLog;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.scr.service.IntegrityService;
import kr.co.welbenia.andagent.scr.util.Util;

public class UsbPermissionActivity extends Activity {
	private UsbDevice device;
	private UsbManager usbManager;
	private DeviceConfig readerHelper;
	/**
	 * Snapshots taken in onCreate, before the permission dialog; onPermissionResult uses them to
	 * skip a reader type that DeviceConfig already reports as connected.
	 */
	private boolean hasIntegratedReader;
	private boolean hasSerialReader;
	private boolean hasSignPad;

	private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregisters first so only one reply is handled. Any exception from the result
			// handling is swallowed, so finish always runs.
			unregisterReceiver(this);
			try {
				onPermissionResult(context, intent);
			} catch (Exception ignored) {
			}
			finish();
		}
	};

	private void onPermissionResult(Context context, Intent intent) {
		if ("com.android.example.USB_PERMISSION".equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			// Missing extras throw here; the receiver catches this, and the activity finishes with
			// no toast and no service start.
			Objects.requireNonNull(bundle);
			// "permission" is the extra key UsbManager uses for the grant result.
			boolean granted = bundle.getBoolean("permission");
			if (granted) {
				// The checks run in order and at most one branch runs: argument pairs (0,0) for
				// the main reader, then (0,1) for the sub reader, then (1,2) for the pad. A device
				// that matches none of them, or whose matching type is already connected, gets no
				// action.
				if (readerHelper.matchesDeviceType(context, device, 0, 0)
						&& !hasIntegratedReader) {
					Toast.makeText(context, "리더기 연결 체크", Toast.LENGTH_SHORT).show();
					Intent serviceIntent = new Intent(context, IntegrityService.class);
					serviceIntent.setAction("Attached");
					serviceIntent.putExtra("connected", false);
					serviceIntent.putExtra("device", device);
					serviceIntent.putExtra("reader_class", 0);
					// The baud rate comes from a DeviceConfig built with the same two arguments as
					// the match, so each reader class gets its own configured rate.
					serviceIntent.putExtra("baudrate", new DeviceConfig(context, 0, 0).baudRate);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						context.startForegroundService(serviceIntent);
					} else {
						context.startService(serviceIntent);
					}
				} else if (readerHelper.matchesDeviceType(context, device, 0, 1) && !hasSerialReader) {
					Toast.makeText(context, "서브 리더기 연결 체크", Toast.LENGTH_SHORT).show();
					Intent serviceIntent = new Intent(context, IntegrityService.class);
					serviceIntent.setAction("Attached");
					serviceIntent.putExtra("connected", false);
					serviceIntent.putExtra("device", device);
					serviceIntent.putExtra("reader_class", 1);
					serviceIntent.putExtra("baudrate", new DeviceConfig(context, 0, 1).baudRate);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						context.startForegroundService(serviceIntent);
					} else {
						context.startService(serviceIntent);
					}
				} else if (readerHelper.matchesDeviceType(context, device, 1, 2) && !hasSignPad) {
					// SignPadType 1 runs a multipad check; any other value only records
					// SignPadConnected as true in shared data and shows a toast.
					if (Util.getSharedData_Int(context, "SignPad", "SignPadType") == 1) {
						Toast.makeText(context, "멀티패드 연결 체크", Toast.LENGTH_SHORT).show();
						Intent serviceIntent = new Intent(context, IntegrityService.class);
						serviceIntent.setAction("Attached");
						serviceIntent.putExtra("connected", false);
						serviceIntent.putExtra("device", device);
						serviceIntent.putExtra("reader_class", 2);
						serviceIntent.putExtra("baudrate", new DeviceConfig(context, 1, 2).baudRate);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							context.startForegroundService(serviceIntent);
						} else {
							context.startService(serviceIntent);
						}
					} else {
						Util.setSharedData(context, "SignPad", "SignPadConnected", true);
						Toast.makeText(context, "서명패드 연결", Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(context, "권한설정 거부.", Toast.LENGTH_SHORT).show();
			}
		}
	};

	private void requestPermission() {
		// The broadcast is limited to this package, and FLAG_MUTABLE lets the system add the
		// device and grant extras when it sends the reply.
		PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION").setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		usbManager.requestPermission(device, permissionIntent);
	}

	private void registerPermissionReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.example.USB_PERMISSION");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// API 33 and up require an explicit export flag when registering a receiver at
			// runtime; this one is registered as not exported.
			registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(permissionReceiver, filter);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_usb_permission);
		overridePendingTransition(0, 0);

		Intent intent = getIntent();
		String action = intent.getAction();

		AppLog.debug("UsbPermissionActivity", "USBPermission " + action);
		// Any other action leaves the activity open with no receiver registered and no permission
		// request made.
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			// Registered before requestPermission so that the reply cannot arrive before the
			// receiver exists.
			registerPermissionReceiver();
			usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
			device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			hasIntegratedReader = DeviceConfig.isDeviceConnected(this);
			hasSerialReader = DeviceConfig.isSubDeviceConnected(this);
			hasSignPad = DeviceConfig.isSignPadConnected(this);
			readerHelper = new DeviceConfig();
			requestPermission();
		}
	}
}
