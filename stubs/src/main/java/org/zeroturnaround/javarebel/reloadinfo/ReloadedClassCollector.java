/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.reloadinfo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.agent.ClassEvents;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/** Collects reloaded classes for each owner (held weakly, by identity). */
public final class ReloadedClassCollector {
  private static final Map<Object, Map<Class<?>, Long>> pending = new WeakIdentityHashMap<Object, Map<Class<?>, Long>>();

  static {
    ClassEvents.addListener(new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) {
        if (eventType == EVENT_RELOADED) record(klass);
      }

      public int priority() {
        return 0;
      }
    });
  }

  private ReloadedClassCollector() {
  }

  /**
   * The classes reloaded since the owner's previous call, mapped to their reload time (a fresh
   * map the caller may change). The first call starts collecting for the owner and returns an
   * empty map.
   */
  public static Map<Class<?>, Long> getReloadedClasses(Object owner) {
    synchronized (pending) {
      Map<Class<?>, Long> classes = pending.put(owner, new LinkedHashMap<Class<?>, Long>());
      return classes == null ? new HashMap<Class<?>, Long>() : classes;
    }
  }

  private static void record(Class<?> klass) {
    Long now = System.currentTimeMillis();
    synchronized (pending) {
      for (Map<Class<?>, Long> classes : pending.values()) classes.put(klass, now);
    }
  }
}
