/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel;

import java.net.URL;

/** Registration of bytecode processors and class loader information. */
public interface Integration {
  void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor cbp);

  void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor cbp);

  void addIntegrationProcessor(String className, ClassBytecodeProcessor cbp);

  void addClassLoaderDestructionListener(ClassLoader cl, ClassLoaderDestructionListener listener);

  /** Directories of the rebel.xml classpath entries visible to cl, as URLs; null without rebel.xml. */
  URL[] getRebelURLs(ClassLoader cl);

  /** Classpath sources of the rebel.xml visible to cl; null without rebel.xml. */
  RebelSource[] getRebelSources(ClassLoader cl);
}
