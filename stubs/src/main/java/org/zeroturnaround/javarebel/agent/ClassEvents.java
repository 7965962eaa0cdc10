/* Stand-in for the host's agent, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.agent;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/** The class-event listeners of the agent (e.g. ReloadedClassCollector), highest priority first. */
public final class ClassEvents {
  private static final Logger log = LoggerFactory.getLogger("Agent");
  private static final List<ClassEventListener> listeners = new CopyOnWriteArrayList<ClassEventListener>();

  private ClassEvents() {
  }

  public static synchronized void addListener(ClassEventListener listener) {
    listeners.add(listener);
    listeners.sort(new Comparator<ClassEventListener>() {
      public int compare(ClassEventListener a, ClassEventListener b) {
        return Integer.compare(b.priority(), a.priority());
      }
    });
  }

  public static void fire(int eventType, Class<?> klass) {
    for (ClassEventListener l : listeners) {
      try {
        l.onClassEvent(eventType, klass);
      } catch (RuntimeException e) {
        log.error("Class event listener " + l + " failed", e);
      }
    }
  }
}
