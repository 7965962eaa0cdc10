/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.io.IOException;

public final class MiscUtil {
  private MiscUtil() {
  }

  /** "class.Name@hex identity hash", or "null". */
  public static String identityToString(Object o) {
    return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

  /**
   * Whether a file lies in a folder a servlet container made for itself under the temp dir: its
   * path is under the folder named by system property java.io.tmpdir, and a folder name between
   * the two starts with "jetty-" (Jetty's work dirs) or "tomcat" (Tomcat's work and docbase
   * dirs).
   */
  public static boolean isInContainerTempDir(File file) {
    String tmp = System.getProperty("java.io.tmpdir");
    if (file == null || tmp == null) return false;
    try {
      String tmpPath = new File(tmp).getCanonicalPath();
      String path = file.getCanonicalPath();
      if (!path.startsWith(tmpPath + File.separator)) return false;
      for (String segment : path.substring(tmpPath.length() + 1).split("[/\\\\]")) {
        if (segment.startsWith("jetty-") || segment.startsWith("tomcat")) return true;
      }
      return false;
    } catch (IOException e) {
      return false;
    }
  }
}
