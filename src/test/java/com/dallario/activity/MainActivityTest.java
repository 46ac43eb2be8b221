package com.dallario.activity;

import static com.dallario.activity.DallarioStore.startedClass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import kr.co.welbenia.andagent.R;

/** The main menu opens each payment screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DallarioStore.seed();
    }

    @Test
    public void mainMenuOpensEachPaymentScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocationManager location = main.getSystemService(LocationManager.class);

        // With GPS off (API 29+) the card button only asks for location.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main.findViewById(R.id.card_payment_button).performClick();
        assertNull(startedClass(main));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the button takes one click a second
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.findViewById(R.id.card_payment_button).performClick();
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals(CardPaymentActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, card.getFlags());

        main.findViewById(R.id.cash_payment_button).performClick();
        Intent cash = shadowOf(main).getNextStartedActivity();
        assertEquals(CashPaymentActivity.class.getName(), cash.getComponent().getClassName());

        buttonReading(main, "간편결제").performClick();
        Intent simple = shadowOf(main).getNextStartedActivity();
        assertEquals(SimplePayActivity.class.getName(), simple.getComponent().getClassName());
        assertFalse(simple.getBooleanExtra("isZeroPay", true));

        main.findViewById(R.id.point_button).performClick();
        Intent point = shadowOf(main).getNextStartedActivity();
        assertEquals(PointActivity.class.getName(), point.getComponent().getClassName());

        // Each screen opens on the stored store.
        Activity cashScreen = Robolectric.buildActivity(CashPaymentActivity.class, cash).setup().get();
        assertEquals("테스트상점", ((TextView) cashScreen.findViewById(R.id.text_store_name)).getText().toString());
        Activity pointScreen = Robolectric.buildActivity(PointActivity.class, point).setup().get();
        assertFalse(pointScreen.isFinishing());
        // The two screens with the self-selecting installment spinner are created and resumed
        // without the window layout that makes Robolectric re-fire the spinner listener.
        Activity cardScreen = Robolectric.buildActivity(CardPaymentActivity.class, card).create().start().resume().get();
        assertEquals("테스트상점", ((TextView) cardScreen.findViewById(R.id.storeNameText)).getText().toString());
        Activity simpleScreen = Robolectric.buildActivity(SimplePayActivity.class, simple).create().start().resume().get();
        assertEquals("테스트상점", ((TextView) simpleScreen.findViewById(R.id.bizNameText)).getText().toString());
        assertFalse(simpleScreen.isFinishing());
    }

    private static Button buttonReading(Activity activity, String text) {
        Button found = find((ViewGroup) activity.findViewById(android.R.id.content), text);
        if (found == null) {
            throw new AssertionError("no button " + text);
        }
        return found;
    }

    private static Button find(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
            if (child instanceof ViewGroup) {
                Button inner = find((ViewGroup) child, text);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }
}
