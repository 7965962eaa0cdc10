/* Stand-in for the host's agent, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Modification times of class files that lie in directories, per class loader and class name, as
 * they were when the class was last loaded or redefined.
 */
public final class ClassFileTimes {
  private static final Map<ClassLoader, Map<String, Long>> times = new WeakHashMap<ClassLoader, Map<String, Long>>();
  private static final Map<String, Long> bootTimes = new HashMap<String, Long>();

  private ClassFileTimes() {
  }

  public static synchronized Long get(ClassLoader loader, String className) {
    return table(loader).get(className);
  }

  public static synchronized void put(ClassLoader loader, String className, long time) {
    table(loader).put(className, time);
  }

  /** Called while a class is defined: remembers its file's time if it comes from a directory. */
  static void record(ClassLoader loader, String className, ProtectionDomain pd) {
    File f = null;
    CodeSource cs = pd != null ? pd.getCodeSource() : null;
    if (cs != null && cs.getLocation() != null) {
      f = inDirectory(cs.getLocation(), className);
    } else if (loader != null) {
      f = classFile(loader, className);
    }
    if (f != null) put(loader, className, f.lastModified());
  }

  /** The class file of a class loaded from a directory, or null. */
  public static File classFile(Class<?> cls) {
    ProtectionDomain pd = cls.getProtectionDomain();
    CodeSource cs = pd != null ? pd.getCodeSource() : null;
    if (cs != null && cs.getLocation() != null) {
      File f = inDirectory(cs.getLocation(), cls.getName());
      if (f != null) return f;
    }
    return cls.getClassLoader() != null ? classFile(cls.getClassLoader(), cls.getName()) : null;
  }

  private static File classFile(ClassLoader loader, String className) {
    URL url = loader.getResource(className.replace('.', '/') + ".class");
    try {
      return url != null && "file".equals(url.getProtocol()) ? new File(url.toURI()) : null;
    } catch (Exception e) {
      return null;
    }
  }

  private static File inDirectory(URL location, String className) {
    try {
      if (!"file".equals(location.getProtocol())) return null;
      File dir = new File(location.toURI());
      if (!dir.isDirectory()) return null;
      File f = new File(dir, className.replace('.', File.separatorChar) + ".class");
      return f.isFile() ? f : null;
    } catch (Exception e) {
      return null;
    }
  }

  private static Map<String, Long> table(ClassLoader loader) {
    if (loader == null) return bootTimes;
    Map<String, Long> t = times.get(loader);
    if (t == null) {
      t = new HashMap<String, Long>();
      times.put(loader, t);
    }
    return t;
  }
}
