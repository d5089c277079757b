package com.soldara.raven.rest.internal.project;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.rest.internal.AbstractDataTableResource;
import com.soldara.wrapper.IssueSearchResults;
import com.soldara.wrapper.IssueSearcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the project page tables, which page through a JQL search of the project's issues.
 */
public abstract class BaseProjectResource extends AbstractDataTableResource {

    private static final Logger LOG = LoggerFactory.getLogger(BaseProjectResource.class);

    protected BaseProjectResource(LicenseService licenseService, IssueSearcher issueSearcher) {
        super(licenseService, issueSearcher);
    }

    /**
     * Without a length the search returns every result; without a start the page begins at 0.
     */
    protected PagerFilter createPagerFilter(DataTableOptions options) {
        if (options.getPositionLength() == null) {
            return PagerFilter.getUnlimitedFilter();
        }
        int start = options.getPositionStart() == null ? 0 : options.getPositionStart();
        return PagerFilter.newPageAlignedFilter(start, options.getPositionLength());
    }

    /**
     * Runs the search for the logged-in user. When the requested page lies past the last result,
     * the last page is searched instead and the options' start moves there.
     */
    protected IssueSearchResults searchIssues(DataTableOptions options, Query query, PagerFilter pagerFilter) {
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        try {
            IssueSearchResults results = issueSearcher.search(query, user, pagerFilter);
            // Retries only when a later page came back empty while results exist. An empty first
            // page, or a search with no results, is returned unchanged.
            if (results.isEmpty() && results.getTotal() > 0 && pagerFilter.getStart() > 0) {
                int start = lastPageStart(results.getTotal(), options.getPositionLength());
                // options is changed in place, so the start the caller shows matches the page that
                // was returned.
                options.setRange(start, options.getPositionLength());
                results = issueSearcher.search(query, user, createPagerFilter(options));
            }
            return results;
        } catch (SearchException e) {
            // A failed search is logged and shown as an empty table instead of an error response.
            LOG.error("Error searching for issues", e);
            return IssueSearchResults.EMPTY;
        }
    }

    /**
     * The start of the last page: total 45 with length 20 gives (44 / 20) * 20 = 40, and total 40
     * gives 20. A total of 0 gives 0, as does a missing or non-positive length.
     */
    private static int lastPageStart(int total, Integer length) {
        return length == null || length <= 0 ? 0 : ((total - 1) / length) * length;
    }

    /**
     * The start of the page shown, never past the last result.
     */
    protected Integer getStartIndex(DataTableOptions options, IssueSearchResults results) {
        int start = options.getPositionStart() == null ? 0 : options.getPositionStart();
        // A start at or past the total moves to the last page. A start of 0 stays 0 even when
        // there are no results.
        if (start > 0 && start >= results.getTotal()) {
            return lastPageStart(results.getTotal(), options.getPositionLength());
        }
        return start;
    }

    protected Integer getResultInfo(DataTableOptions options, IssueSearchResults results) {
        return getStartIndex(options, results);
    }

    protected Integer computeDisplayStart(DataTableOptions options, IssueSearchResults results) {
        return getStartIndex(options, results);
    }
}
