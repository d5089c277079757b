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
 * An issue of the host.
 */
public interface Issue extends com.atlassian.jira.issue.context.IssueContext {

    Long getId();

    GenericValue getProject();

    Project getProjectObject();

    Long getProjectId();

    IssueType getIssueType();

    IssueType getIssueTypeObject();

    String getIssueTypeId();

    String getSummary();

    ApplicationUser getAssigneeUser();

    ApplicationUser getAssignee();

    String getAssigneeId();

    Collection<ProjectComponent> getComponents();

    ApplicationUser getReporterUser();

    ApplicationUser getReporter();

    String getReporterId();

    ApplicationUser getCreator();

    String getCreatorId();

    String getDescription();

    String getEnvironment();

    Collection<Version> getAffectedVersions();

    Collection<Version> getFixVersions();

    Timestamp getDueDate();

    GenericValue getSecurityLevel();

    Long getSecurityLevelId();

    Priority getPriority();

    String getResolutionId();

    Resolution getResolution();

    String getKey();

    boolean isArchived();

    Long getNumber();

    Long getVotes();

    Long getWatches();

    Timestamp getCreated();

    Timestamp getUpdated();

    Timestamp getResolutionDate();

    Long getWorkflowId();

    Object getCustomFieldValue(CustomField customField);

    Status getStatus();

    String getStatusId();

    Status getStatusObject();

    Long getOriginalEstimate();

    Long getEstimate();

    Long getTimeSpent();

    Object getExternalFieldValue(String fieldName);

    boolean isSubTask();

    Long getParentId();

    boolean isCreated();

    Issue getParentObject();

    Collection<Issue> getSubTaskObjects();

    boolean isEditable();

    IssueRenderContext getIssueRenderContext();

    Collection<Attachment> getAttachments();

    Set<Label> getLabels();

    String getString(String name);

    Timestamp getTimestamp(String name);

    Long getLong(String name);

    GenericValue getGenericValue();
}
