package com.sun.faces.application;

/**
 * A system event listener whose processing can be run again without an event.
 */
public interface JrSystemEventListener {

    void jrProcessEvent();
}
