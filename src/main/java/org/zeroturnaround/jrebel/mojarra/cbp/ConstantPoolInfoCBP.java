/*
 * Instruments containsAnnotation so that its isLoggable check reports false while
 * FacesConfigReloader is reloading or the AnnotationScanTaskCBP monitor key is active. Outside
 * those times, the first such check on an instance logs an error with a stack trace, and the real
 * isLoggable result is used.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.FacesConfigReloader;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.mojarra.cbp.jboss.AnnotationScanTaskCBP;

public class ConstantPoolInfoCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel.integration.util.MonitorUtil");
    cp.importPackage("org.zeroturnaround.javarebel");

    // Starts true and is cleared after the first stack trace, limiting that output to one per
    // instance.
    ctClass.addField(CtField.make("private volatile boolean _printStack = true;", ctClass));

    ctClass.getDeclaredMethod("containsAnnotation").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("isLoggable".equals(m.getMethodName())) {
          // Setting $_ to false makes the caller treat logging as disabled, so its own log output
          // is skipped during reloads and annotation scans.
          m.replace("if ("
                    + FacesConfigReloader.class.getName()
                    + ".isReloading() || MonitorUtil.isActive(\""
                    + AnnotationScanTaskCBP.KEY + "\")) {" +
                    "  $_ = false;" +
                    "} else {" +
                    "  if (_printStack) {" +
                    "    LoggerFactory.getLogger(\"Mojarra\").error(\"Constant pool info error stack: \", new Exception());"
                    +
                    "    _printStack = false;"
                    +
                    "  }" +
                    "  $_ = $proceed($$);" +
                    "}");
        }
      }
    });
  }

}
