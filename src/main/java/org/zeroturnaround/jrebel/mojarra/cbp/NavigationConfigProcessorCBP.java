/*
 * Records which navigation cases a handler received from XML configuration. It first scans
 * `addNavigationCasesForRule` for a `getNavigationCases` call to learn which class declares that
 * method. It then wraps each `addNavigationRules` call inside `process`. The handler's cases are
 * deep-copied before the call. Afterwards, `NavigationMapUtil.substractMaps` of the new cases and
 * that copy is stored through `JrNavigationHandler.setLoadedFromXmlMap`. If no such call is found,
 * `process` is left untouched.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class NavigationConfigProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    recordLoadedFromXmlCases(cp, ctClass);
  }

  private void recordLoadedFromXmlCases(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("java.util");

    // A `StringBuilder` acts as a holder the anonymous editor can write into. Only the declaring
    // class of the first matching call is kept.
    final StringBuilder navCasesMethodOwner = new StringBuilder();
    ctClass.getDeclaredMethod("addNavigationCasesForRule").instrument(new ExprEditor() {
      public void edit(MethodCall m) {
        if (m.getMethodName().equals("getNavigationCases") && navCasesMethodOwner.length() == 0) {
          navCasesMethodOwner.append(m.getClassName());
        }
      }
    });

    if (navCasesMethodOwner.length() == 0) {
      // no getNavigationCases() call found, nothing to record
      return;
    }

    ctClass.getDeclaredMethod("process")
        .instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            if (m.getMethodName().equals("addNavigationRules")) {
              // `$2` is the handler argument. If it is not an instance of the owner class, no copy
              // is taken and the call runs unchanged. The result is stored only when the handler
              // also implements `JrNavigationHandler`.
              m.replace("{ " +
                  "  Object handler = $2; " +
                  "  Map configurationMap = null;" +
                  "  if (handler instanceof " + navCasesMethodOwner + ") {" +
                  "    configurationMap = NavigationMapUtil.deepCopy((("+navCasesMethodOwner+") handler).getNavigationCases());" +
                  "  } " +
                  "  $proceed($$);" +
                  "  if (configurationMap != null && handler instanceof " + navCasesMethodOwner + " && handler instanceof JrNavigationHandler) {" +
                  "    configurationMap = NavigationMapUtil.substractMaps((("+navCasesMethodOwner+") handler).getNavigationCases(), configurationMap);" +
                  "    ((JrNavigationHandler) handler).setLoadedFromXmlMap(configurationMap);" +
                  "  }"+
                  "}");
            }
          }
        });
  }
}
