/*
 * Exposes REST endpoints under /customtesttypes for managing custom test type and precondition
 * type options and the contexts they belong to. Almost every method hands its request bean or
 * query parameters to CustomTestTypeService or ContextService and translates the ServiceResultBean
 * it gets back: on errors, the messages become an ErrorMessageBean JSON body with the status code
 * the service chose, otherwise the result is returned as uncached JSON. The delete-option and
 * integrity-map endpoints instead receive a Jira ErrorCollection and take their status from its
 * worst reason. getPreDeleteInfo does its own validation and counts usages through JiraIssueDAO or
 * TestVersionManager. The integrity progress endpoint turns remaining counts into a capped
 * fraction. The class holds only its injected collaborators, so calls need no particular order.
 */
package com.soldara.raven.rest.internal.customtesttype;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.sun.jersey.spi.container.ResourceFilters;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.customtesttype.CustomTestTypeBean;
import com.soldara.raven.dao.JiraIssueDAO;
import com.soldara.raven.rest.api.LicenseCheckFilter;
import com.soldara.raven.rest.api.beans.ErrorMessageBean;
import com.soldara.raven.rest.filter.ExceptionResponseFilter;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.customtesttype.bean.CreateContextBean;
import com.soldara.raven.rest.internal.customtesttype.bean.CreateCustomTestTypeBean;
import com.soldara.raven.rest.internal.customtesttype.bean.IntegrityMapBean;
import com.soldara.raven.rest.internal.customtesttype.bean.UpdateContextBean;
import com.soldara.raven.rest.internal.customtesttype.bean.UpdateCustomTestTypeRankBean;
import com.soldara.raven.service.customtesttype.ContextService;
import com.soldara.raven.service.customtesttype.CustomTestTypeService;
import com.soldara.raven.service.testversion.TestVersionManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Both listed Jersey resource filters wrap every method of this class, so any change to licensing
 * or exception handling applies to all endpoints below at once.
 */
@Path("/customtesttypes")
@ResourceFilters({LicenseCheckFilter.class, ExceptionResponseFilter.class})
public class CustomTestTypeResource
{
    // Only getPreDeleteInfo reads this, to build localized error texts; every other endpoint takes
    // its messages from the services.
    private final I18nHelper i18nHelper;
    private final CustomTestTypeService customTestTypeService;
    private final ContextService contextService;
    // This and jiraIssueDAO serve only getPreDeleteInfo: this one counts test type usages, the DAO
    // counts precondition usages.
    private final TestVersionManager testVersionManager;
    private final JiraIssueDAO jiraIssueDAO;

    // All five collaborators arrive through the constructor and are kept in final fields, so the
    // resource carries no per-request state between calls.
    public CustomTestTypeResource(final I18nHelper i18nHelper, final CustomTestTypeService customTestTypeService,
            final TestVersionManager testVersionManager, final JiraIssueDAO jiraIssueDAO, final ContextService contextService)
    {
        this.i18nHelper = i18nHelper;
        this.customTestTypeService = customTestTypeService;
        this.testVersionManager = testVersionManager;
        this.jiraIssueDAO = jiraIssueDAO;
        this.contextService = contextService;
    }

    // GET on a single path segment; the literal "/preDelete" and the "/context/..." paths still
    // reach their own methods, because JAX-RS prefers templates with more literal characters.
    @GET
    @Path("/{customfieldType}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCustomTestType(@PathParam("customfieldType") final String customfieldType)
    {
        // The raw path segment goes to the service unchecked, so rejecting an unknown type is up
        // to getContexts.
        final ServiceResultBean getCustomTestType = customTestTypeService.getContexts(customfieldType);
        // The HTTP status comes from the service result instead of a fixed value here, so a lookup
        // failure and a validation failure can map to different codes.
        if (getCustomTestType.hasErrors())
        {
            final ErrorMessageBean errorMessageBean = new ErrorMessageBean(getCustomTestType.getErrorMessages());
            return ResponseHelper.errorResponse(getCustomTestType.getHttpStatusCode(), errorMessageBean.toJson());
        }

        // No-cache headers make clients refetch after any of the mutating endpoints changes the
        // options.
        return Response.ok(getCustomTestType.getResult()).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createCustomTestType(final CreateCustomTestTypeBean customTestTypeBean)
    {
        // Validation of the create request happens in the service; this method only maps its
        // outcome to a response.
        final ServiceResultBean createCustomTestType = customTestTypeService.create(customTestTypeBean);
        if (createCustomTestType.hasErrors())
        {
            final ErrorMessageBean errorMessageBean = new ErrorMessageBean(createCustomTestType.getErrorMessages());
            return ResponseHelper.errorResponse(createCustomTestType.getHttpStatusCode(), errorMessageBean.toJson());
        }

        return Response.ok(createCustomTestType.getResult()).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    @PUT
    @Path("/default")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setDefaultCustomTestType(final CustomTestTypeBean customTestTypeBean)
    {
        // Only the HTTP method and the "/default" path separate this from updateCustomTestType and
        // changeOptionAvailability, which take the same bean type.
        final ServiceResultBean setCustomTestTypeAsDefault = customTestTypeService.setDefault(customTestTypeBean);
        if (setCustomTestTypeAsDefault.hasErrors())
        {
            final ErrorMessageBean errorMessageBean = new ErrorMessageBean(setCustomTestTypeAsDefault.getErrorMessages());
            return ResponseHelper.errorResponse(setCustomTestTypeAsDefault.getHttpStatusCode(), errorMessageBean.toJson());
        }

        return Response.ok(setCustomTestTypeAsDefault.getResult()).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    @PUT
    @Path("/changeOptionAvailability")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response changeOptionAvailability(final CustomTestTypeBean customTestTypeBean)
    {
        // Whatever changeAvailability returns as its result becomes the response body unchanged.
        final ServiceResultBean result = customTestTypeService.changeAvailability(customTestTypeBean);
        if (result.hasErrors())
        {
            final ErrorMessageBean errorMessageBean = new ErrorMessageBean(result.getErrorMessages());
            return ResponseHelper.errorResponse(result.getHttpStatusCode(), errorMessageBean.toJson());
        }

        return Response.ok(result.getResult()).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    // PUT on the bare collection path means a plain option update; the specific PUT paths
    // "/default", "/changeOptionAvailability" and "/rank" match ahead of it.
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateCustomTestType(final CustomTestTypeBean customTestTypeBean)
    {
        final ServiceResultBean updateCustomTestType = customTestTypeService.updateOption(customTestTypeBean);
        if (updateCustomTestType.hasErrors())
        {
            final ErrorMessageBean errorMessageBean = new ErrorMessageBean(updateCustomTestType.getErrorMessages());
            return ResponseHelper.errorResponse(updateCustomTestType.getHttpStatusCode(), errorMessageBean.toJson());
        }

        return Response.ok(updateCustomTestType.getResult()).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    @POST
    @Path("/context/create")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createContext(final CreateContextBean contextBean)
    {
        // Context creation goes to ContextService, unlike the option operations above, which use
        // CustomTestTypeService.
        final ServiceResultBean createContext = contextService.createContext(contextBean);
        if (createContext.hasErrors())
        {
            final ErrorMessageBean errorMessageBean = new ErrorMessageBean(createContext.getErrorMessages());
            return ResponseHelper.errorResponse(createContext.getHttpStatusCode(), errorMessageBean.toJson());
        }
        return Response.ok(createContext.getResult()).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    @POST
    @Path("/context/update")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateContext(final UpdateContextBean updateContextBean)
    {
        // Unlike the option update, context updates are sent as POST to "/context/update".
        final ServiceResultBean updateContext = contextService.updateContext(updateContextBean);
        if (updateContext.hasErrors())
        {
            final ErrorMessageBean errorMessageBean = new ErrorMessageBean(updateContext.getErrorMessages());
            return ResponseHelper.errorResponse(updateContext.getHttpStatusCode(), errorMessageBean.toJson());
        }
        return Response.ok(updateContext.getResult()).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    @GET
    @Path("/context/info")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getContextInfo(@QueryParam("isTestType") final boolean isOnTestTypeOrPrecondition)
    {
        final ServiceResultBean contextInfo = contextService.getTestTypeConfig(isOnTestTypeOrPrecondition);
        if (contextInfo.hasErrors())
        {
            final ErrorMessageBean errorMessageBean = new ErrorMessageBean(contextInfo.getErrorMessages());
            return ResponseHelper.errorResponse(contextInfo.getHttpStatusCode(), errorMessageBean.toJson());
        }
        return Response.ok(contextInfo.getResult()).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    @GET
    @Path("/copy/context/info")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCopyContextInfo(@QueryParam("isTestType") final boolean isOnTestTypeOrPrecondition)
    {
        // Uses the same isTestType flag and the same default of false as getContextInfo.
        final ServiceResultBean copyContextInfo = contextService.getCopyTestType(isOnTestTypeOrPrecondition);
        if (copyContextInfo.hasErrors())
        {
            final ErrorMessageBean errorMessageBean = new ErrorMessageBean(copyContextInfo.getErrorMessages());
            return ResponseHelper.errorResponse(copyContextInfo.getHttpStatusCode(), errorMessageBean.toJson());
        }
        return Response.ok(copyContextInfo.getResult()).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    @POST
    @Path("/copy/context")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response copyContext(@QueryParam("isTestType") final boolean isOnTestTypeOrPrecondition,
            @QueryParam("context") final Long contextId)
    {
        // Copying goes through CustomTestTypeService, although the neighbouring context endpoints
        // use ContextService.
        final ServiceResultBean copyCustomContext = customTestTypeService.copyGlobalContext(isOnTestTypeOrPrecondition, contextId);
        if (copyCustomContext.hasErrors())
        {
            final ErrorMessageBean errorMessageBean = new ErrorMessageBean(copyCustomContext.getErrorMessages());
            return ResponseHelper.errorResponse(copyCustomContext.getHttpStatusCode(), errorMessageBean.toJson());
        }
        return Response.ok(copyCustomContext.getResult()).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteCustomTestTypeOption(@QueryParam("optionToDelete") final Long optionToDelete,
            @QueryParam("optionToMap") final Long optionToMap, @QueryParam("hasLinksToOption") final boolean hasLinksToOption,
            @QueryParam("customType") final String customType)
    {
        // Absent Long parameters reach deleteOption as null and an absent hasLinksToOption as
        // false; the method returns a Jira ErrorCollection instead of a ServiceResultBean.
        final ErrorCollection deleteCustomOption = customTestTypeService.deleteOption(optionToDelete, optionToMap, hasLinksToOption, customType);
        if (deleteCustomOption.hasAnyErrors())
        {
            ErrorMessageBean errorMessageBean = new ErrorMessageBean(deleteCustomOption);
            // With several errors collected, the status is taken from the most severe reason among
            // them.
            return ResponseHelper.errorResponse(ErrorCollection.Reason.getWorstReason(deleteCustomOption.getReasons()).getHttpStatusCode(), errorMessageBean.toJson());
        }
        // A successful delete sends an empty 200 body.
        return Response.ok().cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    @GET
    @Path("/preDelete")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPreDeleteInfo(@QueryParam("optionId") final Long optionId, @QueryParam("customType") final String customType)
    {
        // customType must be exactly "testType" or "preConditionType"; matching is case-sensitive,
        // and any other value gets a 400.
        if (customType == null || customType.isEmpty() || !Arrays.asList("testType", "preConditionType").contains(customType))
        {
            final String errorMessage = i18nHelper.getText("raven-admin-config-general.custom-test.type.predelete.error.custom-type-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }
        // The type is checked first, so when both parameters are missing only the type error is
        // reported.
        if (optionId == null)
        {
            final String errorMessage = i18nHelper.getText("raven-admin-config-general.custom-test.type.predelete.error.option-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }

        // Declared final without an initializer: each branch below must assign it exactly once, or
        // return early.
        final int count;
        if ("preConditionType".equals(customType))
        {
            // An empty Optional from the DAO yields a 500 here rather than a count of zero.
            Optional<Integer> optionalCount = jiraIssueDAO.countByPrecondition(optionId);
            if (!optionalCount.isPresent())
            {
                final String errorMessage = i18nHelper.getText("public-rest-api.error.custom.test.type.pre-delete.count-type-usage-not-found");
                return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, errorMessage);
            }
            count = optionalCount.get();
        } else
        {
            // Only "testType" can reach this branch, because of the check at the top.
            count = testVersionManager.countTestTypeUsage(optionId);
        }

        // The body is a single-entry JSON object, for example {"numberOfAffectedIssues": 3}.
        final Map<String, Integer> returnBody = new HashMap<>();
        returnBody.put("numberOfAffectedIssues", count);
        return Response.ok(returnBody).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    @DELETE
    @Path("/context")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteContext(@QueryParam("contextId") final long contextId)
    {
        final ServiceResultBean deleteContext = contextService.removeContext(contextId);
        if (deleteContext.hasErrors())
        {
            final ErrorMessageBean errorMessageBean = new ErrorMessageBean(deleteContext.getErrorMessages());
            return ResponseHelper.errorResponse(deleteContext.getHttpStatusCode(), errorMessageBean.toJson());
        }
        return Response.ok(deleteContext.getResult()).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    @GET
    @Path("/context/integrity")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getContextIntegrity(@QueryParam("isTestType") final boolean isOnTestTypeOrPrecondition,
            @QueryParam("contextId") final long contextId)
    {
        // The service result is passed on without inspection and wrapped under one key, for
        // example {"hasIssueWithInvalidOptions": true} when the result is that Boolean.
        final ServiceResultBean getContextIntegrity = contextService.setContextEnabled(isOnTestTypeOrPrecondition, contextId);
        if (getContextIntegrity.hasErrors())
        {
            final ErrorMessageBean errorMessageBean = new ErrorMessageBean(getContextIntegrity.getErrorMessages());
            return ResponseHelper.errorResponse(getContextIntegrity.getHttpStatusCode(), errorMessageBean.toJson());
        }
        final Map<String, Object> returnBody = new HashMap<>();
        returnBody.put("hasIssueWithInvalidOptions", getContextIntegrity.getResult());
        return Response.ok(returnBody).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    @GET
    @Path("/context/integrity/information")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getContextIntegrityInformation(@QueryParam("isTestType") final boolean isOnTestTypeOrPrecondition,
            @QueryParam("contextId") final long contextId)
    {
        // Same parameters as the integrity check above, but the service result is returned
        // unwrapped.
        final ServiceResultBean getContextIntegrityInformation = contextService.getOptionInfos(isOnTestTypeOrPrecondition, contextId);
        if (getContextIntegrityInformation.hasErrors())
        {
            final ErrorMessageBean errorMessageBean = new ErrorMessageBean(getContextIntegrityInformation.getErrorMessages());
            return ResponseHelper.errorResponse(getContextIntegrityInformation.getHttpStatusCode(), errorMessageBean.toJson());
        }
        return Response.ok(getContextIntegrityInformation.getResult()).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    @POST
    @Path("/context/integrity/map")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response mapContextIntegrity(@QueryParam("isTestType") final boolean isOnTestTypeOrPrecondition,
            @QueryParam("contextId") final long contextId,
            IntegrityMapBean integrityMapBean)
    {
        // Nothing is returned on success; errors get their status from the worst reason, as in
        // deleteCustomTestTypeOption.
        final ErrorCollection mapOptions = customTestTypeService.validateIntegrityMap(isOnTestTypeOrPrecondition, contextId, integrityMapBean);
        if (mapOptions.hasAnyErrors())
        {
            ErrorMessageBean errorMessageBean = new ErrorMessageBean(mapOptions);
            return ResponseHelper.errorResponse(ErrorCollection.Reason.getWorstReason(mapOptions.getReasons()).getHttpStatusCode(), errorMessageBean.toJson());
        }
        return Response.ok().cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    @POST
    @Path("/context/integrity/progress")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIntegrityProgress(@QueryParam("isTestType") final boolean isOnTestTypeOrPrecondition,
            @QueryParam("contextId") final long contextId,
            @QueryParam("initialCount") final int initialCount, final List<Long> list)
    {
        // The JSON body of option ids goes to updateRanks, whose result is treated below as the
        // number of items still left to process.
        final ServiceResultBean getIntegrityProgress = contextService.updateRanks(isOnTestTypeOrPrecondition, contextId, list);
        if (getIntegrityProgress.hasErrors())
        {
            final ErrorMessageBean errorMessageBean = new ErrorMessageBean(getIntegrityProgress.getErrorMessages());
            return ResponseHelper.errorResponse(getIntegrityProgress.getHttpStatusCode(), errorMessageBean.toJson());
        }

        final Map<String, Object> returnBody = new HashMap<>();
        // The cast requires updateRanks to return an Integer as its result on success.
        returnBody.put("percentage", calculatePercentage(initialCount, (int) getIntegrityProgress.getResult()));
        return Response.ok(returnBody)
                .cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    // Fraction of processed items, capped at 0.9
    private double calculatePercentage(final int initialCount, final int currCount)
    {
        // Worked example: initialCount 10 and currCount 4 give processed 6, which becomes 0.6.
        final int processed = initialCount - currCount;
        // Returning early when nothing has been processed also prevents a 0/0 division when
        // initialCount and currCount are both 0.
        if (processed == 0)
        {
            return 0d;
        }

        final double percentage = (double) processed / initialCount;
        // Continuing the example, currCount 0 would give 1.0, which the cap lowers to 0.9, so this
        // endpoint never reports full completion.
        return Math.min(percentage, 0.9d);
    }

    @PUT
    @Path("/rank")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateCustomTestTypeRank(final UpdateCustomTestTypeRankBean updateBean)
    {
        // Rank changes go to CustomTestTypeService, and its result is returned as it is.
        ServiceResultBean result = customTestTypeService.updateRank(updateBean);
        if (result.hasErrors())
        {
            ErrorMessageBean errorMessageBean = new ErrorMessageBean(result.getErrorMessages());
            return ResponseHelper.errorResponse(result.getHttpStatusCode(), errorMessageBean.toJson());
        }

        return Response.ok(result.getResult()).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    @POST
    @Path("/context/copy")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response duplicateContext(@QueryParam("contextId") final long contextId)
    {
        // A primitive long again, so a missing contextId means 0; the copy itself is made by
        // ContextService.duplicateContext.
        final ServiceResultBean duplicateContext = contextService.duplicateContext(contextId);
        if (duplicateContext.hasErrors())
        {
            final ErrorMessageBean errorMessageBean = new ErrorMessageBean(duplicateContext.getErrorMessages());
            return ResponseHelper.errorResponse(duplicateContext.getHttpStatusCode(), errorMessageBean.toJson());
        }
        return Response.ok(duplicateContext.getResult()).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

}
