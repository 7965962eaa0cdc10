/*
 * Instruments the init method by editing its object-creation expressions, adding one static field
 * through which every ByteArrayGuard construction in init is routed.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes ClientSideStateHelper keep the ByteArrayGuard it creates in init in a static field
 * and reuse that instance on later init calls.
 */
public class ClientSideStateHelperCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        
        // Being static, the field is shared by all helper instances of this class as loaded, and
        // it stays null until the first init builds a guard.
        ctClass.addField(CtField.make("private static com.sun.faces.renderkit.ByteArrayGuard __guard;", ctClass));
        
        CtMethod init = ctClass.getDeclaredMethod("init");
        
        init.instrument(new ExprEditor(){
            @Override
            public void edit(NewExpr e) throws CannotCompileException {
                if ("com.sun.faces.renderkit.ByteArrayGuard".equals(e.getClassName())) {
                    // Only new-expressions of exactly ByteArrayGuard are replaced. Once a guard is
                    // cached, $proceed is not called, so the constructor arguments of later init
                    // calls have no effect.
                    e.replace("if (__guard != null) {" +
                              "  $_ = __guard;" +
                              "}" +
                              "else {" +
                              "  $_ = $proceed($$);" +
                              "  __guard = $_;" +
                              "}");
                }
            }
        });
    }

}
