/*
 * Rewrites the lifecycle class so that each `execute` call first asks `FacesConfigReloader.reload`
 * for a `Runnable` and runs it right after the first `doPhase` call returns. It also makes the
 * class implement `JrLifecycle` and gives it a synchronized set. That set records phase listeners
 * added through `addPhaseListener` while the reloader reports initializing or reloading. The added
 * `clearState` removes exactly those recorded listeners from the class's `listeners` collection
 * and empties the set, under the set's lock.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.FacesConfigReloader;
import com.sun.faces.lifecycle.JrLifecycle;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class LifecycleImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent");
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("org.zeroturnaround.javarebel");

    // interface
    ctClass.addInterface(cp.get(JrLifecycle.class.getName()));

    // run the reload callback once, after the first phase completes
    CtMethod execute = ctClass.getDeclaredMethod("execute");
    execute.addLocalVariable("__runnable", cp.get(Runnable.class.getName()));
    // `$0` is the lifecycle instance and `$1` the first argument of `execute`, so the reloader
    // sees both before any phase runs.
    execute.insertBefore("__runnable = FacesConfigReloader.reload((" + JrLifecycle.class.getName() + ")$0, $1);");
    execute.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("doPhase".equals(m.getMethodName())) {
          // The local is nulled before `run()`, so each `execute` runs the callback at most once,
          // even though `doPhase` is called again for later phases.
          m.replace("$_ = $proceed($$);"
              + "if (__runnable != null) { " +
              "  Runnable r = __runnable;" +
              "  __runnable = null;" +
              "  r.run();" +
              "}");
        }
      }
    });

    // remove listeners added in initialize() when reloading happens
    ctClass.addField(
        CtField.make("private final Set __initializeListeners = Collections.synchronizedSet(new HashSet());", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void clearState() { " +
        " synchronized (__initializeListeners) {" +
        "    listeners.removeAll(__initializeListeners);" +
        "    __initializeListeners.clear();" +
        "  }" +
        "}", ctClass));

    // Listeners whose class name starts with the CDI extensions package prefix are never recorded,
    // so `clearState` leaves them registered.
    ctClass.getDeclaredMethod("addPhaseListener").insertBefore("if (" + FacesConfigReloader.class.getName() + ".isInitializingOrReloading()" +
        " && !((Object) $1).getClass().getName().startsWith(\"org.apache.myfaces.extensions.cdi.jsf\")) {" +
        "  __initializeListeners.add($1);" +
        "}");
  }
}
