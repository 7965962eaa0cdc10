/*
 * Output component registered as example.Styled, which declares a.css as its resource dependency.
 */
package example;

import javax.faces.application.ResourceDependency;
import javax.faces.component.FacesComponent;
import javax.faces.component.UIOutput;

@FacesComponent("example.Styled")
@ResourceDependency(name = "a.css")
public class StyledComponent extends UIOutput {
}
