/*
 * Patches a class's one-argument ServletContext constructor so that, after it runs, it calls
 * overrideContextInitParameter to set FaceletsDefaultRefreshPeriod to
 * MojarraPlugin.REFRESH_PERIOD_SEC. The patch is applied only when
 * WebConfiguration$WebContextInitParameter declares that field; otherwise only a debug message is
 * logged. The same field check also feeds the caching policy, so cached bytecode is kept apart for
 * runtimes with and without the field.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.mojarra.MojarraPlugin;

/**
 * Overrides the Facelets default refresh period.
 */
public class WebConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    if (hasFaceletsDefaultRefreshPeriodField(cp)) {
      for (CtConstructor constructor: ctClass.getDeclaredConstructors()) {
        // Matching is by simple name, so any single parameter whose type is named ServletContext
        // qualifies; constructors with other signatures are left as they are.
        if (constructor.getParameterTypes().length == 1 && constructor.getParameterTypes()[0].getSimpleName().equals(
          "ServletContext")) {
          // insertAfter places the call at the end of the constructor body, so the override comes
          // after the constructor has set its own values; the period is spliced in as a string
          // literal.
          constructor.insertAfter("overrideContextInitParameter(com.sun.faces.config.WebConfiguration$WebContextInitParameter#FaceletsDefaultRefreshPeriod, \"" + MojarraPlugin.REFRESH_PERIOD_SEC + "\");");
        }
      }
    } else {
      log.debug("Not patching WebConfiguration constructor. Refresh period is not overridden.");
    }
  }

  private static boolean hasFaceletsDefaultRefreshPeriodField(ClassPool cp) {
    try {
      // A NotFoundException from either the class lookup or the field lookup gives false, so a
      // missing class counts the same as a missing field.
      CtClass initParamClass = cp.get("com.sun.faces.config.WebConfiguration$WebContextInitParameter");
      initParamClass.getDeclaredField("FaceletsDefaultRefreshPeriod");
      return true;
    }
    catch (NotFoundException e) {
      return false;
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Keying on the field check means a pool without the field never reuses bytecode patched for a
    // pool that has it.
    return CachingPolicy.keyOnFlags(hasFaceletsDefaultRefreshPeriodField(cp));
  }
}
