package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import kis.app.PrefsUtils;
import kr.co.welbenia.andagent.R;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void formatAmountGroupsThousandsAndCallersCanReadItBack() {
        assertEquals("1,234,567", AppUtils.formatAmount("1234567"));
        assertEquals("999", AppUtils.formatAmount("999"));
        assertEquals("0", AppUtils.formatAmount("0"));
        assertEquals("2,147,483,647", AppUtils.formatAmount(Integer.toString(Integer.MAX_VALUE)));
        // An empty field stays empty.
        assertEquals("", AppUtils.formatAmount(""));
        // The payment screens parse the shown text back after dropping the commas.
        assertEquals(50000, Integer.parseInt(AppUtils.formatAmount("50000").replace(",", "")));
        // Text that is already formatted is not a number.
        try {
            AppUtils.formatAmount("1,000");
            throw new AssertionError("formatted text was accepted");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void signatureIsSavedAsOneBitBmpBottomRowFirst() throws Exception {
        // 40 x 2: the top row black for 8 pixels, the bottom row black across.
        Bitmap bitmap = Bitmap.createBitmap(40, 2, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            bitmap.setPixel(x, 0, x < 8 ? Color.BLACK : Color.WHITE);
            bitmap.setPixel(x, 1, Color.rgb(60, 60, 60));
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sign.bmp");
        assertTrue(AppUtils.saveBitmapAsImage(bitmap, file.getPath()));

        byte[] bmp = Files.readAllBytes(file.toPath());
        // 62 header bytes, then rows padded to 32 pixels (8 bytes each).
        assertEquals(78, bmp.length);
        ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals('B', bmp[0]);
        assertEquals('M', bmp[1]);
        assertEquals(78, header.getInt(2));
        assertEquals(62, header.getInt(10));
        assertEquals(40, header.getInt(18));
        assertEquals(2, header.getInt(22));
        assertEquals(1, header.getShort(28));
        // Dark pixels are 0 (palette black), light ones and the padding 1.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, -1, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1},
                Arrays.copyOfRange(bmp, 62, 78));
    }

    private static Activity storePendingRequest(String catId) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject json = new JSONObject();
        json.put("TYPE", "RECEIPT");
        json.put("AMOUNT", "15000");
        json.put("CATID", catId);
        json.put("BIN", "940912");
        json.put("DATETIME", "261217120000");
        // Stored the way the payment manager stores a request before it goes out.
        PrefsUtils.putString2(activity, "LAST_REQUEST_JSON", json.toString());
        return activity;
    }

    private static String messageOf(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void uncheckedTransactionIsShownMaskedAndShared() throws Exception {
        Activity activity = storePendingRequest("12345678");
        AppUtils.showUncheckedTransactions(activity);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        String message = messageOf(dialog);
        assertTrue(message, message.contains("- 금액 : 15000"));
        // An 8-digit terminal number is masked in the middle.
        assertTrue(message, message.contains("- 단말기번호  : 12****78"));
        assertFalse(message, message.contains("12345678"));

        Button share = dialog.findViewById(R.id.cancelButton);
        assertEquals("공유", share.getText().toString());
        share.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("12****78"));
        // Sharing keeps the request stored.
        assertTrue(PrefsUtils.getString2(activity, "LAST_REQUEST_JSON", "").contains("12345678"));
    }

    @Test
    public void deletingUncheckedTransactionClearsIt() throws Exception {
        Activity activity = storePendingRequest("1234567890");
        AppUtils.showUncheckedTransactions(activity);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Other lengths are shown as they are.
        assertTrue(messageOf(dialog).contains("- 단말기번호  : 1234567890"));

        Button delete = dialog.findViewById(R.id.registActionButton);
        assertEquals("삭제", delete.getText().toString());
        delete.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("", PrefsUtils.getString2(activity, "LAST_REQUEST_JSON", null));

        // With nothing stored no dialog comes up.
        ShadowDialog.reset();
        AppUtils.showUncheckedTransactions(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
