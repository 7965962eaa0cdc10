/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel;

/** An object holding caches that must be dropped after a reload. */
public interface CacheCleaner {
  void jrClearCache();
}
