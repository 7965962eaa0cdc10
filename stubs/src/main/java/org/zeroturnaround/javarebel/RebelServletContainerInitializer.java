/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel;

import java.util.Set;

/** A ServletContainerInitializer that can be told again about its classes after a reload. */
public interface RebelServletContainerInitializer {
  void onReload(Set<Class<?>> classes, RebelServletContext context);
}
