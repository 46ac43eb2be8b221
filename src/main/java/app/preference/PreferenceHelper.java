package app.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's own settings store (login state "initial"/"user_no"/"auto_login", DEFAULT_COMPANY_NO and
 * the other screen settings): the package's default shared preferences, the same for every caller.
 */
public class PreferenceHelper {

    private PreferenceHelper() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }
}
