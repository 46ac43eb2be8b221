package app.card.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.data.PosPacket;
import app.device.config.DeviceConfig;
import app.device.config.ReaderConfig;
import app.posdevice.PosDevice;
import app.poslistener.PosCallbacks;
import app.serial.SerialManager;
import kr.co.welbenia.andagent.scr.activity.IntegrityActivity;

/** The POS terminal's reader session (PosReaderPresenter) on the built-in reader (stand-in PosDevice). */
@RunWith(RobolectricTestRunner.class)
public class PosReaderPresenterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SerialManager port = SerialManager.getInstance(app, 0);
    private final List<String> sent = Collections.synchronizedList(new ArrayList<>());

    /** The stand-in reader, noting the command of each request; a silent one answers nothing. */
    private PosDevice reader(boolean silent) {
        return new PosDevice() {
            @Override
            public void send(byte[] request, PosCallbacks.PosDataListener listener) {
                sent.add(String.format("%02X", request[request.length > 1 && request[0] == 0x02 ? 1 : 0]));
                if (!silent) super.send(request, listener);
            }
        };
    }

    @Before
    public void setUp() {
        CardReaderBase.clearPendingFlags();
        CardReaderBase.cancelOnTimeout = false;
    }

    @After
    public void tearDown() {
        port.closePort0();
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void integrityCheckScreenPassesThePosReaderAndSavesIt() throws Exception {
        port.posDevice = reader(false);
        Intent launch = new Intent(app, IntegrityActivity.class)
                .putExtra("reader_interface_type", 4)
                .putExtra("reader_class", 0)
                .putExtra("reader_type", 0);
        ActivityController<IntegrityActivity> screen = Robolectric.buildActivity(IntegrityActivity.class, launch).setup();

        runUntil(() -> screen.get().isFinishing());

        // system info, mutual authentication F1-F3, integrity, then EOT
        assertEquals(Arrays.asList("31", "A0", "A0", "A0", "A1", "04"), sent);
        assertTrue(shadowOf(screen.get()).getResultIntent().getBooleanExtra("result", false));
        ReaderConfig saved = new ReaderConfig(app, 0);
        assertEquals("SI00000001", saved.name);
        assertEquals("POS-STANDIN", saved.serial); // the reader name, as ReaderConfig.applyFromInfo keeps it
        assertEquals(4, saved.connectType);
        assertTrue(DeviceConfig.isDeviceConnected(app));
    }

    @Test
    public void readerOfAnotherTypeThanRequestedIsRejectedAndNotSaved() throws Exception {
        port.posDevice = reader(false);
        Intent launch = new Intent(app, IntegrityActivity.class)
                .putExtra("reader_interface_type", 4)
                .putExtra("reader_class", 0)
                .putExtra("reader_type", 1); // type 1 admits only R210S readers
        ActivityController<IntegrityActivity> screen = Robolectric.buildActivity(IntegrityActivity.class, launch).setup();

        runUntil(() -> screen.get().isFinishing());

        assertEquals("the reader itself passed", Arrays.asList("31", "A0", "A0", "A0", "A1", "04"), sent);
        assertFalse(shadowOf(screen.get()).getResultIntent().getBooleanExtra("result", true));
        assertEquals("", new ReaderConfig(app, 0).name);
        assertFalse(DeviceConfig.isDeviceConnected(app));
    }

    @Test
    public void silentReaderEndsTheCheckWithSC() throws Exception {
        port.posDevice = reader(true);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();
        PosReaderPresenter session = new PosReaderPresenter(host);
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
        session.onActivityResult(true, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));

        assertEquals(Arrays.asList("SC"), results);
        assertEquals(Arrays.asList("31", "04"), sent);
    }
}
