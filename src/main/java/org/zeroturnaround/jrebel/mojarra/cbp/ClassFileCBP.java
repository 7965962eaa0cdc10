/*
 * Adds the JrClassFile interface to the processed class and changes nothing else; since no methods
 * are added, the class must already provide whatever that interface declares.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.JrClassFile;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassFileCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        ctClass.addInterface(cp.get(JrClassFile.class.getName()));
    }

}
