/*
 * Lets reload code set the contract mappings of a patched facelet view handling strategy.
 */
package com.sun.faces.application.view;

import java.util.List;
import java.util.Map;

/**
 * Added to FaceletViewHandlingStrategy by FaceletViewHandlingStrategyCBP.
 */
public interface JrFaceletViewHandlingStrategy {

    void setContractMappings(Map<String, List<String>> mappings);
}
