/*
 * Makes addFlow return early during a faces config reload if a flow with the same defining
 * document id and flow id is already registered in flows. For example, a reloaded flow "checkout"
 * from document "doc" is skipped when flows.get("doc") already holds "checkout".
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FlowHandlerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("java.util.Map");

    CtMethod method = ctClass.getDeclaredMethod("addFlow");
    // $2 is the flow being added. A missing inner map, or no entry for the id, lets the original
    // body run.
    method.insertBefore("if (com.sun.faces.config.FacesConfigReloader.isReloading()) { "
      + " String defining = $2.getDefiningDocumentId(); "
      + " String id = $2.getId(); "
      + " Map mapsForDefiningDocument = flows.get(defining);"
      + " if (mapsForDefiningDocument != null && mapsForDefiningDocument.get(id) != null) {"
      + "   return;"
      + " }"
      + "}");
  }
}
