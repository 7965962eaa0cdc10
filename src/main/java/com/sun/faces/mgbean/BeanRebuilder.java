package com.sun.faces.mgbean;

import com.sun.faces.spi.InjectionProvider;

/**
 * Added to BeanBuilder by BeanBuilderCBP: configures an existing bean instance again.
 */
public interface BeanRebuilder {

    void rebuild(Object bean, InjectionProvider injectionProvider, Object facesContext);
}
