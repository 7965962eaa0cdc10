package org.zeroturnaround.jrebel.mojarra.it;

import org.junit.Test;

/** Job 3: faces-config.xml changes apply at the next request; state, code-added cases and listeners survive. */
public class FacesConfigIT {
  @Test
  public void reloadsNavigationAndBundleKeepingStateAndListeners() throws Exception {
    try (ExampleServer s = ExampleServer.start("lib")) {
      String form = s.get("/form.xhtml");
      s.expect("bundle: first bundle", "calls: 1");
      s.edit("WEB-INF/faces-config.xml", "<to-view-id>/target1.xhtml", "<to-view-id>/target2.xhtml");
      s.page = form; // posted as loaded before the change
      s.submit("f:go");
      s.expect("target two", "calls: 1");
      s.get("/form.xhtml");
      s.submit("f:code");
      s.expect("coded target");
      s.edit("WEB-INF/faces-config.xml", "<base-name>example.messages<", "<base-name>example.messages2<");
      s.get("/form.xhtml");
      s.expect("bundle: second bundle", "calls: 1");
    }
  }
}
