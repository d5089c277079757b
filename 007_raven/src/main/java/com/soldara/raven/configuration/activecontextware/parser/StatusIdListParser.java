package com.soldara.raven.configuration.activecontextware.parser;

import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.status.Status;
import com.soldara.raven.util.OperationResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads a comma-separated list of workflow status ids, as the configuration forms send it.
 */
public class StatusIdListParser
{
    private final StatusManager statusManager;

    public StatusIdListParser(StatusManager statusManager)
    {
        this.statusManager = statusManager;
    }

    /**
     * The statuses in the order given; a failure when the list is missing or names an unknown status. An empty
     * text gives an empty list.
     */
    public OperationResult<List<Status>> parse(String statusIds)
    {
        // Only a missing list fails. An empty or all-blank text is read as no statuses.
        if (statusIds == null) {
            return OperationResult.fail("No status ids given");
        }
        List<Status> statuses = new ArrayList<>();
        // Blank entries are skipped: " 1, ,3 " gives the statuses with ids 1 and 3.
        for (String id : StringUtils.split(statusIds, ',')) {
            String trimmed = id.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            Status status = statusManager.getStatus(trimmed);
            // The first unknown id ends the parse with a failure, so no partial list comes back. A
            // repeated id is kept twice.
            if (status == null) {
                return OperationResult.fail("Unknown status id " + trimmed);
            }
            statuses.add(status);
        }
        return OperationResult.success(statuses);
    }
}
