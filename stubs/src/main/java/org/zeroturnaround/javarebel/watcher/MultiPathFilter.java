/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.watcher;

/** Accepts a path that all its filters accept. */
public final class MultiPathFilter implements PathFilter {
  private final PathFilter[] filters;

  private MultiPathFilter(PathFilter[] filters) {
    this.filters = filters.clone();
  }

  public static PathFilter make(PathFilter[] filters) {
    return new MultiPathFilter(filters);
  }

  public boolean accept(String path) {
    for (PathFilter f : filters) {
      if (f != null && !f.accept(path)) return false;
    }
    return true;
  }
}
