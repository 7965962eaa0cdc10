/*
 * Rewrites the Mojarra application class with Javassist as it loads so faces configuration can be
 * reloaded. Event publishing is wrapped so that a NullPointerException thrown during a reload is
 * logged instead of propagated. Each system-event subscription is recorded in one of two lists,
 * chosen by whether configuration is initializing or reloading. Added methods detach those
 * listeners and later re-subscribe the restorable ones. The class is also made to implement
 * JrApplication, with accessors for the view and navigation handlers.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.application.JrApplication;
import com.sun.faces.application.JrEvents;
import com.sun.faces.config.FacesConfigReloader;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.mojarra.MojarraPlugin;

public class ApplicationImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  /**
   * Source text, not a logger: it is pasted into generated code, which fetches the plugin logger
   * each time it runs.
   */
  private static final String JR_LOGGER = "LoggerFactory.getLogger(\"" + MojarraPlugin.PRODUCT_PREFIX_MOJARRA + "\")";

  @SuppressWarnings("deprecation")
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The injected source strings name List, CopyOnWriteArrayList, MiscUtil, VersionStats and
    // similar types by simple name, so these imports must come before any make or insert call.
    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("com.sun.faces.config");
    cp.importPackage(JrEvents.class.getName());

    CBPs.process(cp, ctClass).insertAfterLeafCtors("VersionStats.reportPackageImplVersion(\"mojarra\", getClass());");

    try {
      // The jakarta signature is tried first; a null result falls back to javax, where a miss
      // throws NotFoundException and the catch skips the wrapping entirely.
      CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "publishEvent", new String[] {"jakarta.faces.context.FacesContext", Class.class.getName(), Class.class.getName(), Object.class.getName()});
      if (m == null) {
        m = ctClass.getDeclaredMethod("publishEvent", cp.get(new String[] {"javax.faces.context.FacesContext", Class.class.getName(), Class.class.getName(), Object.class.getName()}));
      }
      // The original body is kept as "__publishEvent" so the new body can delegate to it, with $$
      // forwarding all arguments unchanged.
      CtMethod origMeth = CtNewMethod.copy(m, "__" + m.getName(), ctClass, null);
      ctClass.addMethod(origMeth);
      // Outside a reload, calls pass straight through; during one, an NPE is logged with the
      // identity of the current FacesContext, found through the first parameter's type.
      m.setBody("{"
          + "  if (" + FacesConfigReloader.class.getName() + ".isReloading()) {"
          + "    try {"
          + "      return " + origMeth.getName() + "($$);"
          + "    } catch (NullPointerException e){"
          + "      " + JR_LOGGER + ".info(\"Some problem publishing event, in context: '\" + MiscUtil.identityToString(" + m.getParameterTypes()[0].getName() + ".getCurrentInstance()) + \"': \" + e.getMessage(), e);"
          + "    }"
          + "  } else {"
          + "    return " + origMeth.getName() + "($$);"
          + "  }"
          + "}");
    } catch (NotFoundException ex) {
      log.info("Method 'publishEvent' not found");
    }

    ctClass.addInterface(cp.get(JrApplication.class.getName()));
    // Listener tracking is installed only when the class has an "events" field or a "getListeners"
    // method; otherwise empty stubs keep the interface satisfied.
    if (JavassistUtil.hasDeclaredField(ctClass, "events") || JavassistUtil.hasDeclaredMethod(ctClass, "getListeners")) {
      implementGetListenersIfMissing(ctClass);

      // Copy-on-write lists let the injected loops remove or add entries while iterating over a
      // snapshot, with no ConcurrentModificationException.
      ctClass.addField(CtField.make("private final List __initializeEvents = new CopyOnWriteArrayList();", ctClass));
      ctClass.addField(CtField.make("private final List __restoreableEvents = new CopyOnWriteArrayList();", ctClass));

      CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "subscribeToEvent", new String[] {Class.class.getName(), Class.class.getName(), "jakarta.faces.event.SystemEventListener"});
      if (m == null) {
        m = ctClass.getDeclaredMethod("subscribeToEvent", cp.get(new String[] {Class.class.getName(), Class.class.getName(), "javax.faces.event.SystemEventListener"}));
      }

      // Runs before the original registration and records {event class, source class, listener}.
      // The trace call is compiled in only if tracing was enabled when this class was processed.
      m.insertBefore((log.isTraceEnabled() ? JR_LOGGER + ".trace(\"Registering listener \" + ((Object) $3).getClass() + \" with source \" + $2 + \" and event \" + $1);"
                                                : "")
          + "if (" + FacesConfigReloader.class.getName() + ".isInitializingOrReloading()) {"
          + "  __initializeEvents.add(new Object[] { $1, $2, $3 });"
          + "}"
          + "else {"
          + "  __restoreableEvents.add(new Object[] { $1, $2, $3 });"
          + "}");

      // Whichever signature exists decides which event package is imported. Later generated code
      // then resolves SystemEventListener and the custom scope event classes.
      m = JavassistUtil.getDeclaredMethod(ctClass, "unsubscribeFromEvent", new String[] {Class.class.getName(), Class.class.getName(), "jakarta.faces.event.SystemEventListener"});
      if (m == null) {
        m = ctClass.getDeclaredMethod("unsubscribeFromEvent", cp.get(new String[] {Class.class.getName(), Class.class.getName(), "javax.faces.event.SystemEventListener"}));
        cp.importPackage("javax.faces.event");
      } else {
        cp.importPackage("jakarta.faces.event");
      }

      // Records are matched by identity on all three values, so a listener the application
      // unsubscribes is not restored later.
      m.insertBefore(
                     "for (Iterator it = __restoreableEvents.iterator(); it.hasNext(); ) {"
                         + "  Object[] ar = (Object[])it.next();"
                         + "  if (ar[0] == $1 && ar[1] == $2 && ar[2] == $3) {"
                         + "    __restoreableEvents.remove(ar);"
                         + "  }"
                         + "}");

      // Both lists are copied before __initializeEvents is cleared, while __restoreableEvents is
      // kept for restoreEventListeners. Custom scope events are never detached, and neither are
      // PreRenderComponentEvent listeners when ICEfaces 4 is present. A null listener set is
      // skipped.
      ctClass.addMethod(CtNewMethod.make(
                                         "public void unsubscribeEventListeners() {"
                                             + "  List events = new java.util.ArrayList();"
                                             + "  events.addAll(__initializeEvents); "
                                             + "  events.addAll(__restoreableEvents); "
                                             + "  __initializeEvents.clear();"
                                             + "  for (Iterator it = events.iterator(); it.hasNext(); ) {"
                                             + "    Object[] ar = (Object[])it.next();"
                                             + "    Class eventClass = (Class) ar[0]; "
                                             + "    Class sourceClass = (Class) ar[1];"
                                             + "    if (eventClass != PostConstructCustomScopeEvent.class && "
                                             // with ICEfaces 4 present, PreRenderComponentEvent listeners are kept as well
                                             + (isIceFaces4(cp) ? "eventClass != PreRenderComponentEvent.class &&" : "") +
                                             "        eventClass != PreDestroyCustomScopeEvent.class) {"
                                             + "      Set listeners = getListeners(eventClass, sourceClass);"
                                             + "      if (listeners != null) listeners.remove(ar[2]);"
                                             + "    }"
                                             + "  }"
                                             + "}",
                                         ctClass));
      // Each restored record goes back through subscribeToEvent, whose injected prologue records
      // it again. The loop walks a snapshot, so records added during this pass are not revisited.
      ctClass.addMethod(CtNewMethod
          .make(
                "public void restoreEventListeners() {" +
                    "for (Iterator it = __restoreableEvents.iterator(); it.hasNext(); ) {" +
                    "  Object[] ar = (Object[])it.next();" +
                    "    subscribeToEvent((Class)ar[0], (Class)ar[1], (SystemEventListener)ar[2]);" +
                    "  }" +
                    "}",
                ctClass));

    } else {
      // Stub methods still let callers of JrApplication invoke unsubscribe and restore without
      // checks.
      log.warn("Not a known version of Mojarra 2.0+. Might be Mojarra 1.2.");
      // Either Mojarra 1.2 or this version changed significantly.
      ctClass.addMethod(CtNewMethod.make("public void unsubscribeEventListeners() {}", ctClass));
      ctClass.addMethod(CtNewMethod.make("public void restoreEventListeners() {}", ctClass));
    }

    // Returning Object keeps callers independent of whether the handler type lives in javax or
    // jakarta.
    ctClass.addMethod(CtNewMethod.make("public Object getJrViewHandler() {"
        + "  return getViewHandler();"
        + "}", ctClass));

    // The cast target is taken from setViewHandler's own parameter type, so it matches whichever
    // namespace the class was built against.
    CtMethod m = ctClass.getDeclaredMethod("setViewHandler");
    ctClass.addMethod(CtNewMethod.make("public void setJrViewHandler(Object viewHandler) {"
        + "  setViewHandler((" + m.getParameterTypes()[0].getName() + ")viewHandler);"
        + "}", ctClass));
    // Yields null when the installed navigation handler is not a JrNavigationHandler.
    ctClass.addMethod(CtNewMethod.make("public JrNavigationHandler getJrNavigationHandler() {"
        + "  if (getNavigationHandler() instanceof JrNavigationHandler) {"
        + "    return (JrNavigationHandler) getNavigationHandler();"
        + "  }"
        + "  return null;"
        + "}", ctClass));

    UtilCBP.patchGetXmlVersion(cp, ctClass);
  }

  /**
   * Gives the generated unsubscribeEventListeners a getListeners to call when the class only has
   * the "events" field, reading it through JrEvents.
   */
  private void implementGetListenersIfMissing(CtClass ctClass) throws CannotCompileException {
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "getListeners")) {
      ctClass.addMethod(CtNewMethod.make("private Set getListeners(Class event, Class source) {"
          + "  return ((JrEvents) events).getListeners(event, source);"
          + "}", ctClass));
    }
  }

  /**
   * The presence of this ICEfaces class in the pool is taken as the sign of ICEfaces 4.
   */
  private static boolean isIceFaces4(ClassPool cp) {
    return cp.getOrNull("org.icefaces.impl.application.CoalescingPortletResource") != null;
  }

  /**
   * Output differs with the ICEfaces flag, so cached bytecode is keyed on it.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(isIceFaces4(cp));
  }
}
