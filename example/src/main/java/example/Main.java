package example;

import java.io.File;
import java.net.InetSocketAddress;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;

/** Serves an exploded JSF web application: {@code example.Main <webapp dir> <port>}. */
public class Main {
  public static void main(String[] args) throws Exception {
    File dir = new File(args[0]).getCanonicalFile();
    int port = Integer.parseInt(args[1]);
    Server server = new Server(new InetSocketAddress("127.0.0.1", port));
    // Annotation scanning runs Mojarra's ServletContainerInitializer (annotated classes in WEB-INF/classes).
    Configuration.ClassList.setServerDefault(server)
        .addBefore(JettyWebXmlConfiguration.class.getName(), AnnotationConfiguration.class.getName());
    WebAppContext ctx = new WebAppContext(dir.getPath(), "/");
    File tmp = new File(dir.getParentFile(), dir.getName() + "-jetty");
    tmp.mkdirs();
    ctx.setTempDirectory(tmp);
    // Mojarra lives on the JVM class path: the webapp takes it (and the plugin) from the parent.
    ctx.addSystemClass("javax.faces.");
    ctx.addSystemClass("com.sun.faces.");
    ctx.addSystemClass("javax.el.");
    ctx.addSystemClass("com.sun.el.");
    server.setHandler(ctx);
    server.start();
    System.out.println("Example at http://127.0.0.1:" + port + "/index.xhtml");
    server.join();
  }
}
