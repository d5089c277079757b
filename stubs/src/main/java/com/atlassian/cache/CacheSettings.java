// Stand-in for the Atlassian cache API (com.atlassian.cache).
package com.atlassian.cache;

/**
 * How a cache behaves, made by {@link CacheSettingsBuilder}.
 */
public interface CacheSettings {

    /** The time in milliseconds after which a written entry expires, or null for none. */
    Long getExpireAfterWrite();

    /** Whether the cache is local to the node. */
    Boolean getLocal();
}
