/*
 * Patches Mojarra's annotation scanner classes so that JRebel's class discovery runs before the
 * normal classpath and WEB-INF scans. When JrDirScanner reports success, those scans are skipped.
 * Inside processClasspath, every `matches` call is wrapped so that some jar entries are filtered
 * out, and every processJarEntries call is wrapped so the classes it finds are recorded with
 * ClassSourceTracker. For JavaClassScanningAnnotationScanner, the class is also given the
 * JrJavaClassScanningAnnotationScanner interface and two bridge methods. Each step depends on the
 * imports registered at the start, because the injected source uses simple names.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.JrDirScanner;
import com.sun.faces.config.JrJavaClassScanningAnnotationScanner;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Hooks JRebel's class discovery into Mojarra's annotation scanner and
 * ignores matched jar entries that are not actual JAR files.
 */
public class AnnotationScannerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log      = LoggerFactory.getLogger("Mojarra");
  /**
   * Source text, not a logger: it is spliced into the injected code so that the patched class logs
   * through the same "Mojarra" logger at run time.
   */
  private static final String JR_LOG   = "LoggerFactory.getLogger(\"Mojarra\")";

  /**
   * Used only in the debug message when a hooked method is absent.
   */
  private String jsfVersion;

  public AnnotationScannerCBP(String jsfVersion) {
    this.jsfVersion = jsfVersion;
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.myfaces");

    // Only this scanner variant gets the interface and the bridge methods; other classes go
    // straight to the processClasspath hooks.
    if (ctClass.getSimpleName().equals("JavaClassScanningAnnotationScanner")) {
      ctClass.addInterface(cp.get(JrJavaClassScanningAnnotationScanner.class.getName()));

      // Public wrapper over the inherited processClassList, so callers holding the added interface
      // can reach it.
      ctClass.addMethod(CtNewMethod.make(
          "public Map processClassList(Set set) {"
              + "   return super.processClassList(set); "
              + "}", ctClass));

      // Creates the scanner's nested ClassFile and returns it as a JrClassFile for interface
      // callers.
      ctClass.addMethod(CtNewMethod.make(
          "public JrClassFile getNewClassFile() {"
              + "  return (JrClassFile)new JavaClassScanningAnnotationScanner$ClassFile();"
              + "}", ctClass));
    }

    // Updated before each lookup so the catch block reports whichever method was missing. A
    // missing processClasspath means processWebInfClasses is never patched.
    String methodName = "processClasspath";
    try {
      CtMethod method = ctClass.getDeclaredMethod(methodName);
      // When findClasses returns true, the original classpath scan is skipped entirely.
      method.insertBefore(
          "if (" + JrDirScanner.class.getName() + ".findClasses(this.sc, $1, $2)) {"
              + "  return;"
              + "}"
      );
      method.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("matches")) {
            // A successful match is vetoed when the character right after group(1) in group(0) is
            // '_'. For example, with group(1) "lib.jar" and group(0) "lib.jar_x", charAt(7) is
            // '_', so the result becomes false. Under the rebel.enable_test_hacks flag, the path
            // is instead prefixed with "jar:" if needed, opened as a JarURLConnection, and
            // rejected if the resolved file is a directory.
            m.replace("boolean result = $proceed($$);"
                + "if (result) {"
                + "  String jarPath = $0.group(1);"
                + "  String fullUri = $0.group(0);"
                + "  if (jarPath.length() < fullUri.length()"
                + "      && fullUri.charAt(jarPath.length()) == '_') {"
                + JR_LOG + ".warn(\"Jar \" + jarPath + \" is not a JAR file, ignoring it\");"
                + "    result = false;"
                + "  } else if (ConfigurationFactory.getInstance().getBoolean(\"rebel.enable_test_hacks\")) {"
                + "    if (!jarPath.startsWith(\"jar:\")) {"
                + "      jarPath = \"jar:\" + jarPath;"
                + "    }"
                + "    URL u = new URL(jarPath + \"!/\");"
                + "    JarURLConnection uc = (JarURLConnection) u.openConnection();"
                + "    URL jarFileUrl = ResourceUtils.extractJarFileURL(uc.getJarFileURL());"
                + "    File jarFile = ResourceUtils.getFile(jarFileUrl);"
                + "    if (jarFile.isDirectory()) result = false;"
                + "  }"
                + "}"
                + "$_ = result;");
          } else if (m.getMethodName().equals("processJarEntries")) {
            // The original call fills a fresh set, so only this jar's classes are recorded under
            // its name before they are merged into the caller's set $3.
            m.replace("{"
                + "  Set foundClasses = new HashSet();"
                + "  $proceed($1, $2, foundClasses);"
                + "  ClassSourceTracker.recordJarClasses((RebelServletContext) this.sc, foundClasses, $1.getName());"
                + "  $3.addAll(foundClasses);"
                + "}");
          }
        }
      });

      methodName = "processWebInfClasses";
      // The two-argument overload (ServletContext, Set) is required; its absence lands in the
      // catch with this method's name.
      CtClass [] params = cp.get(new String []{"javax.servlet.ServletContext", "java.util.Set"});
      method = ctClass.getDeclaredMethod(methodName, params);
      // Same short-circuit as processClasspath, using findClassesInJrebelDirs.
      method.insertBefore(
          "if (" + JrDirScanner.class.getName() + ".findClassesInJrebelDirs($1, $2)) {"
              + "  return;"
              + "}"
      );
    }
    catch (NotFoundException e) {
      log.debug("Method '{}' was not found, looks like it is not JSF {}", methodName, jsfVersion);
    }
  }
}
