package kr.co.welbenia.andagent.scr.usbserial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import kr.co.welbenia.andagent.scr.service.IntegrityService;
import kr.co.welbenia.andagent.scr.util.Util;

/** A reader plugged in: the system starts the activity with USB_DEVICE_ATTACHED. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPermissionActivityTest.AskedUsbManager.class)
public class UsbPermissionActivityTest {

    /** ShadowUsbManager that also keeps the permission request, as the system's dialog would. */
    @Implements(UsbManager.class)
    public static class AskedUsbManager extends ShadowUsbManager {
        static UsbDevice asked;
        static PendingIntent answer;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            asked = device;
            answer = pi;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private UsbDevice reader;

    @Before
    public void plugIn() {
        AskedUsbManager.asked = null;
        AskedUsbManager.answer = null;
        reader = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 0, 0, 0, "maker", "reader",
                "1.0", new UsbConfiguration[0], "SER123", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SER123";
                    }
                });
        shadowOf((UsbManager) app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(reader, false);
        // The main reader the settings know, not connected yet.
        Util.setSharedData(app, "Reader", "VendorId", 0x0483);
        Util.setSharedData(app, "Reader", "ProductId", 0x5740);
        Util.setSharedData(app, "Reader", "UniqueKey", "SER123");
        Util.setSharedData(app, "Reader", "BaudRate", 38400);
    }

    private ActivityController<UsbPermissionActivity> attach() {
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader);
        return Robolectric.buildActivity(UsbPermissionActivity.class, attached).setup();
    }

    private void answer(boolean granted) throws Exception {
        Intent fillIn = new Intent().putExtra(UsbManager.EXTRA_DEVICE, reader)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        AskedUsbManager.answer.send(app, 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void attachAsksPermissionThenStartsTheIntegrityCheck() throws Exception {
        ActivityController<UsbPermissionActivity> controller = attach();
        assertSame(reader, AskedUsbManager.asked);
        assertTrue(shadowOf(AskedUsbManager.answer).isBroadcast());

        answer(true);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IntegrityService.class.getName(), started.getComponent().getClassName());
        assertEquals("Attached", started.getAction());
        assertEquals(0, started.getIntExtra("reader_class", -1));
        assertEquals(38400, started.getIntExtra("baudrate", 0));
        assertFalse(started.getBooleanExtra("connected", true));
        assertEquals(reader, started.getParcelableExtra("device", UsbDevice.class));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void refusedPermissionOrOtherDeviceStartsNothing() throws Exception {
        ActivityController<UsbPermissionActivity> refused = attach();
        answer(false);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(refused.get().isFinishing());

        // A device the settings don't name.
        Util.setSharedData(app, "Reader", "ProductId", 0x1111);
        attach();
        answer(true);
        assertNull(shadowOf(app).getNextStartedService());

        // Launched without the attach action, nothing is asked.
        AskedUsbManager.asked = null;
        Robolectric.buildActivity(UsbPermissionActivity.class, new Intent()).setup();
        assertNull(AskedUsbManager.asked);
    }
}
