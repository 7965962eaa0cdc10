/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel;

import java.io.PrintStream;
import java.util.Arrays;

/**
 * Writes lines to stderr as "[name] LEVEL: message". Messages use "{}" placeholders; a trailing
 * Throwable argument that no placeholder takes has its stack trace printed. trace, debug and log
 * are written only with -Drebel.log.trace=true; info, warn, error and the echo methods always.
 */
public class Logger {
  private static final String TRACE_PROPERTY = "rebel.log.trace";
  private final String name;

  Logger(String name) {
    this.name = name;
  }

  public boolean isTraceEnabled() {
    return ConfigurationFactory.getInstance().getBoolean(TRACE_PROPERTY);
  }

  /** Whether detailed logging (trace, debug, log) is on. */
  public boolean isEnabled() {
    return isTraceEnabled();
  }

  /** A detail line, written when isEnabled(). */
  public void log(String msg) {
    if (isEnabled()) write("DEBUG", msg, null);
  }

  public void trace(String msg) { if (isTraceEnabled()) write("TRACE", msg, null); }
  public void trace(String msg, Object arg) { if (isTraceEnabled()) write("TRACE", msg, one(arg)); }
  public void trace(String msg, Object a1, Object a2) { if (isTraceEnabled()) write("TRACE", msg, new Object[] {a1, a2}); }
  public void trace(String msg, Object... args) { if (isTraceEnabled()) write("TRACE", msg, args); }
  public void trace(String msg, Throwable t) { if (isTraceEnabled()) write("TRACE", msg, new Object[] {t}); }

  public void debug(String msg) { if (isEnabled()) write("DEBUG", msg, null); }
  public void debug(String msg, Object arg) { if (isEnabled()) write("DEBUG", msg, one(arg)); }
  public void debug(String msg, Object a1, Object a2) { if (isEnabled()) write("DEBUG", msg, new Object[] {a1, a2}); }
  public void debug(String msg, Object... args) { if (isEnabled()) write("DEBUG", msg, args); }
  public void debug(String msg, Throwable t) { if (isEnabled()) write("DEBUG", msg, new Object[] {t}); }

  public void info(String msg) { write("INFO", msg, null); }
  public void info(String msg, Object arg) { write("INFO", msg, one(arg)); }
  public void info(String msg, Object a1, Object a2) { write("INFO", msg, new Object[] {a1, a2}); }
  public void info(String msg, Object... args) { write("INFO", msg, args); }
  public void info(String msg, Throwable t) { write("INFO", msg, new Object[] {t}); }

  public void warn(String msg) { write("WARN", msg, null); }
  public void warn(String msg, Object arg) { write("WARN", msg, one(arg)); }
  public void warn(String msg, Object a1, Object a2) { write("WARN", msg, new Object[] {a1, a2}); }
  public void warn(String msg, Object... args) { write("WARN", msg, args); }
  public void warn(String msg, Throwable t) { write("WARN", msg, new Object[] {t}); }

  public void error(String msg) { write("ERROR", msg, null); }
  public void error(String msg, Object arg) { write("ERROR", msg, one(arg)); }
  public void error(String msg, Object a1, Object a2) { write("ERROR", msg, new Object[] {a1, a2}); }
  public void error(String msg, Object... args) { write("ERROR", msg, args); }
  public void error(String msg, Throwable t) { write("ERROR", msg, new Object[] {t}); }

  public void error(Throwable t) {
    write("ERROR", String.valueOf(t), new Object[] {t});
  }

  /** A line for the user, without a level: "[name] message". */
  public void echo(String msg) {
    write(null, msg, null);
  }

  public void infoEcho(String msg, Object... args) {
    write("INFO", msg, args);
  }

  public void errorEcho(String msg) {
    write("ERROR", msg, null);
  }

  public StopWatch createStopWatch(String name) {
    return new StopWatch(this, name);
  }

  /** A single Object[] argument is taken as the argument list. */
  private static Object[] one(Object arg) {
    return arg instanceof Object[] ? (Object[]) arg : new Object[] {arg};
  }

  private void write(String level, String msg, Object[] args) {
    int n = args == null ? 0 : args.length;
    Throwable thrown = null;
    if (n > 0 && args[n - 1] instanceof Throwable && placeholders(msg) < n) {
      thrown = (Throwable) args[n - 1];
      n--;
    }
    String line = "[" + name + "] " + (level == null ? "" : level + ": ") + format(msg, args, n);
    PrintStream err = System.err;
    synchronized (err) {
      err.println(line);
      if (thrown != null) thrown.printStackTrace(err);
    }
  }

  private static int placeholders(String msg) {
    int count = 0;
    for (int i = msg == null ? -1 : msg.indexOf("{}"); i >= 0; i = msg.indexOf("{}", i + 2)) count++;
    return count;
  }

  private static String format(String msg, Object[] args, int n) {
    if (msg == null) return "null";
    StringBuilder sb = new StringBuilder();
    int from = 0;
    for (int a = 0; a < n; a++) {
      int at = msg.indexOf("{}", from);
      if (at < 0) break;
      sb.append(msg, from, at).append(str(args[a]));
      from = at + 2;
    }
    return sb.append(msg.substring(from)).toString();
  }

  private static String str(Object o) {
    return o instanceof Object[] ? Arrays.deepToString((Object[]) o) : String.valueOf(o);
  }
}
