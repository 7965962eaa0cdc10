/*
 * Rewrites the target class so that createAnnotationProvider simply returns
 * createDefaultProvider($1), which makes JSF's default annotation provider the one always used.
 * Both methods are looked up before anything changes, so if either is missing the class stays as
 * it was and only a warning is logged.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AnnotationProviderFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports must be registered before setBody, because Javassist compiles the injected
    // source against the pool's imports.
    cp.importPackage("java.net");
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("org.zeroturnaround.javarebel");

    try {
      // do not proceed if method is not present
      ctClass.getDeclaredMethod("createDefaultProvider");

      // always use JSF's default annotation provider
      ctClass.getDeclaredMethod("createAnnotationProvider").setBody("{"
          + "  return createDefaultProvider($1);"
          + "}");
    }
    catch (NotFoundException e) {
      // The class is still loaded, just without the override.
      log.warn("Could not enforce usage of JSF's default annotation provider: {}", e.getMessage());
    }
  }
}
