package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * AnnotationManager caches the annotation handlers of each component, validator, converter and
 * renderer class. Before a class's handlers are looked up, its class file is checked for a newer
 * version, and the cached handlers of every class reloaded since the last lookup are dropped, so
 * changed annotations apply.
 */
public class AnnotationManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.reloadinfo");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The first call starts collecting the reloaded classes for this manager.
    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      if (constructor.callsSuper()) {
        constructor.insertAfter("ReloadedClassCollector.getReloadedClasses(this);");
      }
    }

    ctClass.getDeclaredMethod("getHandlerMap").insertBefore(
        "ReloaderUtil.checkAndReload(Collections.singleton($1));"
        + "for (Iterator it = ReloadedClassCollector.getReloadedClasses(this).keySet().iterator(); it.hasNext();) {"
        + "  cache.remove(it.next());"
        + "}");
  }
}
