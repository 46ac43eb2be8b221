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
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.device.config.DeviceConfig;
import app.device.config.ReaderConfig;
import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.scr.activity.IntegrityActivity;

/**
 * Finding the card reader. Under Robolectric the screen reaches a reader only through the POS tab:
 * the integrity check opens the POS terminal's built-in reader (the PosDevice stand-in, which
 * answers in the reader framing). The USB tab needs UsbManager devices, the serial tab a serial
 * port under /dev, and the Bluetooth tab opens the Bluetooth settings screen.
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
}
