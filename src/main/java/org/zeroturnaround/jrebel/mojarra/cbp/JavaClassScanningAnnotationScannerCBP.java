/*
 * Patches a class's processClasspath method during class loading so that, after it returns
 * normally, JrDirScanner.findClasses is called with that method's first two arguments.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.JrDirScanner;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JavaClassScanningAnnotationScannerCBP extends JavassistClassBytecodeProcessor {
  /**
   * In Javassist, $1 and $2 name the first two parameters; getDeclaredMethod throws if
   * processClasspath is absent or overloaded ambiguously.
   */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // After the classpath scan, pass the same two arguments to JrDirScanner.findClasses
    ctClass.getDeclaredMethod("processClasspath").insertAfter(
            JrDirScanner.class.getName() + ".findClasses($1, $2);");
  }
}
