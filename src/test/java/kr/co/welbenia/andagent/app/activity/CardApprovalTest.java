package kr.co.welbenia.andagent.app.activity;

import static kr.co.welbenia.andagent.app.activity.Screens.dialogButton;
import static kr.co.welbenia.andagent.app.activity.Screens.dialogText;
import static kr.co.welbenia.andagent.app.activity.Screens.idle;
import static kr.co.welbenia.andagent.app.activity.Screens.open;
import static kr.co.welbenia.andagent.app.activity.Screens.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import app.cardreader.PaymentHelper;
import app.receipt.Company;
import app.receipt.Receipt;
import app.util.AppIdProvider;
import io.realm.Realm;
import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.scr.util.Util;
import kr.co.welbenia.lib.WelbeniaSpec;

/** A card approval answered by the payment engine, then its receipt, its cancel and the day's sales. */
@RunWith(RobolectricTestRunner.class)
public class CardApprovalTest {

    /**
     * Robolectric's spinner calls the selection listener on every setSelection, which a device
     * does only when the selection changes; the installment listener sets its own position again.
     */
    @Before
    public void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void shadowSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static WelbeniaSpec answer(Context context, String tranCode) {
        WelbeniaSpec spec = new WelbeniaSpec(context);
        spec.inTranCode = tranCode;
        spec.inWCC = "I";
        spec.outReplyCode = "0000";
        spec.outReplyMsg1 = "";
        spec.outAuthNo = "33330001";
        spec.outAccepterName = "KB";
        spec.outIssuerName = "KB";
        spec.outCardNo = "12345678";
        spec.outJanAmt = "";
        spec.outMerchantRegNo = "";
        return spec;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A saved shop with no receipts yet and a connected Bluetooth reader. */
    private static void connectedShop() {
        Context app = RuntimeEnvironment.getApplication();
        Company company = new Company();
        company.setCompanyNo(1);
        company.setCatId("1234567890");
        company.setBizName("Cafe");
        company.setBizNo("1018100000");
        company.setChipName("Kim");
        company.setTelNo("0212345678");
        company.setBizAddr("Seoul");
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Receipt.class).findAll().deleteAllFromRealm();
        realm.copyToRealmOrUpdate(company);
        realm.commitTransaction();
        AppIdProvider.saveCompany(app, company);
        Util.setSharedData(app, "Device", "Connected", true);
        Util.setSharedData(app, "Reader", "ReaderConnectType", 1); // Bluetooth
    }

    @Test
    public void approvalStoresTheTotalThatReceiptCancelAndSalesRead() throws Exception {
        connectedShop();

        CreditPaymentActivity pay = open(CreditPaymentActivity.class, null);
        ((EditText) pay.findViewById(R.id.amount_editText)).setText("50000");
        ((Spinner) pay.findViewById(R.id.spinner)).setSelection(11); // 12개월, from 50,000 won without a signature
        idle();
        pay.findViewById(R.id.btnPayment).performClick();
        idle();
        PaymentHelper engine = (PaymentHelper) field(pay, "mreqPayment");
        ((PaymentHelper.PaymentCallback) field(engine, "listener")).onApprovalResult(answer(pay, "D1"));
        Intent toReceipt = shadowOf(pay).getNextStartedActivity();
        assertEquals(ReceiptActivity.class.getName(), target(toReceipt));

        ReceiptActivity receipt = open(ReceiptActivity.class, toReceipt);
        assertEquals("신용카드 승인", text(receipt, R.id.det_result));
        assertEquals("카드종류", text(receipt, R.id.det_type_type));
        assertEquals("50,000 원", text(receipt, R.id.det_totalamnt));
        receipt.findViewById(R.id.det_cancel_button).performClick();
        idle();
        dialogButton("확인").performClick();
        idle();
        PaymentHelper.PaymentData cancel = ((PaymentHelper) field(receipt, "paymentClient")).data;
        assertEquals("D2", cancel.tranCode);
        assertEquals("50000", cancel.amount);
        assertEquals("12", cancel.installment);
        // The cancel reaches the engine, but no reader answers here; its answer comes as it would.
        receipt.cancelCallback.onApprovalResult(answer(receipt, "D2"));

        StatisticActivity sales = open(StatisticActivity.class, new Intent().putExtra("period", "day"));
        assertEquals("1건", text(sales, R.id.card_approval_count));
        assertEquals("50,000원", text(sales, R.id.card_approval_amount));
        assertEquals("1건", text(sales, R.id.card_cancel_count));
        assertEquals("-50,000원", text(sales, R.id.card_cancel_amount));
    }

    @Test
    public void blankDirectInstallmentAsksForMonthsInsteadOfApproving() throws Exception {
        connectedShop();

        CreditPaymentActivity pay = open(CreditPaymentActivity.class, null);
        ((EditText) pay.findViewById(R.id.amount_editText)).setText("55000");
        ((Spinner) pay.findViewById(R.id.spinner)).setSelection(12); // 직접입력, month field left blank
        idle();
        pay.findViewById(R.id.btnPayment).performClick();
        idle();

        assertTrue(dialogText(), dialogText().contains("할부 개월수를 입력해주세요."));
        // The request was never filled in, so no approval went out.
        assertEquals("", ((PaymentHelper) field(pay, "mreqPayment")).data.amount);
    }
}
