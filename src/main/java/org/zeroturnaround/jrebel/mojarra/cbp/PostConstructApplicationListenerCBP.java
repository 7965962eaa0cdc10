/*
 * Makes the post-construct application listener implement `JrSystemEventListener` and adds
 * `jrProcessEvent`, an unchanged copy of `processEvent`. A no-argument overload passes that copy a
 * null event. Each real `processEvent` call stores the listener on the current
 * `ApplicationAssociate` as its post-construct listener.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.application.JrApplicationAssociate;
import com.sun.faces.application.JrSystemEventListener;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PostConstructApplicationListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("com.sun.faces.application");
    cp.importPackage(JrApplicationAssociate.class.getName());

    // interface
    ctClass.addInterface(cp.get(JrSystemEventListener.class.getName()));

    CtMethod processEvent = ctClass.getDeclaredMethod("processEvent");
    // The copy is not rewritten, so a null event reaches the original body as is. Copying before
    // the `insertAfter` keeps the store step out of `jrProcessEvent`.
    CtMethod jrProcessEvent = CtNewMethod.copy(processEvent, "jrProcessEvent", ctClass, null);
    ctClass.addMethod(jrProcessEvent);
    ctClass.addMethod(CtNewMethod.make("public void jrProcessEvent() {" +
        "  jrProcessEvent(null);" +
        "}", ctClass));

    // save current system event listener to jrassociate
    processEvent.insertAfter("JrApplicationAssociate jrAssoc = (JrApplicationAssociate) ApplicationAssociate.getCurrentInstance();" +
          "jrAssoc.setPostConstructApplicationListener(this);");
  }

}
