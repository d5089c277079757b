// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web.action.issue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.IssueNotFoundException;
import com.atlassian.jira.exception.IssuePermissionException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.web.action.IssueActionSupport;

public class AbstractIssueSelectAction extends IssueActionSupport {
    private Long id;
    private String key;
    private Issue issue;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
        this.issue = null;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
        this.issue = null;
    }

    public MutableIssue getIssueObject() throws IssueNotFoundException, IssuePermissionException {
        if (issue == null) {
            IssueManager issueManager = ComponentAccessor.getComponent(IssueManager.class);
            issue = id != null ? issueManager.getIssueObject(id) : key != null ? issueManager.getIssueObject(key) : null;
            if (issue == null) {
                throw new IssueNotFoundException("Issue not found: " + (id != null ? id : key));
            }
            if (!getPermissionManager().hasPermission(Permissions.BROWSE, issue, getLoggedInUser())) {
                throw new IssuePermissionException("No permission to browse issue " + issue.getKey());
            }
        }
        return issue instanceof MutableIssue ? (MutableIssue) issue
                : ComponentAccessor.getComponent(IssueManager.class).getIssueObject(issue.getId());
    }

    public void setIssueObject(Issue issue) {
        this.issue = issue;
        if (issue != null) {
            this.id = issue.getId();
            this.key = issue.getKey();
        }
    }

    public void assertIssueIsValid() throws IssueNotFoundException, IssuePermissionException {
        getIssueObject();
    }

    public Project getProjectObject() {
        return issue == null ? null : issue.getProjectObject();
    }

    public String getViewUrl() {
        return "/browse/" + (issue != null ? issue.getKey() : key);
    }
}
