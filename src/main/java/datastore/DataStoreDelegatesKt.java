/*
 * Builds a PreferenceDataStoreDelegate from a store name, an optional producer fetcher, a
 * migrations producer and a task scope, after checking the required arguments. A companion entry
 * point fills in defaults for the arguments a caller omits.
 */
package datastore;

import app.coroutines.Jobs;
import app.coroutines.TaskDispatchers;
import app.coroutines.TaskScope;
import app.coroutines.TaskScopes;
import app.flow.ProducerFetcher;
import app.function.Function1;
import app.property.PropertyDelegate;
import app.runtime.KotlinIntrinsics;

public abstract class DataStoreDelegatesKt {
    public static final PropertyDelegate preferencesDataStore(String name, ProducerFetcher producerFetcher, Function1 produceMigrations, TaskScope scope) {
        KotlinIntrinsics.checkNotNullParameter(name, "name");
        KotlinIntrinsics.checkNotNullParameter(produceMigrations, "produceMigrations");
        KotlinIntrinsics.checkNotNullParameter(scope, "scope");
        return new PreferenceDataStoreDelegate(name, producerFetcher, produceMigrations, scope);
    }

    /**
     * Bit 2 of i sets producerFetcher to null, bit 4 picks the empty migrations producer, and bit
     * 8 creates a scope on the background dispatcher with a new job. The name has no default, and
     * obj is ignored. A mask of 14 applies all three defaults.
     */
    public static PropertyDelegate preferencesDataStore$default(String str, ProducerFetcher producerFetcher, Function1 function1, TaskScope scope, int i, Object obj) {
        if ((i & 2) != 0) {
            producerFetcher = null;
        }
        if ((i & 4) != 0) {
            function1 = EmptyMigrationsProducer.INSTANCE;
        }
        if ((i & 8) != 0) {
            scope = TaskScopes.create(TaskDispatchers.background().plus(Jobs.newJob(null, 1, null)));
        }
        return preferencesDataStore(str, producerFetcher, function1, scope);
    }
}
