package com.soldara.raven.cache.impl;

import com.soldara.raven.cache.ParsingResourceRefCacheService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the resource references of the current import in memory, by reference, until the import
 * service clears them at the end of the import.
 */
public class ParsingResourceRefCacheServiceImpl implements ParsingResourceRefCacheService {

    private static final Logger LOG = LoggerFactory.getLogger(ParsingResourceRefCacheServiceImpl.class);

    private final Map<String, Object> resolvedReferences = new ConcurrentHashMap<>();

    @Override
    public void clear() {
        // The size is read before clearing so the log shows how many references were dropped.
        // Entries added concurrently may or may not be counted.
        int size = resolvedReferences.size();
        resolvedReferences.clear();
        LOG.debug("Cleared {} resource references of the last import", size);
    }
}
