package com.soldara.raven.model;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.version.Version;
import com.soldara.raven.util.ProjectUtil;

import java.util.Collection;

/**
 * Which version of a test set its status is analysed for.
 */
public enum TestSetAnalysisVersion {
    /**
     * No version: the status over all runs.
     */
    NO_VERSION,
    /**
     * The earliest unreleased version of the test set's project.
     */
    EARLIEST,
    /**
     * The earliest unreleased fix version assigned to the test set.
     */
    EARLIEST_ASSIGNED,
    /**
     * The first fix version assigned to the test set.
     */
    FIRST_ASSIGNED;

    /**
     * The version of the given test set this choice stands for; null when there is none.
     */
    public Version getVersion(Issue issue) {
        switch (this) {
            case EARLIEST:
                // A test set whose project is null gives null rather than failing.
                return issue.getProjectObject() == null ? null : ProjectUtil.getEarliestVersion(issue.getProjectObject());
            case EARLIEST_ASSIGNED:
                return ProjectUtil.getEarliestFixVersion(issue);
            case FIRST_ASSIGNED:
                // Takes the first fix version in the order getFixVersions returns them; nothing is
                // sorted here.
                Collection<Version> fixVersions = issue.getFixVersions();
                return fixVersions == null || fixVersions.isEmpty() ? null : fixVersions.iterator().next();
            default:
                // NO_VERSION returns null, the same value as a choice that finds no version, so
                // callers can't tell the two apart.
                return null;
        }
    }

    /**
     * The same as getVersion.
     */
    public Version resolve(Issue issue) {
        return getVersion(issue);
    }
}
