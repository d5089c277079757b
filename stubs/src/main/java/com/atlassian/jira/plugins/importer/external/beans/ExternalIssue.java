// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.external.beans).
package com.atlassian.jira.plugins.importer.external.beans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * An issue read from the source of an import.
 */
public class ExternalIssue
{
    private String externalId;
    private boolean autoExternalId;
    private String key;
    private String issueType;
    private String summary;
    private String reporter;
    private String assignee;
    private String description;
    private String environment;
    private String status;
    private String priority;
    private String resolution;
    private Collection<String> labels;
    private Collection<String> components;
    private Collection<String> fixedVersions;
    private Collection<String> affectedVersions;
    private Date created;
    private Date updated;
    private Date resolutionDate;
    private Date duedate;
    private Long originalEstimate;
    private Long estimate;
    private Long timeSpent;
    private List<ExternalComment> comments;
    private List<ExternalAttachment> attachments;
    private List<ExternalCustomFieldValue> externalCustomFieldValues = new ArrayList<>();

    public void setExternalId(String externalId)
    {
        this.externalId = externalId;
    }

    public void setAutoExternalId(boolean autoExternalId)
    {
        this.autoExternalId = autoExternalId;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public void setIssueType(String issueType)
    {
        this.issueType = issueType;
    }

    public void setSummary(String summary)
    {
        this.summary = summary;
    }

    public void setReporter(String reporter)
    {
        this.reporter = reporter;
    }

    public void setAssignee(String assignee)
    {
        this.assignee = assignee;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setEnvironment(String environment)
    {
        this.environment = environment;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setPriority(String priority)
    {
        this.priority = priority;
    }

    public void setResolution(String resolution)
    {
        this.resolution = resolution;
    }

    public void setLabels(Collection<String> labels)
    {
        this.labels = labels;
    }

    public void setComponents(Collection<String> components)
    {
        this.components = components;
    }

    public void setFixedVersions(Collection<String> fixedVersions)
    {
        this.fixedVersions = fixedVersions;
    }

    public void setAffectedVersions(Collection<String> affectedVersions)
    {
        this.affectedVersions = affectedVersions;
    }

    public void setCreated(Date created)
    {
        this.created = created;
    }

    public void setUpdated(Date updated)
    {
        this.updated = updated;
    }

    public void setResolutionDate(Date resolutionDate)
    {
        this.resolutionDate = resolutionDate;
    }

    public void setDuedate(Date duedate)
    {
        this.duedate = duedate;
    }

    public void setOriginalEstimate(Long originalEstimate)
    {
        this.originalEstimate = originalEstimate;
    }

    public void setEstimate(Long estimate)
    {
        this.estimate = estimate;
    }

    public void setTimeSpent(Long timeSpent)
    {
        this.timeSpent = timeSpent;
    }

    public void setComments(List<ExternalComment> comments)
    {
        this.comments = comments;
    }

    public void setAttachments(List<ExternalAttachment> attachments)
    {
        this.attachments = attachments;
    }

    public String getExternalId()
    {
        return externalId;
    }

    public String getIssueType()
    {
        return issueType;
    }

    public String getSummary()
    {
        return summary;
    }

    public String getReporter()
    {
        return reporter;
    }

    public String getAssignee()
    {
        return assignee;
    }

    public String getDescription()
    {
        return description;
    }

    public String getPriority()
    {
        return priority;
    }

    public Collection<String> getLabels()
    {
        return labels;
    }

    public Collection<String> getFixedVersions()
    {
        return fixedVersions;
    }

    public List<ExternalCustomFieldValue> getExternalCustomFieldValues()
    {
        return externalCustomFieldValues;
    }

    public List<ExternalAttachment> getAttachments()
    {
        return attachments;
    }

    public void setExternalCustomFieldValues(List<ExternalCustomFieldValue> externalCustomFieldValues)
    {
        this.externalCustomFieldValues = new ArrayList<>(externalCustomFieldValues);
    }

    public void addExternalCustomFieldValue(ExternalCustomFieldValue value)
    {
        externalCustomFieldValues.add(value);
    }
}
