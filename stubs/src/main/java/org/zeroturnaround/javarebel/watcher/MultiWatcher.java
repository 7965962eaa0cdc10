/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.watcher;

import java.util.ArrayList;
import java.util.List;

/** Polls all its watchers at each call. */
public final class MultiWatcher implements Watcher {
  private final List<Watcher> watchers;

  private MultiWatcher(List<? extends Watcher> watchers) {
    this.watchers = new ArrayList<Watcher>(watchers);
  }

  public static Watcher make(List<? extends Watcher> watchers) {
    return new MultiWatcher(watchers);
  }

  public boolean hasChanged() {
    boolean changed = false;
    for (Watcher w : watchers) changed |= w.hasChanged();
    return changed;
  }
}
