package setup;

import android.text.TextUtils;

import app.payment.CardReaderManager;
import app.receipt.Company;
import app.receipt.Item;
import io.realm.Realm;

/**
 * Start-up settings that live in the database rather than in the preferences. The reader's cat id
 * is kept only in memory by CardReaderManager, so after a restart it is loaded again from the
 * representative merchant: the company whose number the user row (user_no 1) holds, as the
 * signup, main and company-list screens store it.
 */
public final class SettingsHelper {

    private SettingsHelper() {
    }

    public static void load(Realm realm) {
        Item user = realm.where(Item.class).equalTo("sequenceNo", 1).findFirst();
        if (user == null) {
            return;
        }
        Company company = realm.where(Company.class).equalTo("company_no", user.getQuantity()).findFirst();
        if (company != null && !TextUtils.isEmpty(company.getCatId())) {
            CardReaderManager.setCatId(company.getCatId());
        }
    }
}
