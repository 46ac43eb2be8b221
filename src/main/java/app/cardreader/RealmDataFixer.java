package app.cardreader;

import android.os.Build;

import app.payment.CompanyDbHelper;

import io.realm.Realm;

import java.util.Locale;

/**
 * Process-wide run modes of the agent (debug server, integrity test in progress), what kind of device
 * it runs on, and the repair of the stored user and company records.
 */
public final class RealmDataFixer {
    private static volatile boolean debugMode;
    private static volatile boolean testMode;

    private RealmDataFixer() {
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static void setTestMode(boolean test) {
        testMode = test;
    }

    /** True on the maker's own POS terminals, whose built-in reader is reached through the POS SDK. */
    public static boolean isKisTerminal() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toUpperCase(Locale.ROOT).contains("KIS");
    }

    /** True on an emulator, where no reader and no update server are reached. */
    public static boolean isSimulated() {
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator");
    }

    /** Keeps one user record and one record per company in the default Realm. */
    public static void normalizeRealmData() {
        Realm realm = Realm.getDefaultInstance();
        try {
            CompanyDbHelper.fixRealmData(realm);
        } finally {
            realm.close();
        }
    }
}
