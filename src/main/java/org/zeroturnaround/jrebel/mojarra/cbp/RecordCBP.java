/*
 * Makes the facelet cache record implement `JrRecord` and adds `setLastModified`, which
 * `NoCacheCBP` calls to overwrite each fresh record's stamp.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.facelets.impl.JrRecord;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class RecordCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    ctClass.addInterface(classPool.get(JrRecord.class.getName()));
    CtField field = ctClass.getDeclaredField("_lastModified");
    // Clearing `FINAL` lets the generated setter assign `_lastModified` outside a constructor.
    field.setModifiers(field.getModifiers() & ~Modifier.FINAL);
    ctClass.addMethod(CtNewMethod.setter("setLastModified", field));
  }
}
