/*
 * Patches the facelet factory so that its compiler can be swapped, a facelet is refreshed when its
 * source changes, and each facelet it returns carries the path it was requested by. setCompiler
 * comes from the added JrFaceletFactory interface. needsToBeRefreshed is rewritten only when
 * present. The getFacelet hook tries a jakarta two-argument form, then a javax two-argument form,
 * then a single String form.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.facelets.impl.JrDefaultFacelet;
import com.sun.faces.facelets.impl.JrFaceletFactory;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class DefaultFaceletFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Allow JRebel to replace the facelet compiler
    implementJrFaceletFactory(cp, ctClass);

    // Decide facelet refresh by the resource modification time
    try {
      // If needsToBeRefreshed(DefaultFacelet) is absent, the NotFoundException is swallowed and
      // the factory keeps its own refresh logic.
      CtClass[] params =cp.get(new String[]{"com.sun.faces.facelets.impl.DefaultFacelet"});
      CtMethod method = ctClass.getDeclaredMethod("needsToBeRefreshed", params);
      // A lastModified of 0 (unknown) counts as unchanged, so the cached facelet is kept. Otherwise,
      // for example, a create time of 1000 and a modification time of 1500 trigger a refresh.
      method.setBody("{"
        + " long lastModified = ResourceUtil.asResource($1.getSource()).lastModified();"
        + " if (lastModified > $1.getCreateTime()) {"
        + "   Logger log = LoggerFactory.getLogger(\"Mojarra\");"
        + "   log.info(\"Facelet '{}' has changed.\", $1.getSource());"
        + "   return true;"
        + " }"
        + " return false;"
        + "}");
    } catch (NotFoundException nfe) { }

    // Set path so we can restore later from which path certain facelet was included
    CtMethod getFacelet = JavassistUtil.getDeclaredMethod(ctClass, "getFacelet", new String[] {"jakarta.faces.context.FacesContext", String.class.getName()});
    // The null checks rely on JavassistUtil.getDeclaredMethod returning null when a method is
    // missing. The final fallback uses ctClass.getDeclaredMethod instead, which throws and aborts
    // processing if no form matches.
    if (getFacelet == null) getFacelet = JavassistUtil.getDeclaredMethod(ctClass, "getFacelet", new String[] {"javax.faces.context.FacesContext", String.class.getName()});
    if (getFacelet == null) getFacelet = ctClass.getDeclaredMethod("getFacelet", cp.get(new String[] {String.class.getName()}));
    // insertAfter sees the returned facelet as $_. The path is the last parameter in every form,
    // so the parameter count picks it: $2 for (FacesContext, String) and $1 for (String). It is
    // set only while null, so the first path recorded is never overwritten.
    getFacelet.insertAfter("{"
      + " if ($_ instanceof " + JrDefaultFacelet.class.getName() + ") {"
      + "   " + JrDefaultFacelet.class.getName() + " df = (" + JrDefaultFacelet.class.getName() + ") $_;"
      + "   if (df.getOriginalPath() == null) {"
      + "     df.setOriginalPath($" + getFacelet.getParameterTypes().length + ");"
      + "   } "
      + "}"
      + "}");
  }

  /**
   * setCompiler casts its Object argument to Compiler and stores it in the existing compiler
   * field; an argument of another type throws ClassCastException at runtime.
   */
  private void implementJrFaceletFactory(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrFaceletFactory.class.getName()));

    ctClass.addMethod(CtNewMethod.make("public void setCompiler(Object compiler) {"
      + " this.compiler = (com.sun.faces.facelets.compiler.Compiler) compiler;"
      + "}", ctClass));
  }
}
