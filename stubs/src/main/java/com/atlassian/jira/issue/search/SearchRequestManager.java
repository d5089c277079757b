// Stand-in for the Jira host API (com.atlassian.jira.issue.search).
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;
import java.util.List;

/**
 * Reads saved filters.
 */
public interface SearchRequestManager {

    SearchRequest getSearchRequestById(Long id);

    SearchRequest getSearchRequestById(ApplicationUser user, Long id);

    SearchRequest getOwnedSearchRequestByName(ApplicationUser author, String name);

    List<SearchRequest> findByNameIgnoreCase(String name);
}
