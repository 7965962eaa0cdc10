/* Stand-in for the host's SDK, written for this project (not the host's own code). */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map whose keys are compared by identity and held weakly: an entry goes away once its key is
 * garbage collected. Not synchronized; entrySet() is a snapshot.
 */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {
  private final Map<Key, V> map = new HashMap<Key, V>();
  private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

  @Override
  public V put(K key, V value) {
    expunge();
    return map.put(new Key(key, queue), value);
  }

  @Override
  public V get(Object key) {
    expunge();
    return map.get(new Key(key, null));
  }

  @Override
  public boolean containsKey(Object key) {
    expunge();
    return map.containsKey(new Key(key, null));
  }

  @Override
  public V remove(Object key) {
    expunge();
    return map.remove(new Key(key, null));
  }

  @Override
  public int size() {
    expunge();
    return map.size();
  }

  @Override
  public void clear() {
    map.clear();
    expunge();
  }

  @Override
  @SuppressWarnings("unchecked")
  public Set<Map.Entry<K, V>> entrySet() {
    expunge();
    Set<Map.Entry<K, V>> result = new LinkedHashSet<Map.Entry<K, V>>();
    for (Map.Entry<Key, V> e : map.entrySet()) {
      Object k = e.getKey().get();
      if (k != null) result.add(new SimpleEntry<K, V>((K) k, e.getValue()));
    }
    return result;
  }

  private void expunge() {
    Reference<?> ref;
    while ((ref = queue.poll()) != null) map.remove(ref);
  }

  private static final class Key extends WeakReference<Object> {
    private final int hash;

    Key(Object key, ReferenceQueue<Object> q) {
      super(key, q);
      hash = System.identityHashCode(key);
    }

    @Override
    public int hashCode() {
      return hash;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Key)) return false;
      Object k = get();
      return k != null && k == ((Key) o).get();
    }
  }
}
