/*
 * Collects reload listeners in a weak, synchronized set and calls each of them after the
 * configuration has been reloaded.
 */
package com.sun.faces.application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * One per application associate. Listeners are held weakly, so registering does not keep them
 * alive.
 */
public class ReloaderEventDispatch {

    private final Set<JrReloadListener> listeners = Collections.synchronizedSet(WeakUtil.<JrReloadListener>createWeakHashSet());

    public void register(JrReloadListener listener) {
        listeners.add(listener);
    }

    public void dispatchReloaded() {
        List<JrReloadListener> copy;
        // Iterating a synchronized set needs its lock, and the copy lets the callbacks run
        // unlocked and register listeners meanwhile.
        synchronized (listeners) {
            copy = new ArrayList<JrReloadListener>(listeners);
        }
        for (JrReloadListener listener : copy) {
            listener.onReloaded();
        }
    }
}
