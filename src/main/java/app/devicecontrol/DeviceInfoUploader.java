/*
 * Uploads a record describing this device to a Firestore document keyed by the given cat id, and
 * skips the upload when today's date is already stored in the process-wide lastSentDate.
 * uploadDeviceInfo compares lastSentDate with currentDate and then writes the field map with
 * document.set. On success, UploadCallback stores today's date through the Companion setter. On
 * failure only a log line is written, so a later call on the same day tries again. lastSentDate
 * lives only in memory, so a new process uploads again.
 */
package app.devicecontrol;

import kotlin.TuplesKt;
import kotlin.Unit;

import kotlin.collections.MapsKt;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import android.os.Build;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;

import com.google.firebase.firestore.FirebaseFirestore;

import logging.Logger2;

import com.google.android.gms.tasks.Task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DeviceInfoUploader {

    public static final Companion companion = new Companion(null);

    // Date (yyyyMMdd) of the last successful upload; at most one upload per day.
    private static String lastSentDate = "";

    public static final void updateLastSentDate(String date) {
        lastSentDate = date;
    }

    /**
     * Adapts the Task success listener to the Kotlin Function1 callback by passing the task result
     * straight through.
     */
    private static final void invokeCallback(Function1 callback, Object result) {
        Intrinsics.checkNotNullParameter((Object)callback, "$tmp0");
        callback.invoke(result);
    }

    /**
     * Leaves lastSentDate untouched, so the next uploadDeviceInfo call on the same day repeats the
     * write.
     */
    private static final void logUploadFailure(Exception exception) {
        Intrinsics.checkNotNullParameter((Object)exception, "it");
        Logger2.instance.tag("A.B.C").info("FirestoreDM Fail");
    }

    /**
     * Produces eight digits, year then month then day, using the device's default time zone; the
     * locale only governs formatting. Two calls on the same day return equal strings, which is
     * what the daily check relies on.
     */
    public final String currentDate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        String formatted = simpleDateFormat.format(new Date());
        Intrinsics.checkNotNullExpressionValue((Object)formatted, "format(...)");
        return formatted;
    }

    public final void uploadDeviceInfo(String inBusinessNo, String inBuisinessName, String inCatID) {
        Intrinsics.checkNotNullParameter((Object)inBusinessNo, "inBusinessNo");
        Intrinsics.checkNotNullParameter((Object)inBuisinessName, "inBuisinessName");
        Intrinsics.checkNotNullParameter((Object)inCatID, "inCatID");

        // Equal strings mean a write already succeeded today in this process, so nothing is sent.
        if (Intrinsics.areEqual(lastSentDate, this.currentDate())) {
            return;
        }

        // The document id is the cat id, so each upload overwrites that terminal's single record
        // instead of adding another one.
        DocumentReference document = FirebaseFirestore.getInstance().collection("device_management").document(inCatID);
        Intrinsics.checkNotNullExpressionValue((Object)document, "document(...)");

        // set replaces the whole document with these six fields; connected_time is filled in by
        // the Firestore server clock at write time, not by the device clock.
        Task task = document.set(MapsKt.mapOf(
                TuplesKt.to("app_ver", "1070"),
                TuplesKt.to("connected_time", FieldValue.serverTimestamp()),
                TuplesKt.to("device_name", Build.MANUFACTURER + " / " + Build.MODEL),
                TuplesKt.to("shop_name", inBuisinessName),
                TuplesKt.to("cat_id", inCatID),
                TuplesKt.to("biz_no", inBusinessNo)));

        final class UploadCallback
        extends Lambda
        implements Function1 {
            UploadCallback() {
                super(1);
            }


            /**
             * Runs only after Firestore confirms the write, so a failed upload never marks the day
             * as done.
             */
            public final void markUploaded(Void ignored) {
                DeviceInfoUploader.companion.setLastSentDate(DeviceInfoUploader.this.currentDate());
            }

            @Override
            public Object invoke(Object result) {
                this.markUploaded((Void) result);
                return Unit.INSTANCE;
            }
        }

        Function1 callback = new UploadCallback();
        task.addOnSuccessListener(result -> invokeCallback(callback, result))
                .addOnFailureListener(exception -> logUploadFailure(exception));
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void setLastSentDate(String date) {
            Intrinsics.checkNotNullParameter((Object)date, "<set-?>");
            DeviceInfoUploader.updateLastSentDate(date);
        }

        private Companion() {
        }
    }

}
