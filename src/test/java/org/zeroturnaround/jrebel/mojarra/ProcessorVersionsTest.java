package org.zeroturnaround.jrebel.mojarra;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.LoaderClassPath;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.agent.IntegrationImpl;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Runs every processor that preinit registers on its class as each Mojarra line has it, in a pool
 * that sees only that line's jars (target/versions/*), the servlet and CDI APIs, the plugin and
 * the stand-in. The inserted source is compiled only then, so a slip in it shows here.
 */
public class ProcessorVersionsTest {

  @Test
  public void processorsCompileOnEveryVersion() throws Exception {
    new MojarraPlugin().preinit();
    Map<String, List<ClassBytecodeProcessor>> registrations = IntegrationImpl.getInstance().getRegistrations();
    List<String> failures = new ArrayList<String>();
    int applied = 0;
    for (File version : new File("target/versions").listFiles()) {
      for (Map.Entry<String, List<ClassBytecodeProcessor>> e : registrations.entrySet()) {
        for (ClassBytecodeProcessor cbp : e.getValue()) {
          ClassPool cp = pool(version);
          CtClass ctClass = cp.getOrNull(e.getKey());
          if (ctClass == null) {
            continue;
          }
          try {
            ((JavassistClassBytecodeProcessor) cbp).process(cp, null, ctClass);
            ctClass.toBytecode();
            applied++;
          } catch (NotFoundException expected) {
            // this version lacks a member that the processor looks for
          } catch (Exception ex) {
            failures.add(cbp.getClass().getSimpleName() + " on " + e.getKey() + " of " + version.getName() + ": " + ex);
          }
        }
      }
    }
    assertTrue(String.join("\n", failures), failures.isEmpty());
    assertTrue("processors applied: " + applied, applied > 100);
  }

  private static ClassPool pool(File version) throws Exception {
    ClassPool cp = new ClassPool(false);
    for (File jar : version.listFiles()) {
      cp.appendClassPath(jar.getPath());
    }
    for (Class<?> c : new Class<?>[] {javax.servlet.ServletContext.class, javax.enterprise.inject.spi.BeanManager.class,
        MojarraPlugin.class, IntegrationImpl.class}) {
      cp.appendClassPath(new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
    }
    // the JDK's own classes, without the test's class path
    cp.appendClassPath(new LoaderClassPath(ClassLoader.getSystemClassLoader().getParent()));
    return cp;
  }
}
