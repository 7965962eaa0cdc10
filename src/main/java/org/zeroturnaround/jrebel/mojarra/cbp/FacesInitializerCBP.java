/*
 * Makes the faces initializer react to a reload through RebelServletContainerInitializer.onReload,
 * but only when RIConstants declares ANNOTATED_CLASSES. onReload stores the reloaded classes in
 * the servlet context and marks the config reloader dirty.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.FacesConfigReloader;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class FacesInitializerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The injected onReload refers to RIConstants.ANNOTATED_CLASSES, so without that constant the
    // class is skipped rather than failing to compile.
    if (!setsAnnotatedClasses(cp)) return;

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");

    ctClass.addInterface(cp.get(RebelServletContainerInitializer.class.getName()));
    ctClass.addMethod(CtMethod.make(
        "public void onReload(Set c, RebelServletContext ctx) { "
        + " LoggerFactory.getLogger(\"Mojarra\").info(\"FacesInitializer {} reloaded with classes {}\", this, c); "
        + " HashSet annotatedClasses = new HashSet(); "
        + "  if (c != null) { annotatedClasses.addAll(c); }"
        + " ctx.setAttribute(com.sun.faces.RIConstants.ANNOTATED_CLASSES, annotatedClasses); "
        + " " + FacesConfigReloader.class.getName() + " reloader = " + FacesConfigReloader.class.getName() + ".getReloader(ctx); "
        + " if ( reloader != null) { "
        + "   reloader.setDirty(true); "
        + " }"
        + "}", ctClass));
  }

  /**
   * A missing RIConstants class counts as false, the same as a missing field.
   */
  private boolean setsAnnotatedClasses(ClassPool cp) {
    try {
      return JavassistUtil.hasDeclaredField(cp.get("com.sun.faces.RIConstants"), "ANNOTATED_CLASSES");
    } catch (NotFoundException nfe) {
      return false;
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cache key includes the same check that process uses, so bytecode patched in a pool that
    // has the constant is cached separately from the unpatched result.
    return CachingPolicy.keyOnFlags(setsAnnotatedClasses(cp));
  }
}
