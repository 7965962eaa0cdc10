/*
 * Makes an annotation provider keep its annotation map in a JrAnnotationMapHelper and answer
 * getAnnotatedClasses from it; nothing changes when MojarraPlugin.ANNOTATION_SCAN is off. In
 * constructors that call super, the call that fetches the map (get on WildFly, getAttribute on
 * JBoss 7) is replaced: while the helper is uninitialized it proceeds and stores the result,
 * afterwards it returns the stored map. getAnnotatedClasses is then rewritten to look up the
 * helper through the superclass's servlet context field.
 */
package org.zeroturnaround.jrebel.mojarra.cbp.jboss;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.mojarra.MojarraPlugin;

/**
 * Keeps the Jandex annotation scan results in JrAnnotationMapHelper and serves them from there.
 */
public class JandexAnnotationProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Set by the caller; picks which fetching call is intercepted and is part of the cache key.
   */
  private final boolean isWildFly;

  public JandexAnnotationProviderCBP(boolean isWildFly) {
    this.isWildFly = isWildFly;
  }

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    if (!MojarraPlugin.ANNOTATION_SCAN) {
      return;
    }

    // The injected source names Map and JrAnnotationMapHelper without package qualifiers, so these
    // packages are imported first.
    cp.importPackage("java.util");
    cp.importPackage("com.sun.faces.config");

    if (isWildFly) {
      processWildFly(cp, classLoader, ctClass);
    } else {
      processJBoss7(cp, classLoader, ctClass);
    }

    // Example: if the superclass declares servletContext the body reads super.servletContext,
    // otherwise super.sc; the superclass needs one of the two fields for the body to compile.
    String sc = (JavassistUtil.hasDeclaredField(ctClass.getSuperclass(), "servletContext")) ? "servletContext" : "sc";

    // setBody replaces the whole method, so the original lookup never runs; $1 is the method's
    // first argument, passed to the helper.
    ctClass.getDeclaredMethod("getAnnotatedClasses")
        .setBody("{" +
            "  JrAnnotationMapHelper helper = JrAnnotationMapHelper.getInstance(super." + sc + ");" +
            "  return helper.getAnnotations($1);" +
            "}");
  }

  private void processWildFly(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (CtConstructor constructor : constructors) {
      // only constructors that call the super constructor
      if (constructor.callsSuper()) {
        // serve "get" results from the helper once it is initialized
        constructor.instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if (m.getMethodName().equals("get")) {
              // Here the helper is looked up by the first argument of get ($1), whereas the JBoss
              // 7 variant uses the object the call is made on.
              m.replace(
                  "JrAnnotationMapHelper helper = JrAnnotationMapHelper.getInstance($1);" +
                      "if (!helper.isInitialized()) { " +
                      "  $_ = $proceed($$);" +
                      "  helper.setAnnotations((Map)$_);" +
                      "} else { " +
                      "  $_ = helper.getAnnotations();" +
                      "}");
            }
          }
        });
      }
    }
  }

  public void processJBoss7(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (CtConstructor constructor : constructors) {
      // only constructors that call the super constructor
      if (constructor.callsSuper()) {
        // serve "getAttribute" results from the helper once it is initialized
        constructor.instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if (m.getMethodName().equals("getAttribute")) {
              // $0 is the object getAttribute is invoked on, used as the helper's lookup key.
              m.replace(
                "JrAnnotationMapHelper helper = JrAnnotationMapHelper.getInstance($0);" +
                  "if (!helper.isInitialized()) { " +
                  "  $_ = $proceed($$);" +
                  "  helper.setAnnotations((Map)$_);" +
                  "} else { " +
                  "  $_ = helper.getAnnotations();" +
                  "}");
            }
          }
        });
      }
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The third flag mirrors the servletContext/sc choice but is checked on
    // com.sun.faces.spi.AnnotationProvider rather than on the patched class's own superclass.
    return CachingPolicy.keyOnFlags(MojarraPlugin.ANNOTATION_SCAN, isWildFly, JavassistUtil.hasDeclaredField(cp, "com.sun.faces.spi.AnnotationProvider", "servletContext"));
  }
}
