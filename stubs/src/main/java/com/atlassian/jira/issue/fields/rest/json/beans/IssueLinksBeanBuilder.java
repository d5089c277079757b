// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.rest.json.beans).
package com.atlassian.jira.issue.fields.rest.json.beans;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the REST beans of an issue's links.
 */
public class IssueLinksBeanBuilder {

    private final ApplicationProperties applicationProperties;
    private final IssueLinkManager issueLinkManager;
    private final JiraAuthenticationContext authenticationContext;
    private final JiraBaseUrls jiraBaseUrls;
    private final Issue issue;

    public IssueLinksBeanBuilder(ApplicationProperties applicationProperties, IssueLinkManager issueLinkManager,
            JiraAuthenticationContext authenticationContext, JiraBaseUrls jiraBaseUrls, Issue issue) {
        this.applicationProperties = applicationProperties;
        this.issueLinkManager = issueLinkManager;
        this.authenticationContext = authenticationContext;
        this.jiraBaseUrls = jiraBaseUrls;
        this.issue = issue;
    }

    public List<IssueLinkJsonBean> buildIssueLinks() {
        if (!issueLinkManager.isLinkingEnabled()) {
            return null;
        }
        List<IssueLinkJsonBean> links = new ArrayList<>();
        for (IssueLink link : issueLinkManager.getOutwardLinks(issue.getId())) {
            links.add(new IssueLinkJsonBean(String.valueOf(link.getId()), link.getIssueLinkType().getOutward(),
                    link.getDestinationObject().getKey(), true));
        }
        for (IssueLink link : issueLinkManager.getInwardLinks(issue.getId())) {
            links.add(new IssueLinkJsonBean(String.valueOf(link.getId()), link.getIssueLinkType().getInward(),
                    link.getSourceObject().getKey(), false));
        }
        return links;
    }
}
