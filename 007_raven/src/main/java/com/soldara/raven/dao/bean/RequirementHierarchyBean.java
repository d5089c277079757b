package com.soldara.raven.dao.bean;

import java.util.Set;

public class RequirementHierarchyBean {

    private final long id;
    private final Set<Long> childIds;

    /**
     * The set is kept as passed, so changes the caller makes to it show through getChildIds.
     */
    public RequirementHierarchyBean(long id, Set<Long> childIds) {
        this.id = id;
        this.childIds = childIds;
    }

    public long getId() {
        return id;
    }

    public Set<Long> getChildIds() {
        return childIds;
    }
}
