package com.sun.faces.facelets.impl;

/**
 * Added to DefaultFacelet by DefaultFaceletCBP: the path the facelet was first requested by.
 */
public interface JrDefaultFacelet {

    String getOriginalPath();

    void setOriginalPath(String path);
}
