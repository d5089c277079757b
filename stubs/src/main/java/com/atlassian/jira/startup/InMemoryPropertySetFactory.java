// Stand-in for the Jira host: in-memory property sets.
package com.atlassian.jira.startup;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one memory property set per entity name and id for as long as the launcher runs; each property set or
 * removed is written to the host's property tables too (numbers, strings and texts with their values).
 */
public class InMemoryPropertySetFactory implements JiraPropertySetFactory {

    private final Map<String, PropertySet> sets = new ConcurrentHashMap<>();

    @Override
    public PropertySet buildCachingPropertySet(String entityName, Long entityId, boolean bulkLoad) {
        // The bulkLoad flag is ignored and one set is kept per entity, so every caller shares its
        // values; in Jira the flag loads all of the entity's properties into the cache up front.
        return sets.computeIfAbsent(entityName + ":" + entityId, key -> {
            StoredPropertySet set = new StoredPropertySet(entityName, entityId);
            set.init(new HashMap<>(), new HashMap<>());
            return set;
        });
    }

    private static final class StoredPropertySet extends MemoryPropertySet {

        private final String entityName;
        private final Long entityId;

        StoredPropertySet(String entityName, Long entityId) {
            this.entityName = entityName;
            this.entityId = entityId;
        }

        @Override
        protected synchronized void setImpl(int type, String key, Object value) {
            super.setImpl(type, key, value);
            long id = HostTables.nextId();
            Object[] entry = HostTables.sql("INSERT INTO propertyentry (id, entity_name, entity_id, property_key) VALUES (?, ?, ?, ?)",
                    id, entityName, entityId, key);
            if (type == BOOLEAN || type == INT || type == LONG) {
                Object number = value instanceof Boolean ? Long.valueOf((Boolean) value ? 1 : 0) : Long.valueOf(((Number) value).longValue());
                HostTables.write(deleted(key), entry, HostTables.sql("INSERT INTO propertynumber (id, propertyvalue) VALUES (?, ?)", id, number));
            } else if (type == STRING || type == TEXT) {
                HostTables.write(deleted(key), entry, HostTables.sql("INSERT INTO property" + (type == STRING ? "string" : "text")
                        + " (id, propertyvalue) VALUES (?, ?)", id, value));
            } else {
                HostTables.write(deleted(key), entry);
            }
        }

        @Override
        public synchronized void remove(String key) {
            super.remove(key);
            HostTables.write(deleted(key));
        }

        /** Deletes the key's entry of this entity with its value (the delete cascades through the value tables). */
        private Object[] deleted(String key) {
            return HostTables.sql("WITH gone AS (DELETE FROM propertyentry WHERE entity_name = ? AND entity_id = ? AND property_key = ?"
                    + " RETURNING id), n AS (DELETE FROM propertynumber WHERE id IN (SELECT id FROM gone)),"
                    + " s AS (DELETE FROM propertystring WHERE id IN (SELECT id FROM gone))"
                    + " DELETE FROM propertytext WHERE id IN (SELECT id FROM gone)", entityName, entityId, key);
        }
    }
}
