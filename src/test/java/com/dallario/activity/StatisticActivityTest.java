package com.dallario.activity;

import static com.dallario.activity.DallarioStore.clickDialogButton;
import static com.dallario.activity.DallarioStore.dialogMessage;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.receipt.Receipt;
import io.realm.Realm;
import kr.co.welbenia.andagent.R;

/** Sales figures over the stored receipts of one day, as the period menu opens them. */
@RunWith(RobolectricTestRunner.class)
public class StatisticActivityTest {
    private int nextId = 1;

    private void store(Realm realm, String day, int companyNo, String type, int amount, int tax, int service) {
        Receipt receipt = new Receipt();
        receipt.setReceiptId(nextId++);
        receipt.setTranDate(day);
        receipt.setCompanyNo(companyNo);
        receipt.setTradeType(type);
        receipt.setAmount(amount);
        receipt.setTax(tax);
        receipt.setService(service);
        realm.copyToRealm(receipt);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void dailySalesSumStoredReceiptsOfTheStoreAndDay() {
        DallarioStore.seed();
        SimpleDateFormat yyMMdd = new SimpleDateFormat("yyMMdd", Locale.KOREA);
        String today = yyMMdd.format(new Date());
        String yesterday = yyMMdd.format(new Date(System.currentTimeMillis() - 86400000L));
        int store = DallarioStore.COMPANY_NO;
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        store(realm, today, store, "신용카드 승인", 10000, 1000, 0);
        store(realm, today, store, "신용카드 승인", 20000, 2000, 500);
        store(realm, today, store, "현금영수증 승인", 5000, 500, 0);
        store(realm, today, store, "신용카드 취소", 3000, 300, 0);
        store(realm, today, store, "포인트 사용 승인", 700, 70, 0); // points count the amount only
        store(realm, today, store + 1, "신용카드 승인", 99000, 0, 0); // another store
        store(realm, today, 0, "신용카드 승인", 88000, 0, 0); // no store
        store(realm, yesterday, store, "현금영수증 승인", 1000, 100, 0);
        realm.commitTransaction();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatisticActivity.class);
        intent.putExtra("period", "day");
        intent.putExtra("company_no", store);
        StatisticActivity screen = Robolectric.buildActivity(StatisticActivity.class, intent).setup().get();

        assertEquals("2건", text(screen, R.id.card_count));
        assertEquals("33,500원", text(screen, R.id.card_amount));
        assertEquals("1건", text(screen, R.id.cash_count));
        assertEquals("5,500원", text(screen, R.id.cash_amount));
        assertEquals("1건", text(screen, R.id.point_count));
        assertEquals("700원", text(screen, R.id.point_amount));
        assertEquals("1건", text(screen, R.id.card_refund_count));
        assertEquals("-3,300원", text(screen, R.id.card_refund_amount));
        assertEquals("0원", text(screen, R.id.cash_refund_amount));
        // Cancellations count in the total and take their amount off.
        assertEquals("5건", text(screen, R.id.total_count));
        assertEquals("36,400원", text(screen, R.id.total_amount));

        screen.findViewById(R.id.previous_button).performClick();
        assertEquals("1건", text(screen, R.id.cash_count));
        assertEquals("1,100원", text(screen, R.id.cash_amount));
        assertEquals("0건", text(screen, R.id.card_count));
        assertEquals("1,100원", text(screen, R.id.total_amount));

        // Printing without a printer set up points to the settings.
        screen.findViewById(R.id.print_layout).performClick();
        assertEquals("매출현황을 출력하시겠습니까?", dialogMessage());
        clickDialogButton("확인");
        assertEquals("설정에서 프린터를 연결해주세요. (연결 위치: 설정>단말기 정보>프린터)", dialogMessage());
    }
}
