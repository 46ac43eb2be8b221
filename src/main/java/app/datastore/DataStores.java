package app.datastore;

import Q5.l_2;

import android.content.Context;

import java.io.File;

public abstract class DataStores {
   /**
    * Resolved against the application context's files directory, so any Context gives the same
    * location.
    */
   public static final File getDataStoreFile(Context context, String fileName) {
      l_2.f(context, "<this>");
      l_2.f(fileName, "fileName");
      File filesDir = context.getApplicationContext().getFilesDir();
      return new File(filesDir, l_2.m("datastore/", fileName));
   }
}
