package app.devicecontrol;

import ktlang.Pairs;
import ktlang.UnitValue;

import ktcollections.MapBuilders;

import app.function.Function1;

import jvminternal.ConstructorMarker;
import jvminternal.KotlinIntrinsics;
import jvminternal.LambdaBase;

import android.os.Build;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.e_2;

import firestore.ext.FirestoreKt;

import logging.Logger2;

import tasks.Task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes this terminal's details to Firestore under device_management, at most once per calendar
 * day while the process lives.
 */
public final class DeviceInfoUploader {

    public static final Companion companion = new Companion(null);

    // Date (yyyyMMdd) of the last successful upload; at most one upload per day.
    private static String lastSentDate = "";

    public static final void updateLastSentDate(String date) {
        lastSentDate = date;
    }

    private static final void invokeCallback(Function1 callback, Object result) {
        KotlinIntrinsics.checkNotNullParameter((Object)callback, "$tmp0");
        callback.invoke(result);
    }

    private static final void logUploadFailure(Exception exception) {
        KotlinIntrinsics.checkNotNullParameter((Object)exception, "it");
        // A failure is only logged. The date is not recorded, so a later call the same day tries
        // again.
        Logger2.instance.tag("A.B.C").info("FirestoreDM Fail");
    }

    public final String currentDate() {
        // Eight digits, year then month then day, in the device's default time zone, so the value
        // changes at local midnight.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        String formatted = simpleDateFormat.format(new Date());
        KotlinIntrinsics.checkNotNullExpressionValue((Object)formatted, "format(...)");
        return formatted;
    }

    public final void uploadDeviceInfo(String inBusinessNo, String inBuisinessName, String inCatID) {
        KotlinIntrinsics.checkNotNullParameter((Object)inBusinessNo, "inBusinessNo");
        KotlinIntrinsics.checkNotNullParameter((Object)inBuisinessName, "inBuisinessName");
        KotlinIntrinsics.checkNotNullParameter((Object)inCatID, "inCatID");

        // lastSentDate is kept only in memory, so after a process restart the first call uploads
        // again.
        if (KotlinIntrinsics.areEqual(lastSentDate, this.currentDate())) {
            return;
        }

        // The cat ID names the document, so each terminal ID maps to a single document.
        DocumentReference document = FirestoreKt.firestore(firebase.Context.INSTANCE).a("device_management").a(inCatID);
        KotlinIntrinsics.checkNotNullExpressionValue((Object)document, "document(...)");

        // app_ver is a fixed string and is not read from the installed package.
        Task task = document.d(MapBuilders.mapOf(
                Pairs.pair("app_ver", "1070"),
                Pairs.pair("connected_time", e_2.b()),
                Pairs.pair("device_name", Build.MANUFACTURER + " / " + Build.MODEL),
                Pairs.pair("shop_name", inBuisinessName),
                Pairs.pair("cat_id", inCatID),
                Pairs.pair("biz_no", inBusinessNo)));

        final class UploadCallback
        extends LambdaBase
        implements Function1 {
            UploadCallback() {
                super(1);
            }


            public final void markUploaded(Void ignored) {
                // The date is taken when the write succeeds, not when it started, so an upload
                // that finishes after midnight records the later day.
                DeviceInfoUploader.companion.setLastSentDate(DeviceInfoUploader.this.currentDate());
            }

            @Override
            public Object invoke(Object result) {
                this.markUploaded((Void) result);
                return UnitValue.INSTANCE;
            }
        }

        Function1 callback = new UploadCallback();
        task.addOnSuccessListener(result -> invokeCallback(callback, result))
                .addOnFailureListener(exception -> logUploadFailure(exception));
    }

    public static final class Companion {
        public Companion(ConstructorMarker marker) {
            this();
        }

        public final void setLastSentDate(String date) {
            KotlinIntrinsics.checkNotNullParameter((Object)date, "<set-?>");
            DeviceInfoUploader.updateLastSentDate(date);
        }

        private Companion() {
        }
    }

}
