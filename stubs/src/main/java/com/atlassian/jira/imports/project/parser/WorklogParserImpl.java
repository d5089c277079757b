// Stand-in for the Jira host API (com.atlassian.jira.imports.project.parser).
package com.atlassian.jira.imports.project.parser;

import com.atlassian.jira.external.beans.ExternalWorklog;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

/**
 * Reads a worklog from the attributes of a backup entity.
 */
public class WorklogParserImpl
{
    public ExternalWorklog parse(Map<String, String> attributes)
    {
        ExternalWorklog worklog = new ExternalWorklog();
        worklog.setId(attributes.get("id"));
        worklog.setIssueId(attributes.get("issue"));
        worklog.setAuthor(attributes.get("author"));
        worklog.setComment(attributes.get("body"));
        String timeWorked = attributes.get("timeworked");
        worklog.setTimeSpent(timeWorked == null ? null : Long.valueOf(timeWorked));
        String startDate = attributes.get("startdate");
        worklog.setStartDate(startDate == null ? null : new Date(Timestamp.valueOf(startDate).getTime()));
        return worklog;
    }
}
