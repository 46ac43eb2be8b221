package remoteconfig;

/**
 * Wraps the configuration settings for the Config service.
 */
public class ConfigSettings {

  private final long fetchTimeout;

  private final long minimumFetchInterval;

  public long getFetchTimeout() {
    return fetchTimeout;
  }

  public long getMinimumFetchInterval() {
    return minimumFetchInterval;
  }

  /**
   * Copies the builder's values, so later builder changes don't alter settings already built.
   */
  private ConfigSettings(Builder builder) {
    this.fetchTimeout = builder.fetchTimeout;

    this.minimumFetchInterval = builder.minimumFetchInterval;
  }

  /** ConfigSettings.Builder Class */
  public static class Builder {
    private long fetchTimeout = 60;

    /**
     * The default comes from an internal constant; setMinimumFetchInterval overrides it.
     */
    private long minimumFetchInterval = com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.DEFAULT_MINIMUM_FETCH_INTERVAL_SECONDS;

    public ConfigSettings build() {
      return new ConfigSettings(this);
    }

    /**
     * @param timeoutSeconds the connection timeout to use for a fetch. Default value is 60.
     *     This has to be greater than or equal to 0
     */
    public Builder setFetchTimeout(long timeoutSeconds) {
      // Zero is allowed and only negatives are rejected, before any field changes, so a failed
      // call leaves the builder as it was.
      if (timeoutSeconds < 0) {
        throw new IllegalArgumentException(
            String.format(
                "Fetch connection timeout has to be a non-negative number. "
                    + "%d is an invalid argument",
                timeoutSeconds));
      }
      this.fetchTimeout = timeoutSeconds;
      return this;
    }

    /**
     * @param minimumFetchIntervalInSeconds the minimum interval between consecutive fetches.
     *     This has to be greater than or equal to 0
     */
    public Builder setMinimumFetchInterval(long minimumFetchIntervalInSeconds) {
      if (minimumFetchIntervalInSeconds < 0) {
        throw new IllegalArgumentException(
            "Minimum interval between fetches has to be a non-negative number. "
                + minimumFetchIntervalInSeconds
                + " is an invalid argument");
      }
      this.minimumFetchInterval = minimumFetchIntervalInSeconds;
      return this;
    }
  }
}
