/*
 * Checks how FaceletUtil turns an include path into a facelet path, given the including page's
 * original path.
 */
package com.sun.faces.facelets;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.junit.Test;

public class FaceletUtilTest {

  @Test
  public void relativePathIsAnchoredAtAnAbsoluteOriginalPath() throws Exception {
    URL src = new URL("file:/app/pages/a.xhtml");
    // A relative path is joined to the directory of an absolute original path, while an absolute
    // path or full URL passes through; with no original path or a relative one, the include path
    // stays as given.
    assertEquals("/pages/inc.xhtml", FaceletUtil.getFaceletPath(src, "inc.xhtml", "/pages/a.xhtml"));
    assertEquals("/inc.xhtml", FaceletUtil.getFaceletPath(src, "/inc.xhtml", "/pages/a.xhtml"));
    assertEquals("http://host/inc.xhtml", FaceletUtil.getFaceletPath(src, "http://host/inc.xhtml", "/pages/a.xhtml"));
    assertEquals("inc.xhtml", FaceletUtil.getFaceletPath(src, "inc.xhtml", null));
    assertEquals("inc.xhtml", FaceletUtil.getFaceletPath(src, "inc.xhtml", "pages/a.xhtml"));
  }

  @Test
  public void combineReplacesTheFileOfTheOriginalPath() {
    assertEquals("/pages/inc.xhtml", FaceletUtil.combine("/pages/a.xhtml", "inc.xhtml"));
    // Only the file name is replaced, so /a.xhtml with parts/inc.xhtml gives /parts/inc.xhtml,
    // keeping the relative path's sub-directory.
    assertEquals("/parts/inc.xhtml", FaceletUtil.combine("/a.xhtml", "parts/inc.xhtml"));
  }
}
