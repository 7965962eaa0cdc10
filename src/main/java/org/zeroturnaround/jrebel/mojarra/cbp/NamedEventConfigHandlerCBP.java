package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * When the configuration is processed again, a @NamedEvent class is pushed again. Its short name
 * is registered for that same class already, which is not a duplicate.
 */
public class NamedEventConfigHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The annotated class that process is handling, for the duplicate check below.
    ctClass.addField(CtField.make("private Class jrEventClass;", ctClass));
    // getNamedEvent throws for a name that is known only as a duplicate.
    ctClass.addMethod(CtNewMethod.make("private boolean jrIsSameEvent(com.sun.faces.application.NamedEventManager nem, String name) {"
        + "  try {"
        + "    return nem.getNamedEvent(name) == jrEventClass;"
        + "  } catch (RuntimeException e) {"
        + "    return false;"
        + "  }"
        + "}", ctClass));

    CtMethod process = ctClass.getDeclaredMethod("process");
    process.insertBefore("jrEventClass = $2;");
    process.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("isDuplicateNamedEvent".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$) && !jrIsSameEvent($0, $1);");
        }
      }
    });
  }
}
