/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel;

/** Told about class events; the agent fires EVENT_RELOADED after it redefines a class. */
public interface ClassEventListener {
  int EVENT_RELOADED = 1;

  void onClassEvent(int eventType, Class<?> klass);

  /** Listeners with a higher priority are told first. */
  int priority();
}
