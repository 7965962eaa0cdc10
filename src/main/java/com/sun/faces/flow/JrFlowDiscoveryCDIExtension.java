package com.sun.faces.flow;

import java.util.Set;

/**
 * Added to FlowDiscoveryCDIExtension by FlowDiscoveryCDIExtensionCBP: the classes declaring flow
 * producers seen so far.
 */
public interface JrFlowDiscoveryCDIExtension {

    Set<Class<?>> getProducerClasses();
}
