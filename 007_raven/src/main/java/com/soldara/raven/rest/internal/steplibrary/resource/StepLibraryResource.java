/*
 * Serves a project's automated step library over REST under /steplibrary: labelling a step,
 * counting editable issues for steps, searching and autocompleting steps, listing labels, merging
 * steps and editing a single step. Every endpoint first returns the license error response when
 * licenseErrorOrNull gives one, then answers 400 with a localized message for a blank project key
 * or missing step input. The rest of the work runs inside execute, so any exception becomes a 500.
 * A left RavenError from the manager becomes an error response with the error's own HTTP status
 * and comma-joined values, and a right value becomes a 200 body marked no-cache.
 */
package com.soldara.raven.rest.internal.steplibrary.resource;

import io.atlassian.fugue.Either;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.steplibrary.beans.MergeBean;
import com.soldara.raven.rest.internal.steplibrary.beans.StepsLibraryTransportBean;
import com.soldara.raven.service.automatedsteps.StepLibraryManager;
import com.soldara.raven.util.RavenError;

import java.util.Collections;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/steplibrary")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class StepLibraryResource extends LicenseCheckedResource{

    private static final Logger LOG = LoggerFactory.getLogger(StepLibraryResource.class);
    // Message key shared by every endpoint that rejects a blank project key.
    private static final String BLANK_PROJECT_KEY = "raven.automated-step-library.error.blank-project";
    // Message key reused for a missing step id, an empty step id set, a blank master definition
    // and a blank new definition.
    private static final String BLANK_STEP_KEY = "raven.automated-step-library.error.blank-step";
    // The cap that autocomplete passes to searchSteps; search passes null instead.
    private static final int DEFAULT_AUTOCOMPLETE_LIMIT = 20;

    private StepLibraryManager stepLibraryManager;
    private final I18nHelper i18nHelper;

    public StepLibraryResource(final LicenseService licenseService, final StepLibraryManager stepLibraryManager, I18nHelper i18nHelper){
        super(licenseService);
        this.stepLibraryManager = stepLibraryManager;
        this.i18nHelper = i18nHelper;
    }

    @POST @Path("/{projectKey}/step/{stepId}/labels")
    public Response addLabels(@PathParam("projectKey") final String projectKey, @PathParam("stepId") final Long stepId, Set<String> labels){

        final Response licenseErrorResponse = licenseErrorOrNull();
        if(licenseErrorResponse!=null)
        {
            return licenseErrorResponse;
        }

        if (StringUtils.isBlank(projectKey)) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText(BLANK_PROJECT_KEY));
        }

        if (stepId == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText(BLANK_STEP_KEY));
        }

        // A missing body becomes an empty set, so saveStepLabels never receives null labels. The
        // manager returns an optional error: when present it becomes an error response, and when
        // absent the reply is an empty 200.
        return execute(() -> stepLibraryManager.saveStepLabels(projectKey, stepId, labels == null ? Collections.emptySet() : labels)
                .map(error -> ResponseHelper.errorResponse(error.getHttpStatusCode(), joinErrorValues(error)))
                .orElseGet(() -> Response.ok().cacheControl(ResponseHelper.noCacheControl).build()));
    }

    @GET @Path("/{projectKey}/issuecount")
    public Response getIssueCount(@PathParam("projectKey") final String projectKey,  @QueryParam("stepId") final Set<Long> stepId){

        final Response licenseErrorResponse = licenseErrorOrNull();
        if(licenseErrorResponse!=null)
        {
            return licenseErrorResponse;
        }

        if (StringUtils.isBlank(projectKey)) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText(BLANK_PROJECT_KEY));
        }

        // CollectionUtils.isEmpty counts a null set as empty, so both a request with no stepId
        // parameters and an empty set get 400.
        if (CollectionUtils.isEmpty(stepId)) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText(BLANK_STEP_KEY));
        }

        return execute(() -> {
            // The ids are handed over as an array in the set's iteration order. A right value is
            // returned as the body unchanged.
            Either errorOrCount = stepLibraryManager.countEditableIssues(stepId.toArray(new Long[stepId.size()]),projectKey);
            if (errorOrCount.isLeft()) {
                RavenError error = (RavenError) errorOrCount.left().get();
               return ResponseHelper.errorResponse(error.getHttpStatusCode(), joinErrorValues(error));
            }
            return Response.ok(errorOrCount.right().get()).cacheControl(ResponseHelper.noCacheControl).build();
        });
    }

    @GET @Path("/{projectKey}")
    public Response search(@PathParam("projectKey") String projectKey,
                           @QueryParam("query") String query,
                           @QueryParam("label") Set<Long> labels){
        // Plain search with no result cap: null maxResults is passed through to the manager.
        return searchSteps(projectKey, query, labels, null);
    }

    @GET @Path("/{projectKey}/autocomplete")
    public Response autocomplete(@PathParam("projectKey") String projectKey,
                                 @QueryParam("query") String query,
                                 @QueryParam("label") Set<Long> labels){
        // The same search as search(), but capped at DEFAULT_AUTOCOMPLETE_LIMIT, which is 20
        // results.
        return searchSteps(projectKey, query, labels, Integer.valueOf(DEFAULT_AUTOCOMPLETE_LIMIT));
    }

    @GET @Path("/{projectKey}/labels")
    public Response getLabels(@PathParam("projectKey") String projectKey, @QueryParam("query") String query, @QueryParam("maxResults") Integer maxResults){

        final Response licenseErrorResponse = licenseErrorOrNull();
        if(licenseErrorResponse!=null)
        {
            return licenseErrorResponse;
        }

        if (StringUtils.isBlank(projectKey)) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText(BLANK_PROJECT_KEY));
        }

        return execute(() -> {
            // A blank query lists labels up to maxResults, which is null when the parameter is
            // absent. Any other query searches labels by text, and maxResults is then not used at
            // all.
            Either errorOrLabels =
                    StringUtils.isBlank(query) ? stepLibraryManager.findStepLabels(projectKey, maxResults)
                            : stepLibraryManager.findStepLabelsByText(projectKey, query);
            if(errorOrLabels.isLeft()){
                RavenError error = (RavenError) errorOrLabels.left().get();
                return ResponseHelper.errorResponse(error.getHttpStatusCode(), joinErrorValues(error));
            }
            return Response.ok(errorOrLabels.right().get()).cacheControl(ResponseHelper.noCacheControl).build();
        });
    }
    
    @PUT @Path("/{projectKey}/merge")
    public Response mergeSteps(@PathParam("projectKey") String projectKey, @QueryParam("masterStepDefinition") String masterDefinition, MergeBean mergeBean){

        final Response licenseErrorResponse = licenseErrorOrNull();
        if(licenseErrorResponse!=null)
        {
            return licenseErrorResponse;
        }

        if(StringUtils.isBlank(projectKey)){
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText(BLANK_PROJECT_KEY));
        }
        
        if (StringUtils.isBlank(masterDefinition)) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText(BLANK_STEP_KEY));
        }
        
        // Only a missing body is rejected; its selectedSteps or labels may still be null and are
        // passed on as they are.
        if (mergeBean == null){
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18nHelper.getText("raven.automated-step-library.error.steps-to-merge-empty", projectKey));
        }
        
        return execute(() -> {
            // The master definition is trimmed here, so leading and trailing whitespace never
            // reaches the manager. The blank check above already ensures it has visible text.
            Either errorOrSuccess = stepLibraryManager.mergeSteps(projectKey, masterDefinition.trim(), mergeBean.getSelectedSteps(), mergeBean.getLabels());
            if(errorOrSuccess.isLeft()){
                RavenError error = (RavenError) errorOrSuccess.left().get();
                return ResponseHelper.errorResponse(error.getHttpStatusCode(), joinErrorValues(error));
            }
            return Response.ok(errorOrSuccess.right().get()).cacheControl(ResponseHelper.noCacheControl).build();
        });
    }

    @PUT @Path("/{projectKey}/step/{stepId}")
    public Response updateStep(@PathParam("projectKey") String projectKey, @PathParam("stepId") Long stepId, StepsLibraryTransportBean transportBean){

        final Response licenseErrorResponse = licenseErrorOrNull();
        if(licenseErrorResponse!=null)
        {
            return licenseErrorResponse;
        }

        if(StringUtils.isBlank(projectKey)){
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText(BLANK_PROJECT_KEY));
        }
        
        if (stepId == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText(BLANK_STEP_KEY));
        }

        // The new definition must contain non-whitespace text, and it is trimmed before editStep
        // sees it. The labels from the body go through without checks.
        if (StringUtils.isBlank(transportBean.getNewStepDefinition())){
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText(BLANK_STEP_KEY));
        }
        
        return execute(() -> {
            Either errorOrSuccess =
                    stepLibraryManager.editStep(projectKey, stepId, transportBean.getNewStepDefinition().trim(), transportBean.getLabels());
            if (errorOrSuccess.isLeft()) {
                RavenError error = (RavenError) errorOrSuccess.left().get();
                // Of the endpoints here, only this one HTML-escapes the joined error text before
                // returning it.
                String messages = StringEscapeUtils.escapeHtml(joinErrorValues(error));
                return ResponseHelper.errorResponse(error.getHttpStatusCode(), messages);
            }
            return Response.ok(errorOrSuccess.right().get()).cacheControl(ResponseHelper.noCacheControl).build();
        });
    }

    // Runs an endpoint body and turns any Exception it throws into a 500 with a generic localized
    // message, logging the cause. Throwables that are not Exceptions, such as Errors, still
    // propagate.
    private Response execute(Supplier<Response> action){
        try{
            return action.get();
        } catch (Exception e){
            LOG.error("Failed to execute this operation. An unexpected error occurred", e);
            return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, i18nHelper.getText("raven.automated-step-library.error.generic"));
        }
    }

    private String joinErrorValues(RavenError<String> error){
        // Joins the error's values with a bare comma, so the values ["a", "b"] give "a,b".
        return error.getValues().stream().collect(Collectors.joining(","));
    }

    // Shared by search and autocomplete, so both get the license and project checks; they differ
    // only in maxResults.
    private Response searchSteps(String projectKey,
                                 String query,
                                 Set<Long> labels,
                                 Integer maxResults){

        final Response licenseErrorResponse = licenseErrorOrNull();
        if(licenseErrorResponse!=null)
        {
            return licenseErrorResponse;
        }

        if(StringUtils.isBlank(projectKey)){
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText(BLANK_PROJECT_KEY));
        }

        return execute(() -> {
            // Query and labels reach the manager unchecked and may be null.
            Either errorOrSteps = stepLibraryManager.findAutoStepsLimited(projectKey, query, labels, maxResults);
            if(errorOrSteps.isLeft()){
                RavenError error = (RavenError) errorOrSteps.left().get();
                return ResponseHelper.errorResponse(error.getHttpStatusCode(), joinErrorValues(error));
            }
            return Response.ok(errorOrSteps.right().get()).cacheControl(ResponseHelper.noCacheControl).build();
        });
    }
}
