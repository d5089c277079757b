package com.soldara.raven.model;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

/**
 * One changed field of an activity entry, with its old and new value.
 */
public interface ActivityItem extends Entity {

    ActivityEntry getActivityEntry();
    void setActivityEntry(ActivityEntry activityEntry);

    String getField();
    void setField(String field);

    /**
     * Unlimited length, so long old or new values are not cut at the default column size. Keep
     * getter and setter annotated alike.
     */
    @StringLength(StringLength.UNLIMITED)
    String getOldValue();
    @StringLength(StringLength.UNLIMITED)
    void setOldValue(String oldValue);

    @StringLength(StringLength.UNLIMITED)
    String getNewValue();
    @StringLength(StringLength.UNLIMITED)
    void setNewValue(String newValue);
}
