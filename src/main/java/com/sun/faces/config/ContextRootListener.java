/*
 * Registers one file listener on the web application's root directory and turns matching file
 * events into a dirty flag, which callers poll with isDirty and clear with reset. The constructor
 * puts filters in a DirtyListener: class files count only when added, and -flow.xml files count on
 * every event kind. The listener is registered through a weak reference, and this object keeps the
 * strong one. If the root can't be watched, or the watcher reports failure, failed is set, and
 * isDirty stays true because reset clears only dirty.
 */
package com.sun.faces.config;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Watches the context root for added class files and changed flow
 * definitions and marks itself dirty when a relevant file event arrives.
 * Contains diagnostic statements enabled by rebel.enable_test_hacks.
 */

public class ContextRootListener {
    private static Logger log = LoggerFactory.getLogger("Mojarra");
    /**
     * The strong reference keeps the weakly registered listener reachable for as long as this
     * object lives.
     */
    private final FileEventListener innerFileListener;
    private final FileEventListener innerFileListenerRef;
    /**
     * Never cleared, so once set, isDirty always returns true.
     */
    private boolean failed;
    /**
     * Volatile so that the unlocked write in reset is seen by readers that hold the lock.
     */
    volatile boolean dirty;
    private String name;
	
	private interface ListenerFileFilter extends FileFilter {
    	
    	public boolean acceptAdd();
		
    	public boolean acceptRemove();
		
    	public boolean acceptChange();
		
    	public boolean acceptDirty();	
	}
	
	private static class FlowFileFilter implements ListenerFileFilter {

		public FlowFileFilter() {
		}

		public boolean accept(File file) {
			// Rejects null and directories, then accepts by suffix only: "orders-flow.xml"
			// matches, "flow.xml" does not.
			return (file != null) && (!file.isDirectory()) && acceptFile(file.getName());
		}

		private boolean acceptFile(String path) {
			return path.endsWith("-flow.xml");
		}

		public boolean acceptAdd() {
			return true;
		}

		public boolean acceptRemove() {
			return true;
		}

		public boolean acceptChange() {
			return true;
		}

		public boolean acceptDirty() {
			return true;
		}
	}
	
	/**
	 * Class files count only when added; changes, removals and dirty events for them are ignored.
	 */
	private static class ClassFileFilter implements ListenerFileFilter {
		public boolean accept(File file) {
			return (file != null) && (!file.isDirectory()) && file.getName().endsWith(".class");
		}

		public boolean acceptAdd() {
			return true;
		}

		public boolean acceptRemove() {
			return false;
		}

		public boolean acceptChange() {
			return false;
		}

		public boolean acceptDirty() {
			return false;
		}
	}
	
	public ContextRootListener (ServletContext context, boolean listenToFlows, boolean listenToClasses) {

		ArrayList<ListenerFileFilter> listeners = new ArrayList<ListenerFileFilter>();
		if (listenToClasses) {
			listeners.add(new ClassFileFilter());
		}
		if (listenToFlows) {
			listeners.add(new FlowFileFilter());
		}
		// Recursive is true, so events from subfolders of the root are delivered too.
		innerFileListener = new DirtyListener(this, listeners, true);
		innerFileListenerRef = WeakUtil.weak(innerFileListener);
		// getRealPath gives null when the root can't be mapped to a file path, which leads to the
		// resource URL fallback.
		String real = context.getRealPath("/");
		File dir = real != null ? new File(real) : null;
		if (dir != null && dir.isDirectory() && ResourceIntegrationFactory.getInstance().addFileListener(dir, innerFileListenerRef)) {
			name = dir.getAbsolutePath();
			log.info("ContextRootListener watching " + name);
		} else {
			try {
				URL url = context.getResource("/");
				dir = ResourceUtils.getFile(url);
				name = dir.getAbsolutePath();
				if (dir.exists() && dir.isDirectory() && ResourceIntegrationFactory.getInstance().addFileListener(dir, innerFileListenerRef)) {
					name = dir.getAbsolutePath();
					log.info("ContextRootListener watching " + name);
				} else {
					// A root that can't be watched makes isDirty report true permanently.
					failed = true;
					log.warn("ContextRootListener failed to add filelistener to " + name);
				}
			} catch (MalformedURLException e) {
				log.error(e);
			}
		}
	}
    
    public void destroy() {
        ResourceIntegrationFactory.getInstance().removeFileListener(innerFileListenerRef);
    }
    
    public void reset() {
    	dirty = false;
    }
    
    /**
     * Read once when the class is initialised, so changing the setting later has no effect.
     */
    private static final boolean TEST =  ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");
    
    /**
     * Synchronized on this object, the same monitor DirtyListener holds; because the lock is
     * reentrant, the listener can call it from inside its own block.
     */
    public synchronized boolean isDirty () {
    	boolean result = failed || dirty;
    	if (TEST) {
    		log.info("checking if ContextRootListener is dirty for : " + name + " result = " + result);
    	}
    	return result;
    }
    
    private void setDirty () {
    	if (TEST) {
    		log.info("ContextRootListener:dirty for : " + name);
    	}
    	dirty = true;
    }
    
    private static class DirtyListener implements FileEventListener {

        private final boolean recursive;
        private final List<ListenerFileFilter> filters;
        private final ContextRootListener contextRootListener;

        DirtyListener(ContextRootListener contextRootListener, List<ListenerFileFilter> filters, boolean recursive) {
        	this.contextRootListener = contextRootListener;
            this.recursive = recursive;
            this.filters = filters;
        }

        public boolean isRecursive() {
            return recursive;
        }

        public void onFileAdd(File file) {
        	synchronized (contextRootListener) {
	            for (ListenerFileFilter filter: filters) {
	            	// Once dirty or failed, the remaining filters can't change the result, so
	            	// scanning stops.
	            	if (contextRootListener.isDirty()) {
	            		break;
	            	}
	                if (filter.acceptAdd()) {
	                	makeDirty(filter, file);
	                }
	            }
        	}
        }

        public void onFileChange(File file) {
        	synchronized (contextRootListener) {
	            for (ListenerFileFilter filter: filters) {
	            	if (contextRootListener.isDirty()) {
	            		break;
	            	}
	                if (filter.acceptChange()) {
	                	makeDirty(filter, file);
	                }
	            }
        	}
        }

        public void onFileRemove(File file) {
        	synchronized (contextRootListener) {
	            for (ListenerFileFilter filter: filters) {
	            	if (contextRootListener.isDirty()) {
	            		break;
	            	}
	                if (filter.acceptRemove()) {
	                	makeDirty(filter, file);
	                }
	            }
        	}
        }

        public void onFileDirty(File file) {
        	synchronized (contextRootListener) {
	            for (ListenerFileFilter filter: filters) {
	            	if (contextRootListener.isDirty()) {
	            		break;
	            	}
	                if (filter.acceptDirty()) {
	                	makeDirty(filter, file);
	                }
	            }
        	}
        }
        
        private void makeDirty(ListenerFileFilter filter, File file) {
        	// For a directory event, only its direct children are tested: one match such as
        	// "a-flow.xml" under the flow filter makes it dirty, while deeper files are not looked
        	// at.
        	if (file != null && file.isDirectory()) {
        		if (checkFolder(file, filter)) {
        			contextRootListener.setDirty();
        		}
        	} else if (filter.accept(file)) {
        		contextRootListener.setDirty();
        	}        	
        }
        
        private boolean checkFolder(File folder, ListenerFileFilter filter) {
        	// listFiles returns null when the folder can't be read, and that counts as no match.
        	File[] files = folder.listFiles();
        	if (files != null) {
        		for (File file: files) {
        			if (filter.accept(file)) return true;
        		}
        	}
        	return false;
        }   
        
        /**
         * Failure is permanent: failed is set under the same lock that isDirty uses.
         */
        public void onFailure() {
        	if (TEST) {
        		log.info("ContextRootListener:failed for : " + contextRootListener.name);
        	}
        	synchronized (contextRootListener) {
        		contextRootListener.failed = true;
        	}
        }      
    }
}
