// Stand-in for the Atlassian cache API (com.atlassian.cache).
package com.atlassian.cache;

/**
 * A named cache whose missing values are built by its loader.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public interface Cache<K, V> {

    V get(K key);

    void remove(K key);

    void removeAll();
}
