/* Stand-in for the maker's utility library (com.mathworks.util): a thread-safe least-recently-used cache that loads missing values. */
package com.mathworks.util;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class Cache<K, V> {
    private final Loader<K, V> fLoader;
    private final Map<K, V> fMap;

    public Cache(Loader<K, V> loader, final int capacity) {
        fLoader = loader;
        fMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > capacity;
            }
        };
    }

    /**
     * The cached value, loaded (and kept) on a miss; a failure of the loader is thrown.
     */
    public V get(K key) throws IOException {
        synchronized (fMap) {
            if (fMap.containsKey(key)) {
                return fMap.get(key);
            }
        }
        V value = fLoader.load(key);
        synchronized (fMap) {
            fMap.put(key, value);
        }
        return value;
    }

    public interface Loader<K, V> {
        V load(K key) throws IOException;
    }
}
