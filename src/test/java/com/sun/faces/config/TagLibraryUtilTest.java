/*
 * Checks that a tag file named relative to a registered taglib URL resolves through the servlet
 * context given to register, only between enterCreateTaglib and exitCreateTaglib and only for that
 * taglib URL.
 */
package com.sun.faces.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;

import org.junit.Test;
import org.zeroturnaround.javarebel.RebelServletContext;

public class TagLibraryUtilTest {

  @Test
  public void tagSourceResolvesThroughTheServletContextOfARegisteredTaglib() throws Exception {
    RebelServletContext sc = (RebelServletContext) TestServletContext.create("/WEB-INF/tags/hello.xhtml", "file:/src/web/WEB-INF/tags/hello.xhtml");
    URL taglib = new URL("file:/deploy/WEB-INF/example.taglib.xml");
    TagLibraryUtil.enterCreateTaglib(sc);
    try {
      TagLibraryUtil.register(sc, taglib, "/WEB-INF/example.taglib.xml");
      // tags/hello.xhtml relative to /WEB-INF/example.taglib.xml is /WEB-INF/tags/hello.xhtml, the
      // path the context maps to the source URL.
      assertEquals(new URL("file:/src/web/WEB-INF/tags/hello.xhtml"), TagLibraryUtil.getTagURL(taglib, "tags/hello.xhtml"));
      assertNull(TagLibraryUtil.getTagURL(new URL("file:/deploy/WEB-INF/other.taglib.xml"), "tags/hello.xhtml"));
    } finally {
      TagLibraryUtil.exitCreateTaglib(sc);
    }
    // Once the scope is exited, the same lookup answers null.
    assertNull(TagLibraryUtil.getTagURL(taglib, "tags/hello.xhtml"));
  }
}
