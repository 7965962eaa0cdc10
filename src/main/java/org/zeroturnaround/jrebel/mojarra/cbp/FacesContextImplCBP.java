/*
 * Gives the faces context a stack of EL contexts. jrPush saves the current elContext and clears
 * it, and jrPop restores the most recently saved one. A class without an elContext field is left
 * unchanged.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.context.JrFacesContext;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class FacesContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtField elContext = JavassistUtil.getDeclaredField(ctClass, "elContext");
    if (elContext == null) return;

    cp.importPackage("java.util");
    ctClass.addInterface(cp.get(JrFacesContext.class.getName()));

    // The list works as a LIFO stack through addFirst and removeFirst, so pushes and pops must be
    // paired. Calling jrPop on an empty list throws NoSuchElementException.
    ctClass.addField(CtField.make("private final LinkedList elContexts = new LinkedList();", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrPush() { "
      + " elContexts.addFirst(this.elContext);"
      + " this.elContext = null;"
      + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrPop() { "
      + " this.elContext = (" + elContext.getType().getName() + ") elContexts.removeFirst();"
      + "}", ctClass));
  }
}
