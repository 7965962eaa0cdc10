/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.util;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/** Resolves every external entity (DTDs included) to empty content, so nothing is fetched. */
public class IgnoreDtdEntityResolver implements EntityResolver {
  public InputSource resolveEntity(String publicId, String systemId) {
    InputSource source = new InputSource(new StringReader(""));
    source.setPublicId(publicId);
    source.setSystemId(systemId);
    return source;
  }
}
