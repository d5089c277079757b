package com.soldara.raven.beans;

import com.soldara.raven.requirement.grouping.GroupingDescriptor;

/**
 * Pairs a grouping descriptor with one value, both fixed at construction.
 */
public class GroupingFieldBean {
    private GroupingDescriptor descriptor;
    private String value;

    public GroupingFieldBean(GroupingDescriptor descriptor, String value) {
        this.descriptor = descriptor;
        this.value = value;
    }

    public GroupingDescriptor getDescriptor() {
        return descriptor;
    }

    public String getValue() {
        return value;
    }
}
