package com.soldara.raven.datatable;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A data table of entries that each belong to an issue. The options' search and column filters and sort
 * orders first select and order the issues (through the issue search); then each entry must match
 * {@link #matches}, the subclass sorts the matching entries, and the page of the options is cut.
 *
 * @param <T> the entry type
 */
public abstract class AbstractDataTable<T> extends IssueDataSource {

    private final Function<T, Long> issueIdOf;

    protected AbstractDataTable(CustomFieldManager customFieldManager, FieldManager fieldManager, ApplicationUser user,
                                IssueSearcher searcher, Function<T, Long> issueIdOf) {
        super(customFieldManager, fieldManager, user, searcher);
        this.issueIdOf = issueIdOf;
    }

    /**
     * The page of the entries that match the options, with the subclass's summary of all matching entries.
     */
    public DataTableResult<T> fetch(DataTableOptions options, Collection<T> entries) {
        // Groups entries by issue id in first-seen order. Entries of one issue keep their input
        // order.
        final Map<Long, List<T>> byIssue = new LinkedHashMap<>();
        for (T entry : entries) {
            byIssue.computeIfAbsent(issueIdOf.apply(entry), id -> new ArrayList<>()).add(entry);
        }
        // Only the search text, column filters and sort go to the issue search. The page is left
        // out, so it is cut only after entry filtering.
        final DataTableOptions issueOptions = new DataTableOptions().setSearch(options.getSearch());
        options.getSearchColumns().forEach(issueOptions::addSearchColumn);
        options.getSortColumns().forEach(issueOptions::addSortColumn);
        final List<T> matching = new ArrayList<>();
        // Entries whose issue the search does not return are dropped. Matching follows the
        // search's issue order until sorted below.
        for (Issue issue : searchIssues(issueOptions, byIssue.keySet()).getRows()) {
            for (T entry : byIssue.getOrDefault(issue.getId(), Collections.emptyList())) {
                if (matches(entry, options.getSearch(), options.getSearchColumns())) {
                    matching.add(entry);
                }
            }
        }
        sortByColumns(matching, options.getSortColumns());
        // A negative start or length counts as 0. Example: start 20 and length 10 with 25 matching
        // gives entries 20 to 24; start 30 gives an empty page.
        final int start = options.getPositionStart() == null ? 0 : Math.max(0, options.getPositionStart());
        final int end = options.getPositionLength() == null ? matching.size()
                : Math.min(matching.size(), start + Math.max(0, options.getPositionLength()));
        // The copy keeps the page independent of the subList view of matching.
        final List<T> page = start >= end ? Collections.emptyList() : new ArrayList<>(matching.subList(start, end));
        // The total counts all entries and the filtered count all matching. The summary covers
        // every matching entry, not just the page. The raw start is passed, possibly null.
        return new DataTableResult<>(page, entries.size(), matching.size(), options.getPositionStart(),
                summarize(matching));
    }

    /** True when the entry stays in the table for the search text and column filters. */
    abstract boolean matches(T entry, String search, Map<String, String> searchColumns);

    /** Sorts the matching entries in place by the sort columns (column to "asc"/"desc"). */
    protected abstract void sortByColumns(List<T> matching, Map<String, String> sortColumns);

    /** The aggregates of the matching entries, or null. */
    abstract Map<String, Integer> summarize(List<T> matching);
}
