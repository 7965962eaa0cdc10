/*
 * Component system event registered under the short name exampleEvent, carrying the component it
 * was raised for.
 */
package example;

import javax.faces.component.UIComponent;
import javax.faces.event.ComponentSystemEvent;
import javax.faces.event.NamedEvent;

@NamedEvent(shortName = "exampleEvent")
public class ExampleEvent extends ComponentSystemEvent {
  public ExampleEvent(UIComponent component) { super(component); }
}
