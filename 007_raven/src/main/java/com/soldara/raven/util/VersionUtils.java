package com.soldara.raven.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Finds project versions from the values requests carry.
 */
public final class VersionUtils
{
    private VersionUtils()
    {
    }

    /**
     * The version with that id, or else the version of that name in the issue's project; null when neither exists.
     */
    public static Version resolveVersion(VersionManager versionManager, Issue issue, String version)
    {
        // Blank input gives null without a lookup.
        if (StringUtils.isBlank(version)) {
            return null;
        }
        String value = version.trim();
        // A number is tried as an id first. A version named "123" is found by name only when no
        // version has id 123.
        if (StringUtils.isNumeric(value)) {
            Version byId = versionManager.getVersion(Long.valueOf(value));
            if (byId != null) {
                return byId;
            }
        }
        return versionManager.getVersion(issue.getProjectObject().getId(), value);
    }
}
