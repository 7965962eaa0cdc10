/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Watches directories for FileEventListeners. One daemon thread polls every
 * {@value #POLL_MS} ms and compares file times with the previous snapshot.
 */
public class ResourceIntegrationFactory {
  static final long POLL_MS = 500;
  private static final Logger log = LoggerFactory.getLogger("Agent");
  private static final ResourceIntegrationFactory INSTANCE = new ResourceIntegrationFactory();

  private final List<Watch> watches = new ArrayList<Watch>();
  private Thread poller;

  private ResourceIntegrationFactory() {
  }

  public static ResourceIntegrationFactory getInstance() {
    return INSTANCE;
  }

  /** Starts watching dir; false when dir is not an existing directory. */
  public synchronized boolean addFileListener(File dir, FileEventListener listener) {
    if (dir == null || listener == null || !dir.isDirectory()) return false;
    watches.add(new Watch(dir, listener));
    if (poller == null) {
      poller = new Thread(new Runnable() {
        public void run() {
          pollForever();
        }
      }, "stand-in file poller");
      poller.setDaemon(true);
      poller.start();
    }
    return true;
  }

  public synchronized void removeFileListener(FileEventListener listener) {
    for (int i = watches.size() - 1; i >= 0; i--) {
      if (watches.get(i).listener == listener) watches.remove(i);
    }
  }

  private void pollForever() {
    while (true) {
      try {
        Thread.sleep(POLL_MS);
      } catch (InterruptedException e) {
        return;
      }
      List<Watch> copy;
      synchronized (this) {
        copy = new ArrayList<Watch>(watches);
      }
      for (Watch w : copy) {
        try {
          w.poll();
        } catch (RuntimeException e) {
          log.error("File listener failed for " + w.dir, e);
        }
      }
    }
  }

  private static final class Watch {
    final File dir;
    final FileEventListener listener;
    Map<File, Long> snapshot;
    boolean failed;

    Watch(File dir, FileEventListener listener) {
      this.dir = dir;
      this.listener = listener;
      this.snapshot = snapshot();
    }

    Map<File, Long> snapshot() {
      Map<File, Long> result = new HashMap<File, Long>();
      collect(dir, result);
      return result;
    }

    void collect(File d, Map<File, Long> into) {
      File[] files = d.listFiles();
      if (files == null) return;
      for (File f : files) {
        into.put(f, f.lastModified());
        if (f.isDirectory() && listener.isRecursive()) collect(f, into);
      }
    }

    void poll() {
      if (!dir.isDirectory()) {
        if (!failed) listener.onFailure();
        failed = true;
        return;
      }
      failed = false;
      Map<File, Long> now = snapshot();
      Set<File> dirtyDirs = new HashSet<File>();
      for (Map.Entry<File, Long> e : now.entrySet()) {
        Long before = snapshot.get(e.getKey());
        if (before == null) {
          listener.onFileAdd(e.getKey());
          dirtyDirs.add(e.getKey().getParentFile());
        } else if (!before.equals(e.getValue()) && !e.getKey().isDirectory()) {
          listener.onFileChange(e.getKey());
        }
      }
      for (File f : snapshot.keySet()) {
        if (!now.containsKey(f)) {
          listener.onFileRemove(f);
          dirtyDirs.add(f.getParentFile());
        }
      }
      for (File d : dirtyDirs) listener.onFileDirty(d);
      snapshot = now;
    }
  }
}
