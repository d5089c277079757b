package com.soldara.raven.cache;

import com.soldara.raven.RavenComponent;

/**
 * Holds the resource references resolved while parsing one import of execution results.
 */
@RavenComponent
public interface ParsingResourceRefCacheService {

    /**
     * Forgets every reference, so the next import starts afresh.
     */
    void clear();
}
