// Stand-in for the Jira host: in-memory saved filters (search requests).
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Holds the filters saved through it, each stored with the next id. The stand-in host shares no filter, so a user
 * sees the filters he owns.
 */
public class InMemorySearchRequestManager implements SearchRequestManager {

    private final Map<Long, SearchRequest> filters = new TreeMap<>();
    private long nextId = 10000;

    /** Saves a copy of the filter under the next id and answers it. */
    public synchronized SearchRequest create(SearchRequest filter) {
        Long id = nextId++;
        SearchRequest stored = new SearchRequest(filter.getQuery(), filter.getOwner(), filter.getName(), filter.getDescription()) {
            @Override
            public Long getId() {
                return id;
            }
        };
        filters.put(id, stored);
        return stored;
    }

    @Override
    public synchronized SearchRequest getSearchRequestById(Long id) {
        return id == null ? null : filters.get(id);
    }

    @Override
    public SearchRequest getSearchRequestById(ApplicationUser user, Long id) {
        SearchRequest filter = getSearchRequestById(id);
        // Only the owner gets the filter in this stub, and a null user gets none; Jira also
        // returns filters shared with the user.
        return filter != null && isOwner(user, filter) ? filter : null;
    }

    @Override
    public synchronized SearchRequest getOwnedSearchRequestByName(ApplicationUser author, String name) {
        return filters.values().stream().filter(f -> isOwner(author, f) && Objects.equals(f.getName(), name)).findFirst()
                .orElse(null);
    }

    @Override
    public synchronized List<SearchRequest> findByNameIgnoreCase(String name) {
        return filters.values().stream().filter(f -> f.getName() != null && f.getName().equalsIgnoreCase(name))
                .collect(Collectors.toList());
    }

    private static boolean isOwner(ApplicationUser user, SearchRequest filter) {
        return user != null && filter.getOwner() != null && Objects.equals(user.getKey(), filter.getOwner().getKey());
    }
}
