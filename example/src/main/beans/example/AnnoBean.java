/*
 * Session-scoped managed bean configured only through annotations: the container sets label from
 * the EL literal 'first' and calls init once it has been constructed.
 */
package example;

import java.io.Serializable;
import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.SessionScoped;
import javax.faces.event.ComponentSystemEvent;

@ManagedBean(name = "annoBean")
@SessionScoped
public class AnnoBean implements Serializable {
  @ManagedProperty("#{'first'}")
  private String label;
  private int inits;

  @PostConstruct
  public void init() { inits++; }

  public String getLabel() { return label; }
  public void setLabel(String label) { this.label = label; }
  public int getInits() { return inits; }
  /**
   * Identity hash of this instance, which differs whenever the session holds a newly created bean.
   */
  public int getId() { return System.identityHashCode(this); }
  public void onEvent(ComponentSystemEvent event) { }
}
