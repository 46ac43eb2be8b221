package remoteconfig;

/** Provides a status code. */
public interface StatusCoded {

  /** Returns the status code. */
  int getCode();
}
