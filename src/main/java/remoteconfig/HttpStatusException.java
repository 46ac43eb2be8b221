package remoteconfig;

/** Indicates that a HTTP error has occurred. */
public class HttpStatusException extends ConfigException {

  /**
   * Set by every constructor; only the reason-only overload lacks a real code.
   */
  private final int statusCode;

  public int getStatusCode() {
    return statusCode;
  }

  /** Constructs a new {@code HttpStatusException} with the specified HTTP error status code. */
  public HttpStatusException(int statusCode, String message) {
    super(message);
    this.statusCode = statusCode;
  }

  /** Constructs a new {@code HttpStatusException} with the specified detail message and cause. */
  public HttpStatusException(int statusCode, String message, Throwable cause) {
    super(message, cause);
    this.statusCode = statusCode;
  }

  /** Constructs a new {@code HttpStatusException} with unknown HTTP status code. */
  public HttpStatusException(String message, Reason reason) {
    super(message, reason);
    // -1 marks an unknown status, because no HTTP status code is negative.
    this.statusCode = -1;
  }

  /** Constructs a new {@code HttpStatusException} with the specified HTTP error status code. */
  public HttpStatusException(int statusCode, String message, Reason reason) {
    super(message, reason);
    this.statusCode = statusCode;
  }
}
