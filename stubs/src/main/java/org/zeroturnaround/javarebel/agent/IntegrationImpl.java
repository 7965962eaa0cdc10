/* Stand-in for the host's agent, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;

/**
 * The Integration behind IntegrationFactory.getInstance(). Processors are kept by class name in
 * registration order; the class loader given with a registration is not used for matching.
 */
public final class IntegrationImpl implements Integration {
  private static final Logger log = LoggerFactory.getLogger("Agent");
  private static final IntegrationImpl INSTANCE = new IntegrationImpl();

  private final Map<String, List<ClassBytecodeProcessor>> registrations =
      new LinkedHashMap<String, List<ClassBytecodeProcessor>>();
  private final List<LoaderListener> destructionListeners = new ArrayList<LoaderListener>();
  private final ReferenceQueue<ClassLoader> collected = new ReferenceQueue<ClassLoader>();

  private IntegrationImpl() {
  }

  public static IntegrationImpl getInstance() {
    return INSTANCE;
  }

  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor cbp) {
    addIntegrationProcessor(className, cbp);
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor cbp) {
    for (String name : classNames) addIntegrationProcessor(name, cbp);
  }

  public synchronized void addIntegrationProcessor(String className, ClassBytecodeProcessor cbp) {
    List<ClassBytecodeProcessor> list = registrations.get(className);
    if (list == null) {
      list = new ArrayList<ClassBytecodeProcessor>();
      registrations.put(className, list);
    }
    list.add(cbp);
    log.debug("Registered {} for {}", cbp.getClass().getName(), className);
  }

  /** The processors registered for a class name, in registration order (a copy; empty if none). */
  public synchronized List<ClassBytecodeProcessor> getProcessors(String className) {
    List<ClassBytecodeProcessor> list = registrations.get(className);
    return list == null ? Collections.<ClassBytecodeProcessor>emptyList() : new ArrayList<ClassBytecodeProcessor>(list);
  }

  /**
   * All registrations: class name to its processors, class names in the order of their first
   * registration, processors in registration order (a copy).
   */
  public synchronized Map<String, List<ClassBytecodeProcessor>> getRegistrations() {
    Map<String, List<ClassBytecodeProcessor>> copy = new LinkedHashMap<String, List<ClassBytecodeProcessor>>();
    for (Map.Entry<String, List<ClassBytecodeProcessor>> e : registrations.entrySet()) {
      copy.put(e.getKey(), new ArrayList<ClassBytecodeProcessor>(e.getValue()));
    }
    return copy;
  }

  /** Listeners are told when cl is found garbage collected. */
  public void addClassLoaderDestructionListener(ClassLoader cl, ClassLoaderDestructionListener listener) {
    expungeCollectedLoaders();
    if (cl == null || listener == null) return;
    synchronized (destructionListeners) {
      destructionListeners.add(new LoaderListener(cl, collected, listener));
    }
  }

  /** Tells the listeners of class loaders that were garbage collected (with a null loader). */
  public void expungeCollectedLoaders() {
    Reference<? extends ClassLoader> ref;
    while ((ref = collected.poll()) != null) {
      List<ClassLoaderDestructionListener> toTell = new ArrayList<ClassLoaderDestructionListener>();
      synchronized (destructionListeners) {
        for (Iterator<LoaderListener> it = destructionListeners.iterator(); it.hasNext();) {
          LoaderListener l = it.next();
          if (l == ref) {
            toTell.add(l.listener);
            it.remove();
          }
        }
      }
      for (ClassLoaderDestructionListener l : toTell) l.onDestroy(null);
    }
  }

  public URL[] getRebelURLs(ClassLoader cl) {
    RebelSource[] sources = getRebelSources(cl);
    if (sources == null) return null;
    List<URL> urls = new ArrayList<URL>();
    for (RebelSource s : sources) {
      try {
        urls.add(new File(s.getDir().getAbsolutePath() + File.separator).toURI().toURL());
      } catch (Exception e) {
        log.warn("Bad rebel.xml dir {}", s.getDir());
      }
    }
    return urls.toArray(new URL[0]);
  }

  public RebelSource[] getRebelSources(ClassLoader cl) {
    URL xml = cl != null ? cl.getResource("rebel.xml") : ClassLoader.getSystemResource("rebel.xml");
    return RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(xml);
  }

  private static final class LoaderListener extends WeakReference<ClassLoader> {
    final ClassLoaderDestructionListener listener;

    LoaderListener(ClassLoader cl, ReferenceQueue<ClassLoader> q, ClassLoaderDestructionListener listener) {
      super(cl, q);
      this.listener = listener;
    }
  }
}
