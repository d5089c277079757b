/*
 * Stores and reads plugin settings as typed entries in one property set, identified by a fixed
 * entity name and id. The set is built lazily on the first getPropertySet call through the Holder
 * class, and every static accessor then shares that one instance, so all reads and writes reach
 * the same store. Inside Jira it comes from JiraPropertySetFactory as a caching set. If that
 * component cannot be obtained, an ofbiz-backed set wrapped in a cached set is built instead. The
 * typed getters call exists first and return null, or an empty set, for a missing key.
 */
package com.soldara.raven.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.google.common.collect.ImmutableMap;
import com.opensymphony.module.propertyset.InvalidPropertyTypeException;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;
import com.soldara.raven.configuration.RavenConfigurationKey;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RavenProperties {

    private static final Logger LOG = LoggerFactory.getLogger(RavenProperties.class);
    /**
     * ENTITY_NAME and ENTITY_ID together pick the stored set, and both creation paths use the same
     * pair, so changing either one points every accessor at a different set of settings.
     */
    private static final String ENTITY_NAME = "com.soldara.raven";
    private static final long ENTITY_ID = 12345678987654321L;

    public static PropertySet getPropertySet() {
        return Holder.PROPERTY_SET;
    }

    private static PropertySet createPropertySet() {
        LOG.debug("    ### Creating Property Set");
        // A null result here means the factory is not available, and that selects the fallback
        // path below.
        final JiraPropertySetFactory jiraPropertySetFactory = ComponentAccessor.getComponent(JiraPropertySetFactory.class);
        if (jiraPropertySetFactory != null) {
            LOG.debug("    ### Building Cached Property Set");
            return jiraPropertySetFactory.buildCachingPropertySet(ENTITY_NAME, ENTITY_ID, true);
        }
        LOG.debug("    ### Building Test Property Set !!!!");
        // Fallback: an ofbiz set for the "default" delegator, wrapped in a "cached" set with
        // bulkload switched on.
        return PropertySetManager.getInstance("cached",
                ImmutableMap.of("PropertySet",
                        PropertySetManager.getInstance("ofbiz", buildPropertySet(ENTITY_NAME, ENTITY_ID)),
                        "bulkload", Boolean.TRUE));
    }

    private static Map<?, ?> buildPropertySet(final String entityName, final Long entityId)
    {
        return ImmutableMap.of("delegator.name", "default",
                "entityName", entityName,
                "entityId", entityId);
    }

    /**
     * The JVM initialises Holder, and so runs createPropertySet, only once, on first access and
     * under class-initialisation locking, so concurrent first calls still share a single set.
     */
    private static class Holder {
        static final PropertySet PROPERTY_SET = createPropertySet();
    }

    private RavenProperties() {}

    public static boolean exists(final String key) {
        return RavenProperties.getPropertySet().exists(key);
    }

    public static String get(final String key) {
        return RavenProperties.getPropertySet().getString(key);
    }

    public static String getText(final String key) {
        return RavenProperties.getPropertySet().getText(key);
    }

    /**
     * Checking exists first lets a missing key come back as null, so callers of this and the Int
     * and Boolean getters must handle null.
     */
    public static Long getLong(final String key) {
        if (RavenProperties.getPropertySet().exists(key)) {
            return RavenProperties.getPropertySet().getLong(key);
        }
        return null;
    }

    public static Integer getInt(final String key) {
        if (RavenProperties.getPropertySet().exists(key)) {
            return RavenProperties.getPropertySet().getInt(key);
        }
        return null;
    }

    public static Boolean getBoolean(final String key) {
        if (RavenProperties.getPropertySet().exists(key)) {
            return RavenProperties.getPropertySet().getBoolean(key);
        }
        return null;
    }

    /**
     * An absent key gives the immutable Collections.emptySet(); a stored value that is not a Set
     * throws InvalidPropertyTypeException instead of being converted.
     */
    public static Set getSet(final String key) {
        if (RavenProperties.getPropertySet().exists(key)) {
            final Object object = RavenProperties.getPropertySet().getObject(key);
            if (object instanceof Set) {
                return (Set) object;
            } else {
                throw new InvalidPropertyTypeException("Value type is not a Set");
            }
        }
        return Collections.emptySet();
    }

    /**
     * Empty when the key is null or not stored; otherwise holds the set's numeric type code for
     * the key.
     */
    public static Optional<Integer> getType(final String key) {
        return Optional.ofNullable(key)
                .filter(k -> RavenProperties.getPropertySet().exists(k))
                .map(k -> RavenProperties.getPropertySet().getType(k));
    }

    /**
     * Optional.of means a null from getKey() throws NullPointerException here, while the String
     * overload returns empty for a null key.
     */
    public static Optional<Integer> getType(final RavenConfigurationKey configurationKeys) {
        return Optional.of(configurationKeys.getKey())
                .filter(key -> RavenProperties.getPropertySet().exists(key))
                .map(key -> RavenProperties.getPropertySet().getType(key));
    }

    public static void set(final String key, final String value) {
        RavenProperties.getPropertySet().setString(key, value);
    }

    public static void setText(final String key, final String value) {
        RavenProperties.getPropertySet().setText(key, value);
    }

    public static void set(final String key, final boolean value) {
        RavenProperties.getPropertySet().setBoolean(key, value);
    }

    public static void set(final String key, final long value) {
        RavenProperties.getPropertySet().setLong(key, value);
    }

    public static void set(final String key, final Set value) {
        RavenProperties.getPropertySet().setObject(key, value);
    }

    public static void set(final String key, final int value) {
        RavenProperties.getPropertySet().setInt(key, value);
    }

    public static void remove(final String key) {
        RavenProperties.getPropertySet().remove(key);
    }

    /**
     * Removes every key. It loops over an ArrayList copy of getKeys() so that removals do not
     * change the collection being iterated, and casts each key to String.
     */
    public static void remove() {
        for (Object key : new java.util.ArrayList<Object>(RavenProperties.getPropertySet().getKeys())) {
            RavenProperties.getPropertySet().remove((String) key);
        }
    }
}
