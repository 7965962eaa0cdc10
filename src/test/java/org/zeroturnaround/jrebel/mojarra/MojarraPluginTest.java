/*
 * Checks when MojarraPlugin counts itself applicable and how its veto list of class names is
 * matched. checkDependencies gets a resource source over a loader with no parent, so it sees only
 * the listed jars: no jar gives false, and a Mojarra jar built under target/versions gives true.
 */
package org.zeroturnaround.jrebel.mojarra;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class MojarraPluginTest {

  @Test
  public void activeOnlyWhereMojarraIsPresent() throws Exception {
    assertFalse(new MojarraPlugin().checkDependencies(null, resources(new URL[0])));
    URL mojarra = new File("target/versions/2.3.21/jakarta.faces-2.3.21.jar").toURI().toURL();
    assertTrue(new MojarraPlugin().checkDependencies(null, resources(new URL[] {mojarra})));
  }

  /** The surefire configuration sets rebel.mojarra.reload.vetoed_classes to "example.A, example.B". */
  @Test
  public void vetoListMatchesExactNamesSplitOnCommasOnly() {
    // Split on commas only, the entries are "example.A" and " example.B" with its leading space,
    // so "example.B" misses and " example.B" matches; case matters, and null is never vetoed.
    assertTrue(MojarraPlugin.isVetoed("example.A"));
    assertFalse(MojarraPlugin.isVetoed("example.B"));
    assertTrue(MojarraPlugin.isVetoed(" example.B"));
    assertFalse(MojarraPlugin.isVetoed("example.a"));
    assertFalse(MojarraPlugin.isVetoed(null));
  }

  private static ClassResourceSource resources(URL[] jars) {
    // A null parent hides the test's own class path, so only the given jars can answer.
    final URLClassLoader loader = new URLClassLoader(jars, null);
    return new ClassResourceSource() {
      public org.zeroturnaround.javarebel.Resource getClassResource(String name) {
        // A class name becomes a resource path, e.g. a.b.C becomes a/b/C.class; a miss gives null.
        URL url = loader.getResource(name.replace('.', '/') + ".class");
        return url == null ? null : ResourceUtil.asResource(url);
      }
    };
  }
}
