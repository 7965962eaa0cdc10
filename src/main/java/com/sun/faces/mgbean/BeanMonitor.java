package com.sun.faces.mgbean;

import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * Active on the thread while BeanManagerHelper registers a changed bean class again. The patched
 * BeanManager.register then replaces only existing entries and reconfigures their live beans.
 */
public class BeanMonitor {

    private static final String MONITOR_KEY = "BeanMonitor.register";

    public static boolean isActive() {
        return MonitorUtil.isActive(MONITOR_KEY);
    }

    static void enter() {
        MonitorUtil.enter(MONITOR_KEY);
    }

    static void exit() {
        MonitorUtil.exit(MONITOR_KEY);
    }
}
