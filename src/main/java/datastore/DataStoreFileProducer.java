/*
 * Supplies, on demand, the file that backs a delegate's store. It resolves that file from the held
 * context and the delegate's name through PreferencesFileKt, so the file always follows the name
 * of the delegate that created this producer.
 */
package datastore;

import app.function.Supplier;
import app.runtime.FunctionBase;
import app.runtime.KotlinIntrinsics;

import android.content.Context;

import java.io.File;

final class DataStoreFileProducer extends FunctionBase implements Supplier {
    final Context context;
    final PreferenceDataStoreDelegate delegate;

    DataStoreFileProducer(Context context, PreferenceDataStoreDelegate preferenceDataStoreDelegate) {
        super(0);
        this.context = context;
        this.delegate = preferenceDataStoreDelegate;
    }

    @Override
    public final File invoke() {
        Context applicationContext = this.context;
        KotlinIntrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        return PreferencesFileKt.preferencesFile(applicationContext, PreferenceDataStoreDelegate.getName(this.delegate));
    }
}
