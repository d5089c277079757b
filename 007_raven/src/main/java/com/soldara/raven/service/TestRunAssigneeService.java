package com.soldara.raven.service;

import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import java.util.Map;
import java.util.Set;

/**
 * Assignees of test runs.
 */
@RavenComponent
public interface TestRunAssigneeService {
    /**
     * Maps issue id to the value of the assignee field for each issue.
     */
    Map<Long, String> collectAssignees(Set<Issue> issues, String assigneeFieldId);

    String getUserFieldValue(String assigneeFieldValue, Issue issue);

    /**
     * Throws UserNotFoundException when the username matches no user.
     */
    String resolveAssignee(String username) throws UserNotFoundException;

    /**
     * Throws UserNotFoundException like resolveAssignee.
     */
    String resolveReporter(String username) throws UserNotFoundException;
}
