package com.soldara.wrapper;

import java.util.Collections;
import java.util.List;

/**
 * One page of issue ids (or keys) found by a search, with the total number of matches over all
 * pages.
 */
public class IdSearchResults<T> {

    /**
     * One shared raw instance for every element type; its list is immutable, so callers must not
     * add to it.
     */
    @SuppressWarnings("rawtypes")
    public static final IdSearchResults EMPTY = new IdSearchResults<>(Collections.emptyList(), 0);

    private final List<T> results;
    private final int total;

    public IdSearchResults(List<T> results, int total) {
        this.results = results;
        this.total = total;
    }

    public List<T> getResults() {
        return results;
    }

    public int getTotal() {
        return total;
    }
}
