/*
 * Runs the example server on the lib and lib-2.1 library sets, compiles a new managed bean into
 * WEB-INF/classes at run time and checks that later requests see it. On the lib set it also
 * recompiles a component with a changed stylesheet name and checks that the page drops the old
 * one.
 */
package org.zeroturnaround.jrebel.mojarra.it;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** New and changed annotated classes in WEB-INF/classes are taken at the next request. */
public class AnnotationIT {
  private static final String NEW_BEAN = "package example;\n"
      + "@javax.faces.bean.ManagedBean(name = \"newBean\") @javax.faces.bean.RequestScoped\n"
      + "public class NewBean { public String getValue() { return \"fresh\"; } }\n";

  @Test
  public void newBeanAndChangedComponentOnMojarra23() throws Exception {
    try (ExampleServer s = ExampleServer.start("lib")) {
      newBean(s);
      s.get("/styled.xhtml");
      s.expect("styled text", "a.css");
      s.compile("example.StyledComponent", ExampleServer.beanSource("StyledComponent").replace("a.css", "b.css"));
      s.get("/styled.xhtml");
      s.expect("styled text", "b.css");
      // expect only shows that b.css appears; this also rules out a.css still being rendered
      // beside it.
      assertFalse(s.page, s.page.contains("a.css"));
      // Another page must still render after the component class changed.
      s.get("/event.xhtml");
      s.expect("event page");
    }
  }

  @Test
  public void newBeanOnMojarra21() throws Exception {
    try (ExampleServer s = ExampleServer.start("lib-2.1")) {
      newBean(s);
    }
  }

  private static void newBean(ExampleServer s) throws Exception {
    s.get("/newbean.xhtml");
    // Before the class exists, the page shows new: [].
    s.expect("new: []");
    s.compile("example.NewBean", NEW_BEAN);
    // On 2.3 the host tells FacesInitializer about the new class from its file poller, soon after.
    for (int i = 0; i < 20 && !s.get("/newbean.xhtml").contains("new: [fresh]"); i++) {
      Thread.sleep(250);
    }
    // The loop gives up after 20 tries 250 ms apart, about five seconds; this expect then fails
    // with the page and the log end.
    s.expect("new: [fresh]");
  }
}
