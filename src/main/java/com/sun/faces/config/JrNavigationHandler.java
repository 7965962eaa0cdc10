package com.sun.faces.config;

import java.util.Map;
import java.util.Set;

/**
 * Added to configurable navigation handlers by NavigationHandlerImplCBP. The loaded-from-XML map
 * holds the cases that NavigationConfigProcessor added, as recorded by
 * NavigationConfigProcessorCBP.
 */
public interface JrNavigationHandler {

    Map<String, Set<Object>> getConfigurableNavigationCases();

    Map<String, Set<Object>> getLoadedFromXmlMap();

    void setLoadedFromXmlMap(Map<String, Set<Object>> map);
}
