/*
 * Rewrites a class's bytecode with Javassist: it adds a private AnnotationProvider field, created
 * in each constructor, and replaces getAnnotatedClasses so every call is forwarded to that field
 * with the same argument.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JandexAnnotationProviderCBP extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // These imports let the Javassist source strings below resolve short type names from these
        // packages.
        cp.importPackage("javax.faces.context");
        cp.importPackage("com.sun.faces.spi");
        cp.importPackage("org.zeroturnaround.javarebel");
        CtField field = CtField.make("private com.sun.faces.spi.AnnotationProvider __provider;", ctClass);
        ctClass.addField(field, "__provider = new com.sun.faces.spi.AnnotationProvider()");

        // Delegate annotation lookup to the injected provider instead of the Jandex index
        CtMethod ctMethod = ctClass.getDeclaredMethod("getAnnotatedClasses");
        // In Javassist source, $1 is the method's first parameter.
        ctMethod.setBody("{ " +
                " return __provider.getAnnotatedClasses($1);" +
                "}");
    }


}
