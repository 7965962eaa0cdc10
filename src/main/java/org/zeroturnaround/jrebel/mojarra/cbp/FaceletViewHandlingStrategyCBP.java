/*
 * When the view handling strategy declares a contractMappings field, adds
 * JrFaceletViewHandlingStrategy with a setter for that field, and registers each instance with
 * ResourceContractUtil once initialize returns. Without the field the class is left unchanged,
 * because the injected setter would not compile.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.application.view.JrFaceletViewHandlingStrategy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FaceletViewHandlingStrategyCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("com.sun.faces.application.view");

    // The check has to come before the setter is added, since the setter's body assigns
    // contractMappings.
    if (!hasContracts(ctClass)) return;

    ctClass.addInterface(cp.get(JrFaceletViewHandlingStrategy.class.getName()));
    addSetterForMappings(ctClass);
    storeInstanceInUtil(ctClass);
  }

  private void addSetterForMappings(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtMethod.make("public void setContractMappings(Map mappings) {"
      + " this.contractMappings = mappings; "
      + "}", ctClass));
  }

  private void storeInstanceInUtil(CtClass ctClass) throws NotFoundException, CannotCompileException {
    // insertAfter runs on initialize's normal return. ResourceContractUtil is resolved through the
    // packages imported in process.
    ctClass.getDeclaredMethod("initialize").insertAfter("ResourceContractUtil.setViewHandlingStrategy(this);");
  }

  private boolean hasContracts(CtClass ctClass) {
    try {
      ctClass.getDeclaredField("contractMappings");
    } catch (NotFoundException nfe) {
      return false;
    }
    return true;
  }
}
