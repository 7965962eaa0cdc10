package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.application.JrEvents;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes Events (Mojarra 2.3+) implement JrEvents through its own getListeners, which becomes
 * public, so ApplicationImplCBP can reach the listener sets of the application's events.
 */
public class EventsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod getListeners = ctClass.getDeclaredMethod("getListeners", cp.get(new String[] {Class.class.getName(), Class.class.getName()}));
    getListeners.setModifiers(Modifier.setPublic(getListeners.getModifiers()));
    ctClass.addInterface(cp.get(JrEvents.class.getName()));
  }
}
