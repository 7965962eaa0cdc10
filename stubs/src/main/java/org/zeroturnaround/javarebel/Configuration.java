/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel;

/** Configuration read from system properties, at each call. */
public class Configuration {
  Configuration() {
  }

  public String getProperty(String key) {
    return System.getProperty(key);
  }

  /** false when the property is unset. */
  public boolean getBoolean(String key) {
    return getBoolean(key, false);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    String value = getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }
}
