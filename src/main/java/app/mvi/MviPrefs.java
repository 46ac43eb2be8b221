/*
 * Reads and writes single values in private SharedPreferences files. Each file is named by a fixed
 * prefix plus the caller's key, and pref names the entry inside it. Every write goes through an
 * editor and apply, which commits the change in memory at once and saves it to disk in the
 * background.
 */
package app.mvi;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class MviPrefs
{
    public static int readInt(Context context, String key, String pref) {
        SharedPreferences prefs = context.getSharedPreferences("KIS-ANDAGT_MVI_" + key, Context.MODE_PRIVATE);
        // Returns 0 when the entry has never been written.
        return prefs.getInt(pref, 0);
    }

    public static String readString(Context context, String key, String pref, String defval) {
        SharedPreferences prefs = context.getSharedPreferences("KIS-ANDAGT_MVI_" + key, Context.MODE_PRIVATE);
        // Returns defval when no string is stored under pref.
        return prefs.getString(pref, defval);
    }

    public static void writeBoolean(Context context, String key, String pref, boolean val) {
        SharedPreferences prefs = context.getSharedPreferences("KIS-ANDAGT_MVI_" + key, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean(pref, val);
        prefEditor.apply();
    }

    public static void writeInt(Context context, String key, String pref, int val) {
        SharedPreferences prefs = context.getSharedPreferences("KIS-ANDAGT_MVI_" + key, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt(pref, val);
        prefEditor.apply();
    }

    public static void writeString(Context context, String key, String pref, String val) {
        SharedPreferences prefs = context.getSharedPreferences("KIS-ANDAGT_MVI_" + key, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(pref, val);
        prefEditor.apply();
    }

    public static void clearPrefs(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("KIS-ANDAGT_MVI_" + key, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        // Removes every entry in the file for this key; other keys' files are untouched.
        prefEditor.clear();
        prefEditor.apply();
    }
}
