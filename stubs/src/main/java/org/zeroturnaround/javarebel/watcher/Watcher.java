/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.watcher;

public interface Watcher {
  /** Whether something changed since the previous call (or creation). */
  boolean hasChanged();
}
