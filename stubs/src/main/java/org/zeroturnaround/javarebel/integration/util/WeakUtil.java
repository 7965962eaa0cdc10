/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.FileEventListener;

/** Weak holders, so that registering a listener does not keep it alive. */
public final class WeakUtil {
  private WeakUtil() {
  }

  /** A set (equals-based, not synchronized) whose elements are held weakly. */
  public static <T> Set<T> createWeakHashSet() {
    return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
  }

  /** A listener that forwards to l while l is alive, and ignores events after that. */
  public static FileEventListener weak(FileEventListener l) {
    final WeakReference<FileEventListener> ref = new WeakReference<FileEventListener>(l);
    return new FileEventListener() {
      public boolean isRecursive() {
        FileEventListener l = ref.get();
        return l != null && l.isRecursive();
      }

      public void onFileAdd(File file) {
        FileEventListener l = ref.get();
        if (l != null) l.onFileAdd(file);
      }

      public void onFileRemove(File file) {
        FileEventListener l = ref.get();
        if (l != null) l.onFileRemove(file);
      }

      public void onFileChange(File file) {
        FileEventListener l = ref.get();
        if (l != null) l.onFileChange(file);
      }

      public void onFileDirty(File dir) {
        FileEventListener l = ref.get();
        if (l != null) l.onFileDirty(dir);
      }

      public void onFailure() {
        FileEventListener l = ref.get();
        if (l != null) l.onFailure();
      }
    };
  }

  /** A listener that forwards to l while l is alive. */
  public static ClassLoaderDestructionListener weakCDL(ClassLoaderDestructionListener l) {
    final WeakReference<ClassLoaderDestructionListener> ref = new WeakReference<ClassLoaderDestructionListener>(l);
    return new ClassLoaderDestructionListener() {
      public void onDestroy(ClassLoader cl) {
        ClassLoaderDestructionListener l = ref.get();
        if (l != null) l.onDestroy(cl);
      }
    };
  }
}
