/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {
  private static final Configuration INSTANCE = new Configuration();

  private ConfigurationFactory() {
  }

  public static Configuration getInstance() {
    return INSTANCE;
  }
}
