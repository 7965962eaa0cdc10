/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.watcher;

/** Accepts paths of class files. */
public final class ClassFilePathFilter implements PathFilter {
  public static final ClassFilePathFilter INSTANCE = new ClassFilePathFilter();

  private ClassFilePathFilter() {
  }

  public boolean accept(String path) {
    return path.endsWith(".class");
  }
}
