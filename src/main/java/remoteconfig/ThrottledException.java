/*
 * Signals a throttled fetch and keeps the retry delay given at construction; the one-argument
 * constructor supplies a default message.
 */
package remoteconfig;

/**
 * Indicates that a fetch was throttled.
 */
public class ThrottledException extends com.google.firebase.remoteconfig.FirebaseRemoteConfigException {

  private final long retryDelay;

  public ThrottledException(long retryDelay) {
    this("Fetch was throttled.", retryDelay);
  }

  public ThrottledException(String message, long retryDelay) {
    super(message);
    this.retryDelay = retryDelay;
  }
}
