/*
 * Interface for an application associate: it holds a FacesConfigReloader and a
 * ReloaderEventDispatch, two settable JrSystemEventListener slots, a reinitializable bean manager
 * returned as Object, state clearing for a given context, and access to a JrApplication.
 */
package com.sun.faces.application;

import com.sun.faces.config.FacesConfigReloader;

public interface JrApplicationAssociate {
	
	public FacesConfigReloader getFacesConfigReloader();
	
	public ReloaderEventDispatch getReloaderEventDispatch();
	
	public void setFacesConfigReloader(FacesConfigReloader facesConfigReloader);
	
	public void clearState(Object ctx);
	
	public Object getReinitializableBeanManager();
	
	public JrSystemEventListener getPerformDeferredFlowProcessing();
	
	public void setPerformDeferredFlowProcessing(JrSystemEventListener l);

	public JrSystemEventListener getPostConstructApplicationListener();
	
	public void setPostConstructApplicationListener(JrSystemEventListener l);
	
	public JrApplication jrGetApplication();
}
