/*
 * Answers a parameter search for an issue by resolving the entity id to an issue, checking browse
 * permission, and asking ParameterSearchService for matching parameter definitions, which are
 * returned as REST beans. An entityId of -1 short-circuits to an empty list before any lookup. An
 * unknown issue gives 400 and a failed permission check gives 401. Definitions the factory cannot
 * resolve to a REST bean are dropped from the result.
 */
package com.soldara.raven.rest.internal.parameterizedtest;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.sun.jersey.spi.container.ResourceFilters;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamDefinition;
import com.soldara.raven.parameterizedtest.param.ParamRestBean;
import com.soldara.raven.rest.api.LicenseCheckFilter;
import com.soldara.raven.rest.filter.ExceptionResponseFilter;
import com.soldara.raven.rest.internal.parameterizedtest.factory.DatasetRestBeanFactory;
import com.soldara.raven.service.ParameterSearchService;
import com.soldara.raven.service.PermissionService;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import static com.soldara.raven.rest.internal.ResponseHelper.errorResponse;
import static com.soldara.raven.rest.internal.ResponseHelper.noCacheControl;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.UNAUTHORIZED;

@Path("/parameterizedtest")
@Consumes({"application/json"})
@Produces({"application/json"})
@ResourceFilters({LicenseCheckFilter.class, ExceptionResponseFilter.class})
public class ParameterizedTestResource {

    // Entity id sent when no issue exists yet; answered with an empty result
    private static final Long UNSPECIFIED_ID = -1L;

    private final IssueManager issueManager;
    private final DatasetRestBeanFactory datasetRestBeanFactory;
    private final ParameterSearchService parameterSearchService;
    private final PermissionService permissionService;

    public ParameterizedTestResource(IssueManager issueManager,
                                     DatasetRestBeanFactory datasetRestBeanFactory,
                                     ParameterSearchService parameterSearchService,
                                     PermissionService permissionService) {
        this.issueManager = issueManager;
        this.datasetRestBeanFactory = datasetRestBeanFactory;
        this.parameterSearchService = parameterSearchService;
        this.permissionService = permissionService;
    }

    // entityId is a primitive long, so an absent parameter arrives as 0, which is looked up as an
    // issue rather than treated as unspecified. entityType and subEntityId pass through unchecked,
    // and a null searchTerm becomes an empty string.
    @GET
    @Path("/paramSearch")
    public Response searchParameters(@QueryParam("entityId") long entityId,
                                     @QueryParam("entityType") String entityType,
                                     @QueryParam("subEntityId") Long subEntityId,
                                     @QueryParam("searchTerm") String searchByValue) {
        String searchTerm = Optional.ofNullable(searchByValue).orElse("");
        // The boxed constant is unboxed for this comparison, so entityId=-1 gets 200 and []
        // without touching the issue manager or the permission check.
        if (entityId == UNSPECIFIED_ID) {
            return Response
                    .ok(toRestBeans(Collections.emptyList()))
                    .cacheControl(noCacheControl)
                    .build();
        }
        Issue issue = this.issueManager.getIssueObject(entityId);
        if (Objects.isNull(issue)) {
            // The message echoes the requested id; for example, entityId=42 with no such issue
            // answers 400 with "Invalid issue Id 42".
            return errorResponse(BAD_REQUEST, "Invalid issue Id " + entityId);
        }
        if (!permissionService.hasBrowsePermission(issue)) {
            return errorResponse(UNAUTHORIZED, "User has no browse permission for " + issue.getKey());
        }
        final List<ParamDefinition> paramDefinitions = this.parameterSearchService
                .searchParameters(issue, entityType, subEntityId, searchTerm);
        return Response
                .ok(toRestBeans(paramDefinitions))
                .cacheControl(noCacheControl)
                .build();
    }

    // Keeps only definitions for which resolveParamRestBean returns a present Optional, in their
    // original order; an empty input yields an empty list.
    private List<ParamRestBean> toRestBeans(List<ParamDefinition> paramDefinitions) {
        return paramDefinitions.stream()
                .map(datasetRestBeanFactory::resolveParamRestBean)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

}
