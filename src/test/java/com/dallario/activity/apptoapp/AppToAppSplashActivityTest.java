package com.dallario.activity.apptoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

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
import app.receipt.Tag;
import io.realm.Realm;
import kr.co.welbenia.andagent.R;

/**
 * Entry A: another app starts AppToAppSplashActivity with its request as the extras; every answer
 * is a broadcast (action MAIN) whose "result" map carries the caller's uuid and outReplyCode.
 */
@RunWith(RobolectricTestRunner.class)
public class AppToAppSplashActivityTest {

    private static final String ACTION_RESULT = "android.intent.action.MAIN";

    @Before
    public void clearTables() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Receipt.class).findAll().deleteAllFromRealm();
        realm.where(Item.class).findAll().deleteAllFromRealm();
        realm.where(Company.class).findAll().deleteAllFromRealm();
        realm.where(Tag.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
    }

    /** A stored merchant with every field the splash needs to reuse it without a download. */
    private static void storeMerchant() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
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
    }

    private static Receipt storeReceipt(String tradeType, String uuid) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Receipt receipt = new Receipt();
        receipt.setReceiptId(1);
        receipt.setTradeType(tradeType);
        receipt.setReceiptType(1);
        receipt.setPaymentTypeText("CASH");
        receipt.setCatId("1234567890");
        receipt.setCompanyNo(1);
        receipt.setBizNo("2148612345");
        receipt.setBizName("테스트상점");
        receipt.setCustomerUuid(uuid);
        receipt.setApprovalNo("00001234");
        receipt.setTranDate("240101");
        receipt.setTranDateWithTime("2024/01/01 10:00:00");
        receipt.setTotalAmount(1100);
        receipt.setRequestAmount(1100);
        receipt.setAmount(1000);
        receipt.setTax(100);
        receipt.setCardNo("01012345678");
        receipt.setCardKind("현금 영수증");
        receipt.setInstallment("일시불");
        receipt.setSignPath("");
        realm.copyToRealmOrUpdate(receipt);
        realm.commitTransaction();
        return receipt;
    }

    private static Intent request(String uuid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppToAppSplashActivity.class);
        intent.putExtra("uuid", uuid);
        intent.putExtra("bizNo", "2148612345");
        intent.putExtra("serialNo", "S1");
        intent.putExtra("downPasswordNo", "pw");
        return intent;
    }

    private static ActivityController<AppToAppSplashActivity> start(Intent intent) {
        ActivityController<AppToAppSplashActivity> splash =
                Robolectric.buildActivity(AppToAppSplashActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    private static List<Intent> answers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    /** The "result" map of the last broadcast the caller got. */
    private static HashMap lastAnswer() {
        List<Intent> sent = answers();
        assertFalse("no answer broadcast", sent.isEmpty());
        Intent last = sent.get(sent.size() - 1);
        assertEquals(ACTION_RESULT, last.getAction());
        return (HashMap) last.getSerializableExtra("result");
    }

    /**
     * A complete cancel request for a stored receipt: the splash reuses the stored merchant, hands
     * the request to the cancel-receipt screen (and does not answer itself), the screen shows the
     * stored receipt, and leaving it with Back answers APP_FINISH (-9999) for the caller's uuid.
     */
    @Test
    public void cancelRequestReachesReceiptScreenAndBackAnswersAppFinish() {
        storeMerchant();
        storeReceipt("현금영수증 승인", "u-a1");
        Intent intent = request("u-a1");
        intent.putExtra("mode", "cancel");
        intent.putExtra("type", "cash");
        intent.putExtra("approvalNo", "00001234");
        intent.putExtra("approvalDate", "20240101");
        intent.putExtra("amount", 1100);

        ActivityController<AppToAppSplashActivity> splash = start(intent);

        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull("splash did not hand off", next);
        assertEquals(AppToAppCancelReceiptActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u-a1", next.getStringExtra("customerAppUUID"));
        assertTrue(next.getBooleanExtra("isAppToApp", false));
        Bundle payData = next.getBundleExtra("RECEIVE_PAYMENT_DATA");
        assertEquals("u-a1", payData.getString("uuid"));
        assertEquals("00001234", payData.getString("approvalNo"));
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        assertTrue("the splash answered although it handed off", answers().isEmpty());

        ActivityController<AppToAppCancelReceiptActivity> screen =
                Robolectric.buildActivity(AppToAppCancelReceiptActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = screen.get().findViewById(R.id.tv_title);
        assertEquals("현금(소비자) 승인", title.getText().toString());

        screen.get().onBackPressed();
        HashMap result = lastAnswer();
        assertEquals("u-a1", result.get("uuid"));
        assertEquals("-9999", result.get("outReplyCode"));
    }

    /**
     * The cancel screen as the splash starts it, for a card payment this app never stored, dated
     * yyyyMMdd: it regenerates the receipt under yyMMdd and shows it. Without the request it closes.
     */
    @Test
    public void cancelOfAnUnstoredCardPaymentShowsItsRegeneratedReceipt() {
        storeMerchant();
        Bundle payment = new Bundle();
        payment.putString("uuid", "u-a3");
        payment.putString("type", "card");
        payment.putString("approvalNo", "00005678");
        payment.putString("approvalDate", "20240101");
        payment.putInt("amount", 1100);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppToAppCancelReceiptActivity.class)
                .putExtra("isAppToApp", true).putExtra("RECEIVE_PAYMENT_DATA", payment);

        AppToAppCancelReceiptActivity screen = Robolectric.buildActivity(AppToAppCancelReceiptActivity.class, intent).setup().get();
        assertEquals("신용카드 승인", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("240101", Realm.getDefaultInstance().where(Receipt.class).findFirst().getTranDate());

        intent.removeExtra("RECEIVE_PAYMENT_DATA");
        assertTrue(Robolectric.buildActivity(AppToAppCancelReceiptActivity.class, intent).setup().get().isFinishing());
    }

    /**
     * A complete card request paid by barcode (no reader to connect) reaches the card screen with
     * the caller's amounts locked; leaving the screen with Home answers CANCEL_PAY_APP_FINISH_USER_LEAVE
     * (-9998) for the caller's uuid. Robolectric's spinner shadow re-fires onItemSelected on every
     * setSelection, which the screen's listener (setSelection on itself) turns into endless
     * recursion; Robolectric's own switch robolectric.useRealSpinnerSelection gives the platform's
     * behaviour (no re-fire for an unchanged selection) instead.
     */
    @Test
    public void cardRequestReachesCardScreenAndLeavingAnswersUserLeave() {
        storeMerchant();
        Intent intent = request("u-a2");
        intent.putExtra("mode", "pay");
        intent.putExtra("type", "card");
        intent.putExtra("usePaymentBarcode", true);
        intent.putExtra("amount", 1100);
        intent.putExtra("installment", 3);

        ActivityController<AppToAppSplashActivity> splash = start(intent);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull("splash did not hand off", next);
        assertEquals(AppToAppCardPaymentActivity.class.getName(), next.getComponent().getClassName());
        splash.pause().stop().destroy();

        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            ActivityController<AppToAppCardPaymentActivity> screen =
                    Robolectric.buildActivity(AppToAppCardPaymentActivity.class, next).setup();
            shadowOf(Looper.getMainLooper()).idle();
            AppToAppCardPaymentActivity card = screen.get();
            TextView amount = card.findViewById(R.id.et_amount);
            assertEquals("1,100", amount.getText().toString());
            assertFalse(amount.isEnabled());
            assertEquals(2, ((Spinner) card.findViewById(R.id.installment_spinner)).getSelectedItemPosition());
            assertEquals(View.VISIBLE, card.findViewById(R.id.barcode_pay_button).getVisibility());
            assertTrue("the card screen answered before the user acted", answers().isEmpty());

            screen.userLeaving();
            assertTrue(card.isFinishing());
            screen.pause().stop().destroy();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        HashMap result = lastAnswer();
        assertEquals("u-a2", result.get("uuid"));
        assertEquals("-9998", result.get("outReplyCode"));
    }

    /** bizNo, serialNo and downPasswordNo are checked in that order; the first one missing decides the code. */
    @Test
    public void missingRequiredKeysAreAnsweredWithTheirCodes() {
        String[][] cases = {{"bizNo", "A101"}, {"serialNo", "A104"}, {"downPasswordNo", "A105"}};
        for (String[] c : cases) {
            Intent intent = request("u-" + c[0]);
            intent.putExtra("mode", "pay");
            intent.putExtra("type", "cash");
            intent.removeExtra(c[0]);
            ActivityController<AppToAppSplashActivity> splash = start(intent);
            assertTrue(splash.get().isFinishing());
            assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
            splash.pause().stop().destroy();

            HashMap result = lastAnswer();
            assertEquals(c[0], "u-" + c[0], result.get("uuid"));
            assertEquals(c[0], c[1], result.get("outReplyCode"));
        }
    }

    /**
     * mode=pay with duplicateTrans: a stored receipt of the same merchant, amount, uuid and date
     * stops the call; confirming the dialog answers DUPLICATION_TRANSACTIONS (T001).
     */
    @Test
    public void repeatedPaymentIsAnsweredAsDuplicate() {
        storeMerchant();
        storeReceipt("현금영수증 승인", "u-dup");
        Intent intent = request("u-dup");
        intent.putExtra("mode", "pay");
        intent.putExtra("type", "cash");
        intent.putExtra("duplicateTrans", true);
        intent.putExtra("amount", 1100);
        intent.putExtra("tranDate", "240101");

        ActivityController<AppToAppSplashActivity> splash = start(intent);
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.registActionButton).performClick();
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();

        HashMap result = lastAnswer();
        assertEquals("u-dup", result.get("uuid"));
        assertEquals("T001", result.get("outReplyCode"));
    }
}
