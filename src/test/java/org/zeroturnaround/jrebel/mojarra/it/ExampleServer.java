/*
 * Starts the example web application in a child JVM, waits until its start page answers, then acts
 * as a small browser against it. get and submit send requests through one cookie store, follow 302
 * and 303 redirects and keep the last body in page, which expect and submit read. All edits go to
 * a private copy of the webapp. write, edit and compile set each changed file's modification time
 * 2 s past the later of its old time and now, so the change is seen as newer. close ends the child
 * process, so callers hold the server in try-with-resources.
 */
package org.zeroturnaround.jrebel.mojarra.it;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Runs the example (example/target) in a child JVM under the stand-in agent with the packaged plugin,
 * on a copy of the webapp in target/it-tmp, and talks to it over HTTP with its own cookie store.
 * -Dit.noagent=true runs it without the agent (to check the example itself).
 */
public class ExampleServer implements AutoCloseable {
  /**
   * Project paths and the child's working directory are all resolved against the current working
   * directory.
   */
  static final Path ROOT = Paths.get("").toAbsolutePath();

  public final Path webapp;
  public final int port;
  private final Path lib;
  private final Path logFile;
  private final Process process;
  private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
  /** The last page read. */
  public String page = "";

  /** Starts the example with lib dir {@code lib} or {@code lib-2.1} and extra JVM options. */
  public static ExampleServer start(String lib, String... jvmOptions) throws Exception {
    return new ExampleServer(lib, jvmOptions);
  }

  private ExampleServer(String libDir, String[] jvmOptions) throws Exception {
    Path tmpRoot = Files.createDirectories(ROOT.resolve("target/it-tmp"));
    // Each server gets its own directory under target/it-tmp, so runs do not share edited files or
    // logs.
    Path dir = Files.createTempDirectory(tmpRoot, "run");
    webapp = dir.resolve("webapp");
    copy(ROOT.resolve("example/target/webapp"), webapp);
    lib = ROOT.resolve("example/target").resolve(libDir);
    logFile = dir.resolve("server.log");
    // Binding port 0 lets the OS pick a free port; the socket closes at once, leaving the port for
    // the child to bind.
    try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
      port = s.getLocalPort();
    }
    List<String> cmd = new ArrayList<>();
    cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
    // Boolean.getBoolean reads the system property it.noagent; when it is true, the child starts
    // without the agent and plugin options.
    if (!Boolean.getBoolean("it.noagent")) {
      cmd.add("-javaagent:" + ROOT.resolve("stubs/target/host-stub.jar"));
      cmd.add("-Drebel.plugins=" + ROOT.resolve("target/mojarra-plugin.jar"));
    }
    cmd.addAll(Arrays.asList(jvmOptions));
    cmd.addAll(Arrays.asList("-cp", ROOT.resolve("example/target/classes") + File.pathSeparator + lib + File.separator + "*",
        "example.Main", webapp.toString(), String.valueOf(port)));
    // stdout and stderr go together into server.log, which log and expect read.
    process = new ProcessBuilder(cmd).directory(ROOT.toFile()).redirectErrorStream(true)
        .redirectOutput(logFile.toFile()).start();
    // Polls every 300 ms for up to 60 s; a connection error only means nothing is listening yet,
    // while a dead process or the deadline closes the server and fails with the log.
    long end = System.currentTimeMillis() + 60_000;
    while (true) {
      try {
        // get also throws IOException for any status other than 200, so an error page keeps the
        // loop waiting as well.
        if (get("/index.xhtml").contains("Example start page")) {
          return;
        }
      } catch (IOException notYet) {
        // not listening yet
      }
      if (!process.isAlive() || System.currentTimeMillis() > end) {
        close();
        throw new AssertionError("example did not start:\n" + log());
      }
      Thread.sleep(300);
    }
  }

  /** GET of a path such as {@code /index.xhtml}; returns the body (also kept in {@link #page}). */
  public String get(String path) throws IOException {
    return request(new URL("http://127.0.0.1:" + port + path), null);
  }

  /** Posts the form of {@link #page} that holds the button {@code buttonName}, with its hidden fields. */
  public String submit(String buttonName) throws IOException {
    // Forms are found by regex: DOTALL lets a form span lines, and the lazy .*? ends each match at
    // the first </form> after its start.
    Matcher form = Pattern.compile("<form[^>]*action=\"([^\"]*)\"[^>]*>(.*?)</form>", Pattern.DOTALL).matcher(page);
    while (form.find()) {
      // The first form whose body holds name="buttonName" is posted.
      if (!form.group(2).contains("name=\"" + buttonName + "\"")) {
        continue;
      }
      StringBuilder body = new StringBuilder();
      Matcher input = Pattern.compile("<input[^>]*>").matcher(form.group(2));
      while (input.find()) {
        String tag = input.group();
        String name = attr(tag, "name");
        // Only hidden inputs and the pressed button are sent, as for a click; e.g. a button named
        // f:go with value Go adds f%3Ago=Go. A missing value attribute becomes the text null
        // through String.valueOf.
        if (name != null && (tag.contains("type=\"hidden\"") || name.equals(buttonName))) {
          body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8")).append('=')
              .append(URLEncoder.encode(String.valueOf(attr(tag, "value")), "UTF-8"));
        }
      }
      // The unescaped action is resolved against the server root, so both an absolute path and a
      // full URL work.
      return request(new URL(new URL("http://127.0.0.1:" + port + "/"), unescape(form.group(1))), body.toString());
    }
    throw new AssertionError("no form with " + buttonName + " in:\n" + page);
  }

  private static String attr(String tag, String name) {
    // The leading \s stops name from matching the end of a longer attribute name, such as
    // data-name.
    Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(tag);
    return m.find() ? unescape(m.group(1)) : null;
  }

  private static String unescape(String s) {
    // &amp; is replaced last, so text like &amp;lt; becomes &lt; and not <.
    return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'").replace("&amp;", "&");
  }

  private String request(URL url, String form) throws IOException {
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    // Redirects are followed by hand below, so cookies set on the redirect answer are stored
    // before the next request.
    c.setInstanceFollowRedirects(false);
    c.setConnectTimeout(5000);
    c.setReadTimeout(30000);
    // Cookies are looked up without a ;jsessionid path parameter, e.g. /a.xhtml;jsessionid=X?y=1
    // becomes /a.xhtml?y=1.
    URI uri = URI.create(url.toString().replaceAll(";jsessionid=[^?]*", ""));
    for (Map.Entry<String, List<String>> h : cookies.get(uri, Collections.emptyMap()).entrySet()) {
      for (String v : h.getValue()) {
        c.addRequestProperty(h.getKey(), v);
      }
    }
    if (form != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = c.getOutputStream()) {
        out.write(form.getBytes(StandardCharsets.UTF_8));
      }
    }
    int code = c.getResponseCode();
    cookies.put(uri, c.getHeaderFields());
    // For status 400 and above, getInputStream would throw, so the body comes from getErrorStream,
    // which can be null.
    InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if (in != null) {
      try (InputStream i = in) {
        byte[] buf = new byte[8192];
        for (int n; (n = i.read(buf)) > 0; ) {
          bytes.write(buf, 0, n);
        }
      }
    }
    // page is set for error and redirect answers too, so the exception text and later checks show
    // the last body read.
    page = bytes.toString("UTF-8");
    if (code == 302 || code == 303) {
      // Location is resolved against the current URL and fetched with a GET, recursively.
      return request(new URL(url, c.getHeaderField("Location")), null);
    }
    // Any other status, including 301 and 304, is an error here.
    if (code != 200) {
      throw new IOException("HTTP " + code + " for " + url + ":\n" + page);
    }
    return page;
  }

  /** Fails unless the last page read contains every text (the message holds the page and the log's end). */
  public void expect(String... texts) {
    for (String text : texts) {
      if (!page.contains(text)) {
        String log = log();
        // Only the last 6000 characters of the log are quoted; Math.max keeps the start at 0 for a
        // shorter log.
        throw new AssertionError("page lacks \"" + text + "\":\n" + page + "\n--- log end:\n"
            + log.substring(Math.max(0, log.length() - 6000)));
      }
    }
  }

  /** A facelet page with the example's namespaces (h, f, ui, ex, more) around a body. */
  public static String page(String body) {
    return "<!DOCTYPE html>\n<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:h=\"http://java.sun.com/jsf/html\""
        + " xmlns:f=\"http://java.sun.com/jsf/core\" xmlns:ui=\"http://java.sun.com/jsf/facelets\""
        + " xmlns:ex=\"http://example.org/ex\" xmlns:more=\"http://example.org/more\">\n"
        + "<h:head><title>Example</title></h:head><h:body>" + body + "</h:body></html>\n";
  }

  /** The file at a path relative to the webapp copy. */
  public Path file(String relative) {
    return webapp.resolve(relative);
  }

  public String read(String relative) throws IOException {
    return new String(Files.readAllBytes(file(relative)), StandardCharsets.UTF_8);
  }

  /** Writes a file of the copy and moves its modification time 2 s past the previous one (and now). */
  public void write(String relative, String text) throws IOException {
    Path f = file(relative);
    // A missing file counts as time 0, so its new time is simply now plus 2 s.
    long before = Files.exists(f) ? Files.getLastModifiedTime(f).toMillis() : 0;
    Files.createDirectories(f.getParent());
    Files.write(f, text.getBytes(StandardCharsets.UTF_8));
    touch(f, before);
  }

  private static void touch(Path f, long before) throws IOException {
    // Worked case: if an earlier write stamped the file at T + 2000 and now is T + 500, the new
    // time is T + 4000; two quick edits still get distinct, increasing times even where timestamps
    // are coarse.
    Files.setLastModifiedTime(f, FileTime.fromMillis(Math.max(before, System.currentTimeMillis()) + 2000));
  }

  /** Replaces text in a file of the copy (which must contain it). */
  public void edit(String relative, String from, String to) throws IOException {
    String text = read(relative);
    // Fails instead of writing the file unchanged when the expected text is not there.
    if (!text.contains(from)) {
      throw new AssertionError(relative + " lacks " + from);
    }
    write(relative, text.replace(from, to));
  }

  /** Compiles one class (by name, from source) into the copy's WEB-INF/classes, against the selected Mojarra. */
  public void compile(String className, String source) throws IOException {
    Path classes = file("WEB-INF/classes");
    String cp;
    try (Stream<Path> jars = Files.list(lib)) {
      // Only jars named jakarta.faces… or jsf-… go on the compile class path, plus WEB-INF/classes
      // so the source can use the webapp's own classes.
      cp = jars.filter(p -> p.getFileName().toString().matches("(jakarta\\.faces|jsf-).*"))
          .map(Path::toString).collect(Collectors.joining(File.pathSeparator)) + File.pathSeparator + classes;
    }
    // Compiling into a separate directory, then copying, lets each class file get a time bumped
    // past its old one, not just javac's write time.
    Path out = Files.createTempDirectory(webapp.getParent(), "classes");
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    JavaFileObject src = new SimpleJavaFileObject(URI.create("string:///" + className.replace('.', '/') + ".java"),
        JavaFileObject.Kind.SOURCE) {
      @Override
      public CharSequence getCharContent(boolean ignore) {
        return source;
      }
    };
    java.io.StringWriter errors = new java.io.StringWriter();
    // --release 8 compiles against the Java 8 API and emits Java 8 class files; compiler messages
    // collect in errors and are quoted on failure.
    if (!javac.getTask(errors, null, null, Arrays.asList("--release", "8", "-cp", cp, "-d", out.toString()), null,
        Collections.singletonList(src)).call()) {
      throw new AssertionError("compile failed: " + errors);
    }
    Files.walkFileTree(out, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
        // The package path is kept, e.g. out/example/NewBean.class goes to
        // WEB-INF/classes/example/NewBean.class, and nested classes come along the same way.
        Path target = classes.resolve(out.relativize(f).toString());
        long before = Files.exists(target) ? Files.getLastModifiedTime(target).toMillis() : 0;
        Files.createDirectories(target.getParent());
        Files.copy(f, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        touch(target, before);
        return FileVisitResult.CONTINUE;
      }
    });
  }

  /** Source of a bean of the example (example/src/main/beans). */
  public static String beanSource(String simpleName) throws IOException {
    return new String(Files.readAllBytes(ROOT.resolve("example/src/main/beans/example/" + simpleName + ".java")),
        StandardCharsets.UTF_8);
  }

  /** The server's stdout and stderr so far. */
  public String log() {
    try {
      return new String(Files.readAllBytes(logFile), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // An unreadable log gives the exception text, so the failure message asking for it is still
      // built.
      return e.toString();
    }
  }

  @Override
  public void close() throws InterruptedException {
    // destroy asks the process to end; if it has not exited within 10 s it is killed, waiting at
    // most another 10 s.
    process.destroy();
    if (!process.waitFor(10, TimeUnit.SECONDS)) {
      process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
    }
  }

  private static void copy(Path from, Path to) throws IOException {
    Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes a) throws IOException {
        // Directories are created before their files are visited, starting with the root itself,
        // which relativize turns into an empty path.
        Files.createDirectories(to.resolve(from.relativize(d).toString()));
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
        // COPY_ATTRIBUTES keeps the original modification times, which later touch calls start
        // from.
        Files.copy(f, to.resolve(from.relativize(f).toString()), java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
        return FileVisitResult.CONTINUE;
      }
    });
  }
}
