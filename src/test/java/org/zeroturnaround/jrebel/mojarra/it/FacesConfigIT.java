/*
 * Runs the example server and edits WEB-INF/faces-config.xml in its copy between requests. The
 * first test changes a navigation target and the bundle name, checking that both take effect, that
 * calls stays at 1 and that the code-added case still navigates. The second adds an
 * application-scoped bean that subscribes itself as a listener when first read, then breaks the
 * config's XML and checks that renders are still counted.
 */
package org.zeroturnaround.jrebel.mojarra.it;

import org.junit.Test;

/** Changes to faces-config.xml apply at the next request; state, code-added cases and listeners survive. */
public class FacesConfigIT {
  @Test
  public void reloadsNavigationAndBundleKeepingStateAndListeners() throws Exception {
    try (ExampleServer s = ExampleServer.start("lib")) {
      String form = s.get("/form.xhtml");
      s.expect("bundle: first bundle", "calls: 1");
      s.edit("WEB-INF/faces-config.xml", "<to-view-id>/target1.xhtml", "<to-view-id>/target2.xhtml");
      s.page = form; // posted as loaded before the change
      s.submit("f:go");
      // The new target shows on a post of the page loaded before the edit, and calls still reads
      // 1.
      s.expect("target two", "calls: 1");
      s.get("/form.xhtml");
      // The code-added navigation case must still work after the XML rules were reloaded.
      s.submit("f:code");
      s.expect("coded target");
      s.edit("WEB-INF/faces-config.xml", "<base-name>example.messages<", "<base-name>example.messages2<");
      s.get("/form.xhtml");
      s.expect("bundle: second bundle", "calls: 1");
    }
  }

  @Test
  public void malformedConfigKeepsListenersSubscribedAtRunTime() throws Exception {
    try (ExampleServer s = ExampleServer.start("lib")) {
      // The counter subscribes to PreRenderViewEvent in its first getCount call, not through
      // faces-config, so only the run-time subscription makes it count.
      s.compile("example.RenderCounter", "package example;\n"
          + "import javax.faces.context.FacesContext;\nimport javax.faces.event.*;\n"
          + "public class RenderCounter implements SystemEventListener {\n"
          + "  private int count = -1;\n"
          + "  public int getCount() {\n"
          + "    if (count < 0) {\n"
          + "      count = 0;\n"
          + "      FacesContext.getCurrentInstance().getApplication().subscribeToEvent(PreRenderViewEvent.class, this);\n"
          + "    }\n"
          + "    return count;\n"
          + "  }\n"
          + "  public void processEvent(SystemEvent e) { count++; }\n"
          + "  public boolean isListenerForSource(Object source) { return true; }\n"
          + "}\n");
      // Inserting the declaration before the first navigation-rule makes the bean
      // application-scoped, so one instance keeps its count across requests.
      s.edit("WEB-INF/faces-config.xml", "<navigation-rule>", "<managed-bean><managed-bean-name>renderCounter</managed-bean-name>"
          + "<managed-bean-class>example.RenderCounter</managed-bean-class><managed-bean-scope>application</managed-bean-scope>"
          + "</managed-bean><navigation-rule>");
      s.write("count.xhtml", ExampleServer.page("<p>renders: #{renderCounter.count}</p>"));
      s.get("/count.xhtml");
      s.get("/count.xhtml");
      // The first request creates the bean and subscribes it while rendering, showing 0; the
      // second request's render is counted, so it shows 1.
      s.expect("renders: 1");
      // Dropping the closing > leaves faces-config.xml malformed; the next render must still be
      // counted, reaching 2, so the failed reload kept the run-time subscription.
      s.edit("WEB-INF/faces-config.xml", "<lifecycle>", "<lifecycle");
      s.get("/count.xhtml");
      s.expect("renders: 2");
    }
  }
}
