/*
 * Rewrites processSource so that each new URL(URL, String) first asks TagLibraryUtil.getTagURL for
 * a URL, and builds the original one only when that lookup returns null.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.TagLibraryUtil;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FaceletTaglibConfigProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");

    ctClass.getDeclaredMethod("processSource").instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if (URL.class.getName().equals(e.getClassName())) {
          // The descriptor check limits the rewrite to the constructor taking a context URL and a
          // spec String; other URL constructors are left alone.
          if ("(Ljava/net/URL;Ljava/lang/String;)V".equals(e.getSignature())) {
            // $1 and $2 are the constructor arguments, and $proceed($$) performs the original
            // construction with them.
            e.replace("{"
              + " URL result = " + TagLibraryUtil.class.getName() + ".getTagURL($1, $2);"
              + " if (result == null) {"
              + "   result = $proceed($$);"
              + " }"
              + " $_ = result;"
              + "}");
          }
        }
      }
    });
  }
}
