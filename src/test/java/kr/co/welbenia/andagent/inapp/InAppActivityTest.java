package kr.co.welbenia.andagent.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import app.receipt.Company;
import app.receipt.Item;
import app.util.AppIdProvider;
import io.realm.Realm;

/** A payment app calling the agent through the in-app intent, answered by result or broadcast. */
@RunWith(RobolectricTestRunner.class)
public class InAppActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void clear() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Company.class).findAll().deleteAllFromRealm();
        realm.where(Item.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        new File(app.getCacheDir(), "LastTradeData.DAT").delete();
        InAppActivity.isProcessing = false;
        InAppActivity.isPay = false;
    }

    private static void registerCompany() {
        Company company = new Company();
        company.setCompanyNo(1);
        company.setCatId("1234567890");
        company.setBizNo("1018100000");
        company.setBizName("Cafe");
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(company);
        realm.commitTransaction();
        AppIdProvider.saveCompany(RuntimeEnvironment.getApplication(), company);
    }

    private Intent request(String tranCode) {
        return new Intent(InAppActivity.ActionCode).setClass(app, InAppActivity.class)
                .putExtra("inTranCode", tranCode)
                .putExtra("inTotAmt", "1004")
                .putExtra("inPosSerialNo", "POS-7");
    }

    private static ShadowActivity run(ActivityController<InAppActivity> controller) {
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(controller.get());
    }

    @Test
    public void paymentIsAnsweredThroughSetResultAndTheLastTradeThroughTheBroadcast() {
        registerCompany();

        // An approval (NF) without card number or barcode is refused before any device or VAN.
        ActivityController<InAppActivity> pay = Robolectric.buildActivity(InAppActivity.class, request("NF"));
        ShadowActivity payShadow = run(pay);
        assertTrue(pay.get().isFinishing());
        assertEquals(Activity.RESULT_OK, payShadow.getResultCode());
        assertEquals("6666", payShadow.getResultIntent().getStringExtra("outReplyCode"));
        assertEquals("실패 [기타 오류]", payShadow.getResultIntent().getStringExtra("outReplyMsg1"));
        pay.pause().stop().destroy();

        // The same answer is kept as the last trade; LT returns it through the broadcast.
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        app.registerReceiver(receiver, new IntentFilter(InAppActivity.ActionCode), Context.RECEIVER_EXPORTED);
        ActivityController<InAppActivity> last = Robolectric.buildActivity(InAppActivity.class,
                request("LT").putExtra("ResultType", InAppActivity.RESULT_TYPE_BROADCAST));
        run(last);
        app.unregisterReceiver(receiver);

        assertEquals(1, received.size());
        assertEquals("6666", received.get(0).getStringExtra("outReplyCode"));
        assertEquals("실패 [기타 오류]", received.get(0).getStringExtra("outReplyMsg1"));
        assertEquals("POS-7", received.get(0).getStringExtra("outPosSerialNo"));
        assertTrue(last.get().isFinishing());
        last.pause().stop().destroy();
    }

    @Test
    public void requestErrors() throws Exception {
        // No merchant registered.
        ActivityController<InAppActivity> noShop = Robolectric.buildActivity(InAppActivity.class, request("NF"));
        ShadowActivity noShopShadow = run(noShop);
        assertEquals("55PT", noShopShadow.getResultIntent().getStringExtra("outReplyCode"));
        assertEquals("가맹점 미등록", noShopShadow.getResultIntent().getStringExtra("outReplyMsg1"));

        // While that request is still on screen, another one is refused without an answer.
        ActivityController<InAppActivity> busy = Robolectric.buildActivity(InAppActivity.class, request("LT"));
        ShadowActivity busyShadow = run(busy);
        assertTrue(busy.get().isFinishing());
        assertNull(busyShadow.getResultIntent());
        // Closing the refused one leaves the first request marked as running.
        busy.pause().stop().destroy();
        assertTrue(InAppActivity.isProcessing);
        noShop.pause().stop().destroy();

        // No last trade kept yet.
        registerCompany();
        ActivityController<InAppActivity> last = Robolectric.buildActivity(InAppActivity.class, request("LT"));
        ShadowActivity lastShadow = run(last);
        assertEquals("LT99", lastShadow.getResultIntent().getStringExtra("outReplyCode"));
        assertEquals("직전거래내역 확인 실패.", lastShadow.getResultIntent().getStringExtra("outReplyMsg1"));
        last.pause().stop().destroy();

        // A print request with no line printer device is answered and closed.
        ActivityController<InAppActivity> print = Robolectric.buildActivity(InAppActivity.class, request("PR"));
        ShadowActivity printShadow = run(print);
        assertTrue(print.get().isFinishing());
        assertEquals("77PT", printShadow.getResultIntent().getStringExtra("outReplyCode"));
        print.pause().stop().destroy();

        // The websocket result type given as an extra, with no socket address, still closes.
        ActivityController<InAppActivity> socket = Robolectric.buildActivity(InAppActivity.class,
                request("LT").putExtra("ResultType", InAppActivity.RESULT_TYPE_WEBSOCKET));
        run(socket);
        assertTrue(socket.get().isFinishing());
        socket.pause().stop().destroy();

        // A card request with no reader configured, on a POS terminal: it goes on once the POS
        // SDK's init answers (on its own thread).
        ShadowBuild.setManufacturer("KIS");
        ActivityController<InAppActivity> card = Robolectric.buildActivity(InAppActivity.class, request("D1"));
        ShadowActivity cardShadow = run(card);
        long end = System.currentTimeMillis() + 5000;
        while (cardShadow.getResultIntent() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("77PT", cardShadow.getResultIntent().getStringExtra("outReplyCode"));
        card.pause().stop().destroy();
    }
}
