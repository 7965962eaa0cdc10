/*
 * Bean manager contract: exposes its BeanTracker, reinitializes single beans, clears state and
 * processes dirty classes.
 */
package com.sun.faces.mgbean;

import java.util.Set;

import org.zeroturnaround.javarebel.RebelServletContext;

public interface ReinitializableBeanManager {

    BeanTracker getBeanTracker();

    void clearState(RebelServletContext servletContext);

    void reinitializeBean(String name, Object bean, Object facesContext);

    boolean isDirty();

    void processDirtyClasses();

    Set<Class<?>> getKnownClasses();

}
