package kr.co.welbenia.andagent.scr.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import app.messaging.MessengerClient;
import app.receipt.Company;
import app.receipt.Item;
import app.util.AppIdProvider;
import io.realm.Realm;

/** A client bound to UnitService through its Messenger, as a POS app binds it. */
@RunWith(RobolectricTestRunner.class)
public class UnitServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private UnitService service;
    private Messenger toService;

    /** The client's side: collects what=... messages sent back to it. */
    private static final class Client {
        final List<Integer> whats = new ArrayList<>();
        final List<Bundle> replies = new ArrayList<>();
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                whats.add(msg.what);
                replies.add(new Bundle(msg.getData()));
            }
        });
    }

    @Before
    public void bind() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Company.class).findAll().deleteAllFromRealm();
        realm.where(Item.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        UnitService.processing = false;
        MessengerClient.getInstance(app).setMessenger(null);

        service = Robolectric.buildService(UnitService.class).create().get();
        toService = new Messenger(service.onBind(new Intent(app, UnitService.class)));
    }

    private static void registerCompany(String catId) {
        Company company = new Company();
        company.setCompanyNo(1);
        company.setCatId(catId);
        company.setBizNo("1018100000");
        company.setBizName("Cafe");
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(company);
        realm.commitTransaction();
        AppIdProvider.saveCompany(RuntimeEnvironment.getApplication(), company);
    }

    private void send(int what, Bundle data, Client client) throws RemoteException {
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        msg.replyTo = client == null ? null : client.messenger;
        toService.send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** For answers that come from another thread (POS init, VAN task) through the main looper. */
    private static void await(Client client, int replies) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (client.replies.size() < replies && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Bundle request(String tranCode) {
        Bundle request = new Bundle();
        request.putString("inTranCode", tranCode);
        request.putString("inTotAmt", "1004");
        return request;
    }

    @Test
    public void cardRequestIsAnsweredWith101AndTheMissingReader() throws Exception {
        registerCompany("1234567890");
        Client client = new Client();

        send(1, request("IC"), client);

        // No reader is configured on this device: the card number request cannot be sent.
        assertEquals(1, client.whats.size());
        assertEquals(101, (int) client.whats.get(0));
        assertEquals("77PT", client.replies.get(0).getString("outReplyCode"));
        assertEquals("리더기 연결 안됨", client.replies.get(0).getString("outReplyMsg1"));
    }

    @Test
    public void onAPosTerminalTheRequestGoesOnOncePosInitAnswers() throws Exception {
        ShadowBuild.setManufacturer("KIS");
        registerCompany("1234567890");
        Client client = new Client();

        send(1, request("IC"), client);
        await(client, 1);

        assertEquals(1, client.replies.size());
        assertEquals("77PT", client.replies.get(0).getString("outReplyCode"));
    }

    @Test
    public void receiptPrintIsQueuedInFramedChunksWithoutAReply() throws Exception {
        Client client = new Client();
        // A receipt frame of 7004 bytes: 02 C6 header and 7000 bytes of print data.
        byte[] receipt = new byte[7004];
        receipt[0] = 0x02;
        receipt[1] = (byte) 0xC6;
        for (int i = 4; i < receipt.length; i++) receipt[i] = (byte) i;
        Bundle print = new Bundle();
        print.putBoolean("c1itPrt", true);
        print.putByteArray("receiptDataBytes", receipt);

        send(1, print, client);

        // Bodies of 3072, 3072 and 856 bytes, each framed again with its length in decimal digits.
        assertEquals(3, service.pendingChunks.size());
        int[] sizes = {3072, 3072, 856};
        byte[][] headers = {{0x02, (byte) 0xC6, 0x30, 0x72}, {0x02, (byte) 0xC6, 0x30, 0x72}, {0x02, (byte) 0xC6, 0x08, 0x56}};
        for (int k = 0; k < 3; k++) {
            byte[] chunk = (byte[]) service.pendingChunks.get(k);
            assertEquals(4 + sizes[k], chunk.length);
            assertArrayEquals(headers[k], Arrays.copyOf(chunk, 4));
            assertArrayEquals(Arrays.copyOfRange(receipt, 4 + 3072 * k, 4 + 3072 * k + sizes[k]), Arrays.copyOfRange(chunk, 4, chunk.length));
        }
        // A short frame is queued as it came, under the next index.
        byte[] small = {0x02, (byte) 0xC6, 0x00, 0x01, 0x41};
        print.putByteArray("receiptDataBytes", small);
        send(1, print, client);
        assertArrayEquals(small, (byte[]) service.pendingChunks.get(3));
        assertTrue(client.replies.isEmpty());
    }

    @Test
    public void requestErrorsAndControlMessages() throws Exception {
        Client client = new Client();

        // No merchant registered.
        send(1, request("IC"), client);
        assertEquals("55PT", client.replies.get(0).getString("outReplyCode"));
        assertEquals("가맹점 미등록", client.replies.get(0).getString("outReplyMsg1"));

        registerCompany("1234567890");
        // Missing inTranCode.
        send(1, new Bundle(), client);
        assertEquals("66PT", client.replies.get(1).getString("outReplyCode"));
        assertEquals("전문 오류", client.replies.get(1).getString("outReplyMsg1"));

        // A second request while the first is still marked busy is refused without a reply;
        // once the client unbinds, the next one goes through.
        send(1, request("NF"), client);
        assertEquals(2, client.replies.size());
        service.onUnbind(new Intent());
        // NF without card data or barcode cannot be sent to the VAN.
        send(1, request("NF"), client);
        assertEquals("6666", client.replies.get(2).getString("outReplyCode"));
        assertEquals("기타 오류", client.replies.get(2).getString("outReplyMsg1"));

        // With a barcode it goes to the VAN request, whose spec (emptied literals) cannot be
        // built: the server error -11 comes back as 9911.
        System.setProperty("van.host", "127.0.0.1");
        service.onUnbind(new Intent());
        Bundle barcode = request("NF");
        barcode.putString("inBarcodeNumber", "8801234567890");
        send(1, barcode, client);
        await(client, 4);
        assertEquals("9911", client.replies.get(3).getString("outReplyCode"));
        assertEquals("요청데이터 확인 요망.", client.replies.get(3).getString("outReplyMsg1"));

        // A card request on an unknown CAT ID (not the default one) has no merchant.
        service.onUnbind(new Intent());
        Bundle unknownCat = request("IC");
        unknownCat.putString("inCatId", "9999999999");
        send(1, unknownCat, client);
        assertEquals("55PT", client.replies.get(4).getString("outReplyCode"));

        // 3 shows the timestamp, 4 (close) and 5 (reset) answer nothing and keep the service up.
        Bundle stamp = new Bundle();
        stamp.putLong("timestamp", 1234L);
        send(3, stamp, client);
        assertEquals("Agent에서 정상적으로 데이터 받음 1234", ShadowToast.getTextOfLatestToast());
        send(4, new Bundle(), client);
        send(5, new Bundle(), client);
        assertEquals(5, client.replies.size());

        // Replies go to the first client until 2 forgets it; then the next client is answered.
        Client second = new Client();
        service.onUnbind(new Intent());
        send(1, new Bundle(), second);
        assertEquals(6, client.replies.size());
        assertTrue(second.replies.isEmpty());
        send(2, new Bundle(), client);
        service.onUnbind(new Intent());
        send(1, new Bundle(), second);
        assertEquals(6, client.replies.size());
        assertEquals(1, second.replies.size());
        assertEquals("66PT", second.replies.get(0).getString("outReplyCode"));
    }

    @Test
    public void defaultCatIdRequestWithoutARegisteredMerchantIsAnswered55PT() throws Exception {
        Client client = new Client();
        Bundle defaultCat = request("IC");
        defaultCat.putString("inCatId", "9999999999");
        defaultCat.putBoolean("inDefaultCatId", true);

        send(1, defaultCat, client);

        // No registered company to copy the agency code from: no merchant, answered as such.
        assertEquals(1, client.replies.size());
        assertEquals(101, (int) client.whats.get(0));
        assertEquals("55PT", client.replies.get(0).getString("outReplyCode"));
        assertEquals("가맹점 미등록", client.replies.get(0).getString("outReplyMsg1"));
    }
}
