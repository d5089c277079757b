package com.soldara.raven.model;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.version.Version;
import com.soldara.raven.util.ProjectUtil;

import java.util.stream.Stream;

/**
 * Which version of an issue the test run status is analysed for.
 */
public enum AnalysisGroup {
    /**
     * No version: the status over all runs.
     */
    NO_VERSION,
    /**
     * The earliest unreleased version of the issue's project.
     */
    EARLIEST_UNRELEASED,
    /**
     * The earliest unreleased fix version assigned to the issue.
     */
    FIRST_ASSIGNED;

    /**
     * Matches the constant name ignoring case; an unknown or null name gives null.
     */
    public static AnalysisGroup valueByNameOf(String name) {
        // A null or unknown name matches no constant and gives null, not an exception.
        return Stream.of(values())
                .filter(group -> group.name().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }

    /**
     * The version of the given issue this group stands for; null when there is none.
     */
    public Version resolveVersion(Issue issue) {
        // NO_VERSION falls through to the default case and gives null.
        switch (this) {
            case EARLIEST_UNRELEASED:
                // A project-less issue gives null instead of failing.
                return issue.getProjectObject() == null ? null : ProjectUtil.getEarliestVersion(issue.getProjectObject());
            case FIRST_ASSIGNED:
                // Null when the issue has no earliest fix version.
                return ProjectUtil.getEarliestFixVersion(issue);
            default:
                return null;
        }
    }
}
