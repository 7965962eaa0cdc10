package com.sun.faces.facelets.impl;

/**
 * Added to DefaultFaceletCache$Record by RecordCBP.
 */
public interface JrRecord {

    void setLastModified(long lastModified);
}
