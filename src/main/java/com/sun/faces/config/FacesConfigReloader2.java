/*
 * Alternative reloader built with a null config manager; it rebuilds the configuration through a
 * stored configure listener instead. create makes at most one per associate and attaches the
 * listener. reload, reached directly or from the base reload, checks for changes, clears lifecycle
 * and associate state, then calls the listener's reinitialize under its own monitor key. If that
 * leaves no current faces context, reload restores the one it was given. It always returns null,
 * so no bean reinitialization follows.
 */
package com.sun.faces.config;

import com.sun.faces.application.JrApplicationAssociate;
import com.sun.faces.lifecycle.JrLifecycle;

import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class FacesConfigReloader2 extends FacesConfigReloader {

    private static final String MONITOR_KEY = "FacesConfigReloader2.reload";
    private static final Logger log = LoggerFactory.getLogger("Mojarra");
    public JrConfigureListener configureListener;

    @SuppressWarnings("unchecked")
    private FacesConfigReloader2(JrApplicationAssociate jrAa, RebelServletContext sc, List<?> urls) {
        // The null manager means the base reload path would skip rebuilding; the base reload hands
        // off here first through an instanceof check.
        super(jrAa, sc, null, urls);
    }

    public static void create(RebelServletContext sc, List<?> urls, JrConfigureListener configureListener) {
        JrApplicationAssociate jrAa = getApplicationAssociateInstance(sc);
        if (jrAa != null && jrAa.getFacesConfigReloader() == null) {
            FacesConfigReloader2 reloader = new FacesConfigReloader2(jrAa, sc, urls);
            reloader.configureListener = configureListener;
        }
    }

    public static Runnable reload(JrLifecycle lifecycle, Object facesContext) {
        log.debug("FacesConfigReloader2.reload invoked");
        FacesContextAccess<?> access = FacesContextAccess.lookupFacesContextAccess(facesContext);
        RebelServletContext sc = access.getServletContext();
        if (sc == null) {
            log.info("ServletContext is null");
            return null;
        }

        JrApplicationAssociate jrApplicationAssociate = getApplicationAssociateInstance(sc);
        if (jrApplicationAssociate == null) {
            log.warn("ApplicationAssociate is missing");
            return null;
        }

        // Reached from the base reload only after an instanceof check on this same reloader.
        FacesConfigReloader2 reloader = (FacesConfigReloader2) jrApplicationAssociate.getFacesConfigReloader();
        if (reloader == null) {
            log.warn("FacesConfigReloader is null");
            return null;
        }
        // Checking if mojarra conf file(fe. faces-config.xml) or classes have been changed
        if (!reloader.checkUpdate()) return null;

        log.infoEcho("Reloading Faces configuration...");

        lifecycle.clearState();
        jrApplicationAssociate.clearState(facesContext);

        try {
            MonitorUtil.enter(MONITOR_KEY);
            reloader.configureListener.reinitialize(sc);
        } finally {
            MonitorUtil.exit(MONITOR_KEY);
            // If reinitialization left no current faces context, the one passed in is reinstated.
            if (access.getCurrentInstance() == null) {
                access.setCurrentInstance(facesContext);
            }
        }

        log.debug("Done reloading configuration...");
        return null;
    }

    public static boolean isReloadInProgress() {
        return MonitorUtil.isActive(MONITOR_KEY);
    }
}
