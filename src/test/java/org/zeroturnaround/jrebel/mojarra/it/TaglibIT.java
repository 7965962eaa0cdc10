/*
 * Adds a tag to each of two tag libraries, one under WEB-INF and one under
 * WEB-INF/classes/META-INF. Each tag gets a new source file, and a new page uses both tags, which
 * must render on the next request. Editing an existing tag source must then show on the original
 * page.
 */
package org.zeroturnaround.jrebel.mojarra.it;

import org.junit.Test;

/** New tags in both tag libraries and edited tag sources show at the next request. */
public class TaglibIT {
  @Test
  public void newTagsAndEditedTagSource() throws Exception {
    try (ExampleServer s = ExampleServer.start("lib")) {
      s.get("/taglib.xhtml");
      s.expect("hello tag / more tag");
      // The source files are written before the taglib entries that point to them.
      s.write("WEB-INF/tags/hello2.xhtml", composition("second hello"));
      s.write("WEB-INF/classes/META-INF/tags/more2.xhtml", composition("second more"));
      // Inserting before the closing facelet-taglib tag appends a tag entry that points at the new
      // source.
      s.edit("WEB-INF/example.taglib.xml", "</facelet-taglib>",
          "<tag><tag-name>hello2</tag-name><source>tags/hello2.xhtml</source></tag></facelet-taglib>");
      s.edit("WEB-INF/classes/META-INF/more.taglib.xml", "</facelet-taglib>",
          "<tag><tag-name>more2</tag-name><source>tags/more2.xhtml</source></tag></facelet-taglib>");
      s.write("taglib2.xhtml", ExampleServer.page("<p><ex:hello2/> / <more:more2/></p>"));
      s.get("/taglib2.xhtml");
      s.expect("second hello / second more");
      // Only the text of an existing tag source changes; its taglib entry stays as it was.
      s.edit("WEB-INF/tags/hello.xhtml", "hello tag", "edited hello");
      s.get("/taglib.xhtml");
      s.expect("edited hello / more tag");
    }
  }

  /**
   * Wraps text in a ui:composition so that it can serve as a tag source.
   */
  private static String composition(String text) {
    return "<ui:composition xmlns:ui=\"http://java.sun.com/jsf/facelets\">" + text + "</ui:composition>\n";
  }
}
