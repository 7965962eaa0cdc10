package com.sun.faces.application;

/**
 * Told by ReloaderEventDispatch after the faces configuration was reloaded.
 */
public interface JrReloadListener {

    void onReloaded();
}
