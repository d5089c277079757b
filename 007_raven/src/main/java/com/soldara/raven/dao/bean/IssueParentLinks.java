package com.soldara.raven.dao.bean;

import java.util.HashSet;
import java.util.Set;

/**
 * The requirement parents of one child issue, counted as active or archived; equal by the child id.
 */
public class IssueParentLinks {

    private final long issueId;
    private final Set<Long> parentIds = new HashSet<>();
    private int activeParentCount;
    private int archivedParentCount;

    public IssueParentLinks(long issueId) {
        this.issueId = issueId;
    }

    /**
     * The counts grow on every call while parentIds drops repeats. Adding parent 7 twice gives a
     * count of 2 but only one id.
     */
    public void addActiveParent(long parentId) {
        parentIds.add(parentId);
        activeParentCount++;
    }

    public void addArchivedParent(long parentId) {
        parentIds.add(parentId);
        archivedParentCount++;
    }

    public long getIssueId() {
        return issueId;
    }

    public Set<Long> getParentIds() {
        return parentIds;
    }

    public int getActiveParentCount() {
        return activeParentCount;
    }

    public int getArchivedParentCount() {
        return archivedParentCount;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the child id. Changing the parents of an instance held in a
        // hash set therefore keeps it findable.
        return this == o || (o instanceof IssueParentLinks && issueId == ((IssueParentLinks) o).issueId);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(issueId);
    }
}
