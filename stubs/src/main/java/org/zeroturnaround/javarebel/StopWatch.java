/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel;

/** Measures the time from its creation to stop() and logs it at debug level. */
public class StopWatch {
  private final Logger log;
  private final String name;
  private final long start = System.nanoTime();

  StopWatch(Logger log, String name) {
    this.log = log;
    this.name = name;
  }

  /** @return elapsed milliseconds */
  public long stop() {
    long ms = (System.nanoTime() - start) / 1000000L;
    log.debug("{} took {} ms", name, ms);
    return ms;
  }
}
