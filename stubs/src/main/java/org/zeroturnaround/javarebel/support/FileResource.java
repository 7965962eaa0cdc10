/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.zeroturnaround.javarebel.Resource;

public class FileResource implements Resource {
  private final File file;

  public FileResource(File file) {
    this.file = file;
  }

  /** The file's content; an unreadable file throws an unchecked exception. */
  public byte[] getBytes() {
    try {
      return Files.readAllBytes(file.toPath());
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read " + file, e);
    }
  }

  public long lastModified() {
    return file.lastModified();
  }
}
