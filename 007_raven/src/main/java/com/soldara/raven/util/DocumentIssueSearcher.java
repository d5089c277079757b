/*
 * Loads the issues for a collection of issue ids with one JQL "issue in (ids)" query. The query
 * runs as the logged-in user with security overridden. A SearchException is logged and yields an
 * empty list instead of propagating.
 */
package com.soldara.raven.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.web.bean.PagerFilter;
import com.soldara.wrapper.IssueSearcher;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentIssueSearcher {
    private static final Logger LOG = LoggerFactory.getLogger(DocumentIssueSearcher.class);

    public static List<Issue> getDocumentIssues(final Collection<Long> issueIds, final IssueSearcher searcher) {
        JqlQueryBuilder jqlBuilder = JqlQueryBuilder.newBuilder();
        jqlBuilder.where().issue().in().numbers(issueIds);
        try {
            // The unlimited pager filter returns every match rather than a first page.
            return searcher.searchIssuesOverrideSecurity(jqlBuilder.buildQuery(), UserUtil.getLoggedInUser(), PagerFilter.getUnlimitedFilter());
        } catch (SearchException e) {
            LOG.error("Error loading lucene document issues", e);
        }
        return Collections.emptyList();
    }
}
