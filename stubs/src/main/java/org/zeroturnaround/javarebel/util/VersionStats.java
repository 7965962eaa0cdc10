/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.util;

import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/** Logs, once per product and version, the implementation version of a class's package. */
public final class VersionStats {
  private static final Logger log = LoggerFactory.getLogger("Agent");
  private static final Set<String> reported = new HashSet<String>();

  private VersionStats() {
  }

  public static void reportPackageImplVersion(String product, Class<?> cls) {
    Package p = cls == null ? null : cls.getPackage();
    String version = p == null ? null : p.getImplementationVersion();
    synchronized (reported) {
      if (!reported.add(product + " " + version)) return;
    }
    log.info("Using {} {}", product, version != null ? version : "(unknown version)");
  }
}
