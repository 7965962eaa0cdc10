package com.sun.faces.config;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Remembers the servlet context path of each WEB-INF tag library, so a tag's source is resolved
 * through the servlet context (which also knows the web resources that rebel.xml links) instead
 * of against the library's URL.
 */
public class TagLibraryUtil {

    private static final Logger log = LoggerFactory.getLogger("Mojarra");

    /**
     * Per servlet context: tag library URL to its path in the context.
     */
    private static final Map<RebelServletContext, Map<String, String>> paths = new WeakHashMap<RebelServletContext, Map<String, String>>();

    /**
     * The context whose configuration this thread is processing.
     */
    private static final ThreadLocal<RebelServletContext> current = new ThreadLocal<RebelServletContext>();

    /**
     * Starts the configuration of the context: the tag libraries are registered anew.
     */
    public static void enterCreateTaglib(RebelServletContext sc) {
        current.set(sc);
        synchronized (paths) {
            paths.remove(sc);
        }
    }

    public static void exitCreateTaglib(RebelServletContext sc) {
        current.remove();
    }

    /**
     * The url is a URL, or from Mojarra 2.2 on a URI.
     */
    public static void register(RebelServletContext sc, Object url, String path) {
        log.trace("Tag library {} is {} in its context", url, path);
        synchronized (paths) {
            Map<String, String> m = paths.get(sc);
            if (m == null) {
                m = new HashMap<String, String>();
                paths.put(sc, m);
            }
            m.put(url.toString(), path);
        }
    }

    /**
     * Resolves spec against the registered path of the tag library at base, through the context
     * being configured. Null when base is not registered for it, or the context has no such
     * resource.
     */
    public static URL getTagURL(URL base, String spec) throws MalformedURLException {
        RebelServletContext sc = current.get();
        if (sc == null) {
            return null;
        }
        String path;
        synchronized (paths) {
            Map<String, String> m = paths.get(sc);
            path = m != null ? m.get(base.toExternalForm()) : null;
        }
        if (path == null) {
            return null;
        }
        return sc.getResource(URI.create(path).resolve(spec).toString());
    }
}
