/*
 * Rewrites a Mojarra configuration manager class with Javassist so its configuration can be run
 * again later through a reinitialize(RebelServletContext) method. process first imports packages
 * so the injected source can use short class names. It then patches initialize to register the
 * instance with FacesConfigReloader and wrap the call in initializeEnter and initializeExit. It
 * makes destroy unregister the context and adds the reinitialize overloads. Which code is emitted
 * depends on which fields the class declares. patchInitializeMethod must run before
 * addReinitializeMethod, because the 2.0-style reinitialize is a copy of the already patched
 * initialize and so carries those hooks too.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.ReinitalizableConfigManager;
import com.sun.faces.config.TagLibraryUtil;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ConfigManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Each imported package lets the source strings below name classes such as URL, List,
    // DocumentInfo, FacesConfigInfo and IntegrationFactory without qualifying them.
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent");
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("com.sun.faces.spi");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The interface is satisfied by a reinitialize(RebelServletContext) method, which is emitted
    // only by the recognised branches of addReinitializeMethod.
    ctClass.addInterface(cp.get(ReinitalizableConfigManager.class.getName()));

    patchInitializeMethod(ctClass, cp);
    patchDestroyMethod(ctClass);
    addReinitializeMethod(cp, ctClass);

    patchGetAnnotationScanURLsMethod(ctClass);
  }

  private void patchGetAnnotationScanURLsMethod(CtClass ctClass) throws CannotCompileException {
    String methodName = "getAnnotationScanURLs";
    try {
      CtMethod method = ctClass.getDeclaredMethod(methodName);
      // Runs after the method returns, with $_ as its result collection and $1 as the DocumentInfo
      // array. Only documents that are not metadata-complete are examined. When the source URL
      // text starts with a rebel URL, that source URL is added to the result. For example, with
      // the rebel URL "file:/ws/app/", the document "file:/ws/app/WEB-INF/faces-config.xml" is
      // added. If getRebelURLs returns null, the result is left as it was. A document that matches
      // two URLs gets one add call for each match.
      String code = "{ "
          + " ClassLoader cl = Thread.currentThread().getContextClassLoader(); " +
          " URL[] urls = IntegrationFactory.getInstance().getRebelURLs(cl); " +
          " if (urls != null) { " +
          "   for (int i = 0; i < $1.length; i++) { " +
          "     DocumentInfo docInfo = $1[i]; " +
          "     FacesConfigInfo configInfo = new FacesConfigInfo(docInfo); " +
          "     if (!(configInfo.isMetadataComplete())) { " +
          "       String doc = docInfo.getSourceURL().toString(); " +
          "       for (int j = 0; j < urls.length; j++) { " +
          "         if (doc.startsWith(urls[j].toString())) { " +
          "           $_.add(docInfo.getSourceURL()); " +
          "         } " +
          "       } " +
          "     } " +
          "   } " +
          " } " +
          "}";
      method.insertAfter(code);
    } catch (NotFoundException e) {
      // A class without this method is left unchanged, and processing continues.
      log.debug("Method '{}' not found, apparently JSF version is either 1.2 or 2.1", methodName);
    }
  }

  private void patchDestroyMethod(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // The method named destory is tried first. If neither destory nor destroy exists, the second
    // lookup's NotFoundException propagates out of process.
    String methodName = "destory";
    try {
      CtMethod destroyMethod = ctClass.getDeclaredMethod(methodName);
      destroyMethod.insertAfter("FacesConfigReloader.destroy((RebelServletContext) $1);");
    } catch (NotFoundException e) {
      log.debug("Method '{}' was not found, looks like it is some newer version of JSF where the typo was fixed",
          methodName);
      ctClass.getDeclaredMethod("destroy").insertAfter("FacesConfigReloader.destroy((RebelServletContext) $1);");
    }
  }

  private void patchInitializeMethod(CtClass ctClass, ClassPool cp) throws CannotCompileException, NotFoundException {

    // The helper returns null rather than throwing when the method is absent, so the class is then
    // left without any initialize hooks.
    CtMethod initMethod = JavassistUtil.getDeclaredMethod(ctClass, "initialize");

    if (initMethod == null) {
      log.info("Failed finiding initialize method");
      return;
    }

    // Importing the first parameter's class, for example the servlet context type, lets later
    // source strings write ServletContext and InitFacesContext by simple name. This step assumes
    // initialize takes at least one parameter.
    cp.importPackage(initMethod.getParameterTypes()[0].getName());

    // Both recognised branches register $0 with FacesConfigReloader after initialize returns. The
    // unrecognised branch only logs a warning, but still receives the enter and exit calls below.
    if (JavassistUtil.hasDeclaredField(ctClass, "RESOURCE_PROVIDERS")) {
      log.debug("Field RESOURCE_PROVIDERS found, JSF version is 1.2");
      initMethod.insertAfter("FacesConfigReloader.create((RebelServletContext) $1, $0);");

    } else if (JavassistUtil.hasDeclaredField(ctClass, "facesConfigProviders")
               || JavassistUtil.hasDeclaredField(ctClass, "FACES_CONFIG_RESOURCE_PROVIDERS")) {
      implementConfigProviderGetters(ctClass);
      log.debug("Found Faces config providers, JSF version is 2.0 or newer");
      // Starts as false. It is written only by the isFaceletsDisabled rewrite in the copied
      // reinitialize method.
      ctClass.addField(new CtField(CtClass.booleanType, "__isFaceletsDisabled", ctClass), "__isFaceletsDisabled = false");
      initMethod.insertAfter("FacesConfigReloader.create((RebelServletContext) $1, $0);");
    } else {
      log.warn("Patching Initialize method failed. Possibly, JSF version is 1.2.");
    }

    initMethod.insertBefore("FacesConfigReloader.initializeEnter();");
    // The true argument places this code in a finally block, so initializeExit runs even when
    // initialize throws.
    initMethod.insertAfter("FacesConfigReloader.initializeExit();", true);
  }

  /**
   * Gives the class one accessor name over whichever provider list field it declares:
   * facesConfigProviders if present, otherwise FACES_CONFIG_RESOURCE_PROVIDERS.
   */
  private void implementConfigProviderGetters(CtClass ctClass) throws CannotCompileException {
    if (JavassistUtil.hasDeclaredField(ctClass, "facesConfigProviders")) {
      ctClass.addMethod(CtNewMethod.make(
          "private List jrGetFacesConfigProviders() { return facesConfigProviders; }",
          ctClass));

    } else {
      ctClass.addMethod(CtNewMethod.make(
          "private List jrGetFacesConfigProviders() { return FACES_CONFIG_RESOURCE_PROVIDERS; }",
          ctClass));
    }
  }

  private void addReinitializeMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    if (JavassistUtil.hasDeclaredField(ctClass, "CONFIG_PROCESSOR_CHAIN")) {
      //1.2
      log.debug("Field CONFIG_PROCESSOR_CHAIN found, JSF version is 1.2");

      // initialize skips contexts already in initializedContexts, so the context is removed first
      // to make the call rebuild the configuration.
      CtMethod reinitialize =
          CtNewMethod.make("public void reinitialize(RebelServletContext sc) { " +
                           "  this.initializedContexts.remove((ServletContext) sc); " +
                           "  initialize((ServletContext)sc); " +
                           "}", ctClass);
      ctClass.addMethod(reinitialize);

    } else if (JavassistUtil.hasDeclaredField(ctClass, "configProcessors")
               || JavassistUtil.hasDeclaredField(ctClass, "FACES_CONFIG_PROCESSOR_CHAIN")) {
      //2.0 and later

      log.debug("Field for configProcessors found, JSF version is 2.0 or newer");

      // The original initialize is patched here, and the copy is taken afterwards. The copy
      // therefore inherits the _servletContext local, the taglib enter and exit calls, and the
      // injection provider capture.
      CtMethod origMethod = ctClass.getDeclaredMethod("initialize");
      origMethod.addLocalVariable("_servletContext", cp.get(RebelServletContext.class.getName()));
      // Stores $1 in the added local so the rewritten createInstance call can reach the servlet
      // context.
      origMethod.insertBefore("_servletContext = (RebelServletContext) $1;" + TagLibraryUtil.class.getName() +
                              ".enterCreateTaglib(_servletContext);");
      origMethod.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("createInstance") && m.getClassName().endsWith("InjectionProviderFactory")) {
            m.replace("{ " +
                      "  $_ = $proceed($$); " +
                      "  _servletContext.setAttribute(INJECTION_PROVIDER_KEY + \"_JR\", $_); " +
                      "}");
          }
        }
      });
      // The true argument means exitCreateTaglib runs in a finally block, pairing with
      // enterCreateTaglib even on exceptions.
      origMethod.insertAfter("" + TagLibraryUtil.class.getName() + ".exitCreateTaglib((RebelServletContext) $1);", true);

      // The null map keeps the parameter list of initialize, so the copy is
      // reinitialize(ServletContext) or reinitialize(ServletContext, InitFacesContext).
      CtMethod copyMethod = CtNewMethod.copy(origMethod, "reinitialize", ctClass, null);

      // Clears whichever guard the class uses, the initialized flag or the initializedContexts
      // entry, so the copied body does not return early.
      copyMethod.insertBefore(JavassistUtil.hasDeclaredField(ctClass, "initialized") ?
          "this.initialized = false;" : "this.initializedContexts.remove($1);");

      copyMethod.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("isFaceletsDisabled".equals(m.getMethodName())) {
            m.replace("{ " +
                      "  $_ = $proceed($$); " +
                      "  __isFaceletsDisabled = $_;" +
                      "}");
          } else if ("releaseFactories".equals(m.getMethodName())) {
            // In the copy, releaseFactories becomes a no-op, and useThreads is forced to false
            // just below.
            m.replace("{ }");
          } else if ("useThreads".equals(m.getMethodName())) {
            m.replace("{ " +
                      "  $_ = false;" +
                      "}");
          } else if (m.getMethodName().equals("createInstance") && m.getClassName().endsWith("InjectionProviderFactory")) {
            // The copy already holds the wrapper from the first rewrite. Its inner createInstance
            // call now reads the stored provider, and the wrapper writes the same object back.
            m.replace("{ " +
                      "  $_ = _servletContext.getAttribute(INJECTION_PROVIDER_KEY + \"_JR\");" +
                      "}");
          }
        }
      });

      ctClass.addMethod(copyMethod);
      // With two parameters, the public overload must build the InitFacesContext itself and clean
      // up its maps in a finally block.
      boolean takesInitFacesContextAsSecondParameter = origMethod.getParameterTypes().length == 2;

      if (takesInitFacesContextAsSecondParameter) {
        ctClass.addMethod(CtNewMethod.make("public void reinitialize(RebelServletContext servletContext) { " +
                                           "  ServletContext sc = (ServletContext) servletContext; " +
                                           "  InitFacesContext initContext = new InitFacesContext(sc); " +
                                           "  try { " +
                                           "    reinitialize(sc, initContext); " +
                                           "  } finally { " +
                                           "    InitFacesContext.cleanupInitMaps(sc); " +
                                           "  } " +
                                           "}", ctClass));
      } else {
        ctClass.addMethod(CtNewMethod.make("public void reinitialize(RebelServletContext servletContext) { " +
                                           "  reinitialize((ServletContext) servletContext); " +
                                           "}", ctClass));
      }
    } else {
      // No reinitialize method is added in this case.
      log.warn("Mojarra version detection not successful. JSF version is 1.2?");
    }
  }

}
