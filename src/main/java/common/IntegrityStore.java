package common;

import android.content.Context;

import app.receipt.Tag;

import io.realm.Realm;

/**
 * Keeps the history of reader integrity checks (one Tag a check) in the default Realm, where
 * IntegrityListActivity reads it.
 */
public final class IntegrityStore {
    private IntegrityStore() {
    }

    public static void save(Context context, Tag record) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            realm.copyToRealm(record);
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }
}
