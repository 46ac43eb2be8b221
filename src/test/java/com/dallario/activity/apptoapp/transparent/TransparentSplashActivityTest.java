package com.dallario.activity.apptoapp.transparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.nio.charset.IllegalCharsetNameException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;
import io.realm.Realm;

/**
 * Entry B: another app calls TransparentSplashActivity for a result. The splash re-targets the
 * caller's intent at the screen for its mode with FLAG_ACTIVITY_FORWARD_RESULT, so the caller's
 * answer is that screen's setResult: its own intent (uuid included) plus a "response" Bundle with
 * outReplyCode.
 */
@RunWith(RobolectricTestRunner.class)
public class TransparentSplashActivityTest {

    @Before
    public void setUp() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Receipt.class).findAll().deleteAllFromRealm();
        realm.where(Item.class).findAll().deleteAllFromRealm();
        realm.where(Company.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        System.setProperty("van.host", "127.0.0.1"); // VAN calls go to this machine, not the fixed address
    }

    private static Intent request(String uuid, String mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransparentSplashActivity.class);
        intent.putExtra("uuid", uuid);
        intent.putExtra("mode", mode);
        return intent;
    }

    private static Activity run(Class<? extends Activity> screen, Intent intent) {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the splash and returns the intent it forwarded to the screen of the given class. */
    private static Intent forwarded(Intent request, Class<? extends Activity> screen) {
        Activity splash = run(TransparentSplashActivity.class, request);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("splash did not route " + request.getStringExtra("mode"), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(splash.isFinishing());
        return next;
    }

    /** The answer the caller gets: result code, uuid echoed in its own extras, and the reply code. */
    private static void assertAnswer(Activity answering, int resultCode, String uuid, String replyCode) {
        assertTrue(answering.isFinishing());
        assertEquals(resultCode, shadowOf(answering).getResultCode());
        Intent data = shadowOf(answering).getResultIntent();
        assertEquals(uuid, data.getStringExtra("uuid"));
        Bundle response = data.getBundleExtra("response");
        assertEquals(replyCode, response.getString("outReplyCode"));
    }

    @Test
    public void splashAnswersUnknownModeAndPayWithoutType() {
        Activity splash = run(TransparentSplashActivity.class, request("u-b1", "refund"));
        assertAnswer(splash, Activity.RESULT_FIRST_USER, "u-b1", "A1031");

        splash = run(TransparentSplashActivity.class, request("u-b2", "pay"));
        assertAnswer(splash, Activity.RESULT_FIRST_USER, "u-b2", "A1021");
    }

    /**
     * Merchant download (catdown): without bizNo the forwarded screen answers EMPTY_BIZ_NO at once.
     * A complete request goes to the merchant download; with the VAN address redirected to this
     * machine (van.host), where nothing listens, the connect fails and the screen answers
     * FAIL_DOWNLOAD_SHOP_INFO (A001).
     */
    @Test
    public void catdownAnswersA101WithoutBizNoAndA001WhenTheDownloadFails() throws Exception {
        Intent request = request("u-b3", "catdown");
        request.putExtra("serialNo", "S1");
        request.putExtra("downPasswordNo", "pw");
        Intent next = forwarded(request, TransparentShopInfoDownActivity.class);
        assertAnswer(run(TransparentShopInfoDownActivity.class, next), Activity.RESULT_FIRST_USER, "u-b3", "A101");

        request = request("u-b7", "catdown");
        request.putExtra("bizNo", "2148612345");
        request.putExtra("serialNo", "S1");
        request.putExtra("downPasswordNo", "pw");
        next = forwarded(request, TransparentShopInfoDownActivity.class);
        Activity screen = run(TransparentShopInfoDownActivity.class, next);
        for (int i = 0; i < 600 && !screen.isFinishing(); i++) { // the download runs on an Rx io thread
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertAnswer(screen, Activity.RESULT_FIRST_USER, "u-b7", "A001");
    }

    /** A card payment is refused before any reader work: no catId gives A104, an unknown one K401. */
    @Test
    public void cardPaymentNeedsAKnownCatId() {
        Intent request = request("u-b4", "pay");
        request.putExtra("type", "card");
        request.putExtra("amount", 1100);
        Intent next = forwarded(request, TransparentCardPaymentActivity.class);
        assertAnswer(run(TransparentCardPaymentActivity.class, next), Activity.RESULT_FIRST_USER, "u-b4", "A104");

        request = request("u-b5", "pay");
        request.putExtra("type", "card");
        request.putExtra("amount", 1100);
        request.putExtra("catId", "9999999999");
        next = forwarded(request, TransparentCardPaymentActivity.class);
        assertAnswer(run(TransparentCardPaymentActivity.class, next), Activity.RESULT_FIRST_USER, "u-b5", "K401");
    }

    /**
     * A complete cash-receipt request for a stored merchant passes every check and goes straight to
     * building the VAN request (no reader), where it ends: the request spec rests on an emptied
     * charset literal, so building it throws IllegalCharsetNameException out of onCreate.
     */
    @Test
    public void cashPaymentReachesTheVanRequest() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Company company = new Company();
        company.setCompanyNo(1);
        company.setCatId("1234567890");
        company.setBizNo("2148612345");
        company.setBizName("테스트상점");
        company.setSerialNum("S1");
        company.setDownloadPw("pw");
        realm.copyToRealmOrUpdate(company);
        realm.commitTransaction();

        Intent request = request("u-b6", "pay");
        request.putExtra("type", "cash");
        request.putExtra("catId", "1234567890");
        request.putExtra("amount", 1100);
        request.putExtra("supplyAmt", 1000);
        request.putExtra("tax", 100);
        request.putExtra("cashReceiptType", "personal");
        request.putExtra("cashReceiptNo", "01012345678");
        Intent next = forwarded(request, TransparentCashPaymentActivity.class);

        IllegalCharsetNameException e = assertThrows(IllegalCharsetNameException.class,
                () -> run(TransparentCashPaymentActivity.class, next));
        boolean fromRequestSpec = false;
        for (StackTraceElement frame : e.getStackTrace()) {
            fromRequestSpec |= frame.getClassName().equals("kr.co.welbenia.lib.WelbeniaSpec")
                    && frame.getMethodName().equals("MakeReqSpec");
        }
        assertTrue(fromRequestSpec);
    }

    /** A caller that sends no extras at all gets the BAD_REQUEST_MODE answer, not a crash. */
    @Test
    public void splashAnswersBadModeToARequestWithoutExtras() {
        Activity splash = run(TransparentSplashActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TransparentSplashActivity.class));
        assertAnswer(splash, Activity.RESULT_FIRST_USER, null, "A1031");
    }
}
