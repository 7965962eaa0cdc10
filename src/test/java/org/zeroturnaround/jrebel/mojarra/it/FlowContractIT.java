/*
 * Runs one example server started with "lib" and checks two changes without a restart. After flow
 * A is entered, it writes a page and a flow definition for flowb and submits "f:b" to reach flow
 * B. It then swaps the contracts mapping in faces-config.xml from red to blue and loads the
 * contract page again.
 */
package org.zeroturnaround.jrebel.mojarra.it;

import org.junit.Test;

/** A new flow definition can be entered, and a changed contract mapping applies, at the next request. */
public class FlowContractIT {
  @Test
  public void newFlowAndSwitchedContract() throws Exception {
    // Try-with-resources closes the server even when a step throws, so a failed check does not
    // leave a running server behind.
    try (ExampleServer s = ExampleServer.start("lib")) {
      s.get("/flows.xhtml");
      s.submit("f:a");
      s.expect("flow A page");
      // Both the page and its flowb-flow.xml are written before the next request, so flowb is a
      // flow that was not there when the server started.
      s.write("flowb/flowb.xhtml", ExampleServer.page("<p>flow B page</p>"));
      s.write("flowb/flowb-flow.xml", "<faces-config xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"2.2\">"
          + "<flow-definition id=\"flowb\"/></faces-config>\n");
      s.get("/flows.xhtml");
      s.submit("f:b");
      s.expect("flow B page");
      s.get("/contract.xhtml");
      s.expect("contract red", "contract page");
      // Only the text inside contracts changes, so the same mapping now names blue instead of red.
      s.edit("WEB-INF/faces-config.xml", "<contracts>red</contracts>", "<contracts>blue</contracts>");
      s.get("/contract.xhtml");
      s.expect("contract blue", "contract page");
    }
  }
}
