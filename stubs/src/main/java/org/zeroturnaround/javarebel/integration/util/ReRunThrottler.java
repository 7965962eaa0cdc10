/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.integration.util;

/** Tells a caller to skip work that it already did less than {@value #INTERVAL_MS} ms ago. */
public class ReRunThrottler {
  static final long INTERVAL_MS = 1000;
  private long lastRun = Long.MIN_VALUE;

  /** true when the previous unthrottled call was less than the interval ago; else records now. */
  public synchronized boolean shouldThrottle() {
    long now = System.nanoTime() / 1000000L;
    if (lastRun != Long.MIN_VALUE && now - lastRun < INTERVAL_MS) return true;
    lastRun = now;
    return false;
  }
}
