/*
 * Runs the example server and edits facelet files in its webapp copy. It checks that a changed
 * page and a changed include show at the next request, and that a page with modification time 0 is
 * not treated as changed.
 */
package org.zeroturnaround.jrebel.mojarra.it;

import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import org.junit.Test;

/** Edited facelets and included parts show at the next request. */
public class FaceletIT {
  @Test
  public void editedPageAndIncludeShowAtOnce() throws Exception {
    try (ExampleServer s = ExampleServer.start("lib")) {
      s.get("/sub/page.xhtml");
      s.expect("sub page", "sub part");
      s.edit("sub/page.xhtml", "sub page", "changed page");
      s.get("/sub/page.xhtml");
      s.expect("changed page", "sub part");
      s.edit("sub/part.xhtml", "sub part", "changed sub part");
      s.get("/sub/page.xhtml");
      s.expect("changed page", "changed sub part");
      // After both edits, the page must still show the sub directory's part and never the text
      // root part.
      assertFalse(s.page, s.page.contains("root part"));
    }
  }

  @Test
  public void pageOfUnknownTimeStaysCached() throws Exception {
    try (ExampleServer s = ExampleServer.start("lib")) {
      s.write("zero.xhtml", ExampleServer.page("<p>zero page</p>"));
      // Setting time 0 after write undoes write's bump; the two requests then must not log that
      // zero.xhtml has changed.
      Files.setLastModifiedTime(s.file("zero.xhtml"), FileTime.fromMillis(0));
      s.get("/zero.xhtml");
      s.get("/zero.xhtml");
      s.expect("zero page");
      assertFalse(s.log(), s.log().contains("zero.xhtml' has changed"));
    }
  }
}
