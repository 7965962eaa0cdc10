/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel;

/** A file or URL whose modification time can be read. */
public interface Resource {
  /** Modification time in ms, 0 when unknown. */
  long lastModified();
}
