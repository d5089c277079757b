// Stand-in for the Atlassian cache API (com.atlassian.cache).
package com.atlassian.cache;

/**
 * Gives the named caches.
 */
public interface CacheManager {

    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
