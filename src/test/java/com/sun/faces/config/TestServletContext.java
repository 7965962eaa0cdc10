/*
 * Builds a dynamic proxy that implements both ServletContext and RebelServletContext and sends
 * every call to one handler. Attributes live in a map, and getResource looks the path up in a map
 * filled from the create arguments, turning a hit into a URL. equals and hashCode go by proxy
 * identity. Any other method returns null, which Proxy accepts only for methods with a reference
 * or void return type.
 */
package com.sun.faces.config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * A servlet context (javax and the host's view of it) with attributes and the given resources,
 * path to URL, in pairs; every other method answers null.
 */
public class TestServletContext implements InvocationHandler {

  private final Map<String, Object> attributes = new HashMap<String, Object>();
  private final Map<String, String> resources = new HashMap<String, String>();

  /**
   * Arguments are read in pairs, path then URL text; an odd count makes pathsAndUrls[i + 1] run
   * past the end and throw ArrayIndexOutOfBoundsException.
   */
  public static Object create(String... pathsAndUrls) {
    TestServletContext handler = new TestServletContext();
    for (int i = 0; i < pathsAndUrls.length; i += 2) {
      handler.resources.put(pathsAndUrls[i], pathsAndUrls[i + 1]);
    }
    return Proxy.newProxyInstance(TestServletContext.class.getClassLoader(),
        new Class<?>[] {ServletContext.class, RebelServletContext.class}, handler);
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    String name = method.getName();
    if (name.equals("getAttribute")) {
      return attributes.get(args[0]);
    } else if (name.equals("setAttribute")) {
      attributes.put((String) args[0], args[1]);
    } else if (name.equals("getResource")) {
      String url = resources.get(args[0]);
      // Unknown paths answer null; known ones are parsed on each call, so a malformed URL text
      // fails only when that path is asked for.
      return url == null ? null : new URL(url);
    } else if (name.equals("hashCode")) {
      // Identity-based hashCode and equals let the proxy serve as a hash-map key; otherwise both
      // would return null and fail on unboxing.
      return System.identityHashCode(proxy);
    } else if (name.equals("equals")) {
      return proxy == args[0];
    }
    return null;
  }
}
