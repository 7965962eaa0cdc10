/*
 * Patches Mojarra's classpath search, which takes a class loader, a prefix and a suffix, plus
 * search advice in one signature. A prologue returns recorded results during reloads and creates a
 * fresh set of scanned jar names for each call. Call rewriting takes a snapshot for
 * replaceRebelPaths around searchFromURL and skips repeated jars. The epilogue resolves each URL
 * again by its path from the prefix onward and records the final array. The
 * rebel.enable_test_hacks flag adds jar closing and also keys the caching policy.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.FacesConfigReloader;

import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Patches the classpath search:
 * 
 * - While reloading, previously recorded scan results are returned instead of scanning again.
 * 
 * - Each jar is scanned only once per search.
 * 
 * - Found URLs are resolved again through ClassLoader.getResources for their relative paths,
 * and the results are recorded for later reloads.
 */
public class ClasspathCBP extends CacheAwareJavassistClassBytecodeProcessor {

    /**
     * This is a source expression rather than a logger: it is pasted into generated code, which
     * fetches the logger each time it is used.
     */
    private static final String JR_LOG = "LoggerFactory.getLogger(\"Mojarra\")";

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("java.util");
        cp.importPackage("java.net");

        // getSearchMethod throws when neither signature exists, and that aborts processing of this
        // class.
        CtMethod search = getSearchMethod(ctClass, cp);

        // doubleScanFilter is a local of search that the prologue sets fresh, so the jar filter is
        // reset on every call.
        search.addLocalVariable("doubleScanFilter", cp.get(Set.class.getName()));
        // getScanResults is keyed on the loader, prefix and suffix, the same key under which the
        // epilogue records results. A null answer means nothing is recorded, and the normal scan
        // runs.
        search.insertBefore("if (" + FacesConfigReloader.class.getName() + ".isReloading()) {" +
                            "  URL[] old = " + FacesConfigReloader.class.getName() + ".getScanResults($1, $2, $3);" +
                            "  if (old != null) {" +
                            "    return old;" +
                            "  }" +
                            "}" +
                            "doubleScanFilter = new HashSet();");
        search.instrument(new ExprEditor(){
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if (m.getMethodName().equals("searchFromURL")) {
                    // The copy is taken before the call so that replaceRebelPaths can compare the
                    // collection in $1 before and after searchFromURL adds to it; $2 and $4 come
                    // from the same call.
                    m.replace("Set old = new HashSet($1);" +
                              "$_ = $proceed($$);" +
                              FacesConfigReloader.class.getName() + ".replaceRebelPaths(old, $1, $2, $4);");
                } else if (m.getMethodName().equals("searchJar")) {
                    // $3 is the jar argument. The first search for a given jar name proceeds, and
                    // later searches with the same name in this call are logged and skipped.
                    m.replace("if (doubleScanFilter.add($3.getName())) {" +
                              "  $_ = $proceed($$);" +
                              "} else {" +
                              "  " + JR_LOG + ".info(\"Skip second scan for jar {}\", $3.getName());" +
                              "}");
                }
            }
        });
        // Example: with the prefix META-INF/, a URL ending in !/META-INF/a.taglib.xml gives the
        // relative path META-INF/a.taglib.xml, which $1.getResources resolves to every copy
        // visible to the loader. URLs without the prefix are kept as they are. The HashSet drops
        // duplicates and does not keep the original order. recordScanResults runs for every
        // completed call, including null or empty results.
        search.insertAfter("if ($_ != null && $_.length > 0) {" +
                           "  Set relativePaths = new HashSet();" +
                           "  Set result = new HashSet();" +
                           "  for (int i = 0; i < $_.length; i++) {" +
                           "    URL url = $_[i];" +
                           "    String urlStr = url.toString();" +
                           "    int idx = urlStr.indexOf($2);" +
                           "    if (idx < 0) {" +
                           "      if (" + JR_LOG + ".isTraceEnabled()) {" +
                           "      " + JR_LOG + ".trace(\"Prefix \" + $2 + \" not found in URL \" + urlStr);" +
                           "      }" +
                           "      result.add(url);" +
                           "      continue;" +
                           "    } else {" +
                           "      String relativePath = urlStr.substring(idx);" +
                           "      relativePaths.add(relativePath);" +
                           "    }" +
                           "  }" +
                           "  for (Iterator iter = relativePaths.iterator(); iter.hasNext(); ) {" +
                           "    String resourceName = (String) iter.next();" +
                           "    Enumeration enum = $1.getResources(resourceName);" +
                           "    while (enum.hasMoreElements()) {" +
                           "      result.add(enum.nextElement());" +
                           "    }" +
                           "  }" +
                           "  URL[] urls = new URL[result.size()];" +
                           "  int i = 0;" +
                           "  for (Iterator iter = result.iterator(); iter.hasNext(); ) {" +
                           "    URL url = (URL) iter.next();" +
                           "    urls[i] = url;" +
                           "    i++;" +
                           "  }" +
                           "  $_ = urls;" +
                           "}" + 
                           FacesConfigReloader.class.getName() + ".recordScanResults($1, $2, $3, $_);");
        
        // This extra instrumentation exists only when rebel.enable_test_hacks is set, which is why
        // the caching policy below includes that flag.
        if (ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")) {
            // jrCloseJar returns early for connections whose class is under
            // com.oracle.classloader. It closes only JarFile classes under java. or sun.net., and
            // it swallows any Throwable.
            CBPs.process(cp, ctClass).addMethod("private static void jrCloseJar(java.net.URLConnection conn, java.util.jar.JarFile jarFile) {" +
                                  "  try {" +
                                  "    if (conn.getClass().getName().startsWith(\"com.oracle.classloader.\")) {" +
                                  "      return;" +
                                  "    }" +
                                  "    String p = jarFile.getClass().getName();" +
                                  "    if (p.startsWith(\"java.\") || p.startsWith(\"sun.net.\"))" +
                                  "      jarFile.close();" +  
                                  "  }" +
                                  "  catch (Throwable t) {" +
                                  "  }" + 
                                  "}");
            // The replacement names the locals conn and jarFile, so it compiles only where both
            // are visible at the searchJar call.
            search.instrument(CBPs.replaceMethodCall("searchJar", "{" +
                                              "  $proceed($$);" +
                                              "  jrCloseJar(conn, jarFile);" +
                                              "}"));
        }
    }


    /**
     * The signature with SearchAdvice is tried first; if it is absent, the three-argument form is
     * used, and a NotFoundException from that second lookup reaches the caller.
     */
    public CtMethod getSearchMethod(CtClass ctClass, ClassPool cp) throws NotFoundException {
        CtMethod search;
        try {
            CtClass[] params = { cp.get(ClassLoader.class.getName()),
                    cp.get(String.class.getName()),
                    cp.get(String.class.getName()),
                    cp.get("com.sun.faces.facelets.util.Classpath$SearchAdvice") };
            search = ctClass.getDeclaredMethod("search", params);
        } catch (NotFoundException e) {

            CtClass[] params = { cp.get(ClassLoader.class.getName()),
                    cp.get(String.class.getName()),
                    cp.get(String.class.getName()) };
            search = ctClass.getDeclaredMethod("search", params);
        }
        return search;
    }


    @Override
    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        // Cached bytecode must be kept apart by the flag, because the flag changes which methods
        // are added and instrumented.
        return CachingPolicy.keyOnFlags(ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks"));
    }
}
