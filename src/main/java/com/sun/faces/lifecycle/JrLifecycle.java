package com.sun.faces.lifecycle;

/**
 * Added to LifecycleImpl by LifecycleImplCBP: drops the phase listeners added while initializing
 * or reloading.
 */
public interface JrLifecycle {

    void clearState();
}
