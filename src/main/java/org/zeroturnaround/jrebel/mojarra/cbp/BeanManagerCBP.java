/*
 * Rewrites the Mojarra bean manager class so that it implements ReinitializableBeanManager.
 * process first imports the packages that the Javassist source strings need. It then adds fields
 * and methods, and only after that patches the existing methods, because those patches compile
 * against the added beanTracker, jrLog and knownClasses members. JSF 2 is told apart from JSF 1 by
 * whether an eagerBeans field is present. On JSF 2, register, create and getBuilder are patched
 * and reloaded-class monitoring is added; on JSF 1, stub methods are added. Created beans reach
 * the tracker through createAndPush, and destroyed beans through destroy and processEvent.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.mgbean.BeanManagerHelper;
import com.sun.faces.mgbean.BeanRebuilder;
import com.sun.faces.mgbean.BeanTracker;
import com.sun.faces.mgbean.ReinitializableBeanManager;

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

/**
 * Makes the Mojarra BeanManager a ReinitializableBeanManager: tracks created and destroyed beans,
 * allows clearing and reinitializing managed beans and, on JSF 2, monitors reloaded bean classes.
 */
public class BeanManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {
    private static final Logger log = LoggerFactory.getLogger("Mojarra");

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

        // These imports let the unqualified names in the later source strings compile, such as
        // Logger, BeanTracker, BeanBuilder, Set and ApplicationAssociate. They must be registered
        // before any snippet is compiled.
        cp.importPackage("java.lang.ref");
        cp.importPackage("java.util");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.reloadinfo");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.zeroturnaround.javarebel.myfaces");

        cp.importPackage("javax.faces.model");
        
        cp.importPackage("com.sun.faces.application.annotation");
        cp.importPackage("com.sun.faces.config");
        cp.importPackage("com.sun.faces.mgbean");
        cp.importPackage("com.sun.faces.application");

        ctClass.addInterface(cp.get(ReinitializableBeanManager.class.getName()));
        // jrLog is a field of the patched class itself, for use by the generated reinitializeBean;
        // the processor's own log field cannot be seen from generated code.
        ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Mojarra\");", ctClass));
        
        boolean isJsf2 = isJsf2(ctClass);
        // addBeanTracker must run before getBeanTracker and before the createAndPush, destroy and
        // processEvent patches, since their source refers to the beanTracker field.
        this.addBeanTracker(cp, ctClass);
        this.addGetBeanTrackerMethod(ctClass);
        this.addClearStateMethod(ctClass, isJsf2);
        this.addReinitializeBean(ctClass);

        this.patchCreateAndPushMethod(cp, ctClass);
        this.patchDestroyMethod(ctClass);
        this.patchProcessEventMethod(ctClass);
        
        if (isJsf2) {
            this.patchRegister(cp, ctClass);
            // patchCreate adds the knownClasses field, so it must run before patchGetBuilder and
            // monitorReloadedClasses, whose code reads that field.
            this.patchCreate(cp, ctClass);
            this.patchGetBuilder(ctClass);
            this.monitorReloadedClasses(cp, ctClass);
        } else {
            // Interfaces only in JSF2. Lets create empty methods in JSF1:
            ctClass.addMethod(CtNewMethod.make("public void processDirtyClasses() {}", ctClass));
            ctClass.addMethod(CtNewMethod.make("public boolean isDirty() {  return false;}", ctClass));
            ctClass.addMethod(CtNewMethod.make("public Set getKnownClasses() { return Collections.EMPTY_SET; }", ctClass));
        }
    }


    /**
     * Notifies the bean tracker when a bean is destroyed.
     **/
    private void patchDestroyMethod(CtClass ctClass) throws CannotCompileException, NotFoundException {
        String methodName = "destroy";
        try {
            CtMethod method = ctClass.getDeclaredMethod(methodName);
            // insertAfter runs only when destroy returns normally; $2 is destroy's second
            // argument, which is passed to beanDestroyed.
            method.insertAfter("this.beanTracker.beanDestroyed($2);");
        } catch (NotFoundException e) {
            // A missing destroy is only logged at debug level, so processing goes on without
            // destroy tracking from this method.
            log.debug("Method '" + methodName + "' not found: " + e.getMessage());
        }
    }


    private void patchProcessEventMethod(CtClass ctClass) throws CannotCompileException {
        String methodName = "processEvent";
        try {
            CtMethod method = ctClass.getDeclaredMethod(methodName);
            method.instrument(new ExprEditor() {
                @Override
                public void edit(MethodCall m) throws CannotCompileException {
                    if (m.getMethodName().equals("destroy")) {
                        // Every call named destroy inside processEvent is kept, along with its
                        // return value in $_, and is followed by beanDestroyed. Here $2 is the
                        // second argument of the replaced call, not of processEvent.
                        m.replace("$_ = $proceed($$);" +
                                  "this.beanTracker.beanDestroyed($2);");
                    }
                }
            });
        } catch (NotFoundException e) {
            // A missing processEvent is taken as JSF 1.2 and logged at info level; the other
            // patches still run.
            log.info("Method '" + methodName + "' not found, looks like it's JSF 1.2: " + e.getMessage());
        }
    }


    private void addBeanTracker(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
        // The initializer runs for each manager instance, so every bean manager gets its own
        // tracker.
        ctClass.addField(new CtField(cp.get(BeanTracker.class.getName()), "beanTracker", ctClass),
                         "new BeanTracker();");
    }


    private void addGetBeanTrackerMethod(CtClass ctClass) throws CannotCompileException {
        ctClass.addMethod(CtNewMethod.make("public BeanTracker getBeanTracker() {" +
                                           "  return beanTracker;}", ctClass));
    }


    private void addClearStateMethod(CtClass ctClass, boolean isJsf2) throws CannotCompileException {
        String eagerBeansStatement = isJsf2 ? "  eagerBeans.clear();" : "";
        // The generated clearState walks managedBeans and removes each builder whose bean class
        // ClassSourceTracker reports as not coming from a jar, so only beans from jars remain.
        // Removal goes through the iterator so that the walk stays valid. On JSF 2, eagerBeans is
        // emptied as well.
        ctClass.addMethod(CtNewMethod.make("public void clearState(RebelServletContext sc) {" +
                                           "  for (Iterator it = managedBeans.values().iterator(); it.hasNext();) {" +
                                           "    BeanBuilder builder = (BeanBuilder) it.next();" +
                                           "    String beanClass = builder.beanInfo.getClassName();" +
                                           "    if (!ClassSourceTracker.isClassFromJar(sc, beanClass)) {" +
                                           "      it.remove();" +
                                           "    }" +
                                           "  }" +
                                           eagerBeansStatement +
                                           "  configPreprocessed = false;" +
                                           "}", ctClass));
    }


    private void patchCreateAndPushMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
        String methodName = "createAndPush";
        // $1 is the bean name and $_ is the value createAndPush returns, so after each creation
        // the tracker records the new bean under its name.
        String addBeanToBeanTrackerStr = "beanTracker.addBean($1, $_);";
        // Lets try all known signatures:
        CtClass[] params;
        // Jakarta variant:
        try {
            params = cp.get(new String[] { "java.lang.String", "com.sun.faces.mgbean.BeanBuilder",
                                           "jakarta.faces.context.FacesContext" });
            // Once the Jakarta signature is found, the method returns at once. Otherwise both
            // javax signatures are tried independently, and each one found is patched.
            ctClass.getDeclaredMethod(methodName, params).insertAfter(addBeanToBeanTrackerStr);
            return;
        } catch (NotFoundException e) {
            log.debug("Jakarta " + methodName + " Method not found");
        }
        // javax variant with 3 arguments:
        params = cp.get(new String[] { "java.lang.String", "com.sun.faces.mgbean.BeanBuilder",
                                       "javax.faces.context.FacesContext" });
        try {
            ctClass.getDeclaredMethod(methodName, params).insertAfter(addBeanToBeanTrackerStr);
        } catch (NotFoundException e) {
            log.debug("Method {} with 3 arguments not found", methodName);
        }
        // javax variant with scope argument:
        params = cp.get(new String[] { "java.lang.String", "com.sun.faces.mgbean.BeanBuilder",
                                       "com.sun.faces.el.ELUtils$Scope",
                                       "javax.faces.context.FacesContext" });
        try {
            ctClass.getDeclaredMethod(methodName, params).insertAfter(addBeanToBeanTrackerStr);
        } catch (NotFoundException e) {
            log.debug("Method {} with 4 arguments not found", methodName);
        }
    }


    private void addReinitializeBean(CtClass ctClass) throws CannotCompileException {
        // The generated reinitializeBean returns without change when the name is not a managed
        // bean or when FacesConfigReloader vetoes the bean. With lazy bean validation, an unbaked
        // builder is preprocessed first. Only builders that are BeanRebuilder instances rebuild
        // the existing object in place, using the injection provider; other builders leave it
        // untouched.
        ctClass.addMethod(CtNewMethod.make("public void reinitializeBean(String name, Object bean, Object facesContext) {" +
                                           "  jrLog.info(\"Reinitializing bean '{}' with name '{}'\", bean, name);" +
                                           "  if (!isManaged(name) || FacesConfigReloader.checkAndLogIfBeanReloadVetoed(bean)) {" +
                                           "    return;" +
                                           "  }" +
                                           "  BeanBuilder b = getBuilder(name);" +
                                           "  if ((this.lazyBeanValidation) && (!(b.isBaked()))) {" +
                                           "    preProcessBean(name, b);" +
                                           "  }" +
                                           "  if (b instanceof " + BeanRebuilder.class.getName() + ") {" +
                                           "    jrLog.info(\"Rebuilding bean '{}' with name '{}'\", bean, name);" +
                                           "    BeanRebuilder br = (BeanRebuilder) b;" +
                                           "    br.rebuild(bean, injectionProvider, facesContext);" + 
                                           "  }" +
                                           "}", ctClass));
    }


    /**
     * While the bean monitor is active, only already registered beans are registered again, replacing
     * their old entries, and the existing bean instances are reinitialized afterwards.
     */
    private void patchRegister(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
        CtMethod registerMethod = ctClass.getDeclaredMethod("register");
        // This local carries the existence check made before the original body into the inserted
        // epilogue, because the body itself may add the name to managedBeans.
        registerMethod.addLocalVariable("_beanExists", CtClass.booleanType);

        // Example: with the monitor active, registering the name foo when foo is absent returns at
        // once and adds nothing. When foo exists, its old entries are removed so that the original
        // body stores the new builder.
        registerMethod.insertBefore("_beanExists = managedBeans.containsKey($1.getName());" +
                                    "if (BeanMonitor.isActive()) {" +
                                    "  if (!_beanExists) {" +
                                    "    return;" +
                                    "  }" +
                                    "  managedBeans.remove($1.getName());" +
                                    "  eagerBeans.remove($1.getName());" +
                                    "}");
        // FacesContext appears unqualified in the epilogue, so its package is chosen from the type
        // of processEvent's first parameter and imported before insertAfter compiles. Without a
        // processEvent method, javax is used.
        if (JavassistUtil.hasDeclaredMethod(ctClass, "processEvent")
                && ctClass.getDeclaredMethod("processEvent").getParameterTypes()[0].getName().startsWith("jakarta")) {
            cp.importPackage("jakarta.faces.context");
        } else {
            cp.importPackage("javax.faces.context");
        }
        // After a re-registration under an active monitor, the tracker gets this manager, the bean
        // class of the newly registered builder and the current FacesContext.
        registerMethod.insertAfter("if (_beanExists && BeanMonitor.isActive()) {" +
                                   "  BeanBuilder builder = getBuilder($1.getName());" +
                                   "  FacesContext facesContext = FacesContext.getCurrentInstance();" +        
                                   "  beanTracker.reinitialize((com.sun.faces.mgbean.ReinitializableBeanManager)$0, builder.getBeanClass(), facesContext);" +
                                   "}");
    }


    /**
     * getBuilder also records the reloadable class hierarchy of the requested bean as known classes.
     */
    private void patchGetBuilder(CtClass ctClass) throws CannotCompileException, NotFoundException {
        // The lookup repeats the one in getBuilder's own body. For an unknown name the builder is
        // null and nothing is added.
        ctClass.getDeclaredMethod("getBuilder").insertBefore("BeanBuilder builder = (BeanBuilder)this.managedBeans.get($1);" +
                                                             "if (builder != null) {" + 
                                                             "  knownClasses.addAll(ReloaderUtil.getReloadableClassHierarchy(builder.getBeanClass()));" +
                                                             "}");
    }


    /**
     * Adds the known classes set and makes create record the reloadable class hierarchy of the created bean.
     */
    private void patchCreate(ClassPool cp, CtClass ctClass) throws CannotCompileException {
        // The set is synchronized because create and getBuilder add to it while isDirty reads it.
        ctClass.addField(CtField.make("private Set knownClasses = Collections.synchronizedSet(new HashSet());", ctClass));
        ctClass.addMethod(CtNewMethod.make("public Set getKnownClasses() { return knownClasses; }", ctClass));
        try {
            // A null result means there is no Jakarta create, which leads to the javax lookup. If
            // that lookup also fails, the NotFoundException is logged as an error and create stays
            // unpatched, while knownClasses and getKnownClasses remain added.
            CtMethod create = JavassistUtil.getDeclaredMethod(ctClass, "create", new String[] { String.class.getName(), "jakarta.faces.context.FacesContext" });
            if (create == null) {
                create = ctClass.getDeclaredMethod("create", cp.get(new String[] { String.class.getName(), "javax.faces.context.FacesContext" }));
            }
            create.insertBefore("BeanBuilder builder = (BeanBuilder) this.managedBeans.get($1);" +
                                "if (builder != null) {" +
                                "  knownClasses.addAll(ReloaderUtil.getReloadableClassHierarchy(builder.getBeanClass()));" +
                                "}");
        } catch (NotFoundException e) {
            log.error(e);
        }
    }


    private void monitorReloadedClasses(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
        ctClass.addField(CtField.make("private com.sun.faces.application.ApplicationAssociate applicationAssociate;", ctClass));
        ctClass.addField(CtField.make("private Set dirtyClasses = Collections.synchronizedSet(new HashSet());", ctClass));
        // isDirty keeps only the reloaded classes that belong to knownClasses and adds them to
        // dirtyClasses. It reports true while any remain unprocessed. Example: reloaded classes
        // {A, B} with knownClasses {B, C} add only B.
        ctClass.addMethod(CtNewMethod.make("public boolean isDirty() {" +
                                           "  Set reloaded = ReloadedClassCollector.getReloadedClasses(this).keySet();" +
                                           "  if (reloaded.size() != 0) {" +
                                           "    reloaded.retainAll(knownClasses);" +
                                           "    dirtyClasses.addAll(reloaded);" +
                                           "  }" +
                                           "  return !dirtyClasses.isEmpty();" +
                                           "}", ctClass));
                
        // start collecting reloaded classes for this instance and remember the application associate:
        CtConstructor[] constructors = ctClass.getConstructors();
        for (int i = 0; i < constructors.length; i++) {
            CtConstructor constructor = constructors[i];
            // Only constructors that call super are patched, so a constructor that delegates to
            // this(...) does not run the registration twice.
            if (constructor.callsSuper()) {
                constructor.insertAfter("ReloadedClassCollector.getReloadedClasses(this);" + 
                                        "applicationAssociate = ApplicationAssociate.getCurrentInstance();");
            }
        }
        // processDirtyClasses takes and removes one class at a time until the set is empty, so
        // classes added while it runs are handled too. Each class is passed to
        // processChangeClasses together with this manager and the associate remembered by the
        // constructor.
        ctClass.addMethod(CtNewMethod.make("public void processDirtyClasses() {" +
                                           "  while (dirtyClasses.size() > 0) {" +
                                           "    Class clazz = (Class) dirtyClasses.iterator().next();" +
                                           "    dirtyClasses.remove(clazz);" +
                                           "    " + BeanManagerHelper.class.getName() + ".processChangeClasses(clazz, $0, applicationAssociate);" +
                                           "  }" +
                                           "}", ctClass));
    }


    /**
     * Presence of the eagerBeans field marks JSF 2; its absence means JSF 1.
     */
    private boolean isJsf2(CtClass ctClass) {
        try {
            ctClass.getDeclaredField("eagerBeans");
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }
}
