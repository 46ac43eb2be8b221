package kr.co.welbenia.andagent.scr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import kr.co.welbenia.andagent.scr.util.Util;

/**
 * The integrity check of the terminal's built-in reader (interface 4, the POS connection) as
 * IntegrityLauncher.launchIntegrityDefault starts it; the POS SDK's reader is the PosDevice
 * stand-in, which answers each frame of the handshake.
 */
@RunWith(RobolectricTestRunner.class)
public class IntegrityActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the handshake (reader replies come on their own threads) until the screen closes. */
    private static ShadowActivity check(int readerClass, int readerType) throws InterruptedException {
        Intent intent = new Intent().putExtra("reader_interface_type", 4)
                .putExtra("reader_class", readerClass).putExtra("reader_type", readerType);
        ActivityController<IntegrityActivity> controller =
                Robolectric.buildActivity(IntegrityActivity.class, intent).setup();
        long end = System.currentTimeMillis() + 10000;
        while (!controller.get().isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("the check ended", controller.get().isFinishing());
        ShadowActivity shadow = shadowOf(controller.get());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(readerClass, shadow.getResultIntent().getIntExtra("readerClass", -1));
        controller.pause().stop().destroy();
        return shadow;
    }

    @Test
    public void builtInReaderPassesTheCheck() throws Exception {
        Util.setSharedData(app, "Device", "Connected", false);

        ShadowActivity result = check(0, 0);

        assertTrue(result.getResultIntent().getBooleanExtra("result", false));
        assertEquals("리더기 인증 성공", ShadowToast.getTextOfLatestToast());
        assertTrue(Util.getSharedData_Boolean(app, "Device", "Connected"));
    }

    @Test
    public void checkFailsForTheWrongSlotOrTypeOrOnBack() throws Exception {
        // reader_type 1 accepts only an R210S.
        assertFalse(check(0, 1).getResultIntent().getBooleanExtra("result", true));
        // The sub slot takes only a charging reader (NR-100 / BTR-1200N).
        Util.setSharedData(app, "SubDevice", "Connected", false);
        assertFalse(check(1, 0).getResultIntent().getBooleanExtra("result", true));
        assertFalse(Util.getSharedData_Boolean(app, "SubDevice", "Connected"));

        // Back before the reader answers.
        Intent intent = new Intent().putExtra("reader_interface_type", 4);
        IntegrityActivity activity = Robolectric.buildActivity(IntegrityActivity.class, intent).setup().get();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("result", true));
    }
}
