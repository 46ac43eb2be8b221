/*
 * Sets up the process: onCreate resolves storage directories into static path fields and clears
 * CardReaderBase.active. It then initializes Realm with a version-3 default configuration that
 * upgrades older databases through migrateSchema. Last, it installs CrashHandler, which logs
 * uncaught exceptions and passes them to the handler that was there before. initPosSdk is a
 * separate static entry point that starts the POS SDK only on KIS terminals. The static paths are
 * valid only after onCreate has run.
 */
package kr.co.welbenia.andagent.app;

import app.cardreader.RealmDataFixer;
import app.card.session.CardReaderBase;
import app.pos.callback.ExtendedActionListener;
import app.util.AppLog;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.dralero.oversea.libpos.dev.pos.Pos;
import com.dralero.oversea.libpos.model.ActionResult;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;

public class KisAgentApplication extends Application {
    /**
     * Ends with a file separator; the three other paths are built by appending folder names to it.
     */
    public static String storagePath;
    public static String kisPath;
    public static String backupLogPath;
    public static String signPath;

    private Thread.UncaughtExceptionHandler defaultHandler;

    private String resolveStoragePath() {
        String path;
        // On API 29 and later, the app-specific Documents directory is used; on older versions,
        // the root of shared external storage is used. requireNonNull turns a null from
        // getExternalFilesDir, which happens when external storage is unavailable, into an
        // immediate exception.
        if (Build.VERSION.SDK_INT >= 29) {
            path = Objects.requireNonNull(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)).getAbsolutePath() + File.separator;
        } else {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
        }
        return path;
    }

    public static void initPosSdk(Context context) {
        // On any other terminal, nothing is started and no listener is registered.
        if (RealmDataFixer.isKisTerminal()) {
            Pos.get().l(
                            context,
                            new ExtendedActionListener() {

                                @Override
                                public void onFinished() {
                                    AppLog.d( "KisAgentApplication", "Dralero sdk onStart()");
                                }

                                @Override
                                public void onResult2(ActionResult result) {
                                    AppLog.d( "KisAgentApplication", "Dralero sdk onResult(): " + result.getResultCode());
                                }
                            });
        }
    }

    // Logs the crash, then hands it on to the previously installed handler.
    class CrashHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {

            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            // Converts the stack trace to CRLF line endings before it is logged.
            String stackTrace = stringWriter.toString().replace("\n", "\r\n");
            String text = "FATAL!!\r\n" + stackTrace;
            AppLog.d( this.getClass().getSimpleName(), text);
            // Flushes before handing over, because the previous handler may end the process and
            // lose buffered log lines.
            AppLog.flush();

            getDefaultHandler(KisAgentApplication.this).uncaughtException(thread, ex);
        }
    }

    /**
     * Static accessor through which CrashHandler reads the handler saved in onCreate.
     */
    static Thread.UncaughtExceptionHandler getDefaultHandler(KisAgentApplication application) {
        return application.defaultHandler;
    }

    // Upgrades the Realm schema one version step at a time.
    private static void migrateSchema(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        RealmObjectSchema receiptSchema = schema.get("Receipt");
        RealmObjectSchema companySchema = schema.get("Company");
        RealmObjectSchema integrityItem = schema.get("IntegrityItem");

        if (oldVersion == 0) {
            companySchema.addField("agencyCode", String.class);
            ++oldVersion;
        }

        if (oldVersion == 1) {
            companySchema.addField("agencyTelephoneNumber", String.class);
            // FieldAttribute.REQUIRED on these boxed types makes the new fields non-nullable.
            companySchema.addField("exempted_taxpayer", Integer.class, FieldAttribute.REQUIRED);
            companySchema.addField("tax_rate_percent", Integer.class, FieldAttribute.REQUIRED);
            companySchema.addField("tax_add_type", Integer.class, FieldAttribute.REQUIRED);
            integrityItem.addField("user_no", Integer.class, FieldAttribute.REQUIRED);
            receiptSchema.addField("totalAmount", Integer.class, FieldAttribute.REQUIRED);
            receiptSchema.addField("supplyAmount", Integer.class, FieldAttribute.REQUIRED);
            receiptSchema.addField("memo", String.class);
            receiptSchema.addField("customerUuid", String.class);
            receiptSchema.addField("cardAccepterName", String.class);
            receiptSchema.addField("cardAccepterCode", String.class);
            receiptSchema.addField("cardIssuerName", String.class);
            receiptSchema.addField("cardIssuerCode", String.class);
            receiptSchema.addField("cardMerchantRegNo", String.class);
            receiptSchema.addField("requestAmount", Integer.class, FieldAttribute.REQUIRED);
            receiptSchema.addField("paymentType", String.class);
            receiptSchema.addField("isOtherCancelable", Boolean.class, FieldAttribute.REQUIRED);
            receiptSchema.addField("isAppToApp", Boolean.class, FieldAttribute.REQUIRED);
            ++oldVersion;
        }

        // Last step: it does not raise oldVersion, since 3 is the configured schemaVersion.
        if (oldVersion == 2) {
            receiptSchema.addField("cupDeposit", Integer.class, FieldAttribute.REQUIRED);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        storagePath = resolveStoragePath();
        // Example: a storagePath of "/x/" gives a kisPath of "/x/KIS/" and a signPath of
        // "/x/KISAgent/sign/".
        kisPath = storagePath + "KIS" + File.separator;
        backupLogPath = storagePath + "KIS_BACKUP_LOG" + File.separator;
        signPath = storagePath + "KISAgent" + File.separator + "sign" + File.separator;
        // Reset on every process start, whatever value it held before.
        CardReaderBase.active = false;
        // Must run before the RealmConfiguration below is built or any Realm is opened.
        Realm.init(getApplicationContext());

        RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                .schemaVersion(3L)
                .allowWritesOnUiThread(true)
                .migration((realm, oldVersion, newVersion) -> migrateSchema(realm, oldVersion, newVersion))
                .build();

        Realm.setDefaultConfiguration(realmConfig);

        // Must be saved before the replacement below is installed, because CrashHandler forwards
        // every crash to this saved handler.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new KisAgentApplication.CrashHandler());
    }
}
