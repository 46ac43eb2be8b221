package com.dallario.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;
import app.receipt.Tag;
import io.realm.Realm;
import kr.co.welbenia.andagent.R;

/** Test data as signup leaves it (the user item 1 pointing at a company), and dialog reading. */
final class DallarioStore {
    static final int COMPANY_NO = 7;

    private DallarioStore() {
    }

    /** Empties the tables the screens read. */
    static Realm clear() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Receipt.class).findAll().deleteAllFromRealm();
        realm.where(Item.class).findAll().deleteAllFromRealm();
        realm.where(Company.class).findAll().deleteAllFromRealm();
        realm.where(Tag.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        return realm;
    }

    /** A registered store: no service charge, VAT included, no-signature payments allowed. */
    static Company seed() {
        Realm realm = clear();
        Company company = new Company();
        company.setCompanyNo(COMPANY_NO);
        company.setBizNo("1234567890");
        company.setCatId("1234567890");
        company.setBizName("테스트상점");
        company.setBizAddr("서울시 중구");
        company.setTelNo("0212345678");
        company.setChipName("홍길동");
        Item item = new Item();
        item.setSequenceNo(1);
        item.setQuantity(COMPANY_NO);
        realm.beginTransaction();
        realm.copyToRealm(company);
        realm.copyToRealm(item);
        realm.commitTransaction();
        return company;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the latest project dialog (layout "dialog", view "message"). */
    static String dialogMessage() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView message = shown.get(i).findViewById(R.id.message);
            if (message != null) {
                return message.getText().toString();
            }
        }
        return null;
    }

    /** Clicks the button of the latest project dialog that reads text (e.g. "확인"). */
    static void clickDialogButton(String text) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        Dialog dialog = shown.get(shown.size() - 1);
        for (int id : new int[]{R.id.registActionButton, R.id.cancelButton}) {
            TextView button = dialog.findViewById(id);
            if (button != null && button.getVisibility() == android.view.View.VISIBLE
                    && text.equals(button.getText().toString())) {
                button.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + text + " in dialog " + dialogMessage());
    }

    static Class<?> startedClass(Activity activity) {
        android.content.Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            return Class.forName(next.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
