/*
 * Two static helpers for Firebase Remote Config: `a` returns the shared FirebaseRemoteConfig
 * instance, and `configSettings` builds ConfigSettings from a builder that the caller's `init`
 * object fills in.
 */
package E3;

import Q5.l_2;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import firebase.RemoteConfigHost;

import remoteconfig.ConfigSettings;

public abstract class a_2 {
  /**
   * The result comes from FirebaseRemoteConfig.getInstance(), so every receiver gets the same
   * process-wide instance.
   */
  public static final FirebaseRemoteConfig a(RemoteConfigHost $this$remoteConfig) {
    l_2.f($this$remoteConfig, "<this>");
    FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    l_2.e(remoteConfig, "getInstance()");
    return remoteConfig;
  }

  public static final ConfigSettings configSettings(P5.l_2 init) {
    l_2.f(init, "init");
    ConfigSettings.Builder builder = new ConfigSettings.Builder();
    // The builder is handed to `init` before build(), so any settings applied to it there appear
    // in the returned settings.
    init.i(builder);
    ConfigSettings settings = builder.build();
    l_2.e(settings, "builder.build()");
    return settings;
  }
}
