/*
 * Rewrites Mojarra's configure listener so that configuration reloads go through
 * FacesConfigReloader2 rather than the listener's own monitoring. disableStandardReloading empties
 * the built-in monitoring and reload methods. enableReinitialization records every URL passed to
 * parse, registers the listener after contextInitialized, and adds a reinitialize method that
 * reparses those URLs. It also makes configure push new managed bean properties into live beans.
 * mojarra2211Hotfix conditionally keeps one context attribute. getCachingPolicy keys cached output
 * on the three class-presence checks that decide what process emits.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.FacesConfigReloader2;
import com.sun.faces.config.JrConfigureListener;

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
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ConfigureListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  /**
   * Java source text spliced into generated method bodies, not a logger object.
   */
  private static final String JR_LOGGER = "LoggerFactory.getLogger(\"Mojarra\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("javax.servlet");
    cp.importPackage("javax.faces.context");
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("com.sun.faces.config.beans");
    cp.importPackage("com.sun.org.apache.commons.digester");
    cp.importPackage("org.zeroturnaround.javarebel");
    disableStandardReloading(ctClass);
    enableReinitialization(cp, ctClass);
    mojarra2211Hotfix(cp, ctClass);
  }

  /**
   * Applies only when FlowCDIContext is present, JavaClassScanningAnnotationScanner is absent and
   * contextInitialized is declared. Any of these checks failing leaves the class untouched.
   */
  private void mojarra2211Hotfix(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    if (!hasFlowCdiContextClass(cp))
      return;
    if (hasJavaClassScanningAnnotationScannerClass(cp))
      return;
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "contextInitialized"))
      return;
    ctClass.getDeclaredMethod("contextInitialized").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("removeAttribute".equals(m.getMethodName())) {
          // Every removeAttribute call in contextInitialized still runs, except for the key
          // "com.sun.faces.AnnotatedClasses". Calling equals on the constant also handles a null
          // key.
          m.replace("if (!\"com.sun.faces.AnnotatedClasses\".equals($1)) { $proceed($$); }");
        }
      }
    });
  }

  private static boolean hasFlowCdiContextClass(ClassPool cp) {
    // getOrNull returns null instead of throwing when the class is not in the pool.
    return cp.getOrNull("com.sun.faces.flow.FlowCDIContext") != null;
  }

  private static boolean hasJavaClassScanningAnnotationScannerClass(ClassPool cp) {
    return cp.getOrNull("com.sun.faces.config.JavaClassScanningAnnotationScanner") != null;
  }

  private void enableReinitialization(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    try {
      // Any NotFoundException stops the remaining steps, and the steps already applied stay in
      // place.
      CtMethod originalMethod = ctClass.getDeclaredMethod("parse");
      // The copy is taken before the URL-recording insert below. reinitialize calls __parse, so
      // reparsing never appends duplicates to __urls.
      ctClass.addMethod(CtNewMethod.copy(originalMethod, "__parse", ctClass, null));
      ctClass.addField(CtField.make("private java.util.List __urls = new java.util.ArrayList();", ctClass));
      // Records the second parse argument, the URL, in call order. reinitialize later reparses the
      // URLs in that same order.
      originalMethod.insertBefore("this.__urls.add($2);");
      ctClass.addInterface(cp.get(JrConfigureListener.class.getName()));
      ctClass.getDeclaredMethod("contextInitialized").insertAfter(
          "FacesConfigReloader2.create((RebelServletContext) $1.getServletContext(), $0.__urls, (JrConfigureListener) $0);");
      addReinitializeMethod(ctClass, cp);
      CtClass[] params = cp.get(new String[] { "com.sun.faces.config.beans.ManagedBeanBean[]" });
      CtMethod method = ctClass.getDeclaredMethod("configure", params);
      // Runs only when a FacesContext exists and FacesConfigReloader2 reports a reload in
      // progress. For each managed bean definition in $1, instances found in the application map
      // and session map are collected into a HashSet, so an object stored in both maps is handled
      // once. Properties from the new definition are then applied to those whose getBeanType
      // result is 2 or 3.
      method.insertAfter("FacesContext context = FacesContext.getCurrentInstance();"
                         + "if (context != null && FacesConfigReloader2.isReloadInProgress()) {"
                         + "  Map applicationMap = context.getExternalContext().getApplicationMap();"
                         + "  Map sessionMap = context.getExternalContext().getSessionMap();"
                         + "  Map factories = $0.associate.getManagedBeanFactoryMap();"
                         + "  for (int i = 0; i < $1.length; i++) {"
                         + "    String beanName = $1[i].getManagedBeanName();"
                         + "    Object factoryObj = factories.get(beanName);"
                         + "    if (factoryObj instanceof ManagedBeanFactoryImpl) {"
                         + "      ManagedBeanFactoryImpl factory = (ManagedBeanFactoryImpl) factoryObj;"
                         + "      Set beans = new HashSet();"
                         + "      if (applicationMap != null && applicationMap.get(beanName) != null)"
                         + "        beans.add(applicationMap.get(beanName));"
                         + "      if (sessionMap != null && sessionMap.get(beanName) != null)"
                         + "        beans.add(sessionMap.get(beanName));"
                         + "      for (Iterator it = beans.iterator(); it.hasNext(); ) {"
                         + "        Object bean = it.next();"
                         + "        int type = factory.getBeanType(bean);"
                         + "        if (type == 2 || type == 3)"
                         + "          factory.setPropertiesIntoBean(bean, type, $1[i]);"
                         + "      }"
                         + "    }"
                         + "  }"
                         + "}" // end if JR reload in progress
      );
    } catch (NotFoundException e) {
      log.trace("Method was not found: " + e.getMessage());
    }
  }

  private void addReinitializeMethod(CtClass ctClass, ClassPool cp) throws CannotCompileException, NotFoundException {
    // These two fragments wrap the reinitialize body. The first ends by opening a try, and the
    // second begins by closing it with a finally. They must therefore be used together.
    String setExternalContextStr;
    String clearExternalContextStr;
    try {
      ctClass.getDeclaredField("tlsExternalContext");
      // With the thread-local present, an adapter over the context is set for the body and reset
      // to null in the finally block.
      setExternalContextStr = "  tlsExternalContext.set(new com.sun.faces.config.ConfigureListener.ServletContextAdapter((ServletContext) sc)); try {";
      clearExternalContextStr = "  } finally { tlsExternalContext.set(null); }";
    } catch (NotFoundException e) {
      log.info("Field 'tlsExternalContext' not found");

      // Without the field, an InitFacesContext is created instead. It is released in the finally
      // block, with a null check in case its constructor threw.
      setExternalContextStr = "com.sun.faces.config.ConfigureListener.InitFacesContext initContext = null;"
                              + "try {"
                              + "   initContext = new com.sun.faces.config.ConfigureListener.InitFacesContext((javax.servlet.ServletContext)sc);";
      clearExternalContextStr = "} finally { " + " if (initContext != null) { initContext.release(); } }";

    }

    // The Bootstrapper class decides the mode. With it present, a full reparse-and-configure
    // reinitialize is generated. Without it, reinitialize only prints a warning.
    if (hasBootstrapperClass(cp)) {
      CtMethod configureStep2Method = ctClass.getDeclaredMethod("configure",
          cp.get(new String[] { "com.sun.faces.config.beans.ApplicationBean" }));
      configureStep2Method.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getViewHandlers".equals(m.getMethodName())) {
            // While a reload is in progress, configure(ApplicationBean) receives null in place of
            // the view handlers. Outside a reload, the real call proceeds.
            m.replace("if ( "
                      + FacesConfigReloader2.class.getName() + ".isReloadInProgress() " + ") {"
                      + "  $_ = null;" + "} else {"
                      + "  $_ = $proceed($$);" + "}");
          }
        }
      });

      // Builds a fresh FacesConfigBean populated by Bootstrapper, then parses every recorded URL
      // into it through the unrecorded __parse copy. It then runs configure, verifyFactories and,
      // when the flag is enabled, verifyObjects. A FacesException is rethrown as it is, and any
      // other exception is wrapped in one.
      CtMethod reinitialize = CtNewMethod.make("public void reinitialize(RebelServletContext sc) {"
                                               + setExternalContextStr
                                               + "  FacesConfigBean fcb = new FacesConfigBean();"
                                               + "  Bootstrapper bootstrapper = new Bootstrapper();"
                                               + "  bootstrapper.populateFacesConfigBean(fcb);"
                                               + "  Digester digester = digester(isFeatureEnabled(com.sun.faces.config.WebConfiguration.BooleanWebContextInitParameter.ValidateFacesConfigFiles));"
                                               + "  for (Iterator iter = __urls.iterator(); iter.hasNext(); ) {"
                                               + "    java.net.URL url = (java.net.URL) iter.next();"
                                               + "    __parse(digester, url, fcb);"
                                               + "  }"
                                               + "  try { "
                                               + "      configure((ServletContext) sc, fcb); "
                                               + "  } catch (javax.faces.FacesException e) { "
                                               + "      throw e; "
                                               + "  } catch (Exception e) { "
                                               + "      throw new javax.faces.FacesException(e); "
                                               + "  } "
                                               + "  verifyFactories(); "
                                               + "  if (isFeatureEnabled(com.sun.faces.config.WebConfiguration.BooleanWebContextInitParameter.VerifyFacesConfigObjects)) { "
                                               + "      verifyObjects((ServletContext) sc, fcb); "
                                               + "  }"
                                               + clearExternalContextStr
                                               + "}", ctClass);
      ctClass.addMethod(reinitialize);
    }
    else {
      ctClass.addMethod(CtNewMethod.make("public void reinitialize(RebelServletContext sc) {"
                                         + JR_LOGGER
                                         + ".echo(\"Looks like a very old version of Mojarra 1.2 is used. Some changes will not be reloaded!\");"
                                         + "}",
          ctClass));
    }
  }

  private static boolean hasBootstrapperClass(ClassPool cp) {
    return cp.getOrNull("com.sun.faces.config.Bootstrapper") != null;
  }

  /**
   * Both methods are emptied. Each lookup has its own try, so a missing initConfigMonitoring does
   * not prevent emptying reload.
   */
  private void disableStandardReloading(CtClass ctClass) throws CannotCompileException {
    try {
      CtMethod initConfigMonitoring = ctClass.getDeclaredMethod("initConfigMonitoring");
      initConfigMonitoring.setBody("{}");
    } catch (NotFoundException e) {
      log.info("Method initConfigMonitoring was not found, looks like it is some very old version of JSF 1.2");
    }

    try {
      CtMethod reload = ctClass.getDeclaredMethod("reload");
      reload.setBody("{}");
    } catch (NotFoundException e) {
      log.info("Method reload was not found, looks like it is some very old version of JSF 1.2");
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // process emits different code depending on these three flags, so each combination needs its
    // own cache entry.
    return CachingPolicy.keyOnFlags(hasFlowCdiContextClass(cp), hasJavaClassScanningAnnotationScannerClass(cp),
        hasBootstrapperClass(cp));
  }
}
