/*
 * Returns the object, or defaultValue when it is null; a null default throws NullPointerException.
 */
package app.device.config;

import java.util.Objects;

public abstract class ObjectUtils {

  public static Object defaultIfNull(Object object, Object defaultValue) {
    return object != null ? object : Objects.requireNonNull(defaultValue, "defaultObj");
  }
}
