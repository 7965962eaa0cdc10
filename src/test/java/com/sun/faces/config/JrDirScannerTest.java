/*
 * Tests the folder annotation scan against classes compiled at run time into a temporary
 * directory. Each test gets a new folder holding an empty faces-config.xml, an unrelated XML file,
 * one @ManagedBean class and one plain class. The first test checks which classes and folders a
 * scan over mixed inputs yields. The second checks that JrAnnotationMapHelper merges later scans
 * into the same map, and that it keeps returning that map after its annotations are cleared and a
 * class file changes.
 */
package com.sun.faces.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.servlet.ServletContext;
import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Test;

/**
 * The annotation scan over class folders: a folder is found through its META-INF/faces-config.xml
 * and only classes naming a faces annotation are taken.
 */
public class JrDirScannerTest {

  private File dir;
  private URL facesConfig;

  @Before
  public void compileClasses() throws Exception {
    // Canonical form, so the file compared with getScannedPaths below is absolute and free of
    // links.
    dir = Files.createTempDirectory(new File("target").toPath(), "scan").toFile().getCanonicalFile();
    new File(dir, "META-INF").mkdirs();
    facesConfig = new File(dir, "META-INF/faces-config.xml").toURI().toURL();
    Files.write(new File(dir, "META-INF/faces-config.xml").toPath(), "<faces-config/>".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(dir, "META-INF/other.xml").toPath(), "<other/>".getBytes(StandardCharsets.UTF_8));
    compile("Annotated", "@javax.faces.bean.ManagedBean public class Annotated {}");
    compile("Plain", "public class Plain {}");
  }

  private void compile(String name, String source) throws Exception {
    File file = new File(dir, "example/" + name + ".java");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), ("package example; " + source).getBytes(StandardCharsets.UTF_8));
    // Compiles with the test class path so the faces annotation resolves; a nonzero result means a
    // compile error.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(),
        "-cp", System.getProperty("java.class.path"), file.getPath()));
    file.delete();
  }

  @Test
  public void findsAnnotatedClassesInTheFolderOfAFacesConfig() throws Exception {
    JrDirScanner scanner = new JrDirScanner(null);
    // The list mixes a URL, a URI and a plain string, and the scan completes over all of them.
    scanner.findClasses(Arrays.asList(new File(dir, "META-INF/other.xml").toURI().toURL(), facesConfig.toURI(), "no url"));
    // Plain is left out because it names no faces annotation.
    assertEquals(Collections.singleton("example.Annotated"), scanner.getClassNames());
    assertEquals(Collections.singleton(dir), scanner.getScannedPaths());
  }

  @Test
  public void annotationMapMergesLaterScansAndKeepsTheLastOnFailure() throws Exception {
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    // Puts the folder on the context class loader so the classes found there can be loaded.
    thread.setContextClassLoader(new URLClassLoader(new URL[] {dir.toURI().toURL()}, previous));
    try {
      JrAnnotationMapHelper helper = JrAnnotationMapHelper.getInstance((ServletContext) TestServletContext.create());
      Map<Class<? extends Annotation>, Set<Class<?>>> fromJandex = new HashMap<Class<? extends Annotation>, Set<Class<?>>>();
      // String is recorded as a @ManagedBean class from the earlier annotations, so the result
      // shows both sources merged.
      fromJandex.put(ManagedBean.class, new HashSet<Class<?>>(Arrays.<Class<?>>asList(String.class)));
      helper.setAnnotations(fromJandex);
      Set<URL> urls = Collections.singleton(facesConfig);

      Map<Class<? extends Annotation>, Set<Class<?>>> first = helper.getAnnotations(urls);
      assertEquals(names("java.lang.String", "example.Annotated"), names(first.get(ManagedBean.class)));

      // Waits over a second so the new class file's timestamp is later than the last scan even
      // where times are kept to the second.
      Thread.sleep(1100);
      compile("Added", "@javax.faces.bean.ManagedBean public class Added {}");
      // The same map object comes back, now also holding Added, so the rescan is merged into it
      // rather than replacing it.
      assertSame(first, helper.getAnnotations(urls));
      assertEquals(names("java.lang.String", "example.Annotated", "example.Added"), names(first.get(ManagedBean.class)));

      Thread.sleep(1100);
      // With the earlier annotations cleared and Added's timestamp pushed two seconds ahead, a
      // rescan still returns the first map.
      helper.setAnnotations(null);
      File added = new File(dir, "example/Added.class");
      assertTrue(added.setLastModified(added.lastModified() + 2000));
      assertSame(first, helper.getAnnotations(urls));
    } finally {
      thread.setContextClassLoader(previous);
    }
  }

  private static Set<String> names(String... names) {
    return new HashSet<String>(Arrays.asList(names));
  }

  private static Set<String> names(Set<Class<?>> classes) {
    Set<String> result = new HashSet<String>();
    for (Class<?> c : classes) {
      result.add(c.getName());
    }
    return result;
  }
}
