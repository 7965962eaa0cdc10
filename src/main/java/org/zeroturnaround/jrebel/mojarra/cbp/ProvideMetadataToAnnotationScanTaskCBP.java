/*
 * Extends the annotation scan task in three ways. After `initializeIvars`, it also adds to `uris`
 * the source URI of each config document that is not metadata-complete and lies under a URL that
 * `IntegrationFactory` reports for the context class loader. It makes the class implement
 * `JrProvideMetadataToAnnotationScanTask` and adds `isConnectorAnnotationScanner` to tell whether
 * `containerConnector` is an `AnnotationScanner`. It also makes `getAnnotationScanner` always
 * return null.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.JrProvideMetadataToAnnotationScanTask;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ProvideMetadataToAnnotationScanTaskCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("com.sun.faces.config.manager");
    cp.importPackage("com.sun.faces.config.manager.documents");
    cp.importPackage("org.zeroturnaround.javarebel");

    // A document counts as under a URL when its URI string starts with that URL's URI string, e.g.
    // `file:/app/classes/META-INF/faces-config.xml` under `file:/app/classes/`. When no URLs are
    // reported, nothing is added.
    ctClass.getDeclaredMethod("initializeIvars")
           .insertAfter("{  " +
            "  ClassLoader cl = Thread.currentThread().getContextClassLoader();" +
            "  URL[] urls = IntegrationFactory.getInstance().getRebelURLs(cl);" +
            "  if (urls != null) {" +
            "    for (int i = 0; i < documentInfos.length; i++) {" +
            "      DocumentInfo docInfo = documentInfos[i];" +
            "      FacesConfigInfo configInfo = new FacesConfigInfo(docInfo);" +
            "      if (!configInfo.isMetadataComplete() && docInfo.getSourceURI() != null) {" +
            "        String doc = docInfo.getSourceURI().toString();" +
            "        for (int j = 0; j < urls.length; j++) {" +
            "          if (doc.startsWith(urls[j].toURI().toString())) {" +
            "            this.uris.add(docInfo.getSourceURI());" +
            "          }" +
            "        }" +
            "      }" +
            "    }" +
            "  }" +
            "}");

    ctClass.addInterface(cp.get(JrProvideMetadataToAnnotationScanTask.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public boolean isConnectorAnnotationScanner() {\n" +
            "   return this.containerConnector instanceof com.sun.faces.spi.AnnotationScanner;\n" +
            "}", ctClass));
    // With this body, no scanner is returned whatever the connector is;
    // `isConnectorAnnotationScanner` still reports the connector's type.
    ctClass.getDeclaredMethod("getAnnotationScanner").setBody("return null;");
  }

}
