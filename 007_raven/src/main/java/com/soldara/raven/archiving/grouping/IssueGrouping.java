package com.soldara.raven.archiving.grouping;

import com.soldara.raven.issuetype.RavenIssueType;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Issue ids grouped by Raven issue type, and whether any grouped issue is a requirement.
 */
public class IssueGrouping {

    /**
     * EnumMap keeps types in declaration order; a type with no issues has no entry.
     */
    private final Map<RavenIssueType, Set<Long>> issueIds = new EnumMap<>(RavenIssueType.class);
    private boolean hasRequirements;

    public void addIssue(RavenIssueType issueType, Long issueId) {
        // One set per type, so adding the same id twice keeps one; a null type throws
        // NullPointerException.
        issueIds.computeIfAbsent(issueType, type -> new HashSet<>()).add(issueId);
    }

    /**
     * The ids of the issues of any of the given types.
     */
    public Set<Long> getIssueIds(RavenIssueType... issueTypes) {
        // Returns a fresh set the caller may change; no types gives an empty set.
        Set<Long> ids = new HashSet<>();
        for (RavenIssueType issueType : issueTypes) {
            ids.addAll(issueIds.getOrDefault(issueType, new HashSet<>()));
        }
        return ids;
    }

    public boolean hasRequirements() {
        return hasRequirements;
    }

    /**
     * Set separately; addIssue never changes it.
     */
    public void setHasRequirements(boolean hasRequirements) {
        this.hasRequirements = hasRequirements;
    }
}
