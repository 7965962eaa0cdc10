/*
 * Keeps one helper per ServletContext, stored as a context attribute, that holds a base annotation
 * map (given through setAnnotations) and a composite map built by rescanning class directories.
 * getAnnotations(urls) asks getChanged for the paths the directory watchers report. When there is
 * no composite yet, or paths were reported, it runs a JrJandexDirScanner narrowed to those paths
 * and merges the result into the composite. Watchers are created once, from the directories of the
 * first scan that found any. Callers get the composite when it exists, otherwise the base map.
 */
package com.sun.faces.config;

import java.io.File;
import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;

public class JrAnnotationMapHelper {
    
    private static final Logger log = LoggerFactory.getLogger("Mojarra");

    /**
     * getInstance reads and writes the helper under this attribute, so every caller with the same
     * context shares one helper and its watchers.
     */
    private static final String CONTEXT_KEY = "org.zeroturnaround.jrebel.jboss.jsf.ANNOTATION_MAP";

    /**
     * Gates both getChanged and hasChanged: when it reports throttling they answer "no change"
     * without asking the watchers.
     */
    private final ReRunThrottler throttler = new ReRunThrottler();

    private final ServletContext context;

    /**
     * Base map: null until setAnnotations, which is what isInitialized tests; volatile so a map
     * set by one thread is seen by others.
     */
    private volatile Map<Class<? extends Annotation>, Set<Class<?>>> annotations;
    /**
     * Null until the first scan in getAnnotations succeeds; after that the same map object is
     * extended in place by each rescan.
     */
    private volatile Map<Class<? extends Annotation>, Set<Class<?>>> annotationsComposite;

    private final Set<DirWatcher> dirWatchers = new LinkedHashSet<DirWatcher>();

    private JrAnnotationMapHelper(ServletContext context) {
        this.context = context;
    }

    /**
     * Static synchronized, so two threads in this method cannot both see no attribute and create
     * two helpers for one context.
     */
    public static synchronized JrAnnotationMapHelper getInstance(final ServletContext context) {
        JrAnnotationMapHelper value = (JrAnnotationMapHelper) context.getAttribute(CONTEXT_KEY);
        if (value == null) {
            value = new JrAnnotationMapHelper(context);
            context.setAttribute(CONTEXT_KEY, value);
        }
        return value;
    }

    public boolean isInitialized() {
        return annotations != null;
    }

    public void setAnnotations(Map<Class<? extends Annotation>, Set<Class<?>>> initialAnnotations) {
        this.annotations = initialAnnotations;
    }

    public Map<Class<? extends Annotation>, Set<Class<?>>> getAnnotations() {
        return annotations;
    }

    public Map<Class<? extends Annotation>, Set<Class<?>>> getAnnotations(Set<?> urls) {
        try {
            // When throttled this is empty, so an existing composite is returned without scanning.
            Collection<String> changedFiles = getChanged();
            if (annotationsComposite == null || !changedFiles.isEmpty()) {
                JrJandexDirScanner scanner = new JrJandexDirScanner(context, changedFiles);
                // The base map goes into the scan so its entries for faces annotation types are
                // folded into the result.
                Map<Class<? extends Annotation>, Set<Class<?>>> changes = scanner.doRebelScan(urls, annotations);
                Set<File> scanned = scanner.getScannedPaths();
                // Watchers are only made while none exist; directories found by later scans get no
                // watcher.
                if (dirWatchers.isEmpty() && !scanned.isEmpty()) {
                    createDirWatchers(scanned);
                }
                mergeChangesToComposite(changes);
            }

        } catch (Exception ex) {
            // Failures are logged, not thrown: if the first scan fails the composite stays null,
            // the base map is returned, and the next call tries the full scan again.
            log.error("JRebel custom annotation scanning failed.", ex);
        }

        if (annotationsComposite != null) {
            return annotationsComposite;
        } else {
            return annotations;
        }
    }

    /**
     * Merges the scanned annotations into the composite map; the first scan
     * becomes the composite map itself.
     */
    private void mergeChangesToComposite(Map<Class<? extends Annotation>, Set<Class<?>>> changes) {
        // The first result becomes the composite itself, so later merges mutate that map and its
        // sets.
        if (annotationsComposite == null) {
            annotationsComposite = changes;
            return;
        }

        // Merging only adds: classes are never removed. Example: composite {A:[X]} plus changes
        // {A:[Y], B:[Z]} gives {A:[X, Y], B:[Z]}.
        for (Map.Entry<Class<? extends Annotation>, Set<Class<?>>> change : changes.entrySet()) {
            Class<? extends Annotation> annotation = change.getKey();
            Set<Class<?>> classes = change.getValue();
            Set<Class<?>> origClasses = annotationsComposite.get(annotation);
            if (origClasses != null) {
                origClasses.addAll(classes);
            } else {
                annotationsComposite.put(annotation, classes);
            }
        }

    }

    /**
     * Union of the paths reported by every watcher; the HashSet drops a path reported twice.
     */
    public Collection<String> getChanged() {
        if (throttler.shouldThrottle()) {
            return Collections.emptyList();
        } else {
            Set<String> changed = new HashSet<String>();
            for (DirWatcher dir : dirWatchers) {
                changed.addAll(dir.getAddedOrChangedPaths());
            }
            return changed;
        }
    }

    public boolean hasChanged() {
        if (throttler.shouldThrottle()) {
            return false;
        } else {
            boolean hasChanged = false;
            for (DirWatcher dir : dirWatchers) {
                // Uses |= rather than ||, so every watcher is queried even after one reports a
                // change.
                hasChanged |= dir.hasChanged();
            }
            return hasChanged;
        }
    }

    /**
     * Entries that are not directories are logged and get no watcher.
     */
    private void createDirWatchers(Set<File> scanned) {
        for (File f : scanned) {
            if (f.isDirectory()) {
                dirWatchers.add(DirWatcher.make(f, ClassFilePathFilter.INSTANCE));
            } else {
                log.error(f + " is not a dir.");
            }
        }
    }
}
