/*
 * Adds JrInitFacesContext with setToCurrentInstance, which lets callers make this context the
 * current instance again through the setCurrentInstance call it wraps.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.JrInitFacesContext;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class InitFacesContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrInitFacesContext.class.getName()));

    ctClass.addMethod(CtNewMethod.make("public void setToCurrentInstance() { "
      + " setCurrentInstance(this); "
      + "}", ctClass));
  }

}
