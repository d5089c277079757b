// Stand-in for the Jira host API (com.atlassian.jira.config).
package com.atlassian.jira.config;

import com.atlassian.jira.issue.resolution.Resolution;

import java.util.List;

/**
 * Reads and manages the issue resolutions.
 */
public interface ResolutionManager
{
    Resolution createResolution(String name, String description);

    void removeResolution(String resolutionId, String otherResolutionId);

    Resolution getResolution(String id);

    List<Resolution> getResolutions();
}
