/*
 * Replaces the facelet cache's lookup with one that keeps its own `jrCache` map keyed by the `get`
 * argument. A record is reloaded through the original `get`, kept as `__get`, whenever the
 * resource's `lastModified` is newer than the stored stamp. `containsKey` always reports true, so
 * every freshness decision happens in `get`. Each fresh `JrRecord` gets its stamp overwritten with
 * the resource's `lastModified`. `enableChangeEcho` switches the change message from `info` to
 * `infoEcho`.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.facelets.impl.JrRecord;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Override records caching.
 */
public class NoCacheCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("com.sun.faces.facelets.impl");
    cp.importPackage(JrRecord.class.getName());
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // `jrCache` is a plain `HashMap`; the rewritten `get` is its only reader and writer, and it
    // holds the cache's monitor throughout.
    ctClass.addField(CtField.make("private Map jrCache = new HashMap();", ctClass));
    ctClass.addField(CtField.make("private boolean jrEchoChanges = false;", ctClass));

    CtMethod method = ctClass.getDeclaredMethod("get");

    // The original `get` is preserved as `__get` so the new body can still build records through
    // it. It must be added before `setBody` compiles the call.
    CtMethod orig = CtNewMethod.copy(method, "__" + method.getName(), ctClass, null);

    ctClass.addMethod(orig);

    // Answering true for any key means a check-then-get sequence always reaches `get`, where
    // staleness is decided.
    ctClass.getDeclaredMethod("containsKey").setBody("{ " +
            "  return true; " +
            "}");

    // A record is reloaded when it is missing or when the stamp is newer than the stored one; a
    // lastModified of 0 (unknown) is never newer. For example, stored 1000 and now 2000 reloads,
    // while stored 1000 and now 1000 returns the cached record. Synchronizing on the cache keeps
    // two threads from loading the same facelet twice.
    method.setBody("{" +
        "  synchronized($0) {" +
        "    long lastMod = ResourceUtil.asResource($1).lastModified();" +
        "    Logger log = LoggerFactory.getLogger(\"Mojarra\");" +
        "    log.trace(\"Checking if facelet '{}' has changed.\", $1);" +
        "    JrRecord __record = (JrRecord)jrCache.get($1);" +
        "    if (__record == null || lastMod > ((DefaultFaceletCache$Record)__record).getLastModified()) {" +
        "      if (__record != null) {" +
        "        if (jrEchoChanges) {" +
        "          log.infoEcho(\"Facelet '{}' has changed.\", new Object[] {$1});" +
        "        }" +
        "        else {" +
        "          log.info(\"Facelet '{}' has changed.\", new Object[] {$1});" +
        "        }" +
        "      }" +
        "      JrRecord __newRecord = __get($1);" +
        "      __newRecord.setLastModified(lastMod);" +
        "      jrCache.put($1, __newRecord);" +
        "      __record = __newRecord;" +
        "    } else {" +
        "      log.trace(\"Facelet '{}' has not changed.\", $1);" +
        "    }" +
        "    return (DefaultFaceletCache$Record)__record;" +
        "  }" +
        "}");

    // The flag is only ever set to true here; nothing in this processor resets it.
    ctClass.addMethod(CtMethod.make("public void enableChangeEcho() {" +
        "  jrEchoChanges = true;" +
        "}", ctClass));
  }
}
