/*
 * Rewrites the facelet taglibrary config provider in two places. When `pruneURLs` exists, its
 * empty result is replaced by a fresh `ArrayList` during a reload. `getResources` is wrapped so
 * that a `RebelServletContext` argument is handed to `FacesConfigReloader` for exactly the
 * duration of the original lookup. Other contexts bypass the reloader entirely.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.FacesConfigReloader;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Virtual resources support.<br>
 * com.sun.faces.facelets.compiler.MetaInfFaceletTaglibraryConfigProvider<br>
 * <ul>
 * <li>getResources() exposes the rebel servlet context to the reloader while it runs.
 * <li>pruneURLs() fix for empty resources.
 * </ul>
 * <br>
 */
public class MetaInfFaceletTaglibraryConfigProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    try {
      // `$_` is the original return value. Copying it into a new `ArrayList` gives callers a
      // mutable list in place of the empty one.
      ctClass.getDeclaredMethod("pruneURLs").insertAfter("if(" + FacesConfigReloader.class.getName() + ".isReloading() && $_.isEmpty()) {" +
          "$_ = new java.util.ArrayList($_);" +
          "}");
    } catch (NotFoundException ignored) {
      // ignore the method missing.
    }

    CtMethod method = ctClass.getDeclaredMethod("getResources");

    // The original body is kept as `__getResources` so the new body can delegate to it. It must be
    // added to the class before `setBody` compiles a call to it.
    CtMethod copyMethod = CtNewMethod.copy(method, "__" + method.getName(), ctClass, null);

    ctClass.addMethod(copyMethod);

    // A non-rebel context is only logged and passed through. For a rebel context, the finally
    // block resets the reloader's context to null even if the original throws, so the context
    // never outlives the call.
    method.setBody("{" +
        "if (!($1 instanceof RebelServletContext)) { " +
        "  LoggerFactory.getLogger(\"Mojarra\").info(\"{} not rebel servlet\", MiscUtil.identityToString($1));" +
        "  return " + copyMethod.getName() + "($$);" +
        "}" +
        "try {" +
        "  " + FacesConfigReloader.class.getName() + ".setServletContext((RebelServletContext)$1);" +
        "  return " + copyMethod.getName() + "($$);" +
        "} finally {" +
        "  " + FacesConfigReloader.class.getName() + ".setServletContext(null);" +
        "}" +
        "}");
  }
}
