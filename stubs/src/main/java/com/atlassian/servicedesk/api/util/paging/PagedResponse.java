// Stand-in for the Jira Service Management API (com.atlassian.servicedesk).
package com.atlassian.servicedesk.api.util.paging;

import java.util.List;

/**
 * One page of results.
 *
 * @param <T> the type of the results
 */
public interface PagedResponse<T> {

    List<T> getResults();
}
