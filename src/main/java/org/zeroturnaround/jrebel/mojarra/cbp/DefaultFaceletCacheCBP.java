/*
 * Forces facelet cache constructors that take a single long to use a refresh period of 0, and
 * enables change echo on the first NoCache each of them creates. A no-op enableChangeEcho is added
 * to NoCache first, so that the call injected into the constructors compiles.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DefaultFaceletCacheCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // Add a no-op enableChangeEcho method to NoCache
    CtClass noCacheClass = cp.get("com.sun.faces.facelets.impl.DefaultFaceletCache$NoCache");
    // The method is added to the NoCache class from the same pool, which lets the injected
    // enableChangeEcho call resolve.
    noCacheClass.addMethod(CtMethod.make("public void enableChangeEcho() {}", noCacheClass));

    for (CtConstructor constructor : ctClass.getConstructors()) {
      // Only constructors with exactly one primitive long parameter are patched; all others stay
      // as they are.
      if (constructor.getParameterTypes().length == 1 && constructor.getParameterTypes()[0].equals(cp.get(long.class.getName()))) {
        patch(constructor);
      }
    }
  }

  private void patch(CtConstructor constructor) throws CannotCompileException {
    // The argument is overwritten before the original body runs, so a configured period of, say,
    // 2000 becomes 0.
    constructor.insertBefore("$1 = 0;");
    // With a refresh period of 0 the first NoCache created gets change echo enabled
    constructor.instrument(new ExprEditor() {
      // This counts NoCache creations within a single constructor's body; only the first match, at
      // count 0, is replaced.
      private int matchCount = 0;

      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if (e.getClassName().equals("com.sun.faces.facelets.impl.DefaultFaceletCache$NoCache")) {
          if (matchCount++ == 0) {
            e.replace("$_ = $proceed($$);"
              + "$_.enableChangeEcho();");
          }
        }
      }
    });
  }
}
