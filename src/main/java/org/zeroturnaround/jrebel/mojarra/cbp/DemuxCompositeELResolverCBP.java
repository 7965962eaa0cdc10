/*
 * Turns the EL resolver into a CacheCleaner when it declares both _cdiNames and clearShortcuts.
 * jrClearCache nulls _cdiNames and calls clearShortcuts. Every declared constructor registers the
 * new instance with FacesConfigReloader, so a reload can clear each resolver's cached state.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.FacesConfigReloader;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DemuxCompositeELResolverCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Both lookups must succeed. If either member is missing, the class is left unchanged.
    try {
      ctClass.getDeclaredField("_cdiNames");
      ctClass.getDeclaredMethod("clearShortcuts");
    } catch (NotFoundException e) {
      log.debug("No EL resolver shortcuts in {}, Mojarra older than 4.1.19", ctClass.getName());
      return;
    }

    ctClass.addInterface(cp.get(CacheCleaner.class.getName()));

    ctClass.addMethod(CtNewMethod.make("public void jrClearCache() { "
                                       +
                                       "  _cdiNames = null; " +
                                       "  clearShortcuts(); " +
                                       "}"
        , ctClass));

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();

    for (CtConstructor constructor : constructors) {
      // Running after each constructor means the instance is registered only once its fields are
      // set up.
      constructor.insertAfter(FacesConfigReloader.class.getName() + ".addCacheCleaner($0);");
    }

  }

}
