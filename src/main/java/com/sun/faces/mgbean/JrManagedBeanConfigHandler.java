package com.sun.faces.mgbean;

/**
 * Added to ManagedBeanConfigHandler by ManagedBeanConfigHandlerCBP: registers the collected
 * beans with the given manager.
 */
public interface JrManagedBeanConfigHandler {

    void processBeans(BeanManager manager);
}
