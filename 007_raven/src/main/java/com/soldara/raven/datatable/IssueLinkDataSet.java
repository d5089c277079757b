package com.soldara.raven.datatable;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.wrapper.IssueSearcher;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * The data table of issue links: the options apply to the issue at one end of each link (the target of
 * outward links, the source of inward ones); the column "rank" sorts by the link's rank.
 */
public class IssueLinkDataSet extends AbstractDataTable<RavenIssueLink> {

    public static final String RANK = "rank";

    public IssueLinkDataSet(CustomFieldManager customFieldManager, FieldManager fieldManager, ApplicationUser user,
                            IssueSearcher searcher, Function<RavenIssueLink, Long> linkedIssue) {
        super(customFieldManager, fieldManager, user, searcher, linkedIssue);
    }

    /**
     * Every link matches: neither the search text nor the column searches narrow the rows.
     */
    @Override
    boolean matches(RavenIssueLink link, String search, Map<String, String> searchColumns) {
        return true;
    }

    @Override
    protected void sortByColumns(List<RavenIssueLink> matching, Map<String, String> sortColumns) {
        // Only the rank column sorts and other sort columns are ignored. Any direction but "desc"
        // (in any case) sorts ascending. List.sort is stable, so links of equal rank keep their
        // input order.
        final String rankDir = sortColumns.get(RANK);
        if (rankDir != null) {
            final Comparator<RavenIssueLink> byRank = Comparator.comparingInt(RavenIssueLink::getRank);
            matching.sort(StringUtils.equalsIgnoreCase("desc", rankDir) ? byRank.reversed() : byRank);
        }
    }

    @Override
    Map<String, Integer> summarize(List<RavenIssueLink> matching) {
        // No counts per status are made for links.
        return null;
    }

    /**
     * query, getResult and process all run the same fetch.
     */
    public DataTableResult<RavenIssueLink> query(DataTableOptions options, Collection<RavenIssueLink> links) {
        return fetch(options, links);
    }

    public DataTableResult<RavenIssueLink> getResult(DataTableOptions options, Collection<RavenIssueLink> links) {
        return fetch(options, links);
    }

    public DataTableResult<RavenIssueLink> process(DataTableOptions options, Collection<RavenIssueLink> links) {
        return fetch(options, links);
    }
}
