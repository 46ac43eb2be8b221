package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;
import app.receipt.ReceiptText;

import com.dallario.activity.ReceiptActivity;

import io.realm.Realm;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.lib.CipherHelper;
import kr.co.welbenia.lib.CodecUtil;

/** Membership and point requests sent through the reader engine, and the receipts their results leave. */
@RunWith(RobolectricTestRunner.class)
public class PaymentHandlerTest {
    private static final String CAT_ID = "1234567890";

    /** The engine itself; keeps the result callback a request registers, to hand it the VAN's answer. */
    static class Engine extends CardReaderManager {
        ResultCallback callback;

        Engine(Context context) {
            super(context);
        }

        @Override
        public void setResultCallback(ResultCallback callback) {
            this.callback = callback;
            super.setResultCallback(callback);
        }
    }

    private Realm realm;
    private Activity activity;

    @Before
    public void setUp() {
        realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Company.class).findAll().deleteAllFromRealm();
        realm.where(Item.class).findAll().deleteAllFromRealm();
        realm.where(Receipt.class).findAll().deleteAllFromRealm();
        Company company = new Company();
        company.setCompanyNo(3);
        company.setCatId(CAT_ID);
        company.setBizNo("1018100000");
        company.setBizName("Cafe");
        company.setBizAddr("Seoul");
        company.setChipName("CHIP-A");
        company.setTelNo("02-123-4567");
        realm.copyToRealm(company);
        Item user = new Item();
        user.setSequenceNo(1);
        user.setQuantity(3);
        realm.copyToRealm(user);
        realm.commitTransaction();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void membershipRequestOfARegisteredTerminalFailsOnTheSpec() {
        // The terminal's POS ID as the VAN registration stores it (see VanClient.saveEncryptedPos).
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String posId = "P0001";
        CodecUtil.savePreference(activity, "pos_id" + CAT_ID.substring(0, 8), new String(Base64.encode(posId.getBytes(), 0)));
        CodecUtil.savePreference(activity, "encrypted_value" + CAT_ID.substring(0, 8),
                new String(new CipherHelper().encryptString("a1b2c3d4e5f60718" + posId)));
        Engine engine = new Engine(activity);
        CompanyInfo store = new CompanyInfo();
        store.setBizNo(CAT_ID);
        engine.setStore(store);

        PaymentHandler.requestPayment(realm, engine, activity, new Intent(), "SKT T멤버십", "1234567890123456", 5000, "K", false);

        // The spec's transaction codes are emptied literals: no code matches (-3), nothing is stored.
        assertEquals("[실패(-3)]\n지원되지 않는 거래구분", ShadowToast.getTextOfLatestToast());
        assertEquals(0, realm.where(Receipt.class).findAll().size());
    }

    @Test
    public void approvedPointAccrualIsStoredAndItsCancelFlagsIt() {
        realm.beginTransaction();
        Receipt earlier = new Receipt();
        earlier.setReceiptId(41);
        realm.copyToRealm(earlier);
        realm.commitTransaction();
        Engine engine = new Engine(activity); // no merchant set: the engine sends nothing itself

        PaymentHandler.requestPayment(realm, engine, activity, new Intent(), "OK캐쉬백 적립", "1234567890123456", 5000, "K", false);
        ReceiptText approved = new ReceiptText();
        approved.setShopName("0000");
        approved.setShopNo("87654321");
        approved.setTaxText("1500");
        approved.setTotalText("3000");
        approved.setApprovalDate("50");
        engine.callback.onResult(true, approved);

        Receipt stored = realm.where(Receipt.class).equalTo("receiptId", 42).findFirst();
        assertEquals("포인트 적립 승인", stored.getTradeType());
        assertEquals("OK캐쉬백 적립", stored.getCardKind());
        assertEquals("1234-56**-****-****", stored.getCardNo());
        assertEquals(CAT_ID, stored.getCatId());
        assertEquals("Cafe", stored.getBizName());
        assertEquals(3, stored.getCompanyNo());
        assertEquals("87654321", stored.getApprovalNo());
        assertEquals(5000, stored.getAmount());
        assertEquals(1500, stored.getUsablePoint());
        assertEquals(3000, stored.getTotalPoint());
        assertEquals(50, stored.getAddedPoint());
        assertFalse(stored.isCancelYn());

        // Confirming the notice opens the receipt screen on the stored receipt.
        ShadowDialog.getLatestDialog().findViewById(R.id.registActionButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReceiptActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(42, next.getIntExtra("receipt_id", -1));

        Intent cancel = new Intent().putExtra("receiptId", 42).putExtra("money", 5000)
                .putExtra("approvalNo", "87654321").putExtra("tranDate", stored.getTranDate());
        PaymentHandler.requestPayment(realm, engine, activity, cancel, "OK캐쉬백 적립 취소", "1234567890123456", 5000, "K", false);
        engine.callback.onResult(true, approved);

        Receipt cancelled = realm.where(Receipt.class).equalTo("receiptId", 43).findFirst();
        assertEquals("포인트 적립 취소", cancelled.getTradeType());
        assertEquals(5000, cancelled.getAmount());
        assertEquals("1234-56**-****-****", cancelled.getCardNo());
        assertTrue(realm.where(Receipt.class).equalTo("receiptId", 42).findFirst().isCancelYn());
    }

    @Test
    public void approvedAccrualWithAFiveCharacterBarcodeIsStored() {
        Engine engine = new Engine(activity);

        PaymentHandler.requestPayment(realm, engine, activity, new Intent(), "OK캐쉬백 적립", "12345", 5000, "K", false);
        ReceiptText approved = new ReceiptText();
        approved.setShopName("0000");
        approved.setShopNo("87654321");
        engine.callback.onResult(true, approved);

        Receipt stored = realm.where(Receipt.class).equalTo("receiptId", 1).findFirst();
        assertEquals("포인트 적립 승인", stored.getTradeType());
        assertEquals("1234-5**-****-****", stored.getCardNo());
        assertEquals("87654321", stored.getApprovalNo());
        assertEquals(5000, stored.getAmount());
    }
}
