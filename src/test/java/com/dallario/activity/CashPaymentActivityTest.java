package com.dallario.activity;

import static com.dallario.activity.DallarioStore.dialogMessage;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.co.welbenia.andagent.R;

/** Cash receipt screen: amount checks before the request. */
@RunWith(RobolectricTestRunner.class)
public class CashPaymentActivityTest {

    @Test
    public void cashReceiptChecksItsAmountFields() {
        DallarioStore.seed();
        CashPaymentActivity screen = Robolectric.buildActivity(CashPaymentActivity.class).setup().get();
        TextView amount = screen.findViewById(R.id.edit_amount);
        TextView taxFree = screen.findViewById(R.id.edit_tax_free);
        View pay = screen.findViewById(R.id.button_pay);

        // No amount typed.
        pay.performClick();
        assertEquals("금액을 설정해주세요", dialogMessage());

        // A tax-free part larger than the amount is cut down to the amount as it is typed.
        amount.setText("1000");
        taxFree.setText("2000");
        assertEquals("1,000", taxFree.getText().toString());
        assertEquals("0", ((TextView) screen.findViewById(R.id.text_vat)).getText().toString());

        // VAT included: 11,000 holds 1,000 of VAT.
        taxFree.setText("0");
        amount.setText("11000");
        assertEquals("11,000", amount.getText().toString());
        assertEquals("1,000", ((TextView) screen.findViewById(R.id.text_vat)).getText().toString());
        assertEquals("11,000", ((TextView) screen.findViewById(R.id.text_total)).getText().toString());
    }
}
