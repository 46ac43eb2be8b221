/*
 * Runs once per process before any activity. It initialises Realm, makes a configuration at schema
 * version 3 the default, and installs a crash handler outside debug mode. The migration upgrades
 * an older file step by step: each block bumps oldVersion, so the next block also runs, and a
 * version-0 file receives all three sets of fields. The crash handler writes the stack trace to
 * FileLogger and then hands the crash to the handler that was installed before it.
 */
package kr.co.welbenia.andagent.app;

import android.app.Application;

import app.cardreader.RealmDataFixer;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.io.PrintWriter;
import java.io.StringWriter;

import kis.app.FileLogger;

public class KisAndroidAgentApplication extends Application {
    /**
     * The previous process-wide handler, captured before CrashHandler replaces it so that crashes
     * still reach it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);

        // Realm files stored at a lower schema version go through migrate before they can be
        // opened with this default configuration.
        RealmConfiguration configuration = new RealmConfiguration.Builder()
                .schemaVersion(3)
                .migration(new RealmMigration() {
                    @Override
                    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
                        RealmSchema schema = realm.getSchema();

                        RealmObjectSchema receiptSchema = schema.get("Receipt");
                        RealmObjectSchema companySchema = schema.get("Company");
                        RealmObjectSchema integrityItemSchema = schema.get("IntegrityItem");

                        // The steps are cumulative: for example oldVersion 1 skips this block,
                        // runs the version-1 block, which raises it to 2, and then runs the
                        // version-2 block.
                        if (oldVersion == 0) {
                            companySchema.addField("agencyCode", String.class);
                            oldVersion++;
                        }

                        if (oldVersion == 1) {
                            // 과세사업자 여부, 원천세율, 과세사업자 세율 추가.
                            companySchema.addField("agencyTelephoneNumber", String.class);
                            // REQUIRED makes these boxed Integer and Boolean fields non-nullable
                            // columns.
                            companySchema.addField("exempted_taxpayer", Integer.class, FieldAttribute.REQUIRED);
                            companySchema.addField("tax_rate_percent", Integer.class, FieldAttribute.REQUIRED);
                            companySchema.addField("tax_add_type", Integer.class, FieldAttribute.REQUIRED);

                            // 무결성Item 사용자 번호.
                            integrityItemSchema.addField("user_no", Integer.class, FieldAttribute.REQUIRED);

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

                            oldVersion++;
                        }

                        // This is the last step toward schema version 3 and adds the only field
                        // introduced at that version.
                        if (oldVersion == 2){
                            receiptSchema.addField("cupDeposit", Integer.class, FieldAttribute.REQUIRED);
                        }
                    }
                })
                .build();

        Realm.setDefaultConfiguration(configuration);

        if (!RealmDataFixer.isDebugMode()) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        }
    }

    class CrashHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            StringWriter errors = new StringWriter();
            // Renders the full stack trace, causes included, into a string.
            e.printStackTrace(new PrintWriter(errors));
            String errorStackTrace = errors.toString();

            // Line breaks are converted to CRLF before logging.
            FileLogger.log("", "FATAL!!\r\n" + errorStackTrace.replace("\n", "\r\n"));

            // Passing the crash on keeps the platform's normal crash handling after the log is
            // written.
            defaultHandler.uncaughtException(t, e);
        }
    }
}
