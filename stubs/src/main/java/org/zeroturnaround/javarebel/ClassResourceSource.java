/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel;

/** Finds class files as seen by one class loader. */
public interface ClassResourceSource {
  /** @param className binary name, e.g. com.example.Foo; null when the class file is not found */
  Resource getClassResource(String className);
}
