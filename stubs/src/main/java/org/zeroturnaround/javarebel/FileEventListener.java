/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel;

import java.io.File;

/** Told by ResourceIntegrationFactory's poller about changes under a watched directory. */
public interface FileEventListener {
  /** Whether sub-directories are watched too. */
  boolean isRecursive();

  void onFileAdd(File file);

  void onFileRemove(File file);

  void onFileChange(File file);

  /** A directory whose list of entries changed (something was added or removed in it). */
  void onFileDirty(File dir);

  /** The watched directory could not be read (for example it was deleted). */
  void onFailure();
}
