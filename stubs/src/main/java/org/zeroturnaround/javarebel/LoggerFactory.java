/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel;

import java.util.HashMap;
import java.util.Map;

public class LoggerFactory {
  private static final LoggerFactory INSTANCE = new LoggerFactory();
  private final Map<String, Logger> loggers = new HashMap<String, Logger>();

  private LoggerFactory() {
  }

  public static LoggerFactory getInstance() {
    return INSTANCE;
  }

  public static Logger getLogger(String name) {
    return INSTANCE.productPrefix(name);
  }

  /** The logger whose lines start with [name]. */
  public synchronized Logger productPrefix(String name) {
    Logger logger = loggers.get(name);
    if (logger == null) {
      logger = new Logger(name);
      loggers.put(name, logger);
    }
    return logger;
  }
}
