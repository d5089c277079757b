/*
 * Resolves a saved filter, by id or by name, as the given user sees it. It then returns the ids of
 * every issue the filter's query matches, using an unlimited pager. When no filter is found or the
 * search throws SearchException, the result is the single id 0 rather than an empty set.
 */
package com.soldara.raven.jqlfunc.service.impl;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.soldara.raven.jqlfunc.service.FilterJQLService;
import com.soldara.wrapper.IdSearchResults;
import com.soldara.wrapper.IssueSearcher;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterJQLServiceImpl implements FilterJQLService {
    private final Logger log = LoggerFactory.getLogger(FilterJQLServiceImpl.class);

    private final IssueSearcher issueSearcher;
    private final SearchRequestManager searchRequestManager;

    public FilterJQLServiceImpl(final IssueSearcher issueSearcher, final SearchRequestManager searchRequestManager) {
        this.issueSearcher = issueSearcher;
        this.searchRequestManager = searchRequestManager;
    }

    @Override
    public Set<Long> findIssueIdsByFilter(final ApplicationUser user, final String filterName) {
        Optional<SearchRequest> searchRequest = findSearchRequest(user, filterName);

        if (searchRequest.isPresent()) {
            try {
                IdSearchResults results = issueSearcher.searchIds(searchRequest.get().getQuery(), user, PagerFilter.getUnlimitedFilter());
                return new HashSet<>(results.getResults());
            }
            catch (SearchException e) {
                log.error("Error searching for issues with filter {}", filterName, e);
                return Collections.singleton(0L);
            }
        }
        return Collections.singleton(0L);
    }

    @Override
    public Optional<SearchRequest> findSearchRequest(final ApplicationUser user, final String filterName) {
        // A numeric string is tried as a filter id first. If no filter with that id is visible to
        // the user, the same string is searched as a name, so a filter literally named "123" is
        // still found.
        if (StringUtils.isNumeric(filterName)) {
            Optional<SearchRequest> optFilter = Optional.ofNullable(searchRequestManager.getSearchRequestById(user,
                    Long.parseLong(filterName)));

            return optFilter.isPresent() ? optFilter : findByName(user, filterName);
        }

        return findByName(user, filterName);
    }

    private Optional<SearchRequest> findByName(final ApplicationUser user, final String filterName) {
        // Names match case-insensitively. Each hit is re-fetched for the user, null results are
        // skipped, and the first remaining match is returned.
        return searchRequestManager.findByNameIgnoreCase(filterName).stream()
                .map(filter -> searchRequestManager.getSearchRequestById(user, filter.getId()))
                .filter(Objects::nonNull)
                .findFirst();
    }


}
