package kr.co.welbenia.andagent.app.activity;

import static kr.co.welbenia.andagent.app.activity.Screens.dialogButton;
import static kr.co.welbenia.andagent.app.activity.Screens.idle;
import static kr.co.welbenia.andagent.app.activity.Screens.open;
import static kr.co.welbenia.andagent.app.activity.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.receipt.Company;
import io.realm.Realm;
import kis.app.PrefsUtils;
import kr.co.welbenia.andagent.R;

/** Settings chosen on the app-feature and payment-option screens are stored and read back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void appConfigChoicesAreStoredAndShownAgain() {
        Context ctx = RuntimeEnvironment.getApplication();
        SettingAppConfigActivity config = open(SettingAppConfigActivity.class, null);
        assertEquals("사용", text(config, R.id.tv_fallback_status));

        // Fallback off: the flag the card readers read, and the row, say so.
        tap(config, R.id.button_fallback);
        dialogButton("미사용").performClick();
        idle();
        assertFalse(PrefsUtils.getBoolean2(ctx, "use_fallback", true));
        assertEquals("미사용", text(config, R.id.tv_fallback_status));

        // Custom sign pad text on: its inputs show, and what is typed is stored for the sign pad.
        tap(config, R.id.button_signpad_msg);
        dialogButton("사용").performClick();
        idle();
        assertEquals(View.VISIBLE, config.findViewById(R.id.layout_signpad_msg).getVisibility());
        ((EditText) config.findViewById(R.id.et_signpad_msg1)).setText("THANK YOU");
        assertEquals("THANK YOU", PrefsUtils.getString2(ctx, "signpad_msg1", ""));

        // The alarm delay picked stays stored and shown when the screen opens again.
        ((Spinner) config.findViewById(R.id.spinAlarm)).setSelection(4);
        idle();
        assertEquals(3f, PrefsUtils.getFloat2(ctx, "use_pay_complete_alarm_second"), 0f);

        SettingAppConfigActivity again = open(SettingAppConfigActivity.class, null);
        assertEquals("미사용", text(again, R.id.tv_fallback_status));
        assertEquals("사용", text(again, R.id.tv_signpad_msg_status));
        assertEquals("THANK YOU", text(again, R.id.et_signpad_msg1));
        assertEquals(4, ((Spinner) again.findViewById(R.id.spinAlarm)).getSelectedItemPosition());
        assertEquals(3f, PrefsUtils.getFloat2(ctx, "use_pay_complete_alarm_second"), 0f);
    }

    @Test
    public void paymentOptionsAreStoredOnTheCompany() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Company.class).findAll().deleteAllFromRealm();
        Company stored = new Company();
        stored.setCompanyNo(7);
        stored.setBizNo("1234567890");
        realm.copyToRealm(stored);
        realm.commitTransaction();

        OptionSettingActivity options = open(OptionSettingActivity.class, new Intent().putExtra("company_no", 7));
        assertEquals("사용", text(options, R.id.usageStatusText));
        assertEquals("50,000 원", text(options, R.id.usageAmountText));

        tap(options, R.id.noSignUsageRow);
        dialogButton("미사용").performClick();
        tap(options, R.id.cardFeeFillterRow);
        dialogButton("포함").performClick();
        tap(options, R.id.cardFeeRow);
        dialogButton("고정금액").performClick();
        tap(options, R.id.fixedAmountRow);
        EditText amount = dialogEditText();
        amount.setText("1234");
        assertEquals("1,234", amount.getText().toString());
        dialogButton("확인").performClick();
        idle();

        Company company = Realm.getDefaultInstance().where(Company.class).equalTo("companyNo", 7).findFirst();
        assertFalse(company.isNosignUse());
        assertTrue(company.isServiceTrue());
        assertEquals(1, company.getServiceType());
        assertEquals(1234, company.getServiceAmount());

        OptionSettingActivity again = open(OptionSettingActivity.class, new Intent().putExtra("company_no", 7));
        assertEquals("미사용", text(again, R.id.usageStatusText));
        assertEquals("포함", text(again, R.id.cardFeeText));
        assertEquals("고정금액", text(again, R.id.payMethodText));
        assertEquals("1,234 원", text(again, R.id.fixedAmountText));
    }

    /** The amount field of the dialog shown last. */
    private static EditText dialogEditText() {
        View root = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        return find(root);
    }

    private static EditText find(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
