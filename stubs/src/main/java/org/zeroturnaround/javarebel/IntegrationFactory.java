/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.IntegrationImpl;

public class IntegrationFactory {
  private IntegrationFactory() {
  }

  /** The one Integration of this JVM; it is an {@link IntegrationImpl}. */
  public static Integration getInstance() {
    return IntegrationImpl.getInstance();
  }
}
