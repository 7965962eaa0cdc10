/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

/** Per-thread, re-entrant markers: a key is active on a thread between enter and the matching exit. */
public final class MonitorUtil {
  private static final ThreadLocal<Map<Object, Integer>> depth = new ThreadLocal<Map<Object, Integer>>() {
    @Override
    protected Map<Object, Integer> initialValue() {
      return new HashMap<Object, Integer>();
    }
  };

  private MonitorUtil() {
  }

  public static void enter(Object key) {
    Integer d = depth.get().get(key);
    depth.get().put(key, d == null ? 1 : d + 1);
  }

  public static void exit(Object key) {
    Integer d = depth.get().get(key);
    if (d == null || d <= 1) depth.get().remove(key);
    else depth.get().put(key, d - 1);
  }

  public static boolean isActive(Object key) {
    return depth.get().containsKey(key);
  }
}
