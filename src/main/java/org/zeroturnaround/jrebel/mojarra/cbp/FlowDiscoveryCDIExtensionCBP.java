/*
 * Records, in a synchronized set exposed by getProducerClasses, the declaring class of each flow
 * producer that findFlowDefiners fetches. When the CDI Context class is present, the extension
 * also keeps the FlowDiscoveryCDIContext that afterBeanDiscovery passes to addContext, and adds
 * newly seen producers to it. rememberContextIfNecessary returns the source snippet spliced into
 * the producer hook, or an empty string when the context cannot be kept.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.flow.JrFlowDiscoveryCDIExtension;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FlowDiscoveryCDIExtensionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static Logger log = LoggerFactory.getLogger("Mojarra");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");

    ctClass.addInterface(cp.get(JrFlowDiscoveryCDIExtension.class.getName()));
    // This must run before findFlowDefiners is instrumented, because its returned snippet and the
    // __context field it adds are used there.
    String after = rememberContextIfNecessary(ctClass, cp);
    ctClass.addField(CtField.make("final Set producerClasses = Collections.synchronizedSet(new HashSet());", ctClass));
    ctClass.addMethod(CtMethod.make("public Set getProducerClasses() { return producerClasses;}", ctClass));

    // Keep track of flow producers that were already active
    ctClass.getDeclaredMethod("findFlowDefiners").instrument(new ExprEditor() {
      // Only the first getProducer call inside findFlowDefiners is replaced.
      boolean first = true;

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (first && m.getMethodName().equals("getProducer")) {
          first = false;
          // Set.add returns false for a class already recorded, so newClass is true only the first
          // time. The appended snippet uses it to add each producer, the returned $_, to the
          // context just once.
          m.replace("$_ = $proceed($$);"
            + "boolean newClass = this.producerClasses.add($0.getAnnotatedMember().getDeclaringType().getJavaClass());"
            + after + "");
        }
      }
    });
  }

  private String rememberContextIfNecessary(CtClass ctClass, ClassPool cp) throws CannotCompileException {
    if (hasContextClass(cp)) {
      cp.importPackage("com.sun.faces.flow");
      try {
        CtMethod method = ctClass.getDeclaredMethod("afterBeanDiscovery");
        // The field is volatile, so a value written in afterBeanDiscovery is visible to any thread
        // that later reads it in findFlowDefiners.
        ctClass.addField(CtField.make("private volatile FlowDiscoveryCDIContext __context;", ctClass));
        method.instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            if (m.getMethodName().equals("addContext")) {
              // $1 is the context passed to addContext, cast and kept after the original call
              // proceeds.
              m.replace("$_ = $proceed($$);"
                + "__context = (FlowDiscoveryCDIContext)$1;");
            }
          }
        });
        return "if (newClass && __context != null) {"
          + " __context.getFlowProducers().add($_);"
          + "}";
      } catch (NotFoundException nfe) {
      }
    }
    // This is reached both when the Context class is missing and when afterBeanDiscovery is
    // missing. Producer classes are still recorded, but no context is updated.
    log.info("Either javax Context or method 'afterBeanDiscovery' was not found.");
    return "";
  }

  private static boolean hasContextClass(ClassPool cp) {
    return cp.getOrNull("javax.enterprise.context.spi.Context") != null;
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cache key includes whether the Context class exists, since that decides whether
    // __context and the snippet are added.
    return CachingPolicy.keyOnFlags(hasContextClass(cp));
  }
}
