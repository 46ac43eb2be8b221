package kr.co.welbenia.andagent.app.activity;

import static kr.co.welbenia.andagent.app.activity.Screens.idle;
import static kr.co.welbenia.andagent.app.activity.Screens.open;
import static kr.co.welbenia.andagent.app.activity.Screens.tap;
import static kr.co.welbenia.andagent.app.activity.Screens.target;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.receipt.Receipt;
import io.realm.Realm;
import kr.co.welbenia.andagent.R;

/** Sales figures and receipts of stored transactions. */
@RunWith(RobolectricTestRunner.class)
public class SalesTest {

    private static final String TODAY = new SimpleDateFormat("yyMMdd", Locale.KOREA).format(new Date());

    @Before
    public void storeReceipts() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Receipt.class).findAll().deleteAllFromRealm();
        realm.copyToRealm(receipt(1, 1, TODAY, "10:00:00", "신용카드 승인", 9091, 909, "11110001"));
        realm.copyToRealm(receipt(2, 1, TODAY, "11:00:00", "신용카드 승인", 4546, 454, "11110002"));
        realm.copyToRealm(receipt(3, 2, TODAY, "12:00:00", "현금영수증 승인", 2728, 272, "11110003"));
        realm.copyToRealm(receipt(4, 1, TODAY, "13:00:00", "신용카드 취소", 4546, 454, "11110002"));
        // Not counted today: another day, and a receipt of no company.
        realm.copyToRealm(receipt(5, 1, "000101", "09:00:00", "신용카드 승인", 90909, 9091, "11110005"));
        realm.copyToRealm(receipt(6, 0, TODAY, "14:00:00", "신용카드 승인", 90909, 9091, "11110006"));
        realm.commitTransaction();
    }

    private static Receipt receipt(int id, int companyNo, String date, String time, String type, int supply, int tax,
                                   String approvalNo) {
        Receipt r = new Receipt();
        r.setReceiptId(id);
        r.setCompanyNo(companyNo);
        r.setTranDate(date);
        r.setTranDateWithTime(date + " " + time);
        r.setTradeType(type);
        r.setSupplyAmount(supply);
        r.setTax(tax);
        r.setAmount(supply + tax);
        r.setTotalAmount(supply + tax);
        r.setApprovalNo(approvalNo);
        r.setCardNo("1234-56**-****-7890");
        return r;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void dailyStatisticTotalsTodaysReceipts() {
        SalesActivity sales = open(SalesActivity.class, null);
        Intent toPeriod = tap(sales, R.id.button_payment_all);
        assertEquals(PeriodActivity.class.getName(), target(toPeriod));
        PeriodActivity period = open(PeriodActivity.class, toPeriod);
        Intent toStatistic = tap(period, R.id.btn_day);
        assertEquals("day", toStatistic.getStringExtra("period"));
        StatisticActivity statistic = open(StatisticActivity.class, toStatistic);

        assertEquals("2건", text(statistic, R.id.card_approval_count));
        assertEquals("15,000원", text(statistic, R.id.card_approval_amount));
        assertEquals("1건", text(statistic, R.id.cash_approval_count));
        assertEquals("3,000원", text(statistic, R.id.cash_approval_amount));
        assertEquals("1건", text(statistic, R.id.card_cancel_count));
        assertEquals("-5,000원", text(statistic, R.id.card_cancel_amount));
        assertEquals("4건", text(statistic, R.id.total_count));
        assertEquals("13,000원", text(statistic, R.id.total_amount));

        // The day before has nothing stored.
        statistic.findViewById(R.id.prev_btn).performClick();
        assertEquals("0건", text(statistic, R.id.total_count));
        assertEquals("0원", text(statistic, R.id.total_amount));
    }

    @Test
    public void todaysReceiptsAreListedAndOneOpens() {
        SalesActivity sales = open(SalesActivity.class, new Intent().putExtra("today", true));
        Intent toSearch = tap(sales, R.id.button_payment_all);
        assertEquals(ReceiptSearchActivity.class.getName(), target(toSearch));
        ReceiptSearchActivity search = open(ReceiptSearchActivity.class, toSearch);

        RecyclerView list = search.findViewById(R.id.paymentRecycler);
        assertEquals(4, list.getAdapter().getItemCount());

        // Newest first: the 13:00 cancel heads the list.
        tapRow(list, 0);
        Intent toReceipt = shadowOf(search).getNextStartedActivity();
        assertEquals(ReceiptActivity.class.getName(), target(toReceipt));
        assertEquals(4, toReceipt.getIntExtra("receipt_id", 0));
        ReceiptActivity receipt = open(ReceiptActivity.class, toReceipt);
        assertEquals("11110002", text(receipt, R.id.det_appno));
    }

    private static void tapRow(RecyclerView list, int position) {
        idle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
