package kr.co.welbenia.andagent.app;

import android.app.Application;

import debug.DebugUtil;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.io.PrintWriter;
import java.io.StringWriter;

import util.LogWriter;

public class KisAndroidAgentApplication extends Application {
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Realm has to be initialised before the configuration below is built.
        Realm.init(this);

        RealmConfiguration configuration = new RealmConfiguration.Builder()
                .d(3)
                .migration(new RealmMigration() {
                    @Override
                    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
                        RealmSchema schema = realm.v0();

                        RealmObjectSchema receiptSchema = schema.d("Receipt");
                        RealmObjectSchema companySchema = schema.d("Company");
                        RealmObjectSchema integrityItemSchema = schema.d("IntegrityItem");

                        // Each step upgrades by one version and increments oldVersion, so a
                        // database at version 0 runs every step in order within one call.
                        if (oldVersion == 0) {
                            companySchema.a("agencyCode", String.class);
                            oldVersion++;
                        }

                        if (oldVersion == 1) {
                            // 과세사업자 여부, 원천세율, 과세사업자 세율 추가.
                            companySchema.a("agencyTelephoneNumber", String.class);
                            // REQUIRED makes these fields non-nullable, so existing rows get the
                            // type's default value.
                            companySchema.a("exempted_taxpayer", Integer.class, FieldAttribute.REQUIRED);
                            companySchema.a("tax_rate_percent", Integer.class, FieldAttribute.REQUIRED);
                            companySchema.a("tax_add_type", Integer.class, FieldAttribute.REQUIRED);

                            // 무결성Item 사용자 번호.
                            integrityItemSchema.a("user_no", Integer.class, FieldAttribute.REQUIRED);

                            receiptSchema.a("totalAmount", Integer.class, FieldAttribute.REQUIRED);
                            receiptSchema.a("supplyAmount", Integer.class, FieldAttribute.REQUIRED);
                            receiptSchema.a("memo", String.class);
                            receiptSchema.a("customerUuid", String.class);

                            receiptSchema.a("cardAccepterName", String.class);
                            receiptSchema.a("cardAccepterCode", String.class);
                            receiptSchema.a("cardIssuerName", String.class);
                            receiptSchema.a("cardIssuerCode", String.class);
                            receiptSchema.a("cardMerchantRegNo", String.class);
                            receiptSchema.a("requestAmount", Integer.class, FieldAttribute.REQUIRED);
                            receiptSchema.a("paymentType", String.class);
                            receiptSchema.a("isOtherCancelable", Boolean.class, FieldAttribute.REQUIRED);
                            receiptSchema.a("isAppToApp", Boolean.class, FieldAttribute.REQUIRED);

                            oldVersion++;
                        }

                        // This is the last step and does not increment oldVersion. A step added
                        // after it needs this step to increment first.
                        if (oldVersion == 2){
                            receiptSchema.a("cupDeposit", Integer.class, FieldAttribute.REQUIRED);
                        }
                    }
                })
                .a();

        Realm.S0(configuration);

        // Debug builds keep the platform's crash handler untouched; other builds log the crash
        // first.
        if (!DebugUtil.isDebugMode()) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        }
    }

    class CrashHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            String errorStackTrace = errors.toString();

            LogWriter.d("", "FATAL!!\r\n" + errorStackTrace.replace("\n", "\r\n"));

            defaultHandler.uncaughtException(t, e);
        }
    }
}
