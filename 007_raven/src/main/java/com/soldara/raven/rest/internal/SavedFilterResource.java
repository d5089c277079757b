package com.soldara.raven.rest.internal;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.license.LicenseService;

import java.util.Optional;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The saved filters (Jira search requests) the reports and gadgets refer to.
 */
@Path("savedfilter")
public class SavedFilterResource extends LicenseCheckedResource {

    private final SearchRequestService searchRequestService;
    private final JiraAuthenticationContext authenticationContext;

    public SavedFilterResource(LicenseService licenseService, SearchRequestService searchRequestService,
                               JiraAuthenticationContext authenticationContext) {
        super(licenseService);
        this.searchRequestService = searchRequestService;
        this.authenticationContext = authenticationContext;
    }

    /**
     * The saved filter with the id, when the user may see it.
     */
    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFilter(@PathParam("id") Long filterId) {
        Optional<Response> licenseError = licenseErrorJson();
        if (licenseError.isPresent()) {
            return licenseError.get();
        }
        return Optional.ofNullable(filterId)
                .map(id -> searchRequestService.getFilter(new JiraServiceContextImpl(authenticationContext.getLoggedInUser()), id))
                .map(filter -> Response.ok(new FilterSearchBean(filter)).cacheControl(ResponseHelper.noCacheControl).build())
                .orElseGet(() -> ResponseHelper.errorResponse(Response.Status.NOT_FOUND, "Filter not found: " + filterId));
    }

    /**
     * A saved filter as the filter pickers show it: its id and name.
     */
    @DoNotObfuscate
    public static class FilterSearchBean {

        @JsonProperty
        private final Long id;
        @JsonProperty
        private final String name;

        public FilterSearchBean(SearchRequest searchRequest) {
            this.id = searchRequest.getId();
            this.name = searchRequest.getName();
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
