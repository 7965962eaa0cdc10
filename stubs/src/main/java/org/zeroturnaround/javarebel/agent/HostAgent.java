/* Stand-in for the host's agent, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javassist.bytecode.ClassFile;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * The agent: {@code -javaagent:host-stub.jar -Drebel.plugins=a.jar<path-separator>b.jar}. Each
 * plugin jar names its Plugin class in the manifest main attribute "Rebel-Plugin"; the jar is
 * appended to the system class path and the plugin instantiated. A transformer then activates
 * plugins (checkDependencies, preinit) and runs the registered bytecode processors.
 */
public final class HostAgent {
  public static final String PLUGIN_ATTRIBUTE = "Rebel-Plugin";
  private static final Logger log = LoggerFactory.getLogger("Agent");
  private static volatile Instrumentation instrumentation;
  private static final List<Plugin> pending = new CopyOnWriteArrayList<Plugin>();

  private HostAgent() {
  }

  public static void premain(String args, Instrumentation inst) {
    instrumentation = inst;
    String list = System.getProperty("rebel.plugins");
    if (list != null) {
      for (String path : list.split(File.pathSeparator)) {
        if (path.trim().length() > 0) loadPlugin(new File(path.trim()), inst);
      }
    }
    inst.addTransformer(new Transformer(), true);
  }

  /** The Instrumentation given to premain; null when the agent is not running. */
  public static Instrumentation getInstrumentation() {
    return instrumentation;
  }

  private static void loadPlugin(File jar, Instrumentation inst) {
    try {
      String className;
      JarFile jf = new JarFile(jar);
      try {
        Manifest mf = jf.getManifest();
        className = mf == null ? null : mf.getMainAttributes().getValue(PLUGIN_ATTRIBUTE);
      } finally {
        jf.close();
      }
      if (className == null) {
        log.warn("{} has no {} manifest attribute", jar, PLUGIN_ATTRIBUTE);
        return;
      }
      inst.appendToSystemClassLoaderSearch(new JarFile(jar));
      Plugin plugin = (Plugin) Class.forName(className.trim(), true, ClassLoader.getSystemClassLoader()).newInstance();
      pending.add(plugin);
      log.info("Loaded plugin {} from {}", plugin.getId(), jar);
    } catch (Throwable t) {
      log.error("Loading plugin from " + jar + " failed", t);
    }
  }

  static final class Transformer implements ClassFileTransformer {
    private static final ThreadLocal<Boolean> busy = new ThreadLocal<Boolean>();
    private static final String RSC = "org.zeroturnaround.javarebel.RebelServletContext";
    private static final List<String> SERVLET_CONTEXTS = Arrays.asList("javax.servlet.ServletContext", "jakarta.servlet.ServletContext");
    private static final ServletContainerInitializers SCI = new ServletContainerInitializers();
    private final Map<ClassLoader, Boolean> checkedLoaders = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Boolean>());

    public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
      if (internalName == null || busy.get() != null) return null;
      busy.set(Boolean.TRUE);
      try {
        IntegrationImpl.getInstance().expungeCollectedLoaders();
        if (loader != null) checkDependencies(loader);
        String className = internalName.replace('/', '.');
        ClassFileTimes.record(loader, className, pd);
        byte[] result = bytes;
        boolean changed = false;
        for (ClassBytecodeProcessor cbp : IntegrationImpl.getInstance().getProcessors(className)) {
          String cbpName = name(cbp);
          try {
            byte[] out = cbp.process(loader, className, result);
            if (out != null) {
              result = out;
              changed = true;
            }
            log.info("Applied {} to {}", cbpName, className);
          } catch (Throwable t) {
            log.error(cbpName + " failed on " + className, t);
          }
        }
        if (contains(result, ServletContainerInitializers.RSCI.replace('.', '/'))) {
          result = SCI.process(loader, className, result);
          changed = true;
        }
        byte[] withRsc = addRebelServletContext(loader, className, result);
        if (withRsc != null) {
          result = withRsc;
          changed = true;
        }
        return changed ? result : null;
      } catch (Throwable t) {
        log.error("Transforming " + internalName + " failed", t);
        return null;
      } finally {
        busy.remove();
      }
    }

    private static String name(ClassBytecodeProcessor cbp) {
      if (cbp instanceof CacheAwareJavassistClassBytecodeProcessor) {
        return ((CacheAwareJavassistClassBytecodeProcessor) cbp).getProcessorName();
      }
      return cbp.getClass().getSimpleName();
    }

    private void checkDependencies(final ClassLoader loader) {
      if (pending.isEmpty() || checkedLoaders.put(loader, Boolean.TRUE) != null) return;
      ClassResourceSource crs = new ClassResourceSource() {
        public Resource getClassResource(String className) {
          URL url = loader.getResource(className.replace('.', '/') + ".class");
          return url == null ? null : ResourceUtil.asResource(url);
        }
      };
      for (Plugin plugin : pending) {
        try {
          if (plugin.checkDependencies(loader, crs)) {
            pending.remove(plugin);
            plugin.preinit();
            log.info("{} activated", plugin.getName());
          }
        } catch (Throwable t) {
          log.error("Activating " + plugin.getName() + " failed", t);
        }
      }
    }

    /** Adds RebelServletContext to a class that directly implements a ServletContext. */
    private static byte[] addRebelServletContext(ClassLoader loader, String className, byte[] bytes) throws Exception {
      if (!contains(bytes, "javax/servlet/ServletContext") && !contains(bytes, "jakarta/servlet/ServletContext")) return null;
      if (loader == null || loader.getResource(RSC.replace('.', '/') + ".class") == null) return null;
      ClassFile cf = new ClassFile(new DataInputStream(new ByteArrayInputStream(bytes)));
      List<String> interfaces = Arrays.asList(cf.getInterfaces());
      if (interfaces.contains(RSC) || Collections.disjoint(interfaces, SERVLET_CONTEXTS)) return null;
      cf.addInterface(RSC);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      cf.write(new DataOutputStream(out));
      log.debug("Added RebelServletContext to {}", className);
      return out.toByteArray();
    }

    private static boolean contains(byte[] bytes, String text) {
      byte[] needle = text.getBytes(StandardCharsets.UTF_8);
      outer:
      for (int i = 0; i <= bytes.length - needle.length; i++) {
        for (int j = 0; j < needle.length; j++) {
          if (bytes[i + j] != needle[j]) continue outer;
        }
        return true;
      }
      return false;
    }
  }
}
