/*
 * Single shared function that maps a Context to an empty migration list; the defaults entry point
 * uses it when no migrations producer is given. apply casts its argument to Context, so any other
 * type fails with ClassCastException.
 */
package datastore;

import app.collections.Lists;
import app.function.Function1;
import app.runtime.FunctionBase;
import app.runtime.KotlinIntrinsics;

import android.content.Context;

import java.util.List;

final class EmptyMigrationsProducer extends FunctionBase implements Function1 {
    public static final EmptyMigrationsProducer INSTANCE = new EmptyMigrationsProducer();

    EmptyMigrationsProducer() {
        super(1);
    }

    public final List createMigrations(Context context) {
        KotlinIntrinsics.checkNotNullParameter(context, "");
        return Lists.emptyList();
    }

    @Override
    public Object apply(Object o) {
        return createMigrations((Context) o);
    }
}
