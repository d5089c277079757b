// Stand-in for the Jira host's filter service: reads and saves filters through the in-memory search requests.
package com.atlassian.jira.startup;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchRequest;

/**
 * A user reads the filters he owns; a filter is saved for the user of the context.
 */
public class InMemorySearchRequestService implements SearchRequestService {

    private final InMemorySearchRequestManager searchRequestManager;

    public InMemorySearchRequestService(InMemorySearchRequestManager searchRequestManager) {
        this.searchRequestManager = searchRequestManager;
    }

    @Override
    public SearchRequest getFilter(JiraServiceContext serviceContext, Long filterId) {
        SearchRequest filter = searchRequestManager.getSearchRequestById(serviceContext.getLoggedInApplicationUser(), filterId);
        if (filter == null) {
            serviceContext.getErrorCollection().addErrorMessage("The filter " + filterId + " does not exist or is not yours.");
        }
        return filter;
    }

    @Override
    public SearchRequest createFilter(JiraServiceContext serviceContext, SearchRequest request) {
        return searchRequestManager.create(new SearchRequest(request.getQuery(), serviceContext.getLoggedInApplicationUser(),
                request.getName(), request.getDescription()));
    }
}
