/*
 * Flow-definition helpers: a path filter accepting files whose names end in -flow.xml, used by the
 * reloader's watchers, and reloadFlows, which reruns the associate's deferred flow processing and
 * post-construct listeners.
 */
package com.sun.faces.config;

import com.sun.faces.application.JrApplicationAssociate;
import com.sun.faces.application.JrSystemEventListener;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.watcher.PathFilter;

public class FlowsUtil {

    private static final Logger log = LoggerFactory.getLogger("Mojarra");

    public static final PathFilter FLOW_PATH_FILTER = new PathFilter() {
        public boolean accept(String path) {
            return path.endsWith("-flow.xml");
        }
    };

    /**
     * Reprocesses xml and annotated flows.
     */
    public static void reloadFlows(JrApplicationAssociate associate) {
        // The two listeners run in sequence; a failure in the first does not stop the second.
        reloadWith(associate.getPerformDeferredFlowProcessing(), "xml flows");
        reloadWith(associate.getPostConstructApplicationListener(), "annotated flows");
    }

    /**
     * Returns true only when the listener exists and its event ran without an exception; failures
     * are logged as warnings, not rethrown.
     */
    private static boolean reloadWith(JrSystemEventListener listener, String type) {

        if (listener != null) {
            try {
                listener.jrProcessEvent();
                log.info("reloaded {}", type);
                return true;
            } catch (Exception ex) {
                log.warn("failed to reload {}", type, ex);
            }
        } else {
            log.info("skipped reloading {}", type);
        }
        return false;
    }

}
