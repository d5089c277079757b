package com.soldara.raven.model;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

/**
 * Usage counter of one analytics event, keyed by the event name.
 */
public interface AnalyticsEntry extends RawEntity<String> {

    /**
     * The key is the event name set by the caller, not generated; a second entry with the same key
     * collides.
     */
    @PrimaryKey("KEY")
    @NotNull
    String getKey();
    void setKey(String key);

    String getDescription();
    void setDescription(String description);

    long getCount();
    void setCount(long count);
}
