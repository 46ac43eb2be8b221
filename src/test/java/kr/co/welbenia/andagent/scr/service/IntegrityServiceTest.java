package kr.co.welbenia.andagent.scr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.cardreader.RealmDataFixer;
import kr.co.welbenia.andagent.scr.util.Util;

/**
 * The check the boot broadcast starts (action "Boot", connected=false, as SerialReceiver sends
 * it) on a terminal whose reader is the POS built-in one (connect type 4, the PosDevice stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class IntegrityServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void bootCheckOfTheBuiltInReaderEndsInTheResultNotification() throws Exception {
        RealmDataFixer.setTestMode(false);
        Util.setSharedData(app, "Device", "Connected", true);
        Util.setSharedData(app, "Reader", "ReaderConnectType", 4);
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        Intent boot = new Intent(app, IntegrityService.class).setAction("Boot").putExtra("connected", false);
        ServiceController<IntegrityService> controller = Robolectric.buildService(IntegrityService.class, boot);
        controller.create();
        // A sticky restart after the process died delivers no intent; the next start still runs.
        controller.get().onStartCommand(null, 0, 1);
        controller.startCommand(0, 2);
        assertEquals("리더기 인증", String.valueOf(shadowOf(controller.get()).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TITLE)));

        long end = System.currentTimeMillis() + 10000;
        Notification result = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            result = shadowOf(manager).getNotification(43);
            if (result != null && !text(result).equals("null")) break;
            Thread.sleep(20);
        }
        assertNotNull(result);
        assertEquals("리더기 체크", String.valueOf(result.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("리더기 인증 성공", text(result));
        assertTrue(Util.getSharedData_Boolean(app, "Device", "Connected"));
        // The chain ends with its only reader, and the service stops for the next start.
        assertEquals(IntegrityService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void attachedCheckStopsAtTheMainReadersResultThoughASubReaderIsSet() throws Exception {
        RealmDataFixer.setTestMode(false);
        Util.setSharedData(app, "Device", "Connected", true);
        Util.setSharedData(app, "Reader", "ReaderConnectType", 4);
        Util.setSharedData(app, "SubDevice", "Connected", true);
        Util.setSharedData(app, "SubReader", "ReaderConnectType", 2);
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        Intent attached = new Intent(app, IntegrityService.class).setAction("Attached").putExtra("connected", false);
        Robolectric.buildService(IntegrityService.class, attached).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && shadowOf(app).getNextStoppedService() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A sub reader's check would answer within this time.
        end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        Notification result = shadowOf(manager).getNotification(43);
        assertEquals("리더기 체크", String.valueOf(result.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("리더기 인증 성공", text(result));
    }
}
