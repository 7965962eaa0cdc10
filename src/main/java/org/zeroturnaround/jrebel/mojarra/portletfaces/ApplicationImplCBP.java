/*
 * Rewrites a class with Javassist so that a reload event sets its wrapHandlerAtRuntime field to
 * true. The class gains JrReloadListener and onReloaded, and each new instance registers itself
 * with the current application associate's reload dispatcher.
 */
package org.zeroturnaround.jrebel.mojarra.portletfaces;

import com.sun.faces.application.JrReloadListener;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ApplicationImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static Logger log = LoggerFactory.getLogger("Mojarra");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the inserted source use the short names ApplicationAssociate and
    // JrApplicationAssociate.
    cp.importPackage("com.sun.faces.application");
    cp.importPackage("com.sun.faces.config");
    // The generated onReloaded assigns this field, so without it that code could not compile.
    if (!JavassistUtil.hasDeclaredField(ctClass, "wrapHandlerAtRuntime")) {
      log.warn("unsupported portletfaces-bridge version");
      return;
    }
    ctClass.addInterface(cp.get(JrReloadListener.class.getName()));
    ctClass.addMethod(CtMethod.make("public void onReloaded() {" +
                                    "  wrapHandlerAtRuntime = true;" +
                                    "}", ctClass));
    // Register each new instance for reload events, once the super constructor has run
    for (CtConstructor constructor : ctClass.getConstructors()) {
      // Constructors delegating through this(...) are skipped, so such a chain registers the
      // instance only once, via the super-calling constructor it reaches.
      if(constructor.callsSuper()){
        constructor.insertAfter(
            "JrApplicationAssociate associate =" +
            "   (JrApplicationAssociate) ApplicationAssociate.getCurrentInstance();" +
            "associate.getReloaderEventDispatch().register(this);"
        );
      }
    }
  }

}
