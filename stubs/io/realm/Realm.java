// Stand-in for Realm Java: in-memory store (io.realm.Realm). Realm's native library does not load on a desktop
// JVM; this keeps the rows in memory for the life of the process (see RealmStore), one store per
// configuration path. Instances are cached per thread and counted like Realm's: getDefaultInstance on a
// thread returns the open instance there, and close() releases one reference.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Map<RealmConfiguration, Realm>> OPEN_ON_THREAD =
            ThreadLocal.withInitial(HashMap::new);

    private final RealmConfiguration configuration;
    final RealmStore store;
    private int references;

    /**
     * Work run by executeTransaction inside one write transaction.
     */
    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.open(configuration);
    }

    /**
     * Must run once before any configuration is built. The first call also sets the default configuration.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        if (applicationContext == null) {
            Context app = context.getApplicationContext();
            applicationContext = app != null ? app : context;
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        Map<RealmConfiguration, Realm> open = OPEN_ON_THREAD.get();
        Realm realm = open.get(configuration);
        if (realm == null) {
            realm = new Realm(configuration);
            open.put(configuration, realm);
        }
        realm.references++;
        return realm;
    }

    private void checkOpen() {
        if (references <= 0) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    public void beginTransaction() {
        checkOpen();
        store.beginWrite();
    }

    public void commitTransaction() {
        checkOpen();
        store.commitWrite();
    }

    /**
     * Rolls back the transaction open on this thread.
     */
    public void cancelTransaction() {
        checkOpen();
        store.cancelWrite();
    }

    public boolean isInTransaction() {
        checkOpen();
        return store.isInWrite();
    }

    /**
     * Runs the work in a transaction of its own: committed when it returns, rolled back when it throws.
     */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (store.isInWrite()) {
                store.cancelWrite();
            }
            throw e;
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Stores a copy of the object and returns the managed copy; later changes to the argument are not
     * stored.
     */
    public <E extends RealmModel> E copyToRealm(E object) {
        checkOpen();
        return store.insertCopy(object);
    }

    /**
     * Like copyToRealm, but a stored object with the same primary key gets the argument's values.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkOpen();
        return store.insertOrUpdateCopy(object);
    }

    /**
     * Unmanaged copies of the rows, still readable after this instance closes.
     */
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> rows) {
        checkOpen();
        List<E> copies = new ArrayList<>();
        for (E row : rows) {
            copies.add(RealmStore.unmanagedCopy(row));
        }
        return copies;
    }

    public void insert(RealmModel object) {
        checkOpen();
        store.insertCopy(object);
    }

    /**
     * The schema version of the open store.
     */
    public long getVersion() {
        checkOpen();
        return store.getSchemaVersion();
    }

    public boolean isClosed() {
        return references <= 0;
    }

    public String getPath() {
        return configuration.getPath();
    }

    /**
     * Releases one reference; the last one closes the instance and rolls back a transaction left open.
     */
    @Override
    public void close() {
        checkOpen();
        references--;
        if (references == 0) {
            if (store.isInWrite()) {
                store.cancelWrite();
            }
            OPEN_ON_THREAD.get().remove(configuration, this);
        }
    }
}
