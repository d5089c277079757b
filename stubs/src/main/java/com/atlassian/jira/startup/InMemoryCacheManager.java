// Stand-in for the Atlassian cache: in-memory named caches.
package com.atlassian.jira.startup;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one cache per name. A cache builds missing values with its loader and, when its settings say so,
 * forgets a value the given number of milliseconds after it was written.
 */
public class InMemoryCacheManager implements CacheManager {

    private final Map<String, LoadingCache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name,
                n -> new LoadingCache<>(loader, settings == null ? null : settings.getExpireAfterWrite()));
    }

    private static class LoadingCache<K, V> implements Cache<K, V> {

        private final CacheLoader<K, V> loader;
        private final Long expireAfterWrite;
        private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();

        LoadingCache(CacheLoader<K, V> loader, Long expireAfterWrite) {
            this.loader = loader;
            this.expireAfterWrite = expireAfterWrite;
        }

        @Override
        public V get(K key) {
            long now = System.currentTimeMillis();
            Entry<V> entry = entries.get(key);
            if (entry == null || expireAfterWrite != null && now - entry.written >= expireAfterWrite) {
                V value = loader.load(key);
                if (value == null) {
                    entries.remove(key);
                    return null;
                }
                entry = new Entry<>(value, now);
                entries.put(key, entry);
            }
            return entry.value;
        }

        @Override
        public void remove(K key) {
            entries.remove(key);
        }

        @Override
        public void removeAll() {
            entries.clear();
        }
    }

    private static class Entry<V> {

        private final V value;
        private final long written;

        Entry(V value, long written) {
            this.value = value;
            this.written = written;
        }
    }
}
