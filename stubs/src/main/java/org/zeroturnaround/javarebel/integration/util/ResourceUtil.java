/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public final class ResourceUtil {
  private ResourceUtil() {
  }

  /**
   * The URL as a Resource: a file: URL gives the file's time, a jar: URL the time of the jar
   * file, another URL its connection's last-modified; 0 when unknown.
   */
  public static Resource asResource(final URL url) {
    return new Resource() {
      public long lastModified() {
        if (url == null) return 0;
        URL u = ResourceUtils.isJarURL(url) ? ResourceUtils.extractJarFileURL(url) : url;
        if (ResourceUtils.isFileURL(u)) {
          File f = ResourceUtils.getFile(u);
          return f != null ? f.lastModified() : 0;
        }
        try {
          URLConnection c = u.openConnection();
          c.setUseCaches(false);
          long time = c.getLastModified();
          if (c instanceof HttpURLConnection) ((HttpURLConnection) c).disconnect();
          return time;
        } catch (Exception e) {
          return 0;
        }
      }

      @Override
      public String toString() {
        return String.valueOf(url);
      }
    };
  }
}
