package com.sun.faces.config;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Added to Mojarra 1.2's ConfigureListener by ConfigureListenerCBP: parses the recorded
 * faces-config files again.
 */
public interface JrConfigureListener {

    void reinitialize(RebelServletContext sc);
}
