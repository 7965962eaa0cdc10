/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.integration.util;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.Descriptor;

/** Look-ups that answer null or false instead of throwing NotFoundException. */
public final class JavassistUtil {
  private JavassistUtil() {
  }

  /** The first declared method with this name, or null. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name) {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals(name)) return m;
    }
    return null;
  }

  /**
   * The declared method with this name and these parameter types (class names such as
   * "java.lang.String" or "int[]"), or null. The parameter classes need not be loadable.
   */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name, String[] paramTypes) {
    StringBuilder params = new StringBuilder("(");
    for (String type : paramTypes) params.append(Descriptor.of(type));
    params.append(')');
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getMethodInfo2().getDescriptor().startsWith(params.toString())) return m;
    }
    return null;
  }

  public static CtField getDeclaredField(CtClass ctClass, String name) {
    try {
      return ctClass.getDeclaredField(name);
    } catch (NotFoundException e) {
      return null;
    }
  }

  /** false when ctClass is null. */
  public static boolean hasDeclaredField(CtClass ctClass, String name) {
    return ctClass != null && getDeclaredField(ctClass, name) != null;
  }

  /** false when the class is not found in the pool. */
  public static boolean hasDeclaredField(ClassPool cp, String className, String name) {
    return hasDeclaredField(cp.getOrNull(className), name);
  }

  public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
    return ctClass != null && getDeclaredMethod(ctClass, name) != null;
  }

  /** The return type of a method descriptor as a class name, e.g. "javax.faces.context.FacesContext". */
  public static String getReturnTypeFromSignature(String descriptor) {
    return Descriptor.toClassName(descriptor.substring(descriptor.indexOf(')') + 1));
  }
}
