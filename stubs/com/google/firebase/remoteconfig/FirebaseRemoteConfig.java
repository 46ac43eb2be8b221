// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served here): the
// members the app calls. Settings and the defaults resource are kept; there is no Remote Config
// backend on this machine, so a fetch fails the way an offline client's fetch fails, and the
// active values stay the defaults.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private int defaultsResourceId;
    private long lastFetchAttemptMillis;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        this.settings = settings;
        source.setResult(null);
        return source.getTask();
    }

    public synchronized Task<Void> setDefaultsAsync(int resourceId) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        this.defaultsResourceId = resourceId;
        source.setResult(null);
        return source.getTask();
    }

    public synchronized FirebaseRemoteConfigSettings getConfigSettings() {
        return settings;
    }

    public synchronized int getDefaultsResourceId() {
        return defaultsResourceId;
    }

    /** Fetches remote values and activates them; true when new values became active. */
    public synchronized Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        long now = System.currentTimeMillis();
        long interval = settings.getMinimumFetchIntervalInSeconds() * 1000L;
        if (lastFetchAttemptMillis != 0 && now - lastFetchAttemptMillis < interval) {
            // Throttled: nothing new is fetched, the active values stay.
            source.setResult(false);
            return source.getTask();
        }
        lastFetchAttemptMillis = now;
        source.setException(new FirebaseRemoteConfigException("No Remote Config backend is reachable."));
        return source.getTask();
    }
}
