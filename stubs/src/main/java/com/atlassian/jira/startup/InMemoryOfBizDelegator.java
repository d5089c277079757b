// Stand-in for the Jira host's entity store: keeps the rows written through it in memory.
package com.atlassian.jira.startup;

import com.atlassian.jira.ofbiz.OfBizDelegator;
import org.ofbiz.core.entity.GenericValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stores each row under its entity name with the next id of the store; a row given an id keeps it.
 */
public class InMemoryOfBizDelegator implements OfBizDelegator {

    private final Map<String, List<GenericValue>> rows = new HashMap<>();
    private final AtomicLong nextId = new AtomicLong(10000);

    @Override
    public synchronized GenericValue createValue(String entityName, Map<String, Object> fields) {
        Map<String, Object> stored = new HashMap<>(fields);
        stored.putIfAbsent("id", nextId.getAndIncrement());
        GenericValue value = new GenericValue(entityName, stored);
        rows.computeIfAbsent(entityName, e -> new ArrayList<>()).add(value);
        return value;
    }
}
