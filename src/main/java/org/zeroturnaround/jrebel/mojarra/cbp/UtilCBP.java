/*
 * Only when rebel.enable_test_hacks is set, this rewrites getFacesConfigXmlVersion and
 * getWebXmlVersion in the processed class. Each XPath.evaluate(String, InputSource) call becomes a
 * parse into a DOM Document through a namespace-aware, non-validating DocumentBuilder that uses
 * IgnoreDtdEntityResolver. The expression is then evaluated against that Document. The flag is
 * read once, and package imports on the class pool let the injected source use short class names.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.IgnoreDtdEntityResolver;

public class UtilCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * This is read once at class initialization, so changing the setting afterwards has no effect on
   * this processor.
   */
  private static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

  public void process(final ClassPool classPool, ClassLoader classLoader, final CtClass ctClass) throws Exception {
    patchGetXmlVersion(classPool, ctClass);
  }

  /**
   * In test mode, replaces XPath.evaluate on an InputSource with parsing through a DocumentBuilder
   * that uses {@link IgnoreDtdEntityResolver}.
   */
  static void patchGetXmlVersion(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    if (!TEST_MODE) {
      return;
    }
    // These imports must be registered before instrument runs, because the replacement source is
    // compiled there with unqualified names such as DocumentBuilderFactory and Document.
    cp.importPackage("javax.xml.parsers");
    cp.importPackage("org.w3c.dom");
    patchXPath(JavassistUtil.getDeclaredMethod(ctClass, "getFacesConfigXmlVersion"));
    patchXPath(JavassistUtil.getDeclaredMethod(ctClass, "getWebXmlVersion"));
  }

  private static void patchXPath(CtMethod m) throws CannotCompileException {
    // A method absent from the processed class arrives here as null and is skipped.
    if (m == null) {
      return;
    }
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // The name and descriptor must both match, so other evaluate overloads are left as they
        // are.
        if ("evaluate".equals(m.getMethodName())
            && "(Ljava/lang/String;Lorg/xml/sax/InputSource;)Ljava/lang/String;".equals(m.getSignature())) {
          // The injected code relies on locals named stream and xpath in the target method. $1 is
          // the original expression string, and $_ receives the result. The original InputSource
          // argument is not used.
          m.replace("DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();"
            + "dbFactory.setNamespaceAware(true);"
            + "dbFactory.setValidating(false);"
            + "DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();"
            + "dBuilder.setEntityResolver(new " + IgnoreDtdEntityResolver.class.getName() + "());"
            + "Document doc = dBuilder.parse(stream);"
            + "$_ = xpath.evaluate($1, doc);");
        }
      }
    });

  }
}
