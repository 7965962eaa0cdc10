/*
 * Widens `getBeanType` and `setPropertiesIntoBean` on the managed bean factory to public, keeping
 * their other modifiers, so code outside the class's package can call them.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ManagedBeanFactoryImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("getBeanType");
    m.setModifiers(Modifier.setPublic(m.getModifiers()));
    // `getDeclaredMethod` throws `NotFoundException` if this method is absent, which aborts the
    // whole rewrite.
    m = ctClass.getDeclaredMethod("setPropertiesIntoBean");
    m.setModifiers(Modifier.setPublic(m.getModifiers()));
  }
}
