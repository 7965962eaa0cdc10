/*
 * Tracks live bean instances against their names so they can later be found by type and
 * reinitialized. Every access to the tracking map locks on that map. getBeansOfType copies
 * matching entries into a fresh identity map, so reinitialize walks that snapshot without holding
 * the lock while the bean manager rebuilds each bean.
 */
package com.sun.faces.mgbean;

import java.util.IdentityHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

public class BeanTracker {

    private static final Logger log = LoggerFactory.getLogger("Mojarra");

    private final Map<Object, String> beans = new WeakIdentityHashMap<Object, String>();

    public void addBean(String name, Object bean) {
        synchronized (beans) {
            // The bean itself is the key, so adding the same instance again overwrites its name,
            // while one name may be shared by several instances.
            beans.put(bean, name);
        }
    }

    public void clearState() {
        synchronized (beans) {
            beans.clear();
        }
    }

    public void beanDestroyed(Object bean) {
        synchronized (beans) {
            String beanName = beans.remove(bean);
            // beanName is null when the bean was never tracked; the new Exception is passed so the
            // trace entry carries the calling stack.
            log.trace("Bean destroyed. Bean name: {}", beanName, new Exception());
        }
    }

    public Map<Object, String> getAllBeans() {
        return getBeansOfType(Object.class);
    }

    public void reinitialize(ReinitializableBeanManager rbm, Class<?> clazz, Object facesContext) {
        // With no faces context nothing is reinitialized.
        if (facesContext == null) {
            return;
        }
        Map<Object, String> map = getBeansOfType(clazz);
        for (Map.Entry<Object, String> e : map.entrySet()) {
            String name = e.getValue();
            Object bean = e.getKey();
            Class<?> beanClass = bean.getClass();
            String hashCode = Integer.toHexString(bean.hashCode());
            log.echo("Reconfiguring bean '" + name + "' [" + beanClass + "@" + hashCode + "]");
            rbm.reinitializeBean(name, bean, facesContext);
        }
    }

    private Map<Object, String> getBeansOfType(Class<?> type) {
        Map<Object, String> result = new IdentityHashMap<Object, String>();

        synchronized (beans) {
            for (Map.Entry<Object, String> e : beans.entrySet()) {
                // isAssignableFrom also matches subclasses; with Object.class, as getAllBeans
                // passes, every tracked bean matches.
                if (type.isAssignableFrom(e.getKey().getClass())) {
                    result.put(e.getKey(), e.getValue());
                }
            }
        }

        return result;
    }
}
