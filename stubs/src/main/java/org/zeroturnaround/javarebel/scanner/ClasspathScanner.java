/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.scanner;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.RebelSource;

/**
 * Collects the names of the classes in class directories: each .class file that accept(File)
 * takes is named by its path relative to the scanned directory.
 */
public class ClasspathScanner {
  protected Logger log;
  private final Set<String> classNames = new LinkedHashSet<String>();

  public ClasspathScanner(Logger log) {
    this.log = log;
  }

  public void scan(File dir) {
    if (dir != null && dir.isDirectory()) walk(dir, "", null);
  }

  public void scan(RebelSource source) {
    scanRebelSource(source, source.getDir());
  }

  /** Scans dir, keeping only the files that the source's patterns match. */
  protected void scanRebelSource(RebelSource source, File dir) {
    if (dir != null && dir.isDirectory()) walk(dir, "", source);
  }

  /** Whether a class file is taken; all are by default. */
  public boolean accept(File file) {
    return true;
  }

  public Set<String> getClassNames() {
    return classNames;
  }

  private void walk(File dir, String prefix, RebelSource source) {
    File[] files = dir.listFiles();
    if (files == null) return;
    for (File f : files) {
      String path = prefix + f.getName();
      if (f.isDirectory()) {
        walk(f, path + "/", source);
      } else if (path.endsWith(".class") && (source == null || source.matches(path)) && accept(f)) {
        classNames.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
      }
    }
  }
}
