/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.integration.support;

import java.util.Arrays;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.bytecode.AttributeInfo;
import javassist.bytecode.ClassFile;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * A processor whose result may depend on a few flags (its CachingPolicy). The stand-in caches
 * nothing: the policy is only computed and logged at trace level.
 */
public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("Agent");

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  /** The flags the output depends on besides the input bytes; none by default. */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags();
  }

  /** Logs the policy, then patches. */
  @Override
  void run(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (log.isTraceEnabled()) log.trace("{} on {} with {}", getProcessorName(), ctClass.getName(), getCachingPolicy(cp, cl));
    process(cp, cl, ctClass);
  }

  /** The name the agent logs for this processor: its simple class name. */
  public String getProcessorName() {
    return getClass().getSimpleName();
  }

  /**
   * A processor that runs this one unless the class already carries this processor's mark (a class
   * file attribute named after this processor's class), and marks the classes it patches.
   */
  public CacheAwareJavassistClassBytecodeProcessor withDuplicatePatchingProtection() {
    final CacheAwareJavassistClassBytecodeProcessor delegate = this;
    final String mark = "PatchedBy:" + getClass().getName();
    return new CacheAwareJavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        ClassFile cf = ctClass.getClassFile();
        if (cf.getAttribute(mark) != null) {
          log.debug("{} already patched by {}", ctClass.getName(), delegate.getProcessorName());
          return;
        }
        delegate.process(cp, cl, ctClass);
        cf = ctClass.getClassFile();
        cf.addAttribute(new AttributeInfo(cf.getConstPool(), mark, new byte[0]));
      }

      protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        return delegate.getCachingPolicy(cp, cl);
      }

      public String getProcessorName() {
        return delegate.getProcessorName();
      }
    };
  }

  /** A plain value: the flags a processor's output depends on. */
  public static final class CachingPolicy {
    private final boolean[] flags;

    private CachingPolicy(boolean[] flags) {
      this.flags = flags.clone();
    }

    public static CachingPolicy keyOnFlags(boolean... flags) {
      return new CachingPolicy(flags);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof CachingPolicy && Arrays.equals(flags, ((CachingPolicy) o).flags);
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(flags);
    }

    @Override
    public String toString() {
      return "CachingPolicy" + Arrays.toString(flags);
    }
  }
}
