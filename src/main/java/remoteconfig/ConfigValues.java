package remoteconfig;

/**
 * A config value that can be read as different types.
 */
public interface ConfigValues {
  /** @return the Long value of this config value */
  long getLong();

  /** @return the Double value of this config value */
  double getDouble();

  /** @return the String value of this config value */
  String getString();

  /** @return the boolean value of this config value */
  boolean getBoolean();
  
  /** @return the int value of this config value */
  int getInt();
}
