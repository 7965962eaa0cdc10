package com.sun.faces.mgbean;

import com.sun.faces.application.ApplicationAssociate;
import com.sun.faces.application.annotation.ManagedBeanConfigHandler;

import java.lang.annotation.Annotation;

import javax.faces.bean.ManagedBean;
import javax.faces.context.FacesContext;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Applies a reloaded class to the managed beans of a BeanManager patched by BeanManagerCBP.
 */
public class BeanManagerHelper {

    private static final Logger log = LoggerFactory.getLogger("Mojarra");

    /**
     * A class with @ManagedBean is registered again from its annotation, replacing its old entry
     * and reconfiguring its live beans. For any other class, the live beans of that class are
     * reconfigured.
     */
    public static void processChangeClasses(Class<?> clazz, BeanManager beanManager, ApplicationAssociate associate) {
        log.info("Processing changed bean class {} of {}", clazz.getName(), associate);
        Annotation managedBean = clazz.getAnnotation(ManagedBean.class);
        if (managedBean != null) {
            ManagedBeanConfigHandler handler = new ManagedBeanConfigHandler();
            handler.collect(clazz, managedBean);
            BeanMonitor.enter();
            try {
                ((JrManagedBeanConfigHandler) handler).processBeans(beanManager);
            } finally {
                BeanMonitor.exit();
            }
        } else {
            ReinitializableBeanManager rbm = (ReinitializableBeanManager) beanManager;
            rbm.getBeanTracker().reinitialize(rbm, clazz, FacesContext.getCurrentInstance());
        }
    }
}
