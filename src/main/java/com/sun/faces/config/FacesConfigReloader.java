/*
 * Decides when a web application's Faces configuration must be rebuilt, and drives that rebuild.
 * The static create methods build one reloader per application associate. The reloader collects
 * the config file URLs and sets up a composite watcher over class directories, web source
 * directories, flow definition files and exploded WEB-INF/classes. On each call, reload asks
 * checkUpdate whether the dirty flag, the config files or the watcher report a change. If so, it
 * clears lifecycle, associate and bean manager state, reinitializes the config manager inside an
 * init faces context, and restores runtime navigation cases. It returns a Runnable that later
 * reinitializes tracked beans. Static monitor keys tell other code whether initialization or a
 * reload is running, and static tables hold per-class-loader scan results and a per-thread servlet
 * context.
 */
package com.sun.faces.config;

import com.sun.faces.application.ApplicationAssociate;
import com.sun.faces.application.JrApplication;
import com.sun.faces.application.JrApplicationAssociate;
import com.sun.faces.lifecycle.JrLifecycle;
import com.sun.faces.mgbean.BeanTracker;
import com.sun.faces.mgbean.ReinitializableBeanManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiPathFilter;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;
import org.zeroturnaround.jrebel.mojarra.MojarraPlugin;

public class FacesConfigReloader implements ClassLoaderDestructionListener {

    /**
     * Entered around the config manager rebuild in reload, while the application's event listeners
     * are unsubscribed.
     */
    private static final String MONITOR_KEY = "FacesConfigReloader.reload";
    /**
     * Entered while known bean classes are checked, during reinitialization, and while beans are
     * reinitialized; isReloading reports whether it is active.
     */
    private static final String RELOAD_KEY = MiscUtil.identityToString(FacesConfigReloader.class);
    /**
     * Held between initializeEnter and initializeExit; isInitializingOrReloading checks it
     * together with RELOAD_KEY.
     */
    private static final String MONITOR_INITIALIZE_KEY = "FacesConfigInitialize";
    private static final Logger log = LoggerFactory.getLogger("Mojarra");

    /**
     * Tracks the non-archive faces-config files found in the constructor; checkUpdate polls its
     * dirty state.
     */
    private FileMonitorAdapter resources = new FileMonitorAdapter();

    /**
     * Composite of every directory watcher; add replaces it with a wider composite, and onDestroy
     * sets it to null, after which add stops adding directories.
     */
    private Watcher watcher;

    /**
     * The class directories that the watcher covers, so add watches each one once.
     */
    private final Set<File> watchedDirs = new HashSet<File>();

    /**
     * Null when the manager passed in cannot be reinitialized; the static reload then returns
     * before any rebuild.
     */
    private ReinitalizableConfigManager configManager;

    /**
     * Set through setDirty to force the next checkUpdate to report a change; onDestroy writes it
     * outside the lock that guards setDirty and checkUpdate.
     */
    private volatile boolean dirty;

    /**
     * Scan URLs keyed first by class loader, then by prefix + '&' + suffix; weak keys let an entry
     * go once its class loader is collected, and all access synchronizes on the map itself.
     */
    private static final Map<ClassLoader, Map<String, URL[]>> scanResults = new WeakHashMap<ClassLoader, Map<String, URL[]>>();

    /**
     * Per-thread servlet context read only by replaceRebelPaths; it stays null on threads that
     * never called setServletContext.
     */
    private static ThreadLocal<RebelServletContext> servletContext = new ThreadLocal<RebelServletContext>();

    @SuppressWarnings("unchecked")
    protected FacesConfigReloader(JrApplicationAssociate jrAa, RebelServletContext sc, ConfigManager cm, List<?> urls) {
        // Registering on the associate first is what makes both create methods skip building a
        // second reloader for the same associate.
        jrAa.setFacesConfigReloader(this);

        configManager = cm instanceof ReinitalizableConfigManager ? (ReinitalizableConfigManager) cm : null;
        if (configManager == null) {
            log.warn("ConfigManager '{}' is not reinitializable in {}", MiscUtil.identityToString(cm), MiscUtil.identityToString(this));
        }

        // Each entry may be a URL or a URI; anything else, or a URI that cannot become a URL, is
        // logged and skipped.
        for (Object o: urls) {
            URL u = null;
            if (o instanceof URL) u = (URL) o;
            else if (o instanceof URI) {
                try {
                    u = ((URI) o).toURL();
                } catch (MalformedURLException e) {
                    // leave to log.warn on next if
                }
            }

            if (u == null) {
                log.warn("Unknown Mojarra conf {}", o);
                continue;
            }
            // never watch archives
            if (!ResourceUtils.isJarURL(u)) {
                // Only entries that resolve to a local file are watched; a null file is dropped
                // without a log line.
                File f = ResourceUtils.getFile(u, sc);
                if (f != null) {
                    log.info("Mojarra will watch conf {}", f.getAbsolutePath());
                    resources.addFile(f);
                }
            }
        }
        // The listener is registered for the context class loader, so onDestroy runs when that
        // loader is destroyed; it is passed through WeakUtil.weakCDL rather than directly.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        IntegrationFactory.getInstance().addClassLoaderDestructionListener(cl, WeakUtil.weakCDL(this));

        List<Watcher> watchers = new ArrayList<Watcher>();
        RebelSource[] sources = IntegrationFactory.getInstance().getRebelSources(cl);
        // When no sources are registered for the class loader, class path sources are looked up
        // from the servlet context instead.
        if (sources == null) {
            sources = JrDirScanner.getRebelClassPathSources(sc);
        }
        if (sources != null) {
            for (RebelSource rs:sources) {
                // Class source directories are recorded in watchedDirs so that a later add call
                // for the same directory does not watch it twice.
                watchedDirs.add(rs.getDir());
                watchers.add(DirWatcher.make(rs.getDir(), new RebelSourcePathFilter(rs)));
            }
        }

        RebelSource[] webSources = ServletIntegrationFactory.getInstance().getRebelSources(sc);
        if (webSources != null) {
            for (RebelSource rs:webSources) {
                // Web source directories are watched for files ending in -flow.xml and for
                // whatever the source's own filter accepts, combined into one filter.
                watchers.add(DirWatcher.make(rs.getDir(), MultiPathFilter.make(new PathFilter[]{FlowsUtil.FLOW_PATH_FILTER, new RebelSourcePathFilter(rs)})));
            }
        }

        String flowPath = sc.getRealPath("/");
        if (flowPath != null) {
            File explodedWarDir = new File(flowPath);
            // The exploded web root is watched for flow files only when it is a real directory and
            // no web sources are configured for it.
            if (explodedWarDir.isDirectory() && RebelXmlIntegrationFactory.getInstance().getRebelWebSources(explodedWarDir) == null) {
                watchers.add(DirWatcher.make(explodedWarDir, FlowsUtil.FLOW_PATH_FILTER));
            }
        }

        String realPath = sc.getRealPath("/WEB-INF/classes/");
        if (realPath != null) {
            File explodedClasses = new File(realPath);
            // WEB-INF/classes is likewise watched, with a null filter, only when it is a real
            // directory with no class path sources configured; it also joins watchedDirs.
            if (explodedClasses.isDirectory() && RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(explodedClasses) == null) {
                watchedDirs.add(explodedClasses);
                watchers.add(DirWatcher.make(explodedClasses, null));
            }
        }

        // Every watcher gathered above, possibly none, is combined into the single watcher that
        // checkUpdate polls.
        watcher = MultiWatcher.make(watchers);

        log.info("FacesConfigReloader#new {} with {}", MiscUtil.identityToString(this), MiscUtil.identityToString(cl));
    }

    // ClassLoaderDestructionListener
    public void onDestroy(ClassLoader cl) {
        // Called with the destroyed class loader, or with null from destroy; it stops file
        // monitoring, drops the watcher and clears the forced-dirty flag.
        log.info("FacesConfigReloader#destroyed {} from {}", MiscUtil.identityToString(this), MiscUtil.identityToString(cl));
        resources.destroy();
        if (watcher != null) {
            watcher = null;
        }
        dirty = false;
    }

    public synchronized void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public synchronized boolean checkUpdate() {
        // Reads and clears the forced flag in one locked step, so one setDirty(true) is reported
        // by exactly one call.
        boolean dirty = this.dirty;
        this.dirty = false;
        // The non-short-circuit | calls both resources.isDirty() and watcher.hasChanged() on every
        // call, even when the flag was already set.
        dirty |= resources.isDirty() | watcher.hasChanged();
        if (dirty) log.info("FacesConfigReloader#dirty {}", MiscUtil.identityToString(this));
        return dirty;
    }

    protected static JrApplicationAssociate getApplicationAssociateInstance(RebelServletContext sc) {
        // Calls the static getInstance by reflection with the servlet context; a null result or an
        // associate of another type gives a warning and null, which every caller treats as nothing
        // to do.
        Object applicationAssociate = ReflectionUtil.invokeStaticByArgs(ApplicationAssociate.class, "getInstance", new Object[]{sc});
        if (applicationAssociate instanceof JrApplicationAssociate) {
            return (JrApplicationAssociate) applicationAssociate;
        }

        log.warn("ApplicationAssociate {} is not instance of {}", applicationAssociate != null ? applicationAssociate.getClass().getName() : null, JrApplicationAssociate.class.getName());
        return null;
    }

    public static void create(RebelServletContext sc, ConfigManager cm, List<?> urls) {
        JrApplicationAssociate jrAa = getApplicationAssociateInstance(sc);
        // Does nothing when the associate is missing or already owns a reloader; the constructor
        // registers the new instance itself, so the result is not kept.
        if (jrAa != null && jrAa.getFacesConfigReloader() == null) {
            new FacesConfigReloader(jrAa, sc, cm, urls);
        }
    }

    /**
     * Takes the faces-config URLs from the configuration resource providers of the manager:
     * jrGetFacesConfigProviders() added by ConfigManagerCBP on 2.x, RESOURCE_PROVIDERS on 1.2.
     */
    public static void create(RebelServletContext sc, ConfigManager cm) {
        // Collects raw URL or URI objects; the constructor sorts out which are usable.
        List<Object> urls = new ArrayList<Object>();
        try {
            List<?> providers;
            try {
                // The accessor method is tried first; when it does not exist, the
                // RESOURCE_PROVIDERS field is read instead.
                Method getter = ConfigManager.class.getDeclaredMethod("jrGetFacesConfigProviders");
                getter.setAccessible(true);
                providers = (List<?>) getter.invoke(cm);
            } catch (NoSuchMethodException e) {
                Field field = ConfigManager.class.getDeclaredField("RESOURCE_PROVIDERS");
                field.setAccessible(true);
                providers = (List<?>) field.get(cm);
            }
            for (Object provider : providers) {
                // Every public one-argument method named getResources is invoked with the servlet
                // context, and its whole collection is added.
                for (Method m : provider.getClass().getMethods()) {
                    if (m.getName().equals("getResources") && m.getParameterTypes().length == 1) {
                        m.setAccessible(true);
                        urls.addAll((Collection<?>) m.invoke(provider, sc));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and the reloader is still created below with whatever URLs
            // were collected before it, possibly none.
            log.error("Could not find the faces-config files of " + MiscUtil.identityToString(cm), e);
        }
        create(sc, cm, urls);
    }

    /**
     * Called for each class directory that the annotation scan covers. The reloader of the context,
     * once it exists, watches the directory for changed class files as well.
     */
    public static void add(ServletContext sc, File dir) {
        JrApplicationAssociate jrAa = getApplicationAssociateInstance((RebelServletContext) sc);
        FacesConfigReloader reloader = jrAa != null ? jrAa.getFacesConfigReloader() : null;
        // Before a reloader exists for the context, this call changes nothing.
        if (reloader == null) {
            return;
        }
        synchronized (reloader) {
            // Locks the reloader, the same monitor used by setDirty and checkUpdate; a destroyed
            // reloader (null watcher) or an already watched directory leaves the watcher
            // unchanged.
            if (reloader.watcher != null && reloader.watchedDirs.add(dir)) {
                log.info("Mojarra will watch classes in {}", dir);
                // Wraps the current watcher together with a class-file-only watcher for dir into a
                // new composite, so each accepted call nests one level deeper.
                reloader.watcher = MultiWatcher.make(Arrays.asList(reloader.watcher, DirWatcher.make(dir, ClassFilePathFilter.INSTANCE)));
            }
        }
    }

    public static FacesConfigReloader getReloader(RebelServletContext sc) {
        JrApplicationAssociate jrAa = getApplicationAssociateInstance(sc);
        // Null when the context has no suitable associate or no reloader was created.
        return jrAa != null ? jrAa.getFacesConfigReloader() : null;
    }

    public static void destroy(RebelServletContext sc) {
        JrApplicationAssociate jrAa = getApplicationAssociateInstance(sc);
        if (jrAa != null) {
            FacesConfigReloader reloader = jrAa.getFacesConfigReloader();
            if (reloader != null) {
                // Passes null as the class loader, since no loader is being destroyed here.
                reloader.onDestroy(null);
            }
            // Detaching the reloader lets a later create build a fresh one for this associate.
            jrAa.setFacesConfigReloader(null);
        }
    }

    public static Runnable reload(JrLifecycle lifecycle, Object facesContext) {
        // Returns null whenever nothing was rebuilt; otherwise it returns the Runnable from the
        // private reload, which reinitializes beans when run.
        log.info("FacesConfigReloader.reload invoked for {}", MiscUtil.identityToString(facesContext));
        FacesContextAccess<?> fcAccess = FacesContextAccess.lookupFacesContextAccess(facesContext);
        RebelServletContext sc = fcAccess.getServletContext();
        if (sc == null) {
            log.trace("ServletContext is null");
            return null;
        }

        JrApplicationAssociate jrApplicationAssociate = getApplicationAssociateInstance(sc);
        if (jrApplicationAssociate == null) {
            return null;
        }

        FacesConfigReloader reloader = jrApplicationAssociate.getFacesConfigReloader();
        ReinitializableBeanManager rbm = (ReinitializableBeanManager) jrApplicationAssociate.getReinitializableBeanManager();
        // RELOAD_KEY stays active while known bean classes are checked, so isReloading reports
        // true during that step.
        MonitorUtil.enter(RELOAD_KEY);
        try {
            if (rbm != null) {
                ReloaderUtil.checkAndReload(rbm.getKnownClasses());
            }

            if (reloader == null) {
                log.warn("FacesConfigReloader is null");
                return null;
            }
            // Reloaders built by FacesConfigReloader2 take their own path, which never yields a
            // bean Runnable.
            if (reloader instanceof FacesConfigReloader2) {
                FacesConfigReloader2.reload(lifecycle, facesContext);
                return null;
            }
        } finally {
            MonitorUtil.exit(RELOAD_KEY);
        }

        // With no bean manager or no reinitializable config manager, there is nothing to rebuild
        // with.
        if (rbm == null || reloader.configManager == null) return null;
        // A config or class change, or a dirty bean manager, triggers a rebuild; when checkUpdate
        // reports true, rbm.isDirty() is not asked.
        if (!reloader.checkUpdate() && !rbm.isDirty()) {
            log.trace("No updates found");
            return null;
        }

        log.infoEcho("Reloading Faces configuration");

        // Prefers the application reached through the faces context and falls back to the
        // associate's.
        JrApplication app = fcAccess.getJrApplication();
        if (app == null) app = jrApplicationAssociate.jrGetApplication();
        if (app == null) {
            log.info("Application is null, reload failed");
            return null;
        }
        // save the state of the navigation map for later restore
        NavigationMapUtil.NavigationMapDiff navigationDiff = getDiff(app);
        log.trace("NavigationDiff: {}", navigationDiff);

        Runnable beanReloader = null;
        MonitorUtil.enter(MONITOR_KEY);
        try {
            // Listeners are unsubscribed during the rebuild and restored in finally even if it
            // throws; a failure is logged and leaves beanReloader null.
            app.unsubscribeEventListeners();
            try {
                beanReloader = reload(app, lifecycle, fcAccess, sc, jrApplicationAssociate, reloader.configManager, rbm);
            } catch (Throwable e) {
                log.error("Reloading of mojarra failed", e);
            } finally {
                app.restoreEventListeners();
            }
        } finally {
            MonitorUtil.exit(MONITOR_KEY);
        }

        // now restore the saved navigation map
        if (navigationDiff != null) {
            applyDiff(app.getJrNavigationHandler(), navigationDiff);
            log.debug("NavigationHandler state restored");
        }

        // Reload listeners are notified even after a failed rebuild, because the Throwable above
        // is caught; the caller then receives null.
        jrApplicationAssociate.getReloaderEventDispatch().dispatchReloaded();
        return beanReloader;
    }

    // apply diff on the navigation cases of the handler
    private static void applyDiff(JrNavigationHandler jrHandler, NavigationMapUtil.NavigationMapDiff diff){
        // The diff is applied to the handler's rebuilt cases and merged back with putAll, so keys
        // missing from the restored map keep their rebuilt values.
        Map<String, Set<Object>> restoredMap = diff.applyDiff(jrHandler.getConfigurableNavigationCases());
        // put back the new map to handler
        jrHandler.getConfigurableNavigationCases().putAll(restoredMap);
    }
    private static NavigationMapUtil.NavigationMapDiff getDiff(JrApplication application) {
        // Pairs the cases loaded from XML with the current configurable cases before the rebuild;
        // null when the handler or either map is missing, and then nothing is restored afterwards.
        if (application.getJrNavigationHandler() == null) return null;
        Map<String, Set<Object>> base = application.getJrNavigationHandler().getLoadedFromXmlMap();
        Map<String, Set<Object>> other = application.getJrNavigationHandler().getConfigurableNavigationCases();
        return (base != null && other != null)? new NavigationMapUtil.NavigationMapDiff(base, other) : null;
    }

    private static Runnable reload(final JrApplication app,
                                   final JrLifecycle lifecycle,
                                   final FacesContextAccess<?> fcAccess,
                                   RebelServletContext sc,
                                   JrApplicationAssociate jrApplicationAssociate,
                                   ReinitalizableConfigManager rcm,
                                   final ReinitializableBeanManager rbm) {

        if (log.isTraceEnabled()) log.trace("Reload on {} and {} with sc {} and cm {}",
                new Object[]{MiscUtil.identityToString(lifecycle),
                MiscUtil.identityToString(fcAccess.getFacesContext()),
                MiscUtil.identityToString(sc),
                MiscUtil.identityToString(rcm)});

        // Lifecycle, associate and bean manager state are cleared before the config manager
        // reinitializes, so the rebuild does not start on top of the previous configuration's
        // cached state.
        lifecycle.clearState();
        jrApplicationAssociate.clearState(fcAccess.getFacesContext());
        rbm.clearState(sc);
        log.trace("Clear done");

        InitFacesContext ifc = null;
        StopWatch sw = log.createStopWatch("FacesConfigReloader.reinitialize");
        MonitorUtil.enter(RELOAD_KEY);
        // The current faces context is saved because an init faces context may be made current for
        // the duration of reinitialization.
        Object oldFacesContext = fcAccess.getCurrentInstance();
        try {
            ifc = fcAccess.createInitFacesContext();
            if (ifc instanceof JrInitFacesContext) {
                ((JrInitFacesContext) ifc).setToCurrentInstance();
            }

            // The view handler is read before reinitialize and set back afterwards, so a handler
            // replaced by the rebuilt config is swapped for the previous one.
            Object viewHandler = app.getJrViewHandler();
            StopWatch sw2 = log.createStopWatch(rcm.getClass().getSimpleName() + ".reinitialize");
            try {
                rcm.reinitialize(sc);
            } finally {
                sw2.stop();
            }
            if (viewHandler != null) {
                log.debug("Resetting old view handler: {}", viewHandler.getClass().getName());
                app.setJrViewHandler(viewHandler);
            }
            // Flows and resource contracts are reprocessed only when reinitialize returned
            // normally; an exception skips them and goes straight to cleanup.
            FlowsUtil.reloadFlows(jrApplicationAssociate);
            ResourceContractUtil.reloadResourceContracts(fcAccess);
        } finally {
            // Cleanup runs only when an init context was created; a missing cleanupInitMaps is
            // tolerated by catching RuntimeException.
            if (ifc != null) {
                try {
                    ReflectionUtil.invokeStaticByArgs(InitFacesContext.class, "cleanupInitMaps", new Object[]{sc});
                } catch (RuntimeException e) {
                    // method may not exist
                }

                ifc.release();
                clearStaticReferences(ifc);

                // The saved context is put back only when one existed and it is no longer the
                // current instance.
                if (oldFacesContext != null && !oldFacesContext.equals(fcAccess.getCurrentInstance()))
                    fcAccess.setCurrentInstance(oldFacesContext);
            }

            MonitorUtil.exit(RELOAD_KEY);
            if (sw != null) sw.stop();
        }
        log.trace("ConfigManager done");
        // Bean reinitialization is deferred to the caller: the Runnable processes dirty classes
        // first, then reinitializes every tracked bean under RELOAD_KEY, and rethrows a runtime
        // error after logging it.
        return new Runnable() {
            public void run() {
                rbm.processDirtyClasses();
                BeanTracker bt = rbm.getBeanTracker();

                MonitorUtil.enter(RELOAD_KEY);
                try {
                    reinitializeBeans(rbm, fcAccess.getFacesContext(), bt.getAllBeans());
                } catch(RuntimeException ex) {
                    log.error("Error while reinitializing beans.", ex);
                    throw ex;
                } finally {
                    MonitorUtil.exit(RELOAD_KEY);
                }
                log.trace("Reinitialize done");
            }
        };
    }

    private static void clearStaticReferences(InitFacesContext ifc) {
        try {
            // Invokes removeServletContextEntryForInitContext when present; its absence is
            // ignored, and any other failure is only logged.
            InitFacesContext.class.getMethod("removeServletContextEntryForInitContext")
                    .invoke(ifc);
        } catch (NoSuchMethodException e) {
            // Do nothing, method does not exist
        } catch (Throwable t) {
            log.error(t);
        }

    }

    private static void reinitializeBeans(ReinitializableBeanManager rbm, Object facesContext, Map<Object, String> beans) {
        // The map goes from bean instance to bean name; a failure for one bean is reported and the
        // loop moves on to the rest.
        for (Map.Entry<Object, String> entry : beans.entrySet()) {
            String name = entry.getValue();
            Object bean = entry.getKey();
            try {
                rbm.reinitializeBean(name, bean, facesContext);
            } catch (Exception e) {
                log.errorEcho("Could not reinitialize '" + name + "': " + e);
                log.error("Could not reinitialize bean " + MiscUtil.identityToString(bean) + " with name '" + name + "'", e);
            }
        }
    }

    public static boolean isReloading() {
        return MonitorUtil.isActive(RELOAD_KEY);
    }

    public static void setServletContext(RebelServletContext servletContext) {
        FacesConfigReloader.servletContext.set(servletContext);
    }

    /**
     * Only URLs present in currentPaths but not in oldPaths are considered. Those that the servlet
     * context resolves to a different URL are swapped in currentPaths. Nothing happens unless
     * setServletContext was called on this thread.
     */
    public static void replaceRebelPaths(Set<URL> oldPaths, Set<URL> currentPaths, String prefix, URL url) {
        // Worked example: with prefix "META-INF/" and url "file:/w/lib/a/META-INF/x.xml", the base
        // is "file:/w/lib/a/", so a new URL "file:/w/lib/a/META-INF/y.xml" maps to the relative
        // path "/META-INF/y.xml".
        RebelServletContext sc = servletContext.get();

        // Only URLs added since oldPaths are considered; an empty difference or an unset servlet
        // context returns at once.
        Set<URL> diff = new HashSet<URL>(currentPaths);
        diff.removeAll(oldPaths);
        if (diff.size() == 0 || sc == null) return;

        try {
            String urlString = url.toExternalForm();
            // The base is the part of url before the last occurrence of prefix; if prefix does not
            // occur, nothing is replaced.
            int p = urlString.lastIndexOf(prefix);
            if (p == -1) return;
            urlString = urlString.substring(0, p);

            Map<URL, String> map = new HashMap<URL, String>();
            for (URL u: diff) {
                String newPath = u.toExternalForm();
                String relativePath = "/" + newPath.substring(urlString.length());
                log.trace("Found relative path: {}", relativePath);
                map.put(u, relativePath);
            }

            for (Map.Entry<URL, String> e: map.entrySet()) {
                URL newUrl = sc.getResource(e.getValue());
                // A URL is swapped only when the context resolves its path to a different URL;
                // unresolved paths keep their original entry.
                if (newUrl != null && !e.getKey().equals(newUrl)) {
                    log.info("Replaced {} with {}", e.getKey(), newUrl);
                    currentPaths.remove(e.getKey());
                    currentPaths.add(newUrl);
                }
            }
        } catch (Exception e) {
            // A failure is logged, and currentPaths keeps whatever swaps were already made.
            log.error("Error while proccessing '" + url + "'", e);
        }
    }

    public static void recordScanResults(ClassLoader cl, String prefix, String suffix, URL[] urls) {
        synchronized(scanResults) {
            Map<String, URL[]> u = scanResults.get(cl);
            if (u == null) {
                u = new HashMap<String, URL[]>();
                scanResults.put(cl, u);
            }
            // A second call with the same loader, prefix and suffix overwrites the earlier array.
            u.put(prefix + '&' + suffix, urls);
        }
    }

    public static URL[] getScanResults(ClassLoader cl, String prefix, String suffix) {
        synchronized(scanResults) {
            Map<String, URL[]> u = scanResults.get(cl);
            // Returns null when nothing was recorded for the loader or for that prefix and suffix
            // pair.
            if (u != null) return u.get(prefix + '&' + suffix);
        }
        return null;
    }

    /** Check with {@link org.zeroturnaround.jrebel.mojarra.MojarraPlugin}
     * if bean should be vetoed, and log it if so.
     *
     * @param bean to be checked against veto; returns false in case bean is null
     * @return returns if the given bean should be vetoed or not.
     * */
    public static boolean checkAndLogIfBeanReloadVetoed(Object bean) {
        // A null bean is never vetoed; otherwise the decision rests on the bean's runtime class
        // name alone.
        if (bean != null) {
            String beanClassName = bean.getClass().getName();
            if (MojarraPlugin.isVetoed(beanClassName)) {
                log.info("Skipping vetoed bean '{}' from reinitialization and rebuilding", beanClassName);
                return true;
            }

        }
        return false;
    }

    public static void initializeEnter() {
        MonitorUtil.enter(MONITOR_INITIALIZE_KEY);
    }

    public static void initializeExit() {
        MonitorUtil.exit(MONITOR_INITIALIZE_KEY);
    }

    public static boolean isInitializingOrReloading() {
        // True when either the initialize key or RELOAD_KEY is active.
        return MonitorUtil.isActive(MONITOR_INITIALIZE_KEY) || isReloading();
    }
}
