package com.sun.faces.facelets.impl;

/**
 * Added to DefaultFaceletFactory by DefaultFaceletFactoryCBP.
 */
public interface JrFaceletFactory {

    void setCompiler(Object compiler);
}
