/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.agent.ClassEvents;
import org.zeroturnaround.javarebel.agent.ClassFileTimes;
import org.zeroturnaround.javarebel.agent.HostAgent;

/**
 * Reloads classes whose class files (in a directory) changed, through the agent's Instrumentation.
 * Only method bodies and annotations can change this way.
 */
public final class ReloaderUtil {
  private static final Logger log = LoggerFactory.getLogger("Agent");

  private ReloaderUtil() {
  }

  /**
   * Redefines each class whose class file is newer than when the class was loaded or last
   * redefined (a class seen for the first time only has its file time remembered), then tells the
   * class-event listeners. @return whether some class was redefined
   */
  public static synchronized boolean checkAndReload(Collection<? extends Class<?>> classes) {
    Instrumentation inst = HostAgent.getInstrumentation();
    if (classes == null || inst == null) return false;
    List<Class<?>> reloaded = new ArrayList<Class<?>>();
    for (Class<?> cls : new ArrayList<Class<?>>(classes)) {
      if (cls == null) continue;
      File file = ClassFileTimes.classFile(cls);
      if (file == null) continue;
      long now = file.lastModified();
      Long known = ClassFileTimes.get(cls.getClassLoader(), cls.getName());
      ClassFileTimes.put(cls.getClassLoader(), cls.getName(), now);
      if (known == null || now <= known) continue;
      try {
        inst.redefineClasses(new ClassDefinition(cls, Files.readAllBytes(file.toPath())));
        log.info("Reloaded class {}", cls.getName());
        reloaded.add(cls);
      } catch (Throwable t) {
        log.error("Reloading class " + cls.getName() + " failed", t);
      }
    }
    for (Class<?> cls : reloaded) ClassEvents.fire(ClassEventListener.EVENT_RELOADED, cls);
    return !reloaded.isEmpty();
  }

  /** The class and its superclasses that were loaded from a directory, nearest first. */
  public static List<Class<?>> getReloadableClassHierarchy(Class<?> cls) {
    List<Class<?>> result = new ArrayList<Class<?>>();
    for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
      if (ClassFileTimes.classFile(c) != null) result.add(c);
    }
    return result;
  }
}
