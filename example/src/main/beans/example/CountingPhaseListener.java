/*
 * Phase listener registered for every phase. On the first phase it sees in the application, it
 * adds a navigation case from /form.xhtml on outcome "code" to /coded.xhtml. In each render phase,
 * it counts its calls in the request attribute phaseCalls.
 */
package example;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import javax.faces.application.ConfigurableNavigationHandler;
import javax.faces.application.NavigationCase;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

/** Counts render phases per request and adds the navigation case "code" once, by code. */
public class CountingPhaseListener implements PhaseListener {
  public PhaseId getPhaseId() { return PhaseId.ANY_PHASE; }

  public void beforePhase(PhaseEvent event) {
    FacesContext ctx = event.getFacesContext();
    Map<String, Object> app = ctx.getExternalContext().getApplicationMap();
    // put returns the previous value, so only the call that finds the key unset sees null and adds
    // the case.
    if (app.put("example.codeCaseAdded", Boolean.TRUE) == null) {
      ConfigurableNavigationHandler nh = (ConfigurableNavigationHandler) ctx.getApplication().getNavigationHandler();
      Map<String, Set<NavigationCase>> cases = nh.getNavigationCases();
      Set<NavigationCase> set = new LinkedHashSet<NavigationCase>();
      if (cases.get("/form.xhtml") != null) set.addAll(cases.get("/form.xhtml"));
      set.add(new NavigationCase("/form.xhtml", null, "code", null, "/coded.xhtml", null, false, false));
      cases.put("/form.xhtml", set);
    }
    if (event.getPhaseId() == PhaseId.RENDER_RESPONSE) {
      Map<String, Object> req = ctx.getExternalContext().getRequestMap();
      Integer n = (Integer) req.get("phaseCalls");
      // Starts at 1 when unset, so a second render call in the same request stores 2.
      req.put("phaseCalls", n == null ? 1 : n + 1);
    }
  }

  public void afterPhase(PhaseEvent event) { }
}
