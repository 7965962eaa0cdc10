/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.zeroturnaround.javarebel.util.IgnoreDtdEntityResolver;

/**
 * Reads rebel.xml files: {@code <classpath><dir name="..."/></classpath>} gives classpath sources,
 * {@code <web><link target="..."><dir name="..."/></link></web>} web sources. A dir may hold
 * {@code <include name=".."/>} and {@code <exclude name=".."/>}; "${prop}" in a name is replaced by
 * the system property, and relative names are resolved against the rebel.xml's folder.
 */
public class RebelXmlIntegrationFactory {
  private static final Logger log = LoggerFactory.getLogger("Agent");
  private static final RebelXmlIntegrationFactory INSTANCE = new RebelXmlIntegrationFactory();
  private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)\\}");

  private RebelXmlIntegrationFactory() {
  }

  public static RebelXmlIntegrationFactory getInstance() {
    return INSTANCE;
  }

  /** Classpath sources of the given rebel.xml; null when it is null or cannot be read. */
  public RebelSource[] getRebelClassPathSources(URL rebelXml) {
    return parse(rebelXml, "classpath");
  }

  /** Classpath sources of dir/rebel.xml; null when there is none. */
  public RebelSource[] getRebelClassPathSources(File dir) {
    return parse(find(dir, "rebel.xml"), "classpath");
  }

  /**
   * Web sources of the rebel.xml of an exploded web app dir (dir/WEB-INF/classes/rebel.xml, else
   * dir/rebel.xml); null when there is none.
   */
  public RebelSource[] getRebelWebSources(File dir) {
    URL xml = find(dir, "WEB-INF/classes/rebel.xml");
    return parse(xml != null ? xml : find(dir, "rebel.xml"), "web");
  }

  private static URL find(File dir, String path) {
    File f = dir == null ? null : new File(dir, path);
    try {
      return f != null && f.isFile() ? f.toURI().toURL() : null;
    } catch (Exception e) {
      return null;
    }
  }

  /** @param section "classpath" or "web" */
  RebelSource[] parse(URL rebelXml, String section) {
    if (rebelXml == null) return null;
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      dbf.setExpandEntityReferences(false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      db.setEntityResolver(new IgnoreDtdEntityResolver());
      Document doc;
      InputStream in = rebelXml.openStream();
      try {
        doc = db.parse(in, rebelXml.toExternalForm());
      } finally {
        in.close();
      }
      File base = "file".equals(rebelXml.getProtocol()) ? new File(rebelXml.toURI()).getParentFile() : null;
      List<RebelSource> result = new ArrayList<RebelSource>();
      for (Element sec : children(doc.getDocumentElement(), section)) {
        List<Element> dirs = new ArrayList<Element>();
        if ("web".equals(section)) {
          for (Element link : children(sec, "link")) dirs.addAll(children(link, "dir"));
        } else {
          dirs.addAll(children(sec, "dir"));
        }
        for (Element d : dirs) {
          String name = expand(d.getAttribute("name"));
          if (name.length() == 0) continue;
          File f = new File(name);
          if (!f.isAbsolute() && base != null) f = new File(base, name);
          result.add(new RebelSource(f, names(d, "include"), names(d, "exclude")));
        }
      }
      return result.toArray(new RebelSource[0]);
    } catch (Exception e) {
      log.warn("Could not read {}: {}", rebelXml, e);
      return null;
    }
  }

  private static List<String> names(Element parent, String tag) {
    List<String> result = new ArrayList<String>();
    for (Element e : children(parent, tag)) result.add(expand(e.getAttribute("name")));
    return result;
  }

  private static List<Element> children(Element parent, String localName) {
    List<Element> result = new ArrayList<Element>();
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node n = nodes.item(i);
      String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
      if (n instanceof Element && localName.equals(name)) result.add((Element) n);
    }
    return result;
  }

  private static String expand(String s) {
    Matcher m = PROPERTY.matcher(s.trim());
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String v = System.getProperty(m.group(1));
      m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
    }
    return m.appendTail(sb).toString();
  }
}
