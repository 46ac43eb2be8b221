package com.dallario.activity.apptoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;
import io.realm.Realm;
import kr.co.welbenia.andagent.R;

/**
 * Entry C: another app asks RecentPaymentListActivity for its payment by bizNo, serialNo and uuid.
 * The answer is both a broadcast (kr.co.welbenia.dallario.response, map under "result") and the
 * activity result.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentPaymentListActivityTest {

    private static final String ACTION_RESULT = "kr.co.welbenia.dallario.response";

    @Before
    public void storeMerchantAndReceipt() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Receipt.class).findAll().deleteAllFromRealm();
        realm.where(Item.class).findAll().deleteAllFromRealm();
        realm.where(Company.class).findAll().deleteAllFromRealm();
        Company company = new Company();
        company.setCompanyNo(1);
        company.setCatId("1234567890");
        company.setBizNo("2148612345");
        company.setBizName("테스트상점");
        company.setSerialNum("S1");
        company.setDownloadPw("pw");
        company.setBizAddr("서울시");
        company.setTelNo("0212345678");
        company.setChipName("owner");
        realm.copyToRealmOrUpdate(company);
        Item user = new Item();
        user.setSequenceNo(1);
        user.setQuantity(1);
        realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
        storeReceipt(1, "u-c1", "00001234", "2024/01/01 10:00:00");
    }

    private static void storeReceipt(int id, String uuid, String approvalNo, String tranDateWithTime) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Receipt receipt = new Receipt();
        receipt.setReceiptId(id);
        receipt.setTradeType("신용카드 승인");
        receipt.setPaymentTypeText("CARD");
        receipt.setCatId("1234567890");
        receipt.setCompanyNo(1);
        receipt.setBizNo("2148612345");
        receipt.setBizName("테스트상점");
        receipt.setCustomerUuid(uuid);
        receipt.setApprovalNo(approvalNo);
        receipt.setTranDate(tranDateWithTime.substring(2, 10).replace("/", ""));
        receipt.setTranDateWithTime(tranDateWithTime);
        receipt.setTotalAmount(1100);
        receipt.setAmount(1000);
        receipt.setTax(100);
        receipt.setCardNo("1234-56**-****-****");
        receipt.setCardKind("ISS/ACQ");
        receipt.setInstallment("일시불");
        receipt.setSignPath("");
        realm.copyToRealmOrUpdate(receipt);
        realm.commitTransaction();
    }

    private static Intent request(String bizNo, String serialNo, String uuid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecentPaymentListActivity.class);
        if (bizNo != null) {
            intent.putExtra("bizNo", bizNo);
        }
        intent.putExtra("serialNo", serialNo);
        intent.putExtra("uuid", uuid);
        return intent;
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The "result" map of the last answer broadcast. */
    private static HashMap lastAnswer() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertFalse("no answer broadcast", sent.isEmpty());
        Intent last = sent.get(sent.size() - 1);
        assertEquals(ACTION_RESULT, last.getAction());
        return (HashMap) last.getSerializableExtra("result");
    }

    /** Exactly one payment for the caller's uuid: answered at once with reply 0000 and its approval. */
    @Test
    public void singlePaymentIsAnsweredAtOnce() {
        Activity list = start(RecentPaymentListActivity.class, request("2148612345", "S1", "u-c1")).get();

        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent data = shadowOf(list).getResultIntent();
        assertEquals("0000", data.getStringExtra("outReplyCode"));
        assertEquals("u-c1", data.getStringExtra("uuid"));
        assertEquals("00001234", data.getStringExtra("outApprovalNo"));
        HashMap result = lastAnswer();
        assertEquals("0000", result.get("outReplyCode"));
        assertEquals("u-c1", result.get("uuid"));
    }

    /**
     * Resend mode with one payment opens its receipt screen with resend hidden and the customer hint
     * shown. With several payments the list is shown; the payment tapped opens its receipt screen,
     * whose confirmed "resend" answers (broadcast and RESULT_OK), and the list passes that result
     * on to the caller.
     */
    @Test
    public void receiptScreenAnswersThroughTheList() {
        Intent intent = request("2148612345", "S1", "u-c1");
        intent.putExtra("isResendCustomerReceipt", true);
        Activity list = start(RecentPaymentListActivity.class, intent).get();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(RecentPaymentReceiptActivity.class.getName(), next.getComponent().getClassName());
        Activity receipt = start(RecentPaymentReceiptActivity.class, next).get();
        assertEquals("신용카드 승인", ((TextView) receipt.findViewById(R.id.title_tv)).getText().toString());
        assertEquals(View.GONE, receipt.findViewById(R.id.resend_btn).getVisibility());
        assertEquals(View.VISIBLE, receipt.findViewById(R.id.customer_receipt_hint_layout).getVisibility());

        storeReceipt(2, "u-c1", "00005678", "2024/01/02 10:00:00");
        list = start(RecentPaymentListActivity.class, request("2148612345", "S1", "u-c1")).get();
        assertFalse(list.isFinishing());
        RecyclerView rows = list.findViewById(R.id.receiptList);
        assertEquals(2, rows.getAdapter().getItemCount());
        View first = rows.getChildAt(0);
        float x = first.getLeft() + first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        next = shadowOf(list).getNextStartedActivity();
        assertNotNull("tapping a row opened nothing", next);
        assertEquals(2, next.getIntExtra("receipt_id", 0)); // newest first

        receipt = start(RecentPaymentReceiptActivity.class, next).get();
        receipt.findViewById(R.id.resend_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        assertTrue(receipt.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(receipt).getResultCode());
        assertEquals("00005678", lastAnswer().get("outApprovalNo"));
        assertEquals("u-c1", lastAnswer().get("uuid"));

        shadowOf(list).receiveResult(next, Activity.RESULT_OK, shadowOf(receipt).getResultIntent());
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent data = shadowOf(list).getResultIntent();
        assertEquals("0000", data.getStringExtra("outReplyCode"));
        assertEquals("00005678", data.getStringExtra("outApprovalNo"));
        assertEquals("u-c1", data.getStringExtra("uuid"));
    }

    /** Missing bizNo, or a bizNo/serialNo with no stored merchant: answered 9999 (RESULT_FIRST_USER). */
    @Test
    public void unknownMerchantIsAnswered9999() {
        String[][] cases = {{null, "S1"}, {"2148612345", "S9"}};
        for (String[] c : cases) {
            Activity list = start(RecentPaymentListActivity.class, request(c[0], c[1], "u-c2")).get();
            assertTrue(list.isFinishing());
            assertEquals(Activity.RESULT_FIRST_USER, shadowOf(list).getResultCode());
            assertEquals("9999", shadowOf(list).getResultIntent().getStringExtra("outReplyCode"));
            assertEquals("9999", lastAnswer().get("outReplyCode"));
        }
    }

    /** A card cancellation with a service fee shows the fee negative and counts it in the negative total. */
    @Test
    public void cardCancellationReceiptShowsTheServiceFeeNegativeAndInTheTotal() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Receipt receipt = new Receipt();
        receipt.setReceiptId(3);
        receipt.setTradeType("신용카드 취소");
        receipt.setCatId("1234567890");
        receipt.setCompanyNo(1);
        receipt.setBizNo("2148612345");
        receipt.setApprovalNo("00009999");
        receipt.setTranDateWithTime("2024/01/03 10:00:00");
        receipt.setSupplyAmount(10000);
        receipt.setTax(1000);
        receipt.setService(500);
        receipt.setCardKind("ISS/ACQ");
        receipt.setSignPath("");
        realm.copyToRealmOrUpdate(receipt);
        realm.commitTransaction();

        Intent open = new Intent(RuntimeEnvironment.getApplication(), RecentPaymentReceiptActivity.class);
        open.putExtra("receipt_id", 3);
        Activity screen = start(RecentPaymentReceiptActivity.class, open).get();
        assertEquals("-11,500 원", ((TextView) screen.findViewById(R.id.total_tv)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.service_fee_layout).getVisibility());
        assertEquals("-500 원", ((TextView) screen.findViewById(R.id.service_fee_tv)).getText().toString());
    }
}
