package kis.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import kr.co.welbenia.andagent.R;
import ui2.ConfirmDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> clicks = new ArrayList<>();

    private static Button button(Dialog dialog, String text) {
        for (int id : new int[]{R.id.registActionButton, R.id.cancelButton}) {
            Button b = dialog.findViewById(id);
            if (b.getVisibility() == View.VISIBLE && text.equals(b.getText().toString())) {
                return b;
            }
        }
        throw new AssertionError("no visible button " + text);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void eachButtonRunsItsOwnCallback() {
        // Confirm and cancel arguments reach the buttons of the same label.
        ConfirmDialog twoButtons = DialogUtils.showTwoButtonDialog(activity, "취소하시겠습니까?", "예", "아니오",
                v -> clicks.add("yes"), v -> clicks.add("no"), true);
        assertTrue(twoButtons.isShowing());
        assertEquals("취소하시겠습니까?", message(twoButtons));
        button(twoButtons, "예").performClick();
        button(twoButtons, "아니오").performClick();
        assertEquals(List.of("yes", "no"), clicks);

        // The cancel-confirm dialog: cancel only closes it, confirm runs the caller's work.
        ConfirmDialog cancelConfirm = DialogUtils.showCancelConfirmDialog(activity, "삭제할까요?", v -> clicks.add("confirm"), true);
        button(cancelConfirm, "취소").performClick();
        assertFalse(cancelConfirm.isShowing());
        assertEquals(List.of("yes", "no"), clicks);

        // The plain confirm dialog has one button, which closes it.
        ConfirmDialog confirm = DialogUtils.showConfirmDialog(activity, "완료", true);
        assertEquals(View.GONE, ((Button) confirm.findViewById(R.id.cancelButton)).getVisibility());
        button(confirm, "확인").performClick();
        assertFalse(confirm.isShowing());
        assertFalse(DialogUtils.isDialogShowing());
    }

    @Test
    public void postedTimedAndBlockingDialogs() {
        // showDialog may be called from any thread: it shows once the main looper runs.
        ShadowDialog.reset();
        DialogUtils.showDialog(activity, "title", "리더기 정보 가져오기 실패", v -> clicks.add("ok"));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertNotNull(shown);
        assertEquals("리더기 정보 가져오기 실패", message(shown));
        assertTrue(DialogUtils.isDialogShowing());
        // It can't be cancelled with the back key; dismissDialog closes it.
        shown.onBackPressed();
        assertTrue(shown.isShowing());
        DialogUtils.dismissDialog();
        assertFalse(DialogUtils.isDialogShowing());

        // The blocking dialog stays on the back key too, and its button runs the callback.
        ConfirmDialog blocking = DialogUtils.showBlockingDialog(activity, "가입이 진행중입니다", v -> clicks.add("blocking"));
        blocking.onBackPressed();
        assertTrue(blocking.isShowing());
        button(blocking, "확인").performClick();
        assertEquals(List.of("blocking"), clicks);

        // A cancelable dialog goes on the back key.
        ConfirmDialog cancelable = DialogUtils.showConfirmDialog(activity, "완료", true);
        cancelable.onBackPressed();
        assertFalse(cancelable.isShowing());

        // A timed dialog closes by itself after its time, not before.
        ConfirmDialog timed = DialogUtils.showTimedDialog(activity, "잠시 후 닫힙니다", "확인", v -> { }, false, true, 3000);
        ShadowLooper.idleMainLooper(2900, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(timed.isShowing());
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(timed.isShowing());
    }
}
