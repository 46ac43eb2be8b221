package remoteconfig;

/**
 * Receives the outcome of a fetch: an update or a ConfigException.
 */
public interface FetchCallback {
  
  /**
   * Handles successful operation.
   *
   * @param update The received update.
   */
  void onSuccess(ConfigUpdate update);

  /**
   * Handles operation failure.
   *
   * @param e The encountered error.
   */
  void onError(ConfigException e);
}
