/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A directory named in rebel.xml, with its Ant-style include/exclude patterns (paths relative to
 * the directory, '/' separated; "**" any folders, "*" and "?" within one name).
 */
public class RebelSource {
  private final File dir;
  private final List<Pattern> includes = new ArrayList<Pattern>();
  private final List<Pattern> excludes = new ArrayList<Pattern>();

  public RebelSource(File dir, List<String> includes, List<String> excludes) {
    this.dir = dir;
    for (String p : includes) this.includes.add(antToRegex(p));
    for (String p : excludes) this.excludes.add(antToRegex(p));
  }

  public File getDir() {
    return dir;
  }

  public boolean hasPatterns() {
    return !includes.isEmpty() || !excludes.isEmpty();
  }

  /** Whether a path relative to getDir() passes the patterns (no includes means all). */
  public boolean matches(String relativePath) {
    String path = relativePath.replace('\\', '/');
    while (path.startsWith("/")) path = path.substring(1);
    boolean included = includes.isEmpty();
    for (Pattern p : includes) included |= p.matcher(path).matches();
    if (!included) return false;
    for (Pattern p : excludes) if (p.matcher(path).matches()) return false;
    return true;
  }

  private static Pattern antToRegex(String pattern) {
    String p = pattern.replace('\\', '/').trim();
    while (p.startsWith("/")) p = p.substring(1);
    if (p.endsWith("/")) p = p + "**";
    StringBuilder re = new StringBuilder();
    for (int i = 0; i < p.length(); i++) {
      char c = p.charAt(i);
      if (p.startsWith("**/", i)) {
        re.append("(?:.*/)?");
        i += 2;
      } else if (p.startsWith("**", i)) {
        re.append(".*");
        i += 1;
      } else if (c == '*') {
        re.append("[^/]*");
      } else if (c == '?') {
        re.append("[^/]");
      } else {
        re.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return Pattern.compile(re.toString());
  }

  @Override
  public String toString() {
    return "RebelSource[" + dir + (hasPatterns() ? ", patterns" : "") + "]";
  }
}
