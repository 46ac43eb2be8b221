package kr.co.welbenia.andagent.app.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Test-side steps a user takes on a screen: open it, tap a view, read what a dialog says. */
public final class Screens {

    private Screens() {
    }

    public static <T extends Activity> T open(Class<T> screen, Intent extras) {
        Intent intent = extras == null ? new Intent() : extras;
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static Intent tap(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertNotNull("view " + screen.getResources().getResourceEntryName(id), view);
        view.performClick();
        idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    public static String target(Intent started) {
        return started == null || started.getComponent() == null ? null : started.getComponent().getClassName();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** All texts of the dialog shown last, joined by '|'. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || dialog.getWindow() == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** The button with this label in the dialog shown last. */
    public static View dialogButton(String label) {
        View found = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        assertNotNull("button " + label, found);
        return found;
    }

    /** The view showing this text on a screen (for buttons wired by android:onClick, without id). */
    public static View viewWithText(Activity screen, String label) {
        View found = find(screen.getWindow().getDecorView(), label);
        assertNotNull("view " + label, found);
        return found;
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
