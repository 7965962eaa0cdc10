package com.sun.faces.config;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Added to Mojarra's ConfigManager by ConfigManagerCBP: processes the configuration again.
 */
public interface ReinitalizableConfigManager {

    void reinitialize(RebelServletContext sc);
}
