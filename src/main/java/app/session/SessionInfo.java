/*
 * Abstract value type for a session's name, token, secret, timestamp and URL, created through
 * SessionInfoImpl's Builder, which builder() returns.
 */
package app.session;

import config.Config;
import configbuilder.ConfigBuilder;

public abstract class SessionInfo {
  /**
   * Built once when the class loads, from SessionInfoConfigurator's single instance.
   */
  public static final Config DEFAULT_CONFIG = new ConfigBuilder()
      .with(SessionInfoConfigurator.INSTANCE).build();

  public static Builder builder() {
    return new SessionInfoImpl.Builder();
  }

  public abstract String getName();

  public abstract String getToken();

  public abstract String getSecret();

  public abstract long getTimestamp();

  public abstract String getUrl();

  public abstract static class Builder {
    public abstract SessionInfo build();

    public abstract Builder setName(String name);

    public abstract Builder setToken(String token);

    public abstract Builder setSecret(String secret);

    public abstract Builder setTimestamp(long timestamp);

    public abstract Builder setUrl(String url);
  }
}
