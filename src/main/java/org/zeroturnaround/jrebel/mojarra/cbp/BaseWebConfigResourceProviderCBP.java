/*
 * Patches getContextURLForPath so a URL found by the web facelet taglib provider is registered
 * with TagLibraryUtil, together with the context and path arguments.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.TagLibraryUtil;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BaseWebConfigResourceProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(RebelServletContext.class.getName());
    CtMethod m = ctClass.getDeclaredMethod("getContextURLForPath");
    // $_ is the returned URL; a null result, meaning nothing was found, registers nothing.
    m.insertAfter("if (this instanceof com.sun.faces.config.configprovider.WebFaceletTaglibResourceProvider && $_ != null) {"
        + "  " + TagLibraryUtil.class.getName() + ".register((RebelServletContext) $1, $_, $2);"
        + "}");
  }
}
