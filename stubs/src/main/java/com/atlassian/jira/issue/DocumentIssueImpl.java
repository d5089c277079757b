// Stand-in for the Jira host API (com.atlassian.jira.issue).
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;
import org.ofbiz.core.entity.GenericValue;

/**
 * An issue read from a search index document.
 */
public abstract class DocumentIssueImpl implements Issue {

    public abstract Collection<ProjectComponent> getComponentObjects();

    public abstract Priority getPriorityObject();

    public abstract Resolution getResolutionObject();

    public abstract GenericValue getParent();

    public abstract Collection<GenericValue> getSubTasks();

    public abstract void store();
}
