package com.sun.faces.context;

/**
 * Added to FacesContextImpl by FacesContextImplCBP: saves and restores its EL context.
 */
public interface JrFacesContext {

    void jrPush();

    void jrPop();
}
