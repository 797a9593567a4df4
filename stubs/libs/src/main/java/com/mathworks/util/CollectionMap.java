/* Stand-in for the maker's utility library (com.mathworks.util): a map from keys to collections of values. */
package com.mathworks.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * get and remove(key) never answer null; they answer a copy, empty when the key is absent. A key
 * whose collection becomes empty is dropped.
 */
public class CollectionMap<K, V> {
    private final Class<? extends Map> fMapClass;
    private final Class<? extends Collection> fCollectionClass;
    private final Map<K, Collection<V>> fMap;

    public CollectionMap() {
        this(LinkedHashMap.class, ArrayList.class);
    }

    public CollectionMap(Class<? extends Map> mapClass, Class<? extends Collection> collectionClass) {
        fMapClass = mapClass;
        fCollectionClass = collectionClass;
        fMap = newInstance(mapClass);
    }

    public CollectionMap(CollectionMap<K, V> other) {
        this(other.fMapClass, other.fCollectionClass);
        for (Map.Entry<K, Collection<V>> entry : other.fMap.entrySet()) {
            fMap.put(entry.getKey(), copy(entry.getValue()));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(Class<?> type) {
        try {
            return (T) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
    }

    private Collection<V> copy(Collection<V> values) {
        Collection<V> result = newInstance(fCollectionClass);
        if (values != null) {
            result.addAll(values);
        }
        return result;
    }

    public void add(K key, V value) {
        Collection<V> values = fMap.get(key);
        if (values == null) {
            values = newInstance(fCollectionClass);
            fMap.put(key, values);
        }
        values.add(value);
    }

    public Collection<V> get(K key) {
        return copy(fMap.get(key));
    }

    public void remove(K key, V value) {
        Collection<V> values = fMap.get(key);
        if (values != null) {
            values.remove(value);
            if (values.isEmpty()) {
                fMap.remove(key);
            }
        }
    }

    public Collection<V> remove(K key) {
        return copy(fMap.remove(key));
    }

    public int size() {
        return fMap.size();
    }

    public Set<Map.Entry<K, Collection<V>>> entrySet() {
        return fMap.entrySet();
    }
}
