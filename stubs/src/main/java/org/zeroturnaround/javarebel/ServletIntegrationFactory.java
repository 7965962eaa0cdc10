/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel;

import java.net.URL;

public class ServletIntegrationFactory {
  private static final ServletIntegrationFactory INSTANCE = new ServletIntegrationFactory();

  private ServletIntegrationFactory() {
  }

  public static ServletIntegrationFactory getInstance() {
    return INSTANCE;
  }

  /**
   * Web sources of the context's /WEB-INF/classes/rebel.xml, else of the rebel.xml that the
   * thread's context class loader sees; null when there is none.
   */
  public RebelSource[] getRebelSources(RebelServletContext sc) {
    URL xml = null;
    try {
      xml = sc == null ? null : sc.getResource("/WEB-INF/classes/rebel.xml");
    } catch (Exception e) {
      // not a valid path for this context
    }
    if (xml == null) {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      xml = cl != null ? cl.getResource("rebel.xml") : null;
    }
    return RebelXmlIntegrationFactory.getInstance().parse(xml, "web");
  }
}
