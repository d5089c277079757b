// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util.collect;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder<K, V> {
    private final Map<K, V> map = new LinkedHashMap<>();

    public static <K, V> MapBuilder<K, V> newBuilder() {
        return new MapBuilder<>();
    }

    public MapBuilder<K, V> add(K key, V value) {
        map.put(key, value);
        return this;
    }

    public MapBuilder<K, V> addAll(Map<? extends K, ? extends V> other) {
        map.putAll(other);
        return this;
    }

    public Map<K, V> toMap() {
        return new LinkedHashMap<>(map);
    }
}
