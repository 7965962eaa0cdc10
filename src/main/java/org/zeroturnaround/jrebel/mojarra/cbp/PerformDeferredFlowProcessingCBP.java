/*
 * Makes the deferred flow processing listener implement `JrSystemEventListener` and lets it be run
 * again without a system event. `processEvent` is copied as `jrProcessEvent`. In that copy, each
 * `getFacesContext` call falls back to `FacesContext.getCurrentInstance` when its target is null.
 * A no-argument `jrProcessEvent` calls the copy with a null event. After each real `processEvent`,
 * the listener stores itself on the current `ApplicationAssociate`, cast to
 * `JrApplicationAssociate`.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.application.JrApplicationAssociate;
import com.sun.faces.application.JrSystemEventListener;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class PerformDeferredFlowProcessingCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("com.sun.faces.application");
    cp.importPackage("com.sun.faces.config.processor");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(JrApplicationAssociate.class.getName());

    // interface
    ctClass.addInterface(cp.get(JrSystemEventListener.class.getName()));

    // copy of processEvent that can run without an event
    CtMethod processEvent = ctClass.getDeclaredMethod("processEvent");
    // The copy is taken before `processEvent` gets its `insertAfter`, so `jrProcessEvent` does not
    // store the listener again.
    CtMethod jrProcessEvent = CtNewMethod.copy(processEvent, "jrProcessEvent", ctClass, null);
    jrProcessEvent.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("getFacesContext")) {
          // The return type is read from the call's signature and imported so the short name
          // `FacesContext` compiles. `$0` is the call's target; when it is null, the current
          // context is used instead of a call that would throw.
          cp.importPackage(JavassistUtil.getReturnTypeFromSignature(m.getSignature()));
          m.replace("{" +
              "  if ($0 == null) {" +
              "    $_ = FacesContext.getCurrentInstance();" +
              "  }" +
              "  else {" +
              "    $_ = $proceed($$);" +
              "  }" +
              "}");
        }
      }
    });
    ctClass.addMethod(jrProcessEvent);
    // The overload passes null as the event, which the `getFacesContext` rewrite above tolerates.
    ctClass.addMethod(CtNewMethod.make("public void jrProcessEvent() {" +
        "  jrProcessEvent(null);" +
        "}", ctClass));

    // save current system event listener to jrassociate
    processEvent.insertAfter("JrApplicationAssociate jrAssoc = (JrApplicationAssociate) ApplicationAssociate.getCurrentInstance();" +
        "jrAssoc.setPerformDeferredFlowProcessing(this);");
  }
}
