/*
 * Tracks reloads of the producer classes that the CDI flow discovery extension reports, so a
 * caller can ask whether flows need rebuilding. onClassEvent records every reloaded class. isDirty
 * first has JRebel check the current flow classes, then keeps only the recorded classes that are
 * among them, and reports whether any remain. reset empties the record, so a later isDirty sees
 * only reloads that came after it.
 */
package com.sun.faces.config;

import com.sun.faces.flow.FlowDiscoveryCDIExtension;
import com.sun.faces.flow.JrFlowDiscoveryCDIExtension;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/*
Class to detect changes to CDI-managed JSF Flow scoped beans.
 */
public class CdiFlowWatcher implements ClassEventListener {
	
	/**
	 * The BeanManager is read from this servlet context attribute; if it is absent, no extension
	 * is found and isDirty returns false.
	 */
	private static final String BEAN_MANAGER_ATTR = "com.sun.faces.util.Util_CDI_AVAILABLE";
	  
	/**
	 * Returned when the extension is not a JrFlowDiscoveryCDIExtension; as an empty set it makes
	 * retainAll clear the record.
	 */
	private static final Set<Class<?>> NOT_SUPPORTED = new HashSet<Class<?>>();
	private final ServletContext servletContext;
	private final Set<Class<?>> reloadedClasses;
	
	public CdiFlowWatcher(ServletContext context) {
		this.servletContext = context;
		// The synchronized wrapper covers single calls from onClassEvent and reset; isDirty also
		// locks it so its two steps act together.
		this.reloadedClasses = Collections.synchronizedSet(WeakUtil.<Class<?>>createWeakHashSet());
	}
	
	public boolean isDirty() {
		final Set<Class<?>> classes = getFlowClasses();
    	// Checking these classes first lets a pending reload reach onClassEvent before the record
    	// is read.
    	ReloaderUtil.checkAndReload(classes);
   	  synchronized (reloadedClasses) {	
   		// Drops reloaded classes that are not flow producers, e.g. recorded {A, B} and flow
   		// classes {B, C} leave {B}, so the result is true.
   		reloadedClasses.retainAll(classes);
    	return !reloadedClasses.isEmpty();
   	  } 
	}
	
	public void reset() {
		reloadedClasses.clear();
	}
	
	public void onClassEvent(int eventType, Class<?> klass) {
		reloadedClasses.add(klass);
	}

	public int priority() {
		return 0;
	}

	private Set<Class<?>> getFlowClasses() {
		final Object flowExtension = getFlowDiscoveryExtension();
		if (flowExtension instanceof JrFlowDiscoveryCDIExtension) {
			final JrFlowDiscoveryCDIExtension extension = (JrFlowDiscoveryCDIExtension) flowExtension;
			return extension.getProducerClasses();
		} else {
			return NOT_SUPPORTED;
		}		
	}

	private Object getFlowDiscoveryExtension() {
		final BeanManager beanManager = (BeanManager) servletContext.getAttribute(BEAN_MANAGER_ATTR);
		if (beanManager != null) {
			// resolve picks one bean from the candidates and gives null when there are none.
			final Bean<?> extensionImpl = beanManager.resolve(beanManager.getBeans(FlowDiscoveryCDIExtension.class));
			if (extensionImpl != null) {
				return beanManager.getReference(extensionImpl, FlowDiscoveryCDIExtension.class, beanManager.createCreationalContext(extensionImpl));
			}
		}
		return null;
	}
}
