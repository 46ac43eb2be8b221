/*
 * Resolves a store's file by appending .preferences_pb to its name through StoreFiles.resolve, so
 * settings becomes settings.preferences_pb.
 */
package datastore;

import app.files.StoreFiles;
import app.runtime.KotlinIntrinsics;

import android.content.Context;

import java.io.File;

public abstract class PreferencesFileKt {
    public static final File preferencesFile(Context context, String name) {
        KotlinIntrinsics.checkNotNullParameter(context, "<this>");
        KotlinIntrinsics.checkNotNullParameter(name, "name");
        return StoreFiles.resolve(context, KotlinIntrinsics.stringPlus(name, ".preferences_pb"));
    }
}
