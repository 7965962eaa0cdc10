package com.sun.faces.config;

/**
 * Added to ProvideMetadataToAnnotationScanTask by ProvideMetadataToAnnotationScanTaskCBP.
 */
public interface JrProvideMetadataToAnnotationScanTask {

    boolean isConnectorAnnotationScanner();
}
