package com.soldara.raven.issue.link.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueLinkJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.status.Status;
import com.soldara.raven.issue.link.IssueLinkBeanFactory;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean;
import com.soldara.raven.util.StatusCategoryCompatibilityUtil;

import java.net.URI;
import java.util.Optional;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a link to another issue from the linked issue (summary, type, status, priority, resolution) and a
 * remote link from what the link itself holds.
 */
public class IssueLinkBeanFactoryImpl implements IssueLinkBeanFactory
{
    private static final Logger LOG = LoggerFactory.getLogger(IssueLinkBeanFactoryImpl.class);

    private final IssueManager issueManager;
    private final JiraBaseUrls jiraBaseUrls;

    public IssueLinkBeanFactoryImpl(IssueManager issueManager, JiraBaseUrls jiraBaseUrls)
    {
        this.issueManager = issueManager;
        this.jiraBaseUrls = jiraBaseUrls;
    }

    @Override
    public Optional<RemoteIssueLinkBean> createFromJson(IssueLinkJsonBean issueLink)
    {
        final Issue linkedIssue = issueManager.getIssueObject(issueLink.getIssueKey());
        if (linkedIssue == null)
        {
            LOG.debug("Linked issue {} not found", issueLink.getIssueKey());
            return Optional.empty();
        }
        // Example: key ABC-1 gives the base URL followed by "/browse/ABC-1".
        final String issueUrl = jiraBaseUrls.baseUrl() + "/browse/" + linkedIssue.getKey();
        final Status status = linkedIssue.getStatus();
        return Optional.of(new RemoteIssueLinkBean(
                NumberUtils.isDigits(issueLink.getId()) ? Long.valueOf(issueLink.getId()) : null,
                URI.create(issueUrl),
                issueLink.getType(),
                linkedIssue.getKey(),
                linkedIssue.getSummary(),
                linkedIssue.getId(),
                iconUrl(linkedIssue.getIssueType()),
                name(linkedIssue.getIssueType()),
                iconUrl(status),
                name(status),
                status == null ? "" : StatusCategoryCompatibilityUtil.getColorName(status),
                iconUrl(linkedIssue.getPriority()),
                name(linkedIssue.getPriority()),
                issueUrl,
                status == null ? "" : StatusCategoryCompatibilityUtil.getStatusCategoryKey(status),
                linkedIssue.getResolution() != null));
    }

    @Override
    public Optional<RemoteIssueLinkBean> createFromRemoteLink(RemoteIssueLink remoteLink)
    {
        final URI uri;
        try
        {
            // URI.create throws IllegalArgumentException on bad syntax, which makes the result
            // empty.
            uri = URI.create(remoteLink.getUrl());
        }
        catch (IllegalArgumentException e)
        {
            LOG.debug("Remote link {} has no valid address", remoteLink.getId());
            return Optional.empty();
        }
        return Optional.of(new RemoteIssueLinkBean(
                remoteLink.getId(),
                uri,
                remoteLink.getRelationship(),
                remoteLink.getTitle(),
                remoteLink.getSummary(),
                null,
                remoteLink.getIconUrl(),
                remoteLink.getIconTitle(),
                null,
                null,
                null,
                null,
                null,
                remoteLink.getUrl(),
                null,
                false));
    }

    private static String iconUrl(IssueConstant constant)
    {
        // A missing type, status or priority gives a null icon and name.
        return constant == null ? null : constant.getCompleteIconUrl();
    }

    private static String name(IssueConstant constant)
    {
        return constant == null ? null : constant.getName();
    }
}
