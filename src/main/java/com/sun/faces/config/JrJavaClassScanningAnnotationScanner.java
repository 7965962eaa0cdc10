/*
 * Gives reload code the patched scanner's class list processing and a new class file instance.
 */
package com.sun.faces.config;

import java.util.Map;
import java.util.Set;

/**
 * Added to JavaClassScanningAnnotationScanner by AnnotationScannerCBP.
 */
public interface JrJavaClassScanningAnnotationScanner {

    @SuppressWarnings("rawtypes")
    Map processClassList(Set classList);

    JrClassFile getNewClassFile();
}
