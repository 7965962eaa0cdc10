/*
 * Rewrites the application associate class so JRebel can reach its state and reset it on reload.
 * The setFlowHandler parameter type decides between jakarta and javax imports. Each constructor
 * gets a guard, and the class gains the JrApplicationAssociate interface along with fields and
 * accessors for an event dispatch, a FacesConfigReloader and two JrSystemEventListener slots.
 * Probes for the compiler, requestServiced, responseRendered and managedBeanFactoriesMap fields,
 * and for the createCompiler and getBeanManager methods, decide which statements go into the
 * generated clearState, so one processor serves several JSF generations. Imports are registered
 * before any CtNewMethod.make call, because the injected source uses simple names.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.application.JrApplicationAssociate;
import com.sun.faces.application.JrSystemEventListener;
import com.sun.faces.config.FacesConfigReloader;
import com.sun.faces.facelets.impl.JrFaceletFactory;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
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

public class ApplicationAssociateCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log      = LoggerFactory.getLogger("Mojarra");
  /**
   * Source text spliced into the generated methods so they log through the "Mojarra" logger at run
   * time.
   */
  private static final String JR_LOG   = "LoggerFactory.getLogger(\"Mojarra\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // May be null; it is used both to choose the namespace and to decide later whether clearState
    // recreates the flow handler.
    CtMethod setFlowHandler = JavassistUtil.getDeclaredMethod(
        ctClass,
        "setFlowHandler"
    );

    // If the first parameter's type name starts with "jakarta", the jakarta.faces packages are
    // imported; otherwise, including when the method is absent, the javax.faces ones are.
    if (setFlowHandler != null && setFlowHandler.getParameterTypes()[0].getName().startsWith("jakarta")) {
      cp.importPackage("jakarta.faces");
      cp.importPackage("jakarta.faces.flow");
      cp.importPackage("jakarta.faces.context");
    } else {
      cp.importPackage("javax.faces");
      cp.importPackage("javax.faces.flow");
      cp.importPackage("javax.faces.application");
      cp.importPackage("javax.faces.context");
    }
    cp.importPackage("com.sun.faces.application");
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("com.sun.faces.mgbean");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // A class name passed to importPackage lets the injected fields and methods refer to
    // JrSystemEventListener by its simple name.
    cp.importPackage(JrSystemEventListener.class.getName());

    // Runs before any members are added, so the instrumentation only touches the original
    // constructor bodies.
    fixConstructor(ctClass);

    ctClass.addInterface(cp.get(JrApplicationAssociate.class.getName()));
    implementEventDispatch(ctClass);

    // Stored only through the setter added below; nothing here initializes it, so the getter
    // returns null until setFacesConfigReloader is called.
    CtField reloaderField = new CtField(
        cp.get(FacesConfigReloader.class.getName()),
        "reloader", ctClass
    );
    ctClass.addField(reloaderField);

    ctClass.addMethod(CtNewMethod.make(
        "public FacesConfigReloader getFacesConfigReloader() {"
            + "  return reloader;"
            + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public void setFacesConfigReloader(FacesConfigReloader fr) {"
            + "  reloader = fr;"
            + "}", ctClass));

    implementJrGetApplication(ctClass);

    // These probes choose which reset statements are concatenated into clearCommand. If none match
    // and setFlowHandler is absent, clearState ends up with an empty body after the cast.
    boolean jsf2 = isJsf2(ctClass);
    boolean hasRequestServicedField = hasRequestServicedField(ctClass);
    boolean hasResponseRenderedField = hasResponseRenderedField(ctClass);
    String clearCommand = "";
    if (hasRequestServicedField) {
      clearCommand += "requestServiced = false;";
    }
    if (hasResponseRenderedField) {
      clearCommand += "responseRendered = false;";
    }

    String fieldName = "managedBeanFactoriesMap";
    try {
      ctClass.getDeclaredField(fieldName);

      // All three collections are cleared together, but only managedBeanFactoriesMap is probed;
      // the other two are assumed to exist alongside it.
      clearCommand += "managedBeanFactoriesMap.clear(); ";
      clearCommand += "caseListMap.clear(); ";


      clearCommand += "wildcardMatchList.clear(); ";
    }
    catch (NotFoundException e) {
      log.info("Field '{}' not found", fieldName);
    }
    if (jsf2) {
      // Looks for the DisableFaceletJSFViewHandler constant. When it is found, the compiler
      // rebuild is wrapped in a check of that option.
      boolean newVersion = JavassistUtil.hasDeclaredField(
          cp.getOrNull("com.sun.faces.config.WebConfiguration$BooleanWebContextInitParameter"),
          "DisableFaceletJSFViewHandler"
      );
      // Either navigationMap or caseListMap; if neither exists, NotFoundException propagates out
      // of process.
      clearCommand += "  " + navigationMapField(ctClass) + ".clear();";
      // webConfig is declared here, inside the generated body, because both createCompiler
      // variants below use it.
      clearCommand += "  com.sun.faces.config.WebConfiguration webConfig = "
          + "com.sun.faces.config.WebConfiguration.getInstance(context.getExternalContext());";
      if (newVersion) {
        clearCommand += "  if (!(webConfig.isOptionEnabled(com.sun.faces.config.WebConfiguration$BooleanWebContextInitParameter.DisableFaceletJSFViewHandler))) {";
      }

      // In the JSF 2 branch this method must exist, or NotFoundException escapes process.
      CtMethod createCompiler = ctClass.getDeclaredMethod("createCompiler");
      // A two-parameter createCompiler also takes the application map; any other arity is called
      // with webConfig alone.
      if (createCompiler.getParameterTypes().length == 2) {
        clearCommand += "    this.compiler = "
            + "createCompiler(FacesContext.getCurrentInstance().getExternalContext().getApplicationMap(), webConfig);";
      } else {
        clearCommand += "    this.compiler = createCompiler(webConfig);";
      }
      // The new compiler is pushed into the facelet factory only if the factory implements
      // JrFaceletFactory; otherwise the factory keeps its old compiler.
      clearCommand += "    if (this.faceletFactory instanceof " + JrFaceletFactory.class.getName() + ") {"
          + "      (( " + JrFaceletFactory.class.getName() + ")this.faceletFactory).setCompiler(this.compiler);"
          + "    }";

      if (newVersion) {
        clearCommand += "  }";
      }
    }
    // Reuses the local context declared at the top of clearState to build a fresh flow handler
    // from the factory.
    if (setFlowHandler != null) {
      // recreate the flow handler

      clearCommand +=
          "FlowHandlerFactory flowHandlerFactory ="
              + "   (FlowHandlerFactory)   FactoryFinder.getFactory(FactoryFinder.FLOW_HANDLER_FACTORY);"
              + "setFlowHandler(flowHandlerFactory.createFlowHandler(context));";
    }

    // The parameter is typed Object, so the caller does not need the faces classes; the cast to
    // FacesContext happens inside the generated body.
    ctClass.addMethod(CtNewMethod.make(
        "public void clearState(Object facesContext) {"
            + "  FacesContext context = (FacesContext) facesContext;"
            + clearCommand
            + "}",
        ctClass
    ));

    // The presence of getBeanManager decides which of the two getReinitializableBeanManager bodies
    // is added.
    try {
      ctClass.getDeclaredMethod("getBeanManager");
      ctClass.addMethod(CtNewMethod.make(
          "public Object getReinitializableBeanManager() {"
              + "  BeanManager bm = getBeanManager();"
              + "  if (bm instanceof ReinitializableBeanManager) {"
              + "    return bm;"
              + "  }"
              + JR_LOG + ".warn(\"BeanManager '{}' is not reinitializable\", MiscUtil.identityToString(bm));"
              + "  return null;"
              + "}", ctClass));
    }
    catch (NotFoundException e) {
      log.info("getBeanManager() is not present so JSF version is 1.2 or 4+");
      // The fallback still adds the method, so callers of getReinitializableBeanManager always
      // find it and get null.
      ctClass.addMethod(CtNewMethod.make(
          "public Object getReinitializableBeanManager() {"
              + "  return null;"
              + "}", ctClass));
    }
    // Both listener slots are plain fields with accessors; nothing here assigns them.
    implementPerformDeferredFlowProcessing(ctClass);
    implementPostConstructApplicationListener(ctClass);
  }

  private void implementJrGetApplication(CtClass ctClass) throws CannotCompileException {
    // Casts applicationImpl without a type check when that field exists; otherwise app is checked
    // with instanceof, and null is returned with an info log if it is not a JrApplication.
    if (JavassistUtil.hasDeclaredField(ctClass, "applicationImpl")) {
      ctClass.addMethod(CtNewMethod.make(
          "public JrApplication jrGetApplication() {"
              + "  return (JrApplication) applicationImpl;"
              + "}", ctClass));
    } else {
      ctClass.addMethod(CtNewMethod.make(
          "public JrApplication jrGetApplication() {"
              + "  if (app instanceof JrApplication) {"
              + "    return (JrApplication) app;"
              + "  }"
              + JR_LOG + ".info(\"Application does not allow to unsubscribe listeners\");"
              + JR_LOG + ".info(\"Application class: {}\", app.getClass().getName());"
              + "  return null;"
              + "}", ctClass));
    }
  }


  private void fixConstructor(CtClass ctClass) throws CannotCompileException {
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      // A fresh builder for each constructor, so one constructor's choice never leaks into the
      // next.
      final StringBuilder context = new StringBuilder();
      c.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // The length check keeps only the first matching call, so the expression is appended at
          // most once.
          if (m.getMethodName().equals("getExternalContextDuringInitialize") && context.length() == 0) {
            context.append("ConfigureListener.getExternalContextDuringInitialize()");
          }
        }
      });

      // Constructors that never call getExternalContextDuringInitialize are guarded on
      // FacesContext.getCurrentInstance() instead.
      if (context.length() == 0) {
        context.append("FacesContext.getCurrentInstance()");
      }

      // Prepended so construction fails fast with IllegalStateException when the chosen context
      // expression is null.
      c.insertBefore("if (" + context + " == null) {"
          + "  throw new IllegalStateException("
          + "\"ApplicationAssociate ctor not called in same callstack as ConfigureListener.contextInitialized()\");"
          + "}");

      // use the message id instead of looking up the localized exception message
      c.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("getExceptionMessageString")) {
            // Returns the first argument unchanged, so the message text becomes the id passed in.
            m.replace("$_ = $1;");
          }
        }
      });

    }
  }

  /**
   * Adds a ReloaderEventDispatch field and its getter.
   */
  private void implementEventDispatch(CtClass ctClass) throws CannotCompileException {
    // Created eagerly in the field initializer, so getReloaderEventDispatch returns the same
    // instance for the object's whole life.
    ctClass.addField(CtField.make(
        "private final ReloaderEventDispatch jrDispatch = new ReloaderEventDispatch();",
        ctClass));

    ctClass.addMethod(CtMethod.make(
        "public ReloaderEventDispatch getReloaderEventDispatch() {"
            + "  return jrDispatch;"
            + "}", ctClass));
  }

  /**
   * Prefers navigationMap and falls back to caseListMap. A missing caseListMap rethrows
   * NotFoundException to the caller.
   */
  private String navigationMapField(CtClass ctClass) throws NotFoundException {
    try {
      return ctClass.getDeclaredField("navigationMap").getName();
    }
    catch (NotFoundException e) {
      return ctClass.getDeclaredField("caseListMap").getName();
    }
  }

  private boolean hasResponseRenderedField(CtClass ctClass) {
    String fieldName = "responseRendered";
    try {
      ctClass.getDeclaredField(fieldName);
      return true;
    }
    catch (NotFoundException e) {
      log.debug("ApplicationAssociate does not have '{}' field", fieldName);
      return false;
    }
  }

  private boolean hasRequestServicedField(CtClass ctClass) {
    String fieldName = "requestServiced";
    try {
      ctClass.getDeclaredField(fieldName);
      return true;
    }
    catch (NotFoundException e) {
      log.debug("ApplicationAssociate does not have '{}' field", fieldName);
      return false;
    }
  }

  /**
   * Treats the presence of a compiler field as the marker for JSF 2.0 or newer.
   */
  private boolean isJsf2(CtClass ctClass) {
    // jsf2.0
    String fieldName = "compiler";
    try {
      ctClass.getDeclaredField(fieldName); // this exists only in JSF 2.0 or newer
      log.info("Field '{}' is present so JSF version is 2.0 or newer", fieldName);
      return true;
    }
    catch (NotFoundException e) {
      log.info("Field '{}' is not present so JSF version is 1.2", fieldName);
    }
    return false;
  }

  /**
   * A bare field with a getter and a setter; it stays null until
   * setPostConstructApplicationListener is called.
   */
  private void implementPostConstructApplicationListener(CtClass ctClass) throws CannotCompileException {
    // Adding simple postConstructApplicationListener property
    ctClass.addField(CtField.make(
        "private JrSystemEventListener _postConstructApplicationListener;",
        ctClass));

    ctClass.addMethod(CtMethod.make(
        "public JrSystemEventListener getPostConstructApplicationListener() {"
            + "  return _postConstructApplicationListener;"
            + "}", ctClass));

    ctClass.addMethod(CtMethod.make(
        "public void setPostConstructApplicationListener(JrSystemEventListener listener) {"
            + "  this._postConstructApplicationListener = listener;"
            + "}", ctClass));
  }

  /**
   * Same pattern as the post-construct listener, holding the deferred flow processing listener.
   */
  private void implementPerformDeferredFlowProcessing(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make(
        "private JrSystemEventListener _performDeferredFlowProcessing;",
        ctClass));

    ctClass.addMethod(CtMethod.make(
        "public JrSystemEventListener getPerformDeferredFlowProcessing() {"
            + "  return _performDeferredFlowProcessing;"
            + "}", ctClass));

    ctClass.addMethod(CtMethod.make(
        "public void setPerformDeferredFlowProcessing(JrSystemEventListener listener) {"
            + "  this._performDeferredFlowProcessing = listener;"
            + "}", ctClass));
  }

}
