/*
 * Starts the example server twice and inspects its log after loading the start page. With default
 * settings it requires exactly one activation line and an "Applied" line for each of five listed
 * Mojarra classes. With nocache=false it requires that nothing is applied to DefaultFaceletCache
 * or its Record and NoCache nested classes. Both runs require that no processor, transform or
 * activation failure appears in the log.
 */
package org.zeroturnaround.jrebel.mojarra.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** The plugin activates once and its processors apply, without errors, to the Mojarra classes. */
public class StartIT {
  /**
   * The trailing \s stops a longer class name from matching, and the optional group also catches
   * the $Record and $NoCache nested classes.
   */
  private static final Pattern FACELET_CACHE = Pattern.compile(
      "Applied \\S+ to com\\.sun\\.faces\\.facelets\\.impl\\.DefaultFaceletCache(\\$Record|\\$NoCache)?\\s");

  @Test
  public void activatesOnceAndAppliesProcessors() throws Exception {
    try (ExampleServer s = ExampleServer.start("lib")) {
      s.get("/index.xhtml");
      s.expect("Example start page");
      String log = s.log();
      // count compiles with MULTILINE, so $ ends each line and exactly one line must end in
      // "activated".
      assertEquals(log, 1, count(log, "INFO: .* activated\\s*$"));
      for (String cls : new String[] {"config.ConfigManager", "application.ApplicationAssociate", "lifecycle.LifecycleImpl",
          "config.ConfigureListener", "facelets.impl.DefaultFaceletCache"}) {
        // Pattern.quote keeps the dots in names such as config.ConfigManager literal, and \s stops
        // a longer class name from matching.
        assertTrue(cls + "\n" + log, Pattern.compile("Applied \\S+ to com\\.sun\\.faces\\." + Pattern.quote(cls) + "\\s").matcher(log).find());
      }
      assertEquals(log, 0, count(log, "( failed on |Transforming .* failed|Activating .* failed)"));
    }
    // A second server with nocache=false, whose log must show no processor applied to the facelet
    // cache classes.
    try (ExampleServer s = ExampleServer.start("lib", "-Drebel.mojarra.nocache=false")) {
      s.get("/index.xhtml");
      s.expect("Example start page");
      String log = s.log();
      assertFalse(log, FACELET_CACHE.matcher(log).find());
      assertEquals(log, 0, count(log, "( failed on |Transforming .* failed|Activating .* failed)"));
    }
  }

  /**
   * Counts non-overlapping matches in the whole log, treating ^ and $ as line boundaries.
   */
  private static int count(String log, String regex) {
    Matcher m = Pattern.compile(regex, Pattern.MULTILINE).matcher(log);
    int n = 0;
    while (m.find()) {
      n++;
    }
    return n;
  }
}
