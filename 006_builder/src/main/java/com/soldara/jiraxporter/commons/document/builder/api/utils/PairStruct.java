package com.soldara.jiraxporter.commons.document.builder.api.utils;

/**
 * Two values kept together.
 */
public class PairStruct<K, V> {

    private final K key;
    private final V value;

    /**
     * Either value may be null; nothing is checked.
     */
    public PairStruct(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
