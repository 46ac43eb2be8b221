/*
 * Exception type for failed fetches; each constructor passes its message, optional cause and
 * optional Reason straight to the matching ConfigException constructor.
 */
package remoteconfig;

/** Indicates an error during a fetch. */
public class FetchException extends ConfigException {
  public FetchException(String message) {
    super(message);
  }

  public FetchException(String message, Throwable cause) {
    super(message, cause);
  }

 
  public FetchException(String message, Reason reason) {
    super(message, reason);
  }

  public FetchException(String message, Throwable cause, Reason reason) {
    super(message, cause, reason);
  }
}
