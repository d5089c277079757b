package com.soldara.raven.jqlfunc.service;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;

import java.util.Optional;
import java.util.Set;

/**
 * Resolves saved filters by id or name and exposes their issue ids.
 */
@RavenComponent
public interface FilterJQLService {

    /**
     * Get {@code SearchRequest} from filter name or filter id.
     *
     * @param filterName the filter name
     * @param user       application user
     * @return optional {@code SearchRequest}
     */
    Optional<SearchRequest> findSearchRequest(final ApplicationUser user, final String filterName);

    /**
     * Finds a filter based on the supplied filter name and returns a set of issue ids that belong
     * to that filter.
     *
     * @return a set of issue ids
     */
    Set<Long> findIssueIdsByFilter(ApplicationUser user, String filterName);
}
