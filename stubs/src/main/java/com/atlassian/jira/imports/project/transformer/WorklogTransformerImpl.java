// Stand-in for the Jira host API (com.atlassian.jira.imports.project.transformer).
package com.atlassian.jira.imports.project.transformer;

import com.atlassian.jira.external.beans.ExternalWorklog;
import com.atlassian.jira.imports.project.mapper.ProjectImportMapper;

/**
 * Gives a worklog of the backup the issue id and author of this system.
 */
public class WorklogTransformerImpl
{
    public ExternalWorklog transform(ProjectImportMapper projectImportMapper, ExternalWorklog oldWorklog)
    {
        ExternalWorklog worklog = new ExternalWorklog();
        worklog.setIssueId(projectImportMapper.getIssueMapper().getMappedId(oldWorklog.getIssueId()));
        String author = projectImportMapper.getUserMapper().getMappedUserKey(oldWorklog.getAuthor());
        worklog.setAuthor(author != null ? author : oldWorklog.getAuthor());
        worklog.setComment(oldWorklog.getComment());
        worklog.setTimeSpent(oldWorklog.getTimeSpent());
        worklog.setStartDate(oldWorklog.getStartDate());
        return worklog;
    }
}
