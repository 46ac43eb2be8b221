/*
 * Fetches and activates Firebase Remote Config and sets VanClient.enabled once that succeeds.
 * fetch stores the Remote Config instance in remoteConfig, applies a one-hour minimum fetch
 * interval and XML defaults, then starts fetchAndActivate. Completion is handled on AsyncTask's
 * thread pool, and failures are only logged. No config value is read here; the success of the task
 * alone sets the flag.
 */
package app.devicecontrol;

import android.os.AsyncTask;

import app.util.AppLog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.google.firebase.ktx.Firebase;
import com.google.firebase.remoteconfig.ktx.RemoteConfigKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import com.google.android.gms.tasks.Task;
import kr.co.welbenia.andagent.R;

public final class RemoteConfigFetcher {

    /**
     * Assigned at the start of fetch; the null checks below throw the Kotlin
     * uninitialized-property error if it is somehow unset.
     */
    private FirebaseRemoteConfig remoteConfig;

    private static final void logFetchFailure(Exception exception) {
        Intrinsics.checkNotNullParameter((Object)exception, "it");
        AppLog.d("FirebaseRemote", "정보조회 실패 " + exception.getMessage());
    }

    private static final void onFetchComplete(Task task) {
        Intrinsics.checkNotNullParameter((Object)task, "task");
        // The flag is only ever set to true here, never cleared, and this runs on a pool thread
        // rather than the main thread.
        if (task.isSuccessful()) {
            kr.co.welbenia.lib.VanClient.enabled = true;
        }
    }

    public final void fetch() {
        this.remoteConfig = RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE);

        FirebaseRemoteConfigSettings settings = RemoteConfigKt.remoteConfigSettings(builder -> {
            Intrinsics.checkNotNullParameter((Object)builder, "$this$remoteConfigSettings");
            ((FirebaseRemoteConfigSettings.Builder)builder).setMinimumFetchInterval(3600L);
            return Unit.INSTANCE;
        });

        FirebaseRemoteConfig config = this.remoteConfig;
        if (config == null) {
            Intrinsics.throwUninitializedPropertyAccessException("remoteConfig");
            config = null;
        }
        // Both the settings call and the defaults call return tasks that are not awaited before
        // fetchAndActivate starts.
        config.setConfigSettingsAsync(settings);

        config = this.remoteConfig;
        if (config == null) {
            Intrinsics.throwUninitializedPropertyAccessException("remoteConfig");
            config = null;
        }
        config.setDefaultsAsync(R.xml.remote_config_defaults);

        config = this.remoteConfig;
        if (config == null) {
            Intrinsics.throwUninitializedPropertyAccessException("remoteConfig");
            config = null;
        }

        // The completion listener runs on the given executor, while the failure listener has no
        // executor and so runs on the main thread.
        config.fetchAndActivate()
                .addOnCompleteListener(AsyncTask.THREAD_POOL_EXECUTOR, task -> onFetchComplete(task))
                .addOnFailureListener(exception -> logFetchFailure(exception));
    }
}
