/*
 * Rewrites every `createInstance` call inside `addRenderKits`. While `FacesConfigReloader` reports
 * a reload and the call's next-to-last argument is non-null, the call is skipped and that argument
 * is returned. Otherwise the original call runs.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.FacesConfigReloader;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.bytecode.Descriptor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * While reloading, reuses the previous RenderKit instance instead of creating a new one.
 */
public class RenderKitConfigProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CBPs.process(cp, ctClass)
      .instrument("addRenderKits", new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("createInstance")) {
            // Javassist numbers arguments from `$1`, so a four-parameter `createInstance` yields
            // `"$3"`, the third argument, the one just before the last.
            String prevInstanceArg = "$" + (Descriptor.numOfParameters(m.getSignature()) - 1);
            m.replace("{  " +
                "  if (" + FacesConfigReloader.class.getName() + ".isReloading() && " + prevInstanceArg + " != null) {" +
                "    $_ = " + prevInstanceArg + ";" +
                "  }" +
                "  else {" +
                "    $_ = $proceed($$);" +
                "  }" +
                "}");
          }
        }
      });
  }
}
