/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** Watches single files; isDirty() polls their times (0 for a missing file). */
public class FileMonitorAdapter {
  private final Map<File, Long> files = new LinkedHashMap<File, Long>();

  public synchronized void addFile(File file) {
    files.put(file, file.lastModified());
  }

  /** Whether some file changed, appeared or disappeared since the previous call (or addFile). */
  public synchronized boolean isDirty() {
    boolean dirty = false;
    for (Map.Entry<File, Long> e : files.entrySet()) {
      long now = e.getKey().lastModified();
      if (now != e.getValue()) {
        e.setValue(now);
        dirty = true;
      }
    }
    return dirty;
  }

  public synchronized void destroy() {
    files.clear();
  }
}
