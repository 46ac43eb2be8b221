package kis.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsUtilsTest {

    @Test
    public void storedSettingsReadBackHereAndFromTheSharedFile() {
        Context context = RuntimeEnvironment.getApplication();
        // The card reader stores the PMK date this way; the reader screen reads the "ITRON" file directly.
        PrefsUtils.putString2(context, "A1_PMKDATE", "20261217");
        assertEquals("20261217", context.getSharedPreferences("ITRON", Context.MODE_PRIVATE).getString("A1_PMKDATE", ""));
        assertEquals("20261217", PrefsUtils.getString2(context, "A1_PMKDATE", ""));

        PrefsUtils.putInt2(context, "count", 7);
        PrefsUtils.putBoolean2(context, "flag", true);
        PrefsUtils.putFloat2(context, "ratio", 1.5f);
        assertEquals(7, PrefsUtils.getInt2(context, "count"));
        assertTrue(PrefsUtils.getBoolean2(context, "flag", false));
        assertEquals(1.5f, PrefsUtils.getFloat2(context, "ratio"), 0f);

        // Cleared settings fall back to the defaults.
        PrefsUtils.clearAll(context);
        assertEquals("none", PrefsUtils.getString2(context, "A1_PMKDATE", "none"));
        assertEquals(0, PrefsUtils.getInt2(context, "count"));
        assertFalse(PrefsUtils.getBoolean2(context, "flag", false));
        assertEquals(0f, PrefsUtils.getFloat2(context, "ratio"), 0f);
    }
}
