package app.card.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.device.config.DeviceConfig;
import kr.co.welbenia.andagent.app.activity.SignPadActivity;

/** The USB sign pad session (UsbSignPad) as the signature screen runs it, against a test-side pad. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFakeUsbConnection.class)
public class UsbSignPadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private UsbLink link;

    @After
    public void tearDown() {
        link.close();
    }

    @Test
    public void signatureRequestNeverReachesThePadAndEndsOnlyByCancel() throws Exception {
        SignPadDeviceFake pad = new SignPadDeviceFake();
        link = new UsbLink(app, "/dev/bus/usb/001/009", 0x0403, 0x6001, "PADSN01", pad);
        DeviceConfig settings = new DeviceConfig();
        settings.connectType = 0;
        settings.baudRate = 57600;
        settings.vendorId = 0x0403;
        settings.productId = 0x6001;
        settings.uniqueKey = "PADSN01";
        settings.serialDeviceName = "";
        settings.saveSignPadSettings(app);
        DeviceConfig.setConnectionState(app, 1, 0, true);

        Intent launch = new Intent(app, SignPadActivity.class).putExtra("money", 1004).putExtra("companyname", "Cafe");
        ActivityController<SignPadActivity> screen = Robolectric.buildActivity(SignPadActivity.class, launch).setup();
        link.deliverBind();
        UsbLink.runUntil(() -> !pad.received().isEmpty());

        // The pad is reset with ESC, but the E8 frame is never sent: SignPadSpec.buildRequest("E8")
        // copies 20 bytes out of one of its emptied literals, and UsbSignPad.sendCommand swallows the
        // exception. No timeout is armed, so the screen waits.
        assertEquals(Arrays.asList("ESC"), pad.received());
        assertFalse(screen.get().isFinishing());

        // The caller's cancel closes the pad session, which reports "06".
        app.sendBroadcast(new Intent("kr.co.welbenia.andagent.cancel"));
        UsbLink.runUntil(() -> screen.get().isFinishing());

        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        assertEquals("06", shadowOf(screen.get()).getResultIntent().getStringExtra("outResCode"));
        assertEquals(Arrays.asList("ESC", "ESC", "ESC"), pad.received());
    }
}
