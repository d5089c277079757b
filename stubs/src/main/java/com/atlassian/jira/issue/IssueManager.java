// Stand-in for the Jira host API (com.atlassian.jira.issue).
package com.atlassian.jira.issue;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import org.ofbiz.core.entity.GenericEntityException;

/**
 * Reads issues of the host.
 */
public interface IssueManager {

    MutableIssue getIssueObject(Long id);

    MutableIssue getIssueObject(String key);

    MutableIssue getIssueByCurrentKey(String key);

    MutableIssue getIssueObjectByWorkflow(Long workflowId) throws GenericEntityException;

    <T extends Issue> List<T> getIssueObjects(Collection<Long> ids);

    <T extends Issue> List<T> getIssueObjects(List<Issue> issues);

    Collection<Long> getIssueIdsForProject(Long projectId) throws GenericEntityException;

    long getIssueCountForProject(Long projectId);

    Set<String> getAllIssueKeys(Long issueId);

    Set<Long> getIdsOfMissingIssues(Set<Long> ids);

    boolean isExistingIssueKey(String key) throws GenericEntityException;

    Issue archiveIssue(ApplicationUser user, Issue issue, EventDispatchOption eventDispatchOption, boolean sendMail);
}
