/*
 * Makes a navigation handler implement `JrNavigationHandler`, but only when the class or one of
 * its superclasses has the simple name `ConfigurableNavigationHandler`. The added methods expose
 * the handler's navigation cases and a map field that `NavigationConfigProcessorCBP` fills through
 * `setLoadedFromXmlMap`.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.JrNavigationHandler;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class NavigationHandlerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (supportsConfigurableNavigationHandlers(cp, ctClass)) {
      addJrNavigationHandlerInterface(cp, ctClass);
    }
  }

  private static boolean supportsConfigurableNavigationHandlers(ClassPool cp, CtClass ctClass) throws NotFoundException {
    // Walks up the superclass chain until `getSuperclass` returns null. Matching on the simple
    // name means a class of that name in any package counts.
    for (; ctClass != null; ctClass = ctClass.getSuperclass()) {
      if ("ConfigurableNavigationHandler".equals(ctClass.getSimpleName())){
        return true;
      }
    }
    return false;
  }

  private void addJrNavigationHandlerInterface(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    cp.importPackage("java.util");
    ctClass.addInterface(cp.get(JrNavigationHandler.class.getName()));
    // The field starts as an empty `ConcurrentHashMap`, so `getLoadedFromXmlMap` returns a
    // non-null map until `setLoadedFromXmlMap` replaces it.
    ctClass.addField(CtField.make("private Map __loadedFromXmlMap = new java.util.concurrent.ConcurrentHashMap();", ctClass));
    // A `NullPointerException` thrown by `getNavigationCases` becomes a null return, so callers
    // must handle null.
    ctClass.addMethod(CtMethod.make("public Map getConfigurableNavigationCases() {" +
        "  try {" +
        "    return this.getNavigationCases();" +
        "  } catch (NullPointerException npe) {" +
        "    return null;" +
        "  }" +
        "}", ctClass));
    ctClass.addMethod(CtMethod.make("public Map getLoadedFromXmlMap() {" +
        "  return __loadedFromXmlMap;" +
        "}", ctClass));
    ctClass.addMethod(CtMethod.make("public void setLoadedFromXmlMap(Map m) {" +
        "  this.__loadedFromXmlMap = m;" +
        "}", ctClass));
  }
}
