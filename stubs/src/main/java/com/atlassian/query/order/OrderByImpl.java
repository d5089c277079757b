// Stand-in for the Jira host API (com.atlassian.query).
package com.atlassian.query.order;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class OrderByImpl implements OrderBy {
    private final List<SearchSort> searchSorts;

    public OrderByImpl(List<SearchSort> searchSorts) {
        this.searchSorts = new ArrayList<>(searchSorts);
    }

    public List<SearchSort> getSearchSorts() {
        return searchSorts;
    }

    @Override
    public String toString() {
        return searchSorts.isEmpty() ? "" : searchSorts.stream()
                .map(s -> s.getField() + " " + s.getSortOrder())
                .collect(Collectors.joining(", ", "order by ", ""));
    }
}
