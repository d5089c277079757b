package com.soldara.raven.issue.link;

import com.atlassian.jira.issue.fields.rest.json.beans.IssueLinkJsonBean;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean;

import java.util.Optional;

/**
 * Builds the beans of the links shown with a test run: links to other issues and links to things outside.
 */
@RavenComponent
public interface IssueLinkBeanFactory
{
    /**
     * The bean of a link to another issue; empty when the linked issue can't be found.
     */
    Optional<RemoteIssueLinkBean> createFromJson(IssueLinkJsonBean issueLink);

    /**
     * The bean of a remote link; empty when its address is not a valid URI.
     */
    Optional<RemoteIssueLinkBean> createFromRemoteLink(RemoteIssueLink remoteLink);
}
