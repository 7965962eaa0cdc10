/*
 * Prepends a one-time guard to the processed class's afterBeanDiscovery method, but only when the
 * class pool can resolve a CDI AfterBeanDiscovery type. The guard is a volatile boolean instance
 * field, so a second call on the same instance returns at once. The same availability check also
 * feeds the caching policy key.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes afterBeanDiscovery run only once per instance when a CDI AfterBeanDiscovery class is available.
 */
public class SingleAfterBeanDiscoveryCBP extends CacheAwareJavassistClassBytecodeProcessor
{
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception
  {
    // When neither CDI type resolves, the class bytes are left untouched.
    if (!hasAfterBeanDiscoveryClass(cp)) {
      return;
    }

    // Add guard field
    ctClass.addField(CtField.make("private volatile boolean jrBeansDiscovered = false;", ctClass));

    // Add conditional return
    ctClass.getDeclaredMethod("afterBeanDiscovery").insertBefore(
      "if (jrBeansDiscovered) { return; }else { jrBeansDiscovered = true; }");
  }

  private static boolean hasAfterBeanDiscoveryClass(ClassPool cp)
  {
    // getOrNull yields null for an unresolvable name, so either the jakarta or the javax package
    // is enough.
    return cp.getOrNull("jakarta.enterprise.inject.spi.AfterBeanDiscovery") != null ||
           cp.getOrNull("javax.enterprise.inject.spi.AfterBeanDiscovery") != null;
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(hasAfterBeanDiscoveryClass(cp));
  }
}
