package app.util;

import android.content.Context;

import app.cardreader.RealmDataFixer;
import app.payment.CompanyDbHelper;
import app.payment.CompanyInfo;
import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;
import io.realm.Realm;

/**
 * The stored user and the company (merchant) the agent currently works for, in the default Realm.
 * The user is the Item with sequence number 1; its quantity holds the company_no of the current
 * company. A company looked up by its terminal id is kis.app.CategoryQuery.findCategoryById.
 */
public final class AppIdProvider {
    private static final int USER_NO = 1;

    private AppIdProvider() {
    }

    /** Repairs the stored user and company records before they are read. */
    public static void init(Context context) {
        RealmDataFixer.normalizeRealmData();
    }

    /** The stored user, or null before the first registration. */
    public static Item getUserItem(Context context) {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(Item.class).equalTo("sequenceNo", USER_NO).findFirst();
    }

    /** The current company, or null when no user or no such company is stored. */
    public static Company getCompany(Context context) {
        Item user = getUserItem(context);
        if (user == null) {
            return null;
        }
        Realm realm = Realm.getDefaultInstance();
        return realm.where(Company.class).equalTo("company_no", user.getQuantity()).findFirst();
    }

    /**
     * Stores the company registered with these keys, or updates the stored one, from the merchant
     * details the VAN returned (see CompanyDbHelper.saveCompany).
     */
    public static Company createCompany(String bizNo, String downloadPw, String serialNum, CompanyInfo info) {
        return CompanyDbHelper.saveCompany(Realm.getDefaultInstance(), bizNo, downloadPw, serialNum, info);
    }

    /** Makes a stored company the current one; the user record is created when missing. */
    public static void saveCompany(Context context, Company company) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            Item user = realm.where(Item.class).equalTo("sequenceNo", USER_NO).findFirst();
            if (user == null) {
                user = new Item();
                user.setSequenceNo(USER_NO);
                user.setQuantity(company.getCompanyNo());
                realm.copyToRealmOrUpdate(user);
            } else {
                user.setQuantity(company.getCompanyNo());
            }
            realm.commitTransaction();
        } finally {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
    }

    /**
     * Stores a receipt and returns its id. A receipt without an id gets one above the highest
     * stored id (1 for the first).
     */
    public static int saveReceipt(Receipt receipt) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            if (receipt.getReceiptId() == 0) {
                Number max = realm.where(Receipt.class).max("receiptId");
                receipt.setReceiptId(max == null ? 1 : max.intValue() + 1);
            }
            realm.copyToRealmOrUpdate(receipt);
            realm.commitTransaction();
            return receipt.getReceiptId();
        } finally {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
    }
}
