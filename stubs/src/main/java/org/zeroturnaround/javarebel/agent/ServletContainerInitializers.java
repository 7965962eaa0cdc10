/* Stand-in for the host's agent, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

import javax.servlet.annotation.HandlesTypes;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The host's servlet container integration for initializers that a plugin made a
 * RebelServletContainerInitializer: when a class file is added to the context's
 * /WEB-INF/classes and the class is one of the initializer's @HandlesTypes, onReload is called
 * with the startup classes plus the new ones.
 */
public final class ServletContainerInitializers extends JavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("Agent");
  static final String RSCI = RebelServletContainerInitializer.class.getName();

  /** Makes onStartup(Set, ServletContext) report its arguments to started. */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!Arrays.asList(ctClass.getClassFile().getInterfaces()).contains(RSCI)) return;
    for (CtMethod m : ctClass.getDeclaredMethods("onStartup")) {
      if (m.getParameterTypes().length == 2) {
        m.insertBefore(ServletContainerInitializers.class.getName() + ".started(this, $1, $2);");
      }
    }
  }

  public static void started(final RebelServletContainerInitializer sci, Set<Class<?>> classes, Object context) {
    final RebelServletContext ctx = (RebelServletContext) context;
    String real = ctx.getRealPath("/WEB-INF/classes");
    HandlesTypes handles = sci.getClass().getAnnotation(HandlesTypes.class);
    if (real == null || handles == null) return;
    final File dir = new File(real);
    final Class<?>[] types = handles.value();
    final ClassLoader loader = Thread.currentThread().getContextClassLoader();
    final Set<Class<?>> known = new HashSet<Class<?>>();
    if (classes != null) known.addAll(classes);
    ResourceIntegrationFactory.getInstance().addFileListener(dir, new FileEventListener() {
      public boolean isRecursive() {
        return true;
      }

      public void onFileAdd(File file) {
        String path = dir.toURI().relativize(file.toURI()).getPath();
        if (!path.endsWith(".class")) return;
        try {
          Class<?> cls = Class.forName(path.substring(0, path.length() - 6).replace('/', '.'), false, loader);
          if (handled(cls, types) && known.add(cls)) {
            log.info("Telling {} about the new class {}", sci.getClass().getName(), cls.getName());
            sci.onReload(new HashSet<Class<?>>(known), ctx);
          }
        } catch (Throwable t) {
          log.error("Telling " + sci.getClass().getName() + " about " + file + " failed", t);
        }
      }

      public void onFileRemove(File file) {
      }

      public void onFileChange(File file) {
      }

      public void onFileDirty(File dir) {
      }

      public void onFailure() {
      }
    });
  }

  @SuppressWarnings("unchecked")
  private static boolean handled(Class<?> cls, Class<?>[] types) {
    for (Class<?> type : types) {
      if (type.isAnnotation() ? cls.isAnnotationPresent((Class<? extends Annotation>) type) : type != cls && type.isAssignableFrom(cls)) {
        return true;
      }
    }
    return false;
  }
}
