/*
 * Finds class files whose bytes contain a JSF annotation name, in three kinds of place:
 * directories holding META-INF/faces-config.xml, directories mapped by /WEB-INF/classes/rebel.xml,
 * and /WEB-INF/classes itself. The annotation names are read reflectively from a Mojarra scanner
 * class. scannedPath records the directories handled, so one scanner does not scan the same one
 * twice, and it is exposed through getScannedPaths. Directories are also registered with
 * FacesConfigReloader. The static helpers build a fresh scanner per call, copy its class names
 * into the caller's collection and return FacesConfigReloader.isReloading().
 */
package com.sun.faces.config;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.scanner.ClasspathScanner;
import org.zeroturnaround.javarebel.support.FileResource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Scans class directories for classes that carry JSF annotations.
 */
public class JrDirScanner extends ClasspathScanner {

    static final Logger jrLogger = LoggerFactory.getLogger("Mojarra");

    private static final String WEB_INF_CLASSES_PATH = "/WEB-INF/classes/";

    /**
     * Read when the class initializes; if getFieldValue throws, initialization of this class
     * fails.
     */
    private static final Set<String> FACES_ANNOTATIONS = getFieldValue("FACES_ANNOTATIONS");

    private final ServletContext servletContext;

    /**
     * Files compare by path, so a directory reached by two routes with the same path is recorded
     * once.
     */
    private final Set<File> scannedPath = new HashSet<File>();

    public JrDirScanner(ServletContext servletContext) {
        super(jrLogger);
        this.servletContext = servletContext;
    }

    /**
     * Tries the two class names in order and returns the first non-null field value. A class that
     * loads but yields null falls through to the next; if neither gives a value it throws. The
     * cast to T is unchecked, so a wrong type only shows up where the caller uses the value.
     */
    protected static <T> T getFieldValue(String field) {
        String[] scannerClasses = new String[]{
            "com.sun.faces.config.manager.spi.AnnotationScanner",
            "com.sun.faces.config.AnnotationScanner"
        };
        for (String sc : scannerClasses) {
            try {
                Class<?> annotationScanner = Class.forName(sc);
                T result = (T) ReflectionUtil.getFieldValue(annotationScanner, field);
                if (result != null) {
                    return result;
                }
            } catch (ClassNotFoundException e) {
                // continue
            }
        }
        throw new RuntimeException("AnnotationScanner class not found");

    }

    /**
     * Elements must be URL or URI; a URI that cannot be converted, or any other object, is logged
     * and skipped.
     */
    public void findClasses(Collection<?> urls) {
        for (Object o : urls) {
            jrLogger.trace("Processing URL: {}", o);
            URL u = null;
            if (o instanceof URL) {
                u = (URL) o;
            } else if (o instanceof URI) {
                try {
                    u = ((URI) o).toURL();
                } catch (MalformedURLException e) {
                    jrLogger.error("MalformedURLException when converting URI to URL: "
                            + e.getMessage());
                }
            }
            if (u == null) {
                jrLogger.warn("Unknown class location: {}", o);
                continue;
            }

            // Only an existing META-INF/faces-config.xml reached by a file URL yields a directory;
            // anything else is ignored.
            File scanDir = getScanDir(u);
            if (scanDir != null) {
                scannedPath.add(scanDir);
                scan(scanDir);
            }
        }
    }

    /**
     * Scans the directories mapped in rebel.xml and registers /WEB-INF/classes,
     * scanning it too when {@code all} is set.
     */
    void findClassesInReloadableDirs(boolean all) {
        URL url = null;
        try {
            url = servletContext.getResource(WEB_INF_CLASSES_PATH + "rebel.xml");
        } catch (MalformedURLException e) {
            log.error(e);
        }

        if (url != null) {
            // rebel.xml
            RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
            if (sources != null) {
                for (RebelSource rebelSource : sources) {
                    jrLogger.trace("Found mapping to: {}", rebelSource);
                    // A mapping without patterns is scanned only if its directory is newly added
                    // to scannedPath (add returns false for a duplicate). A mapping with patterns
                    // is scanned while its directory is not yet recorded, but it does not record
                    // it, so several pattern mappings on one directory are all scanned.
                    if ((!rebelSource.hasPatterns() && scannedPath.add(rebelSource.getDir()))
                            || (rebelSource.hasPatterns() && !scannedPath.contains(rebelSource.getDir()))) {
                        scan(rebelSource);
                    }
                }
            }
        }

        // getRealPath gives null when the path cannot be turned into a file-system path, and then
        // there is nothing to scan.
        String realPath = servletContext.getRealPath(WEB_INF_CLASSES_PATH);
        if (realPath == null) {
            log.info("skipping scan from /WEB-INF/classes not a scannable dir.");
            return;
        }
        File file = new File(realPath);
        // Skips a path that is not a directory or was already covered, for example by a rebel.xml
        // mapping.
        if (!file.isDirectory() || scannedPath.contains(file)) {
            return;
        }
        // A directory in the container's temp dir is neither registered nor scanned. Otherwise it
        // is registered with the reloader in any case, but with all false it is not scanned.
        if (!MiscUtil.isInContainerTempDir(file)) {
            scannedPath.add(file);
            FacesConfigReloader.add(servletContext, file);
            if (all) {
                scan(file);
            }
        }
    }

    @Override
    protected void scanRebelSource(RebelSource rebelSource, File dir) {
        if (dir != null) {
            jrLogger.info("Scanning for annotated classes in '{}'", dir);
            // Registers the directory with the reloader before the inherited scan runs.
            FacesConfigReloader.add(servletContext, dir);
        }
        super.scanRebelSource(rebelSource, dir);
    }

    /**
     * The classpath sources of the context's /WEB-INF/classes/rebel.xml, null without one.
     */
    public static RebelSource[] getRebelClassPathSources(RebelServletContext servletContext) {
        try {
            URL url = servletContext.getResource(WEB_INF_CLASSES_PATH + "rebel.xml");
            return url != null ? RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url) : null;
        } catch (MalformedURLException e) {
            jrLogger.error(e);
            return null;
        }
    }

    /**
     * /WEB-INF/classes is scanned only while the reloader is reloading; the return value tells the
     * caller which case applied.
     */
    public static boolean findClassesInJrebelDirs(ServletContext servletContext, Set<String> result) {
        boolean reloading = FacesConfigReloader.isReloading();
        final JrDirScanner scanner = new JrDirScanner(servletContext);
        scanner.findClassesInReloadableDirs(reloading);
        result.addAll(scanner.getClassNames());
        return reloading;
    }

    public static boolean findClasses(ServletContext servletContext, Collection<?> urls, Collection<String> result) {
        final JrDirScanner scanner = new JrDirScanner(servletContext);
        scanner.findClasses(urls);
        result.addAll(scanner.getClassNames());
        return FacesConfigReloader.isReloading();
    }

    /**
     * Since URL represents /META-INF/faces-config.xml we need to find the
     * directory contains the faces-config.xml
     */
    private static File getScanDir(URL url) {
        if (!ResourceUtils.isFileURL(url)) {
            return null;
        }
        File f = ResourceUtils.getFile(url);
        // Example: file:/app/classes/META-INF/faces-config.xml gives
        // /app/classes/META-INF/faces-config.xml. That goes to META-INF and then to /app/classes,
        // which is returned.
        if (!"faces-config.xml".equals(f.getName()) || !f.exists()) {
            // keep only files called faces-config.xml
            return null;
        }
        f = f.getParentFile();
        if (!"META-INF".equals(f.getName())) {
            return null;
        }
        return f.getParentFile();
    }

    /**
     * Reads the whole class file as ISO-8859-1, which maps each byte to one char and cannot fail
     * to decode. A file matches when any name in FACES_ANNOTATIONS occurs as a substring of the
     * raw bytes. ISO-8859-1 is a charset every JVM supports, so the catch is not expected to run.
     */
    public boolean accept(File file) {
        try {
            String s = new String(new FileResource(file).getBytes(), "ISO-8859-1");
            for (String anno : FACES_ANNOTATIONS) {
                if (s.contains(anno)) {
                    return true;
                }
            }
            return false;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the live set, so later scans by this scanner show up in it.
     */
    public Set<File> getScannedPaths() {
        return scannedPath;
    }
}
