/*
 * Checks the helpers that faces-config reloading relies on. It covers copying and subtracting maps
 * from view id to a set of navigation cases, and putting back cases that code added once the XML
 * is read again. It also covers keeping classpath scan results per class loader, prefix and
 * suffix, swapping newly found scan URLs for servlet-context resources, and delivering the reload
 * event. Each test builds its own inputs with the map helper. The FacesConfigReloader tests call
 * its static methods, and the servlet-context test resets the context to null in a finally block
 * so later tests do not see it.
 */
package com.sun.faces.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sun.faces.application.JrReloadListener;
import com.sun.faces.application.ReloaderEventDispatch;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * The rules that faces-config reloading rests on: navigation cases kept over a reload, recorded
 * classpath scans, and the reload event.
 */
public class NavigationMapUtilTest {

  /**
   * Builds a one-entry map whose case set keeps the given order; a LinkedHashSet equals any set
   * with the same members, so the assertions do not depend on order.
   */
  private static Map<String, Set<Object>> map(String key, Object... cases) {
    Map<String, Set<Object>> m = new HashMap<String, Set<Object>>();
    m.put(key, new LinkedHashSet<Object>(Arrays.asList(cases)));
    return m;
  }

  @Test
  public void deepCopyDoesNotFollowTheOriginal() {
    Map<String, Set<Object>> original = map("/a.xhtml", "x");
    Map<String, Set<Object>> copy = NavigationMapUtil.deepCopy(original);
    // Adding to the original's set and adding a key after copying must leave the copy at /a.xhtml
    // → {x}, so deepCopy has to copy each inner set as well as the outer map.
    original.get("/a.xhtml").add("y");
    original.put("/b.xhtml", new HashSet<Object>());
    assertEquals(map("/a.xhtml", "x"), copy);
  }

  @Test
  public void substractMapsKeepsOnlyCasesTheOtherLacks() {
    Map<String, Set<Object>> all = map("/a.xhtml", "xml", "code");
    all.putAll(map("/b.xhtml", "xml2"));
    Map<String, Set<Object>> xml = map("/a.xhtml", "xml");
    xml.putAll(map("/b.xhtml", "xml2"));
    // Worked case: all has /a → {xml, code} and /b → {xml2}, xml has /a → {xml} and /b → {xml2};
    // the result is only /a → {code}, so /b, left with nothing, is dropped rather than kept as an
    // empty entry.
    assertEquals(map("/a.xhtml", "code"), NavigationMapUtil.substractMaps(all, xml));
  }

  @Test
  public void diffPutsCodeAddedCasesBackAfterTheReload() {
    Map<String, Set<Object>> before = map("/a.xhtml", "xml", "code");
    // The first argument holds the cases the XML gave and the second all cases before the reload.
    NavigationMapUtil.NavigationMapDiff diff = new NavigationMapUtil.NavigationMapDiff(map("/a.xhtml", "xml"), before);
    Map<String, Set<Object>> reloaded = map("/a.xhtml", "xml-changed");
    reloaded.putAll(map("/c.xhtml", "other"));
    // The result keeps the reloaded case xml-changed and puts back code, while the old XML case
    // xml is gone; /c.xhtml, present only in the reloaded map, is not in the returned map.
    assertEquals(map("/a.xhtml", "xml-changed", "code"), diff.applyDiff(reloaded));
  }

  @Test
  public void scanResultsAreKeptPerLoaderAndPrefixAndSuffix() throws Exception {
    // Anonymous subclasses give distinct loader instances, so the last assertion shows that
    // results stored for one loader are not found under another.
    ClassLoader loader = new ClassLoader() { };
    URL[] urls = {new URL("file:/app/META-INF/a.taglib.xml")};
    FacesConfigReloader.recordScanResults(loader, "META-INF/", ".taglib.xml", urls);
    // assertSame: the array passed in is the one returned, not a copy.
    assertSame(urls, FacesConfigReloader.getScanResults(loader, "META-INF/", ".taglib.xml"));
    // Same loader and prefix but a different suffix finds nothing.
    assertNull(FacesConfigReloader.getScanResults(loader, "META-INF/", ".faces-config.xml"));
    assertNull(FacesConfigReloader.getScanResults(new ClassLoader() { }, "META-INF/", ".taglib.xml"));
  }

  @Test
  public void newlyFoundPathsAreReplacedByTheServletContextsResource() throws Exception {
    URL old = new URL("file:/jar/META-INF/old.taglib.xml");
    URL found = new URL("file:/build/META-INF/a.taglib.xml");
    Set<URL> current = new HashSet<URL>(Arrays.asList(old, found));
    Set<URL> before = new HashSet<URL>(Arrays.asList(old));
    // With no servlet context set, the call leaves current as it was.
    FacesConfigReloader.replaceRebelPaths(before, current, "META-INF/", new URL("file:/build/META-INF/"));
    assertEquals(new HashSet<URL>(Arrays.asList(old, found)), current);

    // The context maps /META-INF/a.taglib.xml, the path of found below the given base URL, to a
    // source URL.
    FacesConfigReloader.setServletContext((RebelServletContext) TestServletContext.create("/META-INF/a.taglib.xml", "file:/src/META-INF/a.taglib.xml"));
    try {
      FacesConfigReloader.replaceRebelPaths(before, current, "META-INF/", new URL("file:/build/META-INF/"));
    } finally {
      // Clears the static context so later tests do not resolve through this one.
      FacesConfigReloader.setServletContext(null);
    }
    // old, already present before, stays as is, while found, new since before, is replaced in
    // current by the servlet context's URL for it.
    assertEquals(new HashSet<URL>(Arrays.asList(old, new URL("file:/src/META-INF/a.taglib.xml"))), current);
  }

  @Test
  public void reloadedEventReachesEachRegisteredListener() {
    // A one-element array lets the anonymous listener count calls, since captured locals must be
    // effectively final.
    final int[] calls = new int[1];
    JrReloadListener listener = new JrReloadListener() {
      public void onReloaded() {
        calls[0]++;
      }
    };
    ReloaderEventDispatch dispatch = new ReloaderEventDispatch();
    // Dispatching with no listener registered must not fail and counts nothing.
    dispatch.dispatchReloaded();
    dispatch.register(listener);
    dispatch.register(listener);
    dispatch.dispatchReloaded();
    // Two registrations of the same listener still give one call for one dispatch, so a duplicate
    // registration is ignored.
    assertEquals(1, calls[0]);
  }
}
