// Stand-in for the Jira host API (com.atlassian.jira.issue.search).
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

/**
 * Runs searches against the issue index.
 */
public interface SearchProvider
{
    SearchResults search(Query query, ApplicationUser searcher, PagerFilter pager, org.apache.lucene.search.Query andQuery) throws SearchException;
}
