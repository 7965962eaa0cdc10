package example;

import java.io.Serializable;

/** Session bean declared in faces-config.xml with the managed property {@code greeting}. */
public class XmlBean implements Serializable {
  private String greeting;

  public String getGreeting() { return greeting; }
  public void setGreeting(String greeting) { this.greeting = greeting; }
  public int getId() { return System.identityHashCode(this); }
}
