/*
 * Serves a GET endpoint that returns the search filters the filter manager defines for one issue
 * type, given by name, with each filter wrapped in a bean built with the i18n helper. The query
 * parameter is trimmed and matched to the issue-type enum without regard to case. A missing, blank
 * or unmatched name yields a 400 with a localised message before the manager is consulted. The
 * response is marked not to be cached.
 */
package com.soldara.raven.rest.internal;

import static com.soldara.raven.rest.internal.ResponseHelper.errorResponse;
import static com.soldara.raven.rest.internal.ResponseHelper.noCacheControl;

import com.atlassian.jira.util.I18nHelper;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.beans.IssueSearchFilterBean;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.IssueSearchFilterManager;
import com.soldara.raven.service.FilterDescriptor;
import com.soldara.raven.util.EnumUtils;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/issue/search/filter")
@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
@Produces(MediaType.APPLICATION_JSON)
public class IssueSearchFilterResource {
    // Source of the per-type filter lists; the switch below calls one getter of it for each
    // handled issue type.
    private final IssueSearchFilterManager filterManager;
    private final I18nHelper i18n;

    public IssueSearchFilterResource(IssueSearchFilterManager filterManager,
                                     I18nHelper i18n) {
        this.filterManager = filterManager;
        this.i18n = i18n;
    }

    @GET
    public Response getFilters(@QueryParam("issueType") String issueTypeName) {
        // The blank check trims first, so a value of only spaces such as "   " counts as missing
        // and gets the type-required 400.
        if (issueTypeName == null || issueTypeName.trim().isEmpty()) {
            String text = i18n.getText("view-issue-search-filter.error.type-required");
            return errorResponse(Response.Status.BAD_REQUEST, text);
        }

        // The trimmed name is matched ignoring case, so "testset" and " TestSet " both resolve to
        // TESTSET. A name with no matching constant gives an empty Optional, which becomes null
        // here.
        RavenIssueType issueType = EnumUtils.safeValueOfIgnoreCase(RavenIssueType.class, issueTypeName.trim()).orElse(null);
        if (issueType == null) {
            String text = i18n.getText("view-issue-search-filter.error.type-not-xray");
            return errorResponse(Response.Status.BAD_REQUEST, text);
        }

        List<FilterDescriptor> filters = null;
        // Each handled issue type maps to exactly one manager getter.
        switch (issueType) {
            case TEST:
                filters = filterManager.getTestFilters();
                break;
            case TESTSET:
                filters = filterManager.getTestSetFilters();
                break;
            case PRECONDITION:
                filters = filterManager.getPreconditionFilters();
                break;
            case TESTPLAN:
                filters = filterManager.getTestPlanFilters();
                break;
            case TESTEXECUTION:
                filters = filterManager.getTestExecutionFilters();
                break;
            default:
                break;
        }

        // Iterables.transform only gives a lazy view, so copying it into an ArrayList applies the
        // function to every descriptor here. Every bean therefore exists before the response is
        // built.
        List<IssueSearchFilterBean> filterBeans = Lists.newArrayList(Iterables.transform(filters, new Function<FilterDescriptor, IssueSearchFilterBean>() {
            @Override
            public IssueSearchFilterBean apply(FilterDescriptor input) {
                return new IssueSearchFilterBean(input, i18n);
            }
        }));

        return Response.ok(filterBeans)
                .cacheControl(noCacheControl)
                .build();
    }
}
