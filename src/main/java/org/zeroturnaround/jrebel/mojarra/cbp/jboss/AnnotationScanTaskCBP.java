/*
 * Wraps each getAnnotatedClasses call inside the call method in MonitorUtil.enter and exit on KEY,
 * but only at runtime when metadataGetter is a JrProvideMetadataToAnnotationScanTask whose
 * isConnectorAnnotationScanner returns true. Classes without a metadataGetter field are returned
 * unchanged. The try/finally keeps enter and exit paired even when the scan throws.
 */
package org.zeroturnaround.jrebel.mojarra.cbp.jboss;

import com.sun.faces.config.JrProvideMetadataToAnnotationScanTask;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AnnotationScanTaskCBP extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * Evaluates to "AnnotationScanTaskCBP.getAnnotatedClasses" and is spliced as a literal into both
   * the enter and the exit call, so both use the same monitor key.
   */
  public static final Object KEY = AnnotationScanTaskCBP.class.getSimpleName() + ".getAnnotatedClasses";

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    try {
      ctClass.getDeclaredField("metadataGetter");
    }
    catch (NotFoundException e) {
      return;
    }

    // Lets the injected source name MonitorUtil without its package.
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.MonitorUtil");

    ctClass.getDeclaredMethod("call").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("getAnnotatedClasses")) {
          // isJrReplacedScanner is decided before the try so the finally makes the same choice as
          // the enter; $_ = $proceed($$) runs the original call with its original arguments and
          // yields its result.
          m.replace(
              "boolean isJrReplacedScanner = false;" +
                      "if (metadataGetter instanceof " + JrProvideMetadataToAnnotationScanTask.class.getName() + ") { " +
                      " isJrReplacedScanner = ((" + JrProvideMetadataToAnnotationScanTask.class.getName() + ")metadataGetter).isConnectorAnnotationScanner();" +
                      "}" +
                      "try { " +
                      " if (isJrReplacedScanner) {" +
                      "   MonitorUtil.enter(\"" + KEY + "\");" +
                      " }" +
                      " $_ = $proceed($$);" +
                      "} finally { " +
                      " if (isJrReplacedScanner) {" +
                      "   MonitorUtil.exit(\"" + KEY + "\");" +
                      " }" +
                      "}");
        }
      }
    });
  }

}
