package com.soldara.raven.service.impl;

import com.atlassian.jira.util.ErrorCollection;

import java.util.Optional;

import net.java.ao.Query;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Checks and resolves the limit (results per page) and page (from 1) of paged REST calls, and pages
 * ActiveObjects queries.
 */
public class PaginationHelper {

    private static final int DEFAULT_PAGE = 1;
    /**
     * The maximum also serves as the default limit.
     */
    private static final int MAX_RESULTS = 100;

    public int getDefaultPage() {
        return DEFAULT_PAGE;
    }

    public int getDefaultLimit() {
        return MAX_RESULTS;
    }

    public int getMaxResults() {
        return MAX_RESULTS;
    }

    public int getMaximumResultsPerPage() {
        return MAX_RESULTS;
    }

    /**
     * Adds an error for a limit or page below 1, or a limit above the maximum; returns them as given
     * (left limit, right page), either may be null.
     */
    public Pair<Integer, Integer> validate(Integer limit, Integer page, ErrorCollection errors) {
        // A limit below 1 gets only the first error. No check stops the others, and all errors go
        // to the caller's collection.
        if (limit != null && limit < 1) {
            errors.addErrorMessage("The limit must be a positive number.");
        } else if (limit != null && limit > MAX_RESULTS) {
            errors.addErrorMessage("The limit must not exceed " + MAX_RESULTS + ".");
        }
        if (page != null && page < 1) {
            errors.addErrorMessage("The page must be a positive number.");
        }
        // The values come back unchanged even when invalid; callers must check the errors.
        return Pair.of(limit, page);
    }

    public Pair<Integer, Integer> validatePagination(Integer limit, Integer page, ErrorCollection errors) {
        return validate(limit, page, errors);
    }

    public Pair<Integer, Integer> checkLimitAndPage(Integer limit, Integer page, ErrorCollection errors) {
        return validate(limit, page, errors);
    }

    /**
     * As {@link #validate}, with the defaults filled in.
     */
    public Pair<Integer, Integer> validatePaginationParams(Integer limit, Integer page, ErrorCollection errors) {
        validate(limit, page, errors);
        // Only nulls get defaults; invalid values pass through as given.
        return Pair.of(limit == null ? MAX_RESULTS : limit, page == null ? DEFAULT_PAGE : page);
    }

    /**
     * The limit to use: the given one, the maximum when only a page is given, null when neither is.
     */
    public Integer resolveLimit(Integer limit, Integer page) {
        return limit != null ? limit : page != null ? Integer.valueOf(MAX_RESULTS) : null;
    }

    /**
     * The page to use: the given one, the first when only a limit is given, null when neither is.
     */
    public Integer resolvePage(Integer limit, Integer page) {
        return page != null ? page : limit != null ? Integer.valueOf(DEFAULT_PAGE) : null;
    }

    /**
     * Index of the first result of the page (inclusive).
     */
    public Integer getStartIndex(Integer limit, Integer page) {
        // At least one of limit and page must be given. With limit 20 and page 3 the page runs
        // from 40 up to 60; page 2 alone runs from 100 up to 200.
        return (resolvePage(limit, page) - 1) * resolveLimit(limit, page);
    }

    /**
     * Index after the last result of the page (exclusive).
     */
    public Integer getEndIndex(Integer limit, Integer page) {
        return resolvePage(limit, page) * resolveLimit(limit, page);
    }

    /**
     * As {@link #getStartIndex}, null when neither limit nor page is given.
     */
    public Integer getStartAt(Integer limit, Integer page) {
        return limit == null && page == null ? null : getStartIndex(limit, page);
    }

    /**
     * As {@link #getEndIndex}, null when neither limit nor page is given.
     */
    public Integer getEndAt(Integer limit, Integer page) {
        return limit == null && page == null ? null : getEndIndex(limit, page);
    }

    /**
     * The query limited to one page; empty when the offset is negative or the page size not positive.
     */
    public Optional<Query> paginate(Query query, int offset, int pageSize) {
        // A null query is also empty, instead of being paged.
        if (query == null || offset < 0 || pageSize < 1) {
            return Optional.empty();
        }
        return Optional.of(query.offset(offset).limit(pageSize));
    }
}
