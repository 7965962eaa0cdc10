/*
 * Reads the bean page, changes one bean's managed property in faces-config.xml and recompiles the
 * other bean's class, then reads the page again. The private beans helper pulls five values out of
 * each page. Each test compares the values after the change with those from before. The bean ids
 * from the first read must stay the same, which shows that the existing session beans were updated
 * rather than replaced.
 */
package org.zeroturnaround.jrebel.mojarra.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** Session beans get changed managed properties in place. */
public class ManagedBeanIT {
  private static final Pattern BEANS = Pattern.compile("xml: (\\S*) @(\\d+)</p>\\s*<p>anno: (\\S*) @(\\d+) inits (\\d+)");

  @Test
  public void changedPropertiesReachTheSameInstances() throws Exception {
    try (ExampleServer s = ExampleServer.start("lib")) {
      String[] before = beans(s);
      s.edit("WEB-INF/faces-config.xml", "<value>hello</value>", "<value>howdy</value>");
      String[] after = beans(s);
      // The id is compared with before[1], so the new greeting must reach the same xml bean
      // instance, not a freshly created one.
      assertEquals("howdy " + before[1], after[0] + " " + after[1]);
      s.compile("example.AnnoBean", ExampleServer.beanSource("AnnoBean").replace("#{'first'}", "#{'second'}"));
      after = beans(s);
      assertEquals("howdy " + before[1] + " second " + before[3], after[0] + " " + after[1] + " " + after[2] + " " + after[3]);
    }
  }

  @Test
  public void vetoedBeanKeepsValueAndPostConstructRunsAgain() throws Exception {
    // Vetoes reloading of example.XmlBean and turns on the postconstruct option for this server
    // only.
    try (ExampleServer s = ExampleServer.start("lib", "-Drebel.mojarra.reload.vetoed_classes=example.XmlBean",
        "-Drebel.mojarra.postconstruct=true")) {
      String[] before = beans(s);
      assertEquals("hello first 1", before[0] + " " + before[2] + " " + before[4]);
      s.edit("WEB-INF/faces-config.xml", "<value>hello</value>", "<value>howdy</value>");
      s.compile("example.AnnoBean", ExampleServer.beanSource("AnnoBean").replace("#{'first'}", "#{'second'}"));
      String[] after = beans(s);
      // With XmlBean vetoed its greeting stays hello despite the edit, while AnnoBean still picks
      // up its new label; both ids match the first read.
      assertEquals("hello " + before[1] + " second " + before[3], after[0] + " " + after[1] + " " + after[2] + " " + after[3]);
      // An init count above 1 shows that the post-construct step ran again after the reload; the
      // page is the message if it did not.
      assertTrue(s.page, Integer.parseInt(after[4]) > 1);
    }
  }

  /** greeting, xml id, label, anno id, inits. */
  private static String[] beans(ExampleServer s) throws Exception {
    Matcher m = BEANS.matcher(s.get("/beans.xhtml"));
    s.expect("xml: ");
    // The page goes in as the assertion message, so a failed match shows what was actually served.
    assertTrue(s.page, m.find());
    return new String[] {m.group(1), m.group(2), m.group(3), m.group(4), m.group(5)};
  }
}
