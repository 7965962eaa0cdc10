package com.sun.faces.application;

import com.sun.faces.config.JrNavigationHandler;

/**
 * Added to Mojarra's application by ApplicationImplCBP: its system event listeners can be removed
 * and restored around a reload, and its view and navigation handlers are reachable without naming
 * a faces API type.
 */
public interface JrApplication {

    void unsubscribeEventListeners();

    void restoreEventListeners();

    Object getJrViewHandler();

    void setJrViewHandler(Object viewHandler);

    JrNavigationHandler getJrNavigationHandler();
}
