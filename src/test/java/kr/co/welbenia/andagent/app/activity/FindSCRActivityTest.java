package kr.co.welbenia.andagent.app.activity;

import static kr.co.welbenia.andagent.app.activity.Screens.dialogText;
import static kr.co.welbenia.andagent.app.activity.Screens.idleUntil;
import static kr.co.welbenia.andagent.app.activity.Screens.open;
import static kr.co.welbenia.andagent.app.activity.Screens.tap;
import static kr.co.welbenia.andagent.app.activity.Screens.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.card.session.PtyReaderLine;
import app.device.config.DeviceConfig;
import app.device.config.ReaderConfig;
import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.scr.activity.IntegrityActivity;

/**
 * Finding the card reader. Under Robolectric the screen reaches a reader only through the POS tab:
 * the integrity check opens the POS terminal's built-in reader (the PosDevice stand-in, which
 * answers in the reader framing). The serial tab finds its ports under /dev, where the tests link a
 * pseudo-terminal to a reader; the USB tab needs UsbManager devices, and the Bluetooth tab opens the
 * Bluetooth settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FindSCRActivityTest {

    @Test
    public void posTabRunsTheIntegrityCheckAndKeepsTheReader() throws Exception {
        FindSCRActivity find = open(FindSCRActivity.class, null);
        tap(find, R.id.type_pos);
        Intent toCheck = tap(find, R.id.reader_search_ok);
        assertEquals(IntegrityActivity.class.getName(), target(toCheck));
        assertEquals(4, toCheck.getIntExtra("reader_interface_type", -1));

        IntegrityActivity check = open(IntegrityActivity.class, toCheck);
        idleUntil(check::isFinishing, 10000);
        ShadowActivity checkShadow = shadowOf(check);
        assertTrue(check.isFinishing());
        Intent result = checkShadow.getResultIntent();
        System.out.println("integrity result: " + result.getExtras());
        assertTrue(result.getBooleanExtra("result", false));

        shadowOf(find).receiveResult(toCheck, checkShadow.getResultCode(), result);
        String said = dialogText();
        System.out.println("FindSCR: " + said + " / " + ((TextView) find.findViewById(R.id.status)).getText());
        // The stored reader (ReaderConfig takes its name from the 10-character field of the device
        // information, which the stand-in fills with its serial number).
        ReaderConfig kept = new ReaderConfig(find);
        assertEquals("SI00000001", kept.name);
        assertEquals("검색 성공\n[SI00000001]|확인|", said);
        assertTrue(DeviceConfig.isDeviceConnected(find));
        assertEquals("설정된 리더기 : SI00000001\nKIS 일체형 POS", ((TextView) find.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void bluetoothTabOpensTheBluetoothReaderSettings() {
        FindSCRActivity find = open(FindSCRActivity.class, null);
        assertEquals(com.dallario.activity.SettingActivity.class.getName(), target(tap(find, R.id.type_bluetooth)));
    }

    @Test
    public void serialTabSearchesTheReaderOnTheChosenPort() throws Exception {
        assertEquals("검색 성공\n[RD00000001]|확인|", serialSearch(false));
    }

    @Test
    public void silentSerialReaderEndsInSearchFailure() throws Exception {
        assertEquals("검색 실패|확인|", serialSearch(true));
        assertTrue(!DeviceConfig.isDeviceConnected(RuntimeEnvironment.getApplication()));
    }

    /** FindSCR → 시리얼 → the reader's port → 검색, through the integrity check; what the dialog says. */
    private static String serialSearch(boolean silent) throws Exception {
        try (PtyReaderLine line = new PtyReaderLine("/dev/ttyACM9", silent)) {
            FindSCRActivity find = open(FindSCRActivity.class, null);
            tap(find, R.id.type_serial);
            Spinner ports = find.findViewById(R.id.device_port);
            for (int i = 0; i < ports.getCount(); i++) {
                if (line.path.equals(ports.getItemAtPosition(i))) ports.setSelection(i);
            }
            assertEquals(line.path, ports.getSelectedItem());
            Intent toCheck = tap(find, R.id.reader_search_ok);
            assertEquals(line.path, toCheck.getStringExtra("dev_name"));

            IntegrityActivity check = open(IntegrityActivity.class, toCheck);
            for (long end = System.currentTimeMillis() + 15000; !check.isFinishing() && System.currentTimeMillis() < end; ) {
                // a silent reader leaves the check to its timeout, which runs on the looper's clock
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(silent ? 500 : 0));
                Thread.sleep(20);
            }
            assertTrue("the integrity check ends", check.isFinishing());
            ShadowActivity checkShadow = shadowOf(check);
            shadowOf(find).receiveResult(toCheck, checkShadow.getResultCode(), checkShadow.getResultIntent());
            return dialogText();
        }
    }
}
