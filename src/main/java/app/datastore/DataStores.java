/*
 * Builds the path datastore/<fileName> under the application's files directory; the Kotlin null
 * checks throw if either argument is null.
 */
package app.datastore;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import java.io.File;

public abstract class DataStores {
   public static final File getDataStoreFile(Context context, String fileName) {
      Intrinsics.checkNotNullParameter(context, "<this>");
      Intrinsics.checkNotNullParameter(fileName, "fileName");
      File filesDir = context.getApplicationContext().getFilesDir();
      return new File(filesDir, Intrinsics.stringPlus("datastore/", fileName));
   }
}
