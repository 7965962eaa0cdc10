/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.watcher;

public interface PathFilter {
  /** @param path a path relative to the watched directory, '/' separated */
  boolean accept(String path);
}
