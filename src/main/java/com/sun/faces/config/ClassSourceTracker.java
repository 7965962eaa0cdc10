/*
 * Keeps, per servlet context, a set of class names recorded as coming from JARs; it is stored as a
 * context attribute named after this class, so later lookups see every earlier recording.
 */
package com.sun.faces.config;

import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;

public class ClassSourceTracker {
    private static final Logger log = LoggerFactory.getLogger("Mojarra");
    private static final String SC_ATTRIBUTE_NAME = ClassSourceTracker.class.getName();
    private Set<String> jarClasses = new HashSet<String>();

    public static void recordJarClasses(RebelServletContext sc, Set<String> classNames, String source) {
        log.trace("Recording {} classes as JAR classes (found in {})", classNames.size(), source);
        // The first recording for a context creates and stores the tracker; later calls reuse it.
        ClassSourceTracker tracker = (ClassSourceTracker) sc.getAttribute(SC_ATTRIBUTE_NAME);
        if (tracker == null) {
            tracker = new ClassSourceTracker();
            sc.setAttribute(SC_ATTRIBUTE_NAME, tracker);
        }
        // Duplicate names collapse because the names are kept in a set.
        tracker.jarClasses.addAll(classNames);
    }

    public static boolean isClassFromJar(RebelServletContext sc, String className) {
        ClassSourceTracker tracker = (ClassSourceTracker) sc.getAttribute(SC_ATTRIBUTE_NAME);
        // Returns false when nothing was ever recorded for this context.
        return tracker != null && tracker.jarClasses.contains(className);
    }
}
