package kr.co.welbenia.andagent.app.activity;

import static kr.co.welbenia.andagent.app.activity.Screens.open;
import static kr.co.welbenia.andagent.app.activity.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.lib.WelbeniaSpec;

/** A membership inquiry read from a scanned barcode. */
@RunWith(RobolectricTestRunner.class)
public class PointActivityTest {

    @Test
    public void sktInquirySendsTheInquiryCode() throws Exception {
        PointActivity screen = open(PointActivity.class, null);
        tap(screen, R.id.btnSktInquiry);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // QR/바코드 인식
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("SKT T멤버십 조회", scan.intent.getStringExtra("type"));
        try {
            shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK,
                    new Intent().putExtra("outBarcodeNumber", "9410123412341234"));
        } catch (RuntimeException endsAtTheSpec) {
            // building the request ends at the spec's emptied literals
        }
        Field spec = PointActivity.class.getDeclaredField("spec");
        spec.setAccessible(true);
        assertEquals("SQ", ((WelbeniaSpec) spec.get(screen)).inTranCode);
    }
}
