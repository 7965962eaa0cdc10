package com.sun.faces.config;

/**
 * Added to InitFacesContext by InitFacesContextCBP.
 */
public interface JrInitFacesContext {

    void setToCurrentInstance();
}
