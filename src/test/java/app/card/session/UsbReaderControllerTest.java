package app.card.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.data.PosPacket;
import app.device.config.DeviceConfig;
import app.device.config.ReaderConfig;
import kr.co.welbenia.andagent.scr.activity.IntegrityActivity;

/**
 * The USB reader session (UsbReaderController) over the stand-in USB serial library (CDC-ACM on
 * android.hardware.usb) to a test-side reader behind the USB connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFakeUsbConnection.class)
public class UsbReaderControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private UsbLink link;

    private void attach(ReaderDeviceFake reader) {
        link = new UsbLink(app, "/dev/bus/usb/001/007", 0x1FC9, 0x0083, "USBSN01", reader);
    }

    @Before
    public void setUp() {
        CardReaderBase.clearPendingFlags();
        CardReaderBase.cancelOnTimeout = false;
    }

    @After
    public void tearDown() {
        link.close();
    }

    @Test
    public void integrityCheckScreenPassesTheReaderAndSavesIt() throws Exception {
        ReaderDeviceFake reader = new ReaderDeviceFake(false);
        attach(reader);
        Intent launch = new Intent(app, IntegrityActivity.class)
                .putExtra("reader_interface_type", 0)
                .putExtra("device", link.device)
                .putExtra("reader_class", 0)
                .putExtra("reader_type", 0)
                .putExtra("baudrate", 115200);
        ActivityController<IntegrityActivity> screen = Robolectric.buildActivity(IntegrityActivity.class, launch).setup();
        link.deliverBind();

        UsbLink.runUntil(() -> screen.get().isFinishing());

        // system info, mutual authentication F1-F3 (the reader accepts the app's F3 key), integrity
        assertEquals(Arrays.asList("31", "A0F1", "A0F2", "A0F3", "A1"), reader.received().subList(0, 5));
        assertTrue(screen.get().isFinishing());
        assertTrue(shadowOf(screen.get()).getResultIntent().getBooleanExtra("result", false));
        ReaderConfig saved = new ReaderConfig(app, 0);
        assertEquals(ReaderDeviceFake.SERIAL, saved.name);
        assertEquals(ReaderDeviceFake.NAME, saved.serial); // the reader name, as ReaderConfig.applyFromInfo keeps it
        assertEquals(0, saved.connectType);
        DeviceConfig usb = new DeviceConfig(app, 0);
        assertEquals("/dev/bus/usb/001/007", usb.deviceName);
        assertEquals(0x1FC9, usb.vendorId);
        assertEquals("USBSN01", usb.uniqueKey);
        assertTrue(DeviceConfig.isDeviceConnected(app));
    }

    /** Starts the check on the session itself, as the integrity screen does, noting what it reports. */
    private void startCheck(List<String> results) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UsbReaderController session = new UsbReaderController(host, 0);
        session.onReaderInfo(new ScreenListener() {
            @Override
            public void onSuccess(PosPacket result) {
                results.add("success");
            }

            @Override
            public void onError(String errCode) {
                results.add(errCode);
            }

            @Override
            public void onPartialResult(PosPacket result, String message) {
                results.add("partial " + message);
            }
        });
        session.onActivityResult(true, new Intent().putExtra(UsbManager.EXTRA_DEVICE, link.device).putExtra("baudrate", 115200));
        shadowOf(Looper.getMainLooper()).idle();
        link.deliverBind();
    }

    @Test
    public void silentReaderEndsTheCheckWithSC() throws Exception {
        ReaderDeviceFake reader = new ReaderDeviceFake(true);
        attach(reader);
        List<String> results = new ArrayList<>();
        startCheck(results);
        UsbLink.runUntil(() -> reader.received().contains("31"));
        assertTrue(results.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        UsbLink.runUntil(() -> reader.received().contains("04"));

        assertEquals(Arrays.asList("SC"), results);
        assertEquals("after the unanswered request, the session sends EOT", Arrays.asList("31", "04"),
                reader.received().subList(0, 2));
    }

    @Test
    public void readerRejectingTheAuthenticationKeyEndsTheCheckWithItsCode() throws Exception {
        ReaderDeviceFake reader = new ReaderDeviceFake(false);
        reader.keySerial = "RDK0000000000999"; // its key is not the one it reports
        attach(reader);
        List<String> results = new ArrayList<>();
        startCheck(results);
        UsbLink.runUntil(() -> !results.isEmpty());

        assertEquals(Arrays.asList("45"), results);
        assertEquals("no integrity request after a failed authentication",
                Arrays.asList("31", "A0F1", "A0F2", "A0F3"), reader.received().subList(0, 4));
        assertFalse(reader.received().contains("A1"));
    }
}
