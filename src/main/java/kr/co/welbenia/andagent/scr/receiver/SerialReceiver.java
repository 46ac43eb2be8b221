/*
 * Reacts to the boot-completed broadcast by posting a boot routine to the main looper. That
 * routine fetches remote configuration, may start the update service, may start a reader integrity
 * check, and then initialises the POS SDK. The context from onReceive is kept in a field so the
 * delayed routine and its helpers can use it. On API 26 and up, both services are started with
 * startForegroundService.
 */
package kr.co.welbenia.andagent.scr.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import app.cardreader.RealmDataFixer;
import app.device.config.DeviceConfig;
import app.devicecontrol.RemoteConfigFetcher;
import app.util.AppLog;
import kis.app.PrefsUtils;

import kr.co.welbenia.andagent.app.KisAgentApplication;
import kr.co.welbenia.andagent.scr.service.IntegrityService;
import kr.co.welbenia.andagent.tms.UpdateService;

public class SerialReceiver extends BroadcastReceiver {
	/**
	 * Set on every onReceive before handleBoot is posted; the helpers read it only later, when the
	 * delayed task runs.
	 */
	private Context context;

	private void startIntegrityCheck() {
		// The check runs only when the use_integrity preference (default true) is on and at least
		// one of a main reader, a sub reader or sign-pad mode is configured.
		if (PrefsUtils.getBoolean2(context, "use_integrity", true)
				&& (DeviceConfig.isDeviceConnected(context)
				|| DeviceConfig.isSubDeviceConnected(context)
				|| DeviceConfig.isSignPadMode(context))) {
			Toast.makeText(context, "부팅 후 리더기 연결 체크", Toast.LENGTH_SHORT).show();
			Intent integrityIntent = new Intent(context, IntegrityService.class);
			integrityIntent.setAction("Boot");
			// Action Boot selects IntegrityService's boot chain, and StartHandler copies this
			// false flag into reader.data.ready.
			integrityIntent.putExtra("connected", false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(integrityIntent);
			} else {
				context.startService(integrityIntent);
			}
		}
	}

	private void startAutoUpdate() {
		if (PrefsUtils.getBoolean2(context, "auto_update_flag", true)) {
			// Skipped while the reader layer reports simulation, even when the auto_update_flag
			// preference (default true) is on.
			if (!RealmDataFixer.isSimulated()) {
				Intent updateIntent = new Intent(context, UpdateService.class);
				updateIntent.setAction("Start");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(updateIntent);
				} else {
					context.startService(updateIntent);
				}
			}
		}
	}

	private void handleBoot() {
		AppLog.debug("IntegrityService", "startedBoot()");
		new RemoteConfigFetcher().fetch();
		startAutoUpdate();
		startIntegrityCheck();
		KisAgentApplication.initPosSdk(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;

		String action = intent.getAction();
		AppLog.debug("SerialReceiver", "action : " + action);
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			// KIS terminals wait 3000 ms before the boot routine runs; others get delay 0, so it
			// runs on a later turn of the main loop.
			long delay = RealmDataFixer.isKisTerminal() ? 3000 : 0;
			new Handler(context.getMainLooper()).postDelayed(this::handleBoot, delay);
		}
	}
}
