/*
 * Implements Issue as a read-through view over a DocumentIssueImpl, forwarding nearly every
 * accessor to the wrapped issue unchanged. Two points differ. Fix versions are fetched once and
 * cached, with a fresh copy returned on each call. Custom field values are routed to an abstract
 * hook that subclasses implement instead of the delegate. store() is forwarded as well, so any
 * write goes wherever the delegate sends it.
 */
package com.soldara.wrapper;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.DocumentIssueImpl;
import com.atlassian.jira.issue.Issue;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import javax.annotation.Nullable;

import org.ofbiz.core.entity.GenericValue;

/**
 * Concrete subclasses only have to supply getLuceneCustomFieldValue; every other Issue method is
 * already answered by the delegate.
 */
public abstract class RavenLuceneIssueBase implements Issue {
    /**
     * Protected so subclasses can read the wrapped issue when building custom field values; it is
     * not null-checked, so a null argument only fails on the first accessor call.
     */
    protected final DocumentIssueImpl delegate;
    /**
     * Cache for getFixVersions; null means the delegate has not been asked yet.
     */
    private Collection<Version> fixVersionValues = null;

    /**
     * Stores the given issue as is, with no copying and no eager loading.
     */
    public RavenLuceneIssueBase(DocumentIssueImpl documentIssue) {
        this.delegate = documentIssue;
    }

    @Override
    public Long getId() {
        return delegate.getId();
    }

    /**
     * Returns the project as a raw GenericValue record; getProjectObject returns the Project
     * object.
     */
    public GenericValue getProject() {
        return delegate.getProject();
    }

    @Override
    public Project getProjectObject() {
        return delegate.getProjectObject();
    }

    public Long getProjectId() {
        return delegate.getProjectId();
    }

    public IssueType getIssueType() {
        return delegate.getIssueType();
    }

    /**
     * Forwards to the same delegate method as getIssueType, so both return the same value.
     */
    public IssueType getIssueTypeObject() {
        return delegate.getIssueType();
    }

    public String getIssueTypeId() {
        return delegate.getIssueTypeId();
    }

    public String getSummary() {
        return delegate.getSummary();
    }

    /**
     * getAssigneeUser and getAssignee forward to separate delegate methods, so each keeps whatever
     * semantics the delegate gives it.
     */
    public ApplicationUser getAssigneeUser() {
        return delegate.getAssigneeUser();
    }

    public ApplicationUser getAssignee() {
        return delegate.getAssignee();
    }

    public String getAssigneeId() {
        return delegate.getAssigneeId();
    }

    public Collection<ProjectComponent> getComponentObjects() {
        return delegate.getComponentObjects();
    }

    public Collection<ProjectComponent> getComponents() {
        return delegate.getComponents();
    }

    public ApplicationUser getReporterUser() {
        return delegate.getReporterUser();
    }

    public ApplicationUser getReporter() {
        return delegate.getReporter();
    }

    public String getReporterId() {
        return delegate.getReporterId();
    }

    public ApplicationUser getCreator() {
        return delegate.getCreator();
    }

    public String getCreatorId() {
        return delegate.getCreatorId();
    }

    public String getDescription() {
        return delegate.getDescription();
    }

    public String getEnvironment() {
        return delegate.getEnvironment();
    }

    public Collection<Version> getAffectedVersions() {
        return delegate.getAffectedVersions();
    }

    public Collection<Version> getFixVersions() {
        // Loaded on the first call only; later calls reuse the cached collection, so changes in
        // the delegate after that are not seen.
        if (fixVersionValues == null) {
            fixVersionValues = delegate.getFixVersions();
        }

        // Each call returns a new ArrayList, so callers can modify the result without touching the
        // cache; e.g. two calls give equal but distinct lists while the delegate is queried once.
        return new ArrayList<>(fixVersionValues);
    }

    public Timestamp getDueDate() {
        return delegate.getDueDate();
    }

    public GenericValue getSecurityLevel() {
        return delegate.getSecurityLevel();
    }

    public Long getSecurityLevelId() {
        return delegate.getSecurityLevelId();
    }

    /**
     * The priority may be absent, so callers must handle null from both priority accessors.
     */
    @Nullable
    public Priority getPriority() {
        return delegate.getPriority();
    }

    @Nullable
    public Priority getPriorityObject() {
        return delegate.getPriorityObject();
    }

    public String getResolutionId() {
        return delegate.getResolutionId();
    }

    public Resolution getResolution() {
        return delegate.getResolution();
    }

    public Resolution getResolutionObject() {
        return delegate.getResolutionObject();
    }

    @Override
    public String getKey() {
        return delegate.getKey();
    }

    public Long getNumber() {
        return delegate.getNumber();
    }

    public Long getVotes() {
        return delegate.getVotes();
    }

    public Long getWatches() {
        return delegate.getWatches();
    }

    public Timestamp getCreated() {
        return delegate.getCreated();
    }

    public Timestamp getUpdated() {
        return delegate.getUpdated();
    }

    public Timestamp getResolutionDate() {
        return delegate.getResolutionDate();
    }

    public Long getWorkflowId() {
        return delegate.getWorkflowId();
    }

    public Object getCustomFieldValue(CustomField customField) {
        // Deliberately bypasses the delegate: custom field values always come from the subclass
        // hook.
        return this.getLuceneCustomFieldValue(customField);
    }

    /**
     * Implementations decide how a custom field's value is produced for this issue; the result
     * reaches callers of getCustomFieldValue unchanged.
     */
    protected abstract Object getLuceneCustomFieldValue(CustomField customField);

    public Status getStatus() {
        return delegate.getStatus();
    }

    public String getStatusId() {
        return delegate.getStatusId();
    }

    public Status getStatusObject() {
        return delegate.getStatusObject();
    }

    public Long getOriginalEstimate() {
        return delegate.getOriginalEstimate();
    }

    public Long getEstimate() {
        return delegate.getEstimate();
    }

    public Long getTimeSpent() {
        return delegate.getTimeSpent();
    }

    public Object getExternalFieldValue(String fieldName) {
        // External field values, unlike custom fields, still come straight from the delegate.
        return delegate.getExternalFieldValue(fieldName);
    }

    public boolean isSubTask() {
        return delegate.isSubTask();
    }

    /**
     * Parent and subtask accessors forward to the delegate, so any lookups they need happen there.
     */
    public Long getParentId() {
        return delegate.getParentId();
    }

    public boolean isCreated() {
        return delegate.isCreated();
    }

    public Issue getParentObject() {
        return delegate.getParentObject();
    }

    public GenericValue getParent() {
        return delegate.getParent();
    }

    public Collection<GenericValue> getSubTasks() {
        return delegate.getSubTasks();
    }

    public Collection<Issue> getSubTaskObjects() {
        return delegate.getSubTaskObjects();
    }

    public boolean isEditable() {
        return delegate.isEditable();
    }

    public IssueRenderContext getIssueRenderContext() {
        return delegate.getIssueRenderContext();
    }

    public Collection<Attachment> getAttachments() {
        return delegate.getAttachments();
    }

    public Set<Label> getLabels() {
        return delegate.getLabels();
    }

    /**
     * Raw field access by key is forwarded as is, with no conversion or caching here.
     */
    public String getString(String key) {
        return delegate.getString(key);
    }

    public Timestamp getTimestamp(String key) {
        return delegate.getTimestamp(key);
    }

    public Long getLong(String key) {
        return delegate.getLong(key);
    }

    public GenericValue getGenericValue() {
        return delegate.getGenericValue();
    }

    public void store() {
        // This class adds no write logic; persistence is entirely the delegate's.
        delegate.store();
    }
}
