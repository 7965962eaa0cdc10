/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class ReflectionUtil {
  private ReflectionUtil() {
  }

  /**
   * Invokes the static method of cls (or a superclass; any access) with this name whose
   * parameters accept args. IllegalArgumentException when there is none; an exception thrown by
   * the method is rethrown (checked ones wrapped in a RuntimeException).
   */
  public static Object invokeStaticByArgs(Class<?> cls, String methodName, Object[] args) {
    Object[] a = args == null ? new Object[0] : args;
    for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers()) && accepts(m.getParameterTypes(), a)) {
          try {
            m.setAccessible(true);
            return m.invoke(null, a);
          } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            if (t instanceof Error) throw (Error) t;
            throw new RuntimeException(t);
          } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
          }
        }
      }
    }
    throw new IllegalArgumentException("No static " + methodName + " in " + cls.getName() + " for the given arguments");
  }

  /** The value of the static field of cls (or a superclass; any access) with this name, or null. */
  public static Object getFieldValue(Class<?> cls, String fieldName) {
    for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(fieldName);
        f.setAccessible(true);
        return f.get(null);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      } catch (Exception e) {
        return null;
      }
    }
    return null;
  }

  private static boolean accepts(Class<?>[] types, Object[] args) {
    if (types.length != args.length) return false;
    for (int i = 0; i < types.length; i++) {
      if (args[i] == null) {
        if (types[i].isPrimitive()) return false;
      } else if (!box(types[i]).isInstance(args[i])) {
        return false;
      }
    }
    return true;
  }

  private static Class<?> box(Class<?> t) {
    if (!t.isPrimitive()) return t;
    if (t == int.class) return Integer.class;
    if (t == long.class) return Long.class;
    if (t == boolean.class) return Boolean.class;
    if (t == double.class) return Double.class;
    if (t == float.class) return Float.class;
    if (t == char.class) return Character.class;
    if (t == byte.class) return Byte.class;
    return Short.class;
  }
}
