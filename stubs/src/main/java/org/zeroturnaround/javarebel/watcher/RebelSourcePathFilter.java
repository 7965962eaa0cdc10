/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.watcher;

import org.zeroturnaround.javarebel.RebelSource;

/** Accepts the paths that a rebel.xml source's include/exclude patterns match. */
public class RebelSourcePathFilter implements PathFilter {
  private final RebelSource source;

  public RebelSourcePathFilter(RebelSource source) {
    this.source = source;
  }

  public boolean accept(String path) {
    return source.matches(path);
  }
}
