/*
 * Lazily creates one Store per delegate and returns that same instance on every later read. The
 * first read builds the store through StoreFactory from the fetcher, the migrations produced for
 * the application context, the scope, and a file producer tied to this delegate's name. Later
 * reads return the cached store, whatever context they pass.
 */
package datastore;

import app.coroutines.TaskScope;
import app.factory.StoreFactory;
import app.flow.ProducerFetcher;
import app.function.Function1;
import app.property.PropertyDelegate;
import app.reflect.PropertyRef;
import app.runtime.KotlinIntrinsics;
import app.store.Store;

import android.content.Context;

import java.util.List;

public final class PreferenceDataStoreDelegate implements PropertyDelegate {
    /**
     * Volatile, so the unlocked fast-path read in getValue sees a store that was published inside
     * the lock.
     */
    private volatile Store cachedStore;
    private final String name;
    private final ProducerFetcher producerFetcher;
    private final Function1 produceMigrations;
    private final TaskScope scope;
    private final Object lock;

    public PreferenceDataStoreDelegate(String str, ProducerFetcher producerFetcher, Function1 produceMigrations, TaskScope scope) {
        KotlinIntrinsics.checkNotNullParameter(str, "name");
        KotlinIntrinsics.checkNotNullParameter(produceMigrations, "produceMigrations");
        KotlinIntrinsics.checkNotNullParameter(scope, "scope");
        this.name = str;
        this.producerFetcher = producerFetcher;
        this.produceMigrations = produceMigrations;
        this.scope = scope;
        this.lock = new Object();
    }

    public static final String getName(PreferenceDataStoreDelegate delegate) {
        return delegate.name;
    }

    /**
     * thisRef must be a Context; the cast fails otherwise.
     */
    @Override
    public Object readValue(Object thisRef, PropertyRef property) {
        return getValue((Context) thisRef, property);
    }

    public Store getValue(Context context, PropertyRef property) {
        Store store;
        Store result;
        KotlinIntrinsics.checkNotNullParameter(context, "thisRef");
        KotlinIntrinsics.checkNotNullParameter(property, "property");
        Store current = this.cachedStore;
        if (current != null) {
            return current;
        }
        // Checking again under the lock keeps two racing first reads from building two stores. The
        // store and its file producer hold the application context rather than the caller's
        // context.
        synchronized (this.lock) {
            if (this.cachedStore == null) {
                Context applicationContext = context.getApplicationContext();
                StoreFactory factory = StoreFactory.INSTANCE;
                ProducerFetcher fetcher = this.producerFetcher;
                Function1 migrations = this.produceMigrations;
                KotlinIntrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
                this.cachedStore = factory.create(fetcher, (List) migrations.apply(applicationContext), this.scope,
                        new DataStoreFileProducer(applicationContext, this));
            }
            store = this.cachedStore;
            KotlinIntrinsics.checkNotNull(store);
            result = store;
        }
        return result;
    }
}
