package com.sun.faces.config;

/**
 * Marks the annotation scanner's ClassFile (ClassFileCBP), so the plugin can hand it out through
 * JrJavaClassScanningAnnotationScanner.
 */
public interface JrClassFile {
}
