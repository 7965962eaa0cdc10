/*
 * Extends the directory scan to load each class found and group the classes by the JSF annotation
 * types they carry, then adds the entries of a given base map for those same types. With a
 * non-empty changedFiles, accept narrows the scan to files whose canonical path ends with one of
 * those strings. With an empty one it accepts whatever the parent accepts. doRebelScan runs the
 * faces-config directory scan, then the rebel.xml and /WEB-INF/classes scan with all set, then
 * builds the map.
 */
package com.sun.faces.config;

import com.sun.faces.util.Util;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

public class JrJandexDirScanner extends JrDirScanner {

    private static final Set<Class<? extends Annotation>> FACES_ANNOTATION_TYPE =
            getFieldValue("FACES_ANNOTATION_TYPE");

    /**
     * Empty means no narrowing: every file the parent accepts is scanned.
     */
    private final Collection<String> changedFiles;

    public JrJandexDirScanner(ServletContext servletContext, Collection<String> changedFiles) {
        super(servletContext);
        this.changedFiles = changedFiles;

    }

    public Map<Class<? extends Annotation>, Set<Class<?>>> doRebelScan(Collection<?> urls,
            Map<Class<? extends Annotation>, Set<Class<?>>> fromJandex) {
        // Stopped in the finally block, so timing ends even when a scan throws.
        StopWatch sw = jrLogger.createStopWatch("JSFRebelScan");
        try {
            findClasses(urls);
            // Passing true makes /WEB-INF/classes be scanned, not only registered with the
            // reloader.
            findClassesInReloadableDirs(true);
            return processClassList(getClassNames(), fromJandex);
        } finally {
            sw.stop();
        }
    }

    private Map<Class<? extends Annotation>, Set<Class<?>>> processClassList(Set<String> classList,
            Map<Class<? extends Annotation>, Set<Class<?>>> fromJandex) {
        Map<Class<? extends Annotation>, Set<Class<?>>> annotatedClasses
                = new HashMap<Class<? extends Annotation>, Set<Class<?>>>();
        if (classList.size() > 0) {
            for (String className : classList) {
                try {
                    ClassLoader loader = Util.getCurrentLoader(this);
                    // initialize=false loads the class without running its static initializers.
                    Class<?> clazz = Class.forName(className, false, loader);
                    Annotation[] annotations = clazz.getAnnotations();

                    for (Annotation annotation : annotations) {
                        Class<? extends Annotation> annoType = annotation.annotationType();
                        // Only types in FACES_ANNOTATION_TYPE are kept; a class with two such
                        // annotations is listed under both.
                        if (FACES_ANNOTATION_TYPE.contains(annoType)) {

                            Set<Class<?>> classes = annotatedClasses.get(annoType);
                            if (classes == null) {
                                classes = new HashSet<Class<?>>();
                                annotatedClasses.put(annoType, classes);
                            }
                            classes.add(clazz);
                        }
                    }
                } catch (ClassNotFoundException cnfe) {
                    jrLogger.info("Unable to load annotated class: " + className, cnfe);
                } catch (NoClassDefFoundError ncdfe) {
                    jrLogger.info("Unable to load annotated class: {0}, reason: {1}",
                            className, ncdfe.toString());
                }
            }
        }

        addJandexAnnotations(fromJandex, annotatedClasses);
        return annotatedClasses;
    }

    private void addJandexAnnotations(
            Map<Class<? extends Annotation>, Set<Class<?>>> jandexAnnotations,
            Map<Class<? extends Annotation>, Set<Class<?>>> annotatedClasses) {

        // Matching by annotation name rather than Class object lets a base-map key count whenever
        // its name equals a faces type; base entries of other types are dropped.
        Map<String, Set<Class<?>>> origByNames = convertKeysToStrings(jandexAnnotations);

        for (Class<? extends Annotation> annoType : FACES_ANNOTATION_TYPE) {
            if (origByNames.containsKey(annoType.getName())){
                if (!annotatedClasses.containsKey(annoType)) {
                    annotatedClasses.put(annoType, new HashSet<Class<?>>());
                }
                // The base map's classes are copied into a set owned by the result, so later
                // in-place merges into the composite never modify the base map's sets.
                annotatedClasses.get(annoType).addAll(origByNames.get(annoType.getName()));
            }
        }
    }

    private static <T> Map<String, T> convertKeysToStrings(Map<Class<? extends Annotation>, T> origMap) {
        Map<String, T> result = new HashMap<String, T>();
        for (Map.Entry<Class<? extends Annotation>, T> e : origMap.entrySet()) {
            result.put(e.getKey().getName(), e.getValue());
        }
        return result;
    }

    @Override
    public boolean accept(File file) {
        // Example: on Windows, a canonical path C:\app\classes\a\B.class becomes
        // C:/app/classes/a/B.class, which is allowed if changedFiles holds a/B.class.
        boolean allowed = true;
        if (!changedFiles.isEmpty()) {
            allowed = false;
            for (String slashClass : changedFiles) {
                try {
                    String fname = file.getCanonicalPath();
                    if (EnvironmentUtil.isWindows()) {
                        // The regex \\\\ matches one backslash, so every separator becomes a
                        // forward slash before the suffix test.
                        fname = fname.replaceAll("\\\\", "/");
                    }
                    if (fname.endsWith(slashClass)) {
                        allowed = true;
                    }
                } catch (IOException e) {
                    // A file whose canonical path cannot be resolved is allowed rather than risk
                    // missing a change.
                    allowed = true;
                }
            }
        }
        // Both tests must pass: a changed file is still dropped if its bytes contain no faces
        // annotation name.
        return allowed && super.accept(file);
    }

}
