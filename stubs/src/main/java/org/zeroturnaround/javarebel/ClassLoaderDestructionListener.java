/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel;

public interface ClassLoaderDestructionListener {
  /** @param cl the destroyed loader, or null when it was already garbage collected */
  void onDestroy(ClassLoader cl);
}
