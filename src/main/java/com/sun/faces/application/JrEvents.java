package com.sun.faces.application;

import java.util.Set;

/**
 * Added to Mojarra's Events by EventsCBP, which makes its own getListeners public.
 */
public interface JrEvents {

    Set<?> getListeners(Class<?> systemEvent, Class<?> sourceClass);
}
