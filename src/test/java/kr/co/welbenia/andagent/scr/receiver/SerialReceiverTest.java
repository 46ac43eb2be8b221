package kr.co.welbenia.andagent.scr.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import kis.app.PrefsUtils;
import kr.co.welbenia.andagent.scr.service.IntegrityService;
import kr.co.welbenia.andagent.scr.util.Util;
import kr.co.welbenia.andagent.tms.UpdateService;

/** The boot broadcast as the system delivers it to the receiver the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class SerialReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextIntegrityStart() {
        ShadowApplication shadow = shadowOf(app);
        Intent started;
        while ((started = shadow.getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(IntegrityService.class.getName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void bootStartsTheUpdateAndTheIntegrityCheckOfTheConfiguredReader() {
        // A serial reader (connect type 2) that was connected before the restart.
        Util.setSharedData(app, "Device", "Connected", true);
        Util.setSharedData(app, "Reader", "ReaderConnectType", 2);
        boot();

        ShadowApplication shadow = shadowOf(app);
        Intent update = shadow.getNextStartedService();
        assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
        assertEquals("Start", update.getAction());
        Intent integrity = shadow.getNextStartedService();
        assertNotNull(integrity);
        assertEquals(IntegrityService.class.getName(), integrity.getComponent().getClassName());
        assertEquals("Boot", integrity.getAction());
        assertFalse(integrity.getBooleanExtra("connected", true));
    }

    @Test
    public void noIntegrityCheckWithoutAReaderOrWhenSwitchedOff() {
        boot();
        assertNull(nextIntegrityStart());

        Util.setSharedData(app, "Device", "Connected", true);
        Util.setSharedData(app, "Reader", "ReaderConnectType", 2);
        PrefsUtils.putBoolean2(app, "use_integrity", false);
        boot();
        assertNull(nextIntegrityStart());

        // A USB reader counts only while it is attached.
        PrefsUtils.putBoolean2(app, "use_integrity", true);
        Util.setSharedData(app, "Reader", "ReaderConnectType", 0);
        boot();
        assertNull(nextIntegrityStart());
    }
}
