/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.zeroturnaround.javarebel.RebelServletContext;

public final class ResourceUtils {
  private ResourceUtils() {
  }

  public static boolean isFileURL(URL url) {
    return url != null && "file".equals(url.getProtocol());
  }

  public static boolean isJarURL(URL url) {
    if (url == null) return false;
    String p = url.getProtocol();
    return "jar".equals(p) || "zip".equals(p) || "wsjar".equals(p);
  }

  /** Whether s is an absolute URL with a known protocol (e.g. "file:/a", "http://h/"). */
  public static boolean isUrl(String s) {
    if (s == null) return false;
    try {
      new URL(s);
      return true;
    } catch (MalformedURLException e) {
      return false;
    }
  }

  /** For a jar: URL the URL of the outermost jar file ("jar:file:/a.jar!/x" gives "file:/a.jar"); else url. */
  public static URL extractJarFileURL(URL url) {
    URL u = url;
    try {
      while (isJarURL(u)) {
        String spec = u.getFile();
        int sep = spec.indexOf("!/");
        u = new URL(sep >= 0 ? spec.substring(0, sep) : spec);
      }
      return u;
    } catch (MalformedURLException e) {
      return url;
    }
  }

  /** The file of a file: URL (or the jar file of a jar: URL); null for other URLs. */
  public static File getFile(URL url) {
    URL u = isJarURL(url) ? extractJarFileURL(url) : url;
    if (!isFileURL(u)) return null;
    try {
      return new File(new URI(u.toExternalForm().replace(" ", "%20")));
    } catch (Exception e) {
      return new File(u.getPath());
    }
  }

  /**
   * Like getFile(URL); another URL whose path holds "/WEB-INF/" or "/META-INF/" is mapped through
   * sc.getRealPath of the path from there on (null when that gives no existing file).
   */
  public static File getFile(URL url, RebelServletContext sc) {
    File f = getFile(url);
    if (f != null || url == null || sc == null || isJarURL(url)) return f;
    String path = url.getPath();
    int at = path.indexOf("/WEB-INF/");
    if (at < 0) at = path.indexOf("/META-INF/");
    String real = at >= 0 ? sc.getRealPath(path.substring(at)) : null;
    return real != null && new File(real).exists() ? new File(real) : null;
  }
}
