package app.devicecontrol;

import android.os.AsyncTask;

import app.util.AppLog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import firebase.ext.RemoteConfigKt;

import jvminternal.KotlinIntrinsics;

import ktlang.UnitValue;

import remoteconfig.ConfigSettings;

import tasks.Task;

/**
 * Configures Firebase Remote Config and starts a fetch. A successful fetch only sets a flag.
 */
public final class RemoteConfigFetcher {

    private FirebaseRemoteConfig remoteConfig;

    private static final void logFetchFailure(Exception exception) {
        KotlinIntrinsics.checkNotNullParameter((Object)exception, "it");
        AppLog.d("FirebaseRemote", "정보조회 실패 " + exception.getMessage());
    }

    private static final void onFetchComplete(Task task) {
        KotlinIntrinsics.checkNotNullParameter((Object)task, "task");
        if (task.isSuccessful()) {
            // No config value is read here. A failed task leaves the flag unchanged.
            kr.co.welbenia.lib.Context.isTeminalPin = true;
        }
    }

    public final void fetch() {
        this.remoteConfig = RemoteConfigKt.remoteConfig(firebase.Context.INSTANCE);

        ConfigSettings settings = RemoteConfigKt.remoteConfigSettings(builder -> {
            KotlinIntrinsics.checkNotNullParameter((Object)builder, "$this$remoteConfigSettings");
            ((ConfigSettings.Builder)builder).setMinimumFetchInterval(3600L);
            return UnitValue.INSTANCE;
        });

        FirebaseRemoteConfig config = this.remoteConfig;
        // This call throws, so the calls below never run on a null config.
        if (config == null) {
            KotlinIntrinsics.throwUninitializedPropertyAccessException("remoteConfig");
            config = null;
        }
        config.v(settings);

        config = this.remoteConfig;
        if (config == null) {
            KotlinIntrinsics.throwUninitializedPropertyAccessException("remoteConfig");
            config = null;
        }
        config.x(2132017156);

        config = this.remoteConfig;
        if (config == null) {
            KotlinIntrinsics.throwUninitializedPropertyAccessException("remoteConfig");
            config = null;
        }

        config.i()
                .addOnCompleteListener(AsyncTask.THREAD_POOL_EXECUTOR, task -> onFetchComplete(task))
                .addOnFailureListener(exception -> logFetchFailure(exception));
    }
}
