/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Added by the agent to every class that directly implements javax.servlet.ServletContext (or
 * jakarta.servlet.ServletContext); the methods have the same signatures as there.
 */
public interface RebelServletContext {
  Object getAttribute(String name);

  void setAttribute(String name, Object value);

  String getRealPath(String path);

  URL getResource(String path) throws MalformedURLException;
}
