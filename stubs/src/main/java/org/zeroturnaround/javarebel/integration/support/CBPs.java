/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/** Small helpers for bytecode processors. */
public final class CBPs {
  private CBPs() {
  }

  public static Patcher process(ClassPool cp, CtClass ctClass) {
    return new Patcher(ctClass);
  }

  /** An editor that replaces every call of a method with this name by src. */
  public static ExprEditor replaceMethodCall(final String methodName, final String src) {
    return new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals(methodName)) m.replace(src);
      }
    };
  }

  /** Edits one class. */
  public static final class Patcher {
    private final CtClass ctClass;

    Patcher(CtClass ctClass) {
      this.ctClass = ctClass;
    }

    /** Inserts src at the end of each constructor that calls super(...) rather than this(...). */
    public Patcher insertAfterLeafCtors(String src) throws CannotCompileException {
      for (CtConstructor c : ctClass.getDeclaredConstructors()) {
        if (c.callsSuper()) c.insertAfter(src);
      }
      return this;
    }

    /** Compiles src as a method of the class and adds it. */
    public Patcher addMethod(String src) throws CannotCompileException {
      ctClass.addMethod(CtNewMethod.make(src, ctClass));
      return this;
    }

    /** Runs the editor over every declared method with this name; NotFoundException when none. */
    public Patcher instrument(String methodName, ExprEditor editor) throws CannotCompileException, NotFoundException {
      boolean found = false;
      for (CtMethod m : ctClass.getDeclaredMethods()) {
        if (m.getName().equals(methodName)) {
          m.instrument(editor);
          found = true;
        }
      }
      if (!found) throw new NotFoundException(methodName + " in " + ctClass.getName());
      return this;
    }
  }
}
