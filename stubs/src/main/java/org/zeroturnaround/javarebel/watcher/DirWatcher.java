/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches the files under a directory (recursively) that its filter accepts, by comparing their
 * times with a snapshot taken at creation and at each call.
 */
public final class DirWatcher implements Watcher {
  private final File dir;
  private final PathFilter filter;
  private Map<String, Long> snapshot;

  private DirWatcher(File dir, PathFilter filter) {
    this.dir = dir;
    this.filter = filter;
    this.snapshot = snapshot();
  }

  /** @param filter null to watch every file */
  public static DirWatcher make(File dir, PathFilter filter) {
    return new DirWatcher(dir, filter);
  }

  /** Whether a file was added, changed or removed since the previous call. */
  public synchronized boolean hasChanged() {
    Map<String, Long> now = snapshot();
    boolean changed = !now.equals(snapshot);
    snapshot = now;
    return changed;
  }

  /** Paths (relative to the directory, '/' separated) added or changed since the previous call. */
  public synchronized List<String> getAddedOrChangedPaths() {
    Map<String, Long> now = snapshot();
    List<String> result = new ArrayList<String>();
    for (Map.Entry<String, Long> e : now.entrySet()) {
      if (!e.getValue().equals(snapshot.get(e.getKey()))) result.add(e.getKey());
    }
    snapshot = now;
    return result;
  }

  private Map<String, Long> snapshot() {
    Map<String, Long> result = new HashMap<String, Long>();
    if (dir != null) collect(dir, "", result);
    return result;
  }

  private void collect(File d, String prefix, Map<String, Long> into) {
    File[] files = d.listFiles();
    if (files == null) return;
    for (File f : files) {
      String path = prefix + f.getName();
      if (f.isDirectory()) collect(f, path + "/", into);
      else if (filter == null || filter.accept(path)) into.put(path, f.lastModified());
    }
  }

  @Override
  public String toString() {
    return "DirWatcher[" + dir + "]";
  }
}
