/*
 * Makes the managed-bean config handler implement `JrManagedBeanConfigHandler` by adding
 * `processBeans`, which replays the handler's stored `managedBeans` map through its own `process`
 * method against a given `BeanManager`.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.mgbean.JrManagedBeanConfigHandler;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ManagedBeanConfigHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("com.sun.faces.mgbean");

    // interface
    ctClass.addInterface(cp.get(JrManagedBeanConfigHandler.class.getName()));

    // implementation
    ctClass.addMethod(CtNewMethod.make("public void processBeans(BeanManager manager) {" +
        "if (this.managedBeans != null) {" +
        "  for (Iterator i = this.managedBeans.entrySet().iterator(); i.hasNext();) {" +
        "    Map$Entry entry = (Map$Entry) i.next();" +
        "    process(manager, (Class)entry.getKey(), (java.lang.annotation.Annotation)entry.getValue());" +
        "  }" +
        "}" +
        "}", ctClass));
  }

}
