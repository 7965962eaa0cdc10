/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel;

/** A plugin the agent loads; activated (preinit) once checkDependencies answers true. */
public interface Plugin {
  boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);

  void preinit();

  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();
}
