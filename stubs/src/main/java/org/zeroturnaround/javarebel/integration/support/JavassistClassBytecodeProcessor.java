/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Parses the class into a fresh ClassPool that sees the defining loader (then the system class
 * loader and this processor's own loader), calls process and returns the new bytes. A failure is
 * thrown as a RuntimeException.
 */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  void run(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    process(cp, cl, ctClass);
  }

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    ClassPool cp = new ClassPool(false);
    if (cl != null) cp.appendClassPath(new LoaderClassPath(cl));
    cp.appendClassPath(new LoaderClassPath(ClassLoader.getSystemClassLoader()));
    ClassLoader own = getClass().getClassLoader();
    if (own != null && own != cl) cp.appendClassPath(new LoaderClassPath(own));
    try {
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
      run(cp, cl, ctClass);
      byte[] result = ctClass.toBytecode();
      ctClass.detach();
      return result;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e.toString(), e);
    }
  }
}
