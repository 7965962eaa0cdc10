/*
 * Checks that BeanTracker reinitializes, through the manager, only tracked beans that are
 * instances of the changed class and have not been destroyed. The anonymous manager records each
 * name it is asked to reinitialize and hands back the same tracker; its other methods do nothing.
 */
package com.sun.faces.mgbean;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.zeroturnaround.javarebel.RebelServletContext;

public class BeanTrackerTest {

  private final BeanTracker tracker = new BeanTracker();
  private final List<String> reinitialized = new ArrayList<String>();

  private final ReinitializableBeanManager manager = new ReinitializableBeanManager() {
    public void reinitializeBean(String name, Object bean, Object facesContext) {
      reinitialized.add(name);
    }

    public BeanTracker getBeanTracker() {
      return tracker;
    }

    public void clearState(RebelServletContext servletContext) {
    }

    public boolean isDirty() {
      return false;
    }

    public void processDirtyClasses() {
    }

    public Set<Class<?>> getKnownClasses() {
      return null;
    }
  };

  @Test
  public void onlyLiveBeansOfTheChangedTypeAreReinitialized() {
    StringBuilder kept = new StringBuilder();
    StringBuilder destroyed = new StringBuilder();
    tracker.addBean("text", "a string");
    tracker.addBean("kept", kept);
    tracker.addBean("destroyed", destroyed);
    tracker.beanDestroyed(destroyed);

    // Of text (a String), kept and destroyed (both StringBuilder), only kept matches and is live,
    // so one name is recorded; getAllBeans is down from three to two, without the destroyed bean.
    tracker.reinitialize(manager, StringBuilder.class, new Object());
    assertEquals(java.util.Arrays.asList("kept"), reinitialized);
    assertEquals(2, tracker.getAllBeans().size());

    // With Object.class, which every bean matches, and a null faces context, no further name is
    // recorded.
    tracker.reinitialize(manager, Object.class, null);
    assertEquals(1, reinitialized.size());
  }
}
