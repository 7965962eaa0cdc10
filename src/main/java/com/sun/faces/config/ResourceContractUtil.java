/*
 * Lets resource library contracts be rediscovered at runtime and pushed into a live view handling
 * strategy. Strategies are registered per current application associate, and
 * setViewHandlingStrategy must run before reloadResourceContracts for the same associate, or the
 * reload finds no strategy and returns. Rediscovery calls a WebConfiguration method found by
 * reflection once at class load. The new mappings are then read from the external context and
 * handed to the strategy.
 */
package com.sun.faces.config;

import com.sun.faces.application.ApplicationAssociate;
import com.sun.faces.application.view.FaceletViewHandlingStrategy;
import com.sun.faces.application.view.JrFaceletViewHandlingStrategy;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class ResourceContractUtil {

    private static final Logger log = LoggerFactory.getLogger("Mojarra");

    /**
     * Resolved once during class initialization; null when WebConfiguration declares no such
     * method, which makes every reload return at once.
     */
    private static final Method contractDiscoveryMethod = getDiscoveryMethod();

    /**
     * Keys are held weakly by the WeakHashMap and values wrap the strategy in a WeakReference, so
     * this registry keeps neither alive and a lookup can yield null once either is collected.
     */
    private static final Map<ApplicationAssociate, WeakReference<JrFaceletViewHandlingStrategy>> strategyMap = Collections.synchronizedMap(new WeakHashMap<ApplicationAssociate, WeakReference<JrFaceletViewHandlingStrategy>>());

    /**
     * Rediscovers the resource library contracts and passes the new mappings
     * to the view handling strategy registered for the current application.
     *
     * @param fcAccess FacesContextAccess object
     */
    public static void reloadResourceContracts(FacesContextAccess<?> fcAccess) {
        if (contractDiscoveryMethod == null) {
            return;
        }
        WebConfiguration webConfig = fcAccess.getWebConfiguration();
        ApplicationAssociate associate = ApplicationAssociate.getCurrentInstance();
        WeakReference<JrFaceletViewHandlingStrategy> ref = strategyMap.get(associate);
        // A missing entry and a strategy that has already been collected both leave strategy null.
        JrFaceletViewHandlingStrategy strategy = (ref != null) ? ref.get() : null;

        if (webConfig == null || strategy == null) {
            log.trace("RLC: missing FaceletViewHandlingStrategy or WebConfiguration");
            return;
        }

        // rerun contract discovery so that the new contract data is placed in the external context
        try {
            contractDiscoveryMethod.invoke(webConfig);
            Map<String, List<String>> newContracts = fcAccess.getByRemoveFromExternalContext(FaceletViewHandlingStrategy.RESOURCE_LIBRARY_CONTRACT_DATA_STRUCTURE_KEY);

            // A null or empty result keeps the strategy's current mappings rather than clearing
            // them.
            if (newContracts != null && !newContracts.isEmpty()) {
                strategy.setContractMappings(newContracts);
            }
        } catch (InvocationTargetException e) {
            log.error("RLC: failed to rediscover contracts", e);
        } catch (IllegalAccessException e) {
            log.error(null, e);
        }
    }

    private static Method getDiscoveryMethod() {
        try {
            Method method = WebConfiguration.class.getDeclaredMethod("discoverResourceLibraryContracts");
            // Needed because getDeclaredMethod can return a non-public method, which invoke would
            // otherwise reject with IllegalAccessException.
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            log.info("RCL: unsupported version");
            return null;
        }
    }

    /**
     * Registers the view handling strategy for the current application.
     * @param strategy FaceletViewHandlingStrategy object
     */
    public static void setViewHandlingStrategy(JrFaceletViewHandlingStrategy strategy) {
        ApplicationAssociate associate = ApplicationAssociate.getCurrentInstance();
        // A later call for the same associate replaces the earlier registration.
        strategyMap.put(associate, new WeakReference<JrFaceletViewHandlingStrategy>(strategy));
    }

}
