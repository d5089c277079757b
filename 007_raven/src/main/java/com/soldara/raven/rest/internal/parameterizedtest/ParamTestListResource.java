/*
 * Exposes REST endpoints that create, update, delete and read parameterized-test lists, and add or
 * remove a list's reference from an entity, handing all real work to the list and list-usage
 * services. Each endpoint first checks its input: either a non-null body, or a scope string that
 * resolves to a CreationScope. A failed check answers 400 with a localized message. Service errors
 * become JSON error bodies with the status the service reports, or, for ErrorCollection results,
 * the status of the worst reason. Every success is sent with the no-cache control from
 * ResponseHelper, and list beans are converted to their REST form before they are returned.
 */
package com.soldara.raven.rest.internal.parameterizedtest;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.sun.jersey.spi.container.ResourceFilters;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.parameterizedtest.list.bean.ParamTestListBean;
import com.soldara.raven.parameterizedtest.list.service.ParamTestListService;
import com.soldara.raven.parameterizedtest.list.service.ParamTestListUsageService;
import com.soldara.raven.rest.api.LicenseCheckFilter;
import com.soldara.raven.rest.api.beans.ErrorMessageBean;
import com.soldara.raven.rest.filter.ExceptionResponseFilter;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamTestListRestBean;
import com.soldara.raven.util.EnumUtils;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import static com.atlassian.jira.util.ErrorCollection.Reason.getWorstReason;
import static com.soldara.raven.rest.internal.ResponseHelper.errorResponse;
import static com.soldara.raven.rest.internal.ResponseHelper.noCacheControl;
import static javax.ws.rs.core.MediaType.APPLICATION_FORM_URLENCODED;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.CREATED;

/**
 * Every endpoint here runs behind the license check and exception-response filters and reads and
 * writes JSON by default; only addReferenceList overrides the consumed type.
 */
@Path("/parameterizedtest/list")
@Consumes({"application/json"})
@Produces({"application/json"})
@ResourceFilters({LicenseCheckFilter.class, ExceptionResponseFilter.class})
public class ParamTestListResource {

    private final ParamTestListService paramTestListService;
    // Used only by the two referenceList endpoints; the other endpoints go through
    // paramTestListService.
    private final ParamTestListUsageService paramTestListUsageService;
    private final I18nHelper i18nHelper;

    public ParamTestListResource(ParamTestListService paramTestListService,
                                 ParamTestListUsageService paramTestListUsageService,
                                 I18nHelper i18nHelper) {
        this.paramTestListService = paramTestListService;
        this.paramTestListUsageService = paramTestListUsageService;
        this.i18nHelper = i18nHelper;
    }

    // A missing JSON body gives a null argument, which becomes an empty Optional and a 400.
    // Otherwise the REST bean is converted to the service bean before creation, and the response
    // carries the service's result rather than the request bean.
    @POST
    public Response createList(ParamTestListRestBean listRestBean) {
        Optional<ParamTestListBean> listBean = Optional.ofNullable(listRestBean)
                .map(ParamTestListRestBean::toParamTestListBean);

        if (listBean.isPresent()) {
            ServiceResultBean<ParamTestListBean> resultBean = paramTestListService.createList(listBean.get());

            if (resultBean.hasErrors()) {
                final ErrorMessageBean errors = new ErrorMessageBean(resultBean.getErrorMessages());
                return errorResponse(resultBean.getHttpStatusCode(), errors.toJson());
            }
            // ok() sets 200 and the entity; status(CREATED) then overrides the code to 201 while
            // keeping the entity.
            return Response.ok(resultBean.getResult().toParamTestListRestBean())
                            .status(CREATED)
                            .cacheControl(noCacheControl)
                            .build();
        }
        else {
            final ErrorMessageBean errors = new ErrorMessageBean(i18nHelper.getText("commons.api.missing-request-body"));
            return errorResponse(BAD_REQUEST, errors.toJson());
        }
    }

    // updateOptions is a primitive query parameter, so JAX-RS gives it false when it is absent; it
    // is passed straight to the service. Null-body handling matches createList, but a successful
    // update answers 200 rather than 201.
    @PUT
    public Response updateList(@QueryParam("updateOptions") boolean updateOptions,
                               ParamTestListRestBean listRestBean) {
        Optional<ParamTestListBean> listBean = Optional.ofNullable(listRestBean)
                .map(ParamTestListRestBean::toParamTestListBean);

        if (listBean.isPresent()) {
            ServiceResultBean<ParamTestListBean> resultBean =
                    paramTestListService.updateList(listBean.get(), updateOptions);

            if (resultBean.hasErrors()) {
                final ErrorMessageBean errors = new ErrorMessageBean(resultBean.getErrorMessages());
                return errorResponse(resultBean.getHttpStatusCode(), errors.toJson());
            }
            return Response.ok(resultBean.getResult().toParamTestListRestBean())
                            .cacheControl(noCacheControl)
                            .build();
        }
        else {
            final ErrorMessageBean errors = new ErrorMessageBean(i18nHelper.getText("commons.api.missing-request-body"));
            return errorResponse(BAD_REQUEST, errors.toJson());
        }
    }

    // listId is a primitive, so a request without it reaches the service as 0, while an absent
    // entityId arrives as null. The scope is validated before the service call, so a bad scope
    // never reaches deleteList. A successful delete answers 204 with no body.
    @DELETE
    public Response deleteList(@QueryParam("listId") int listId,
                               @QueryParam("entityId") Long entityId,
                               @QueryParam("scope") String scope) {
        Optional<CreationScope> scopeValue = EnumUtils.safeValueOfIgnoreCase(CreationScope.class, scope);

        if (!scopeValue.isPresent()) {
            final ErrorMessageBean errors = new ErrorMessageBean(
                    i18nHelper.getText("raven-parameterized-tests.api.empty-list-scope-error"));
            return errorResponse(BAD_REQUEST, errors.toJson());
        }
        ErrorCollection errors = paramTestListService.deleteList(listId, scopeValue.get(), entityId);
        if (errors.hasAnyErrors()) {
            ErrorMessageBean errorMessageBean = new ErrorMessageBean(errors);
            // An ErrorCollection can hold several reasons, and the response status comes from
            // whichever one getWorstReason ranks highest.
            return errorResponse(getWorstReason(errors.getReasons()).getHttpStatusCode(),
                    errorMessageBean.toJson());
        }
        else {
            return Response.noContent().cacheControl(noCacheControl).build();
        }
    }

    // An empty service result streams to an empty list, so the client receives an empty JSON array
    // with 200 rather than an error.
    @GET
    public Response getLists(@QueryParam("entityId") Long entityId,
                             @QueryParam("scope") String scope) {
        Optional<CreationScope> scopeValue = EnumUtils.safeValueOfIgnoreCase(CreationScope.class, scope);

        if (!scopeValue.isPresent()) {
            final ErrorMessageBean errors = new ErrorMessageBean(
                    i18nHelper.getText("raven-parameterized-tests.api.empty-list-scope-error"));
            return errorResponse(BAD_REQUEST, errors.toJson());
        }
        ServiceResultBean<List<ParamTestListBean>> result =
                paramTestListService.getListsByScope(scopeValue.get(), entityId);
        if (result.hasErrors()) {
            final ErrorMessageBean errors = new ErrorMessageBean(result.getErrorMessages());
            return errorResponse(result.getHttpStatusCode(), errors.toJson());
        }
        List<ParamTestListRestBean> lists = result.getResult()
                .stream()
                .map(ParamTestListBean::toParamTestListRestBean)
                .collect(Collectors.toList());

        return Response.ok(lists).cacheControl(noCacheControl).build();
    }

    // The service result's type is left open here, so it is returned as-is without REST
    // conversion. listId is boxed, so an absent value reaches the service as null rather than 0.
    @GET
    @Path("/listInfo")
    public Response getListInfo(@QueryParam("listId") Integer listId,
                             @QueryParam("entityId") Long entityId,
                             @QueryParam("scope") String scope) {
        Optional<CreationScope> scopeValue = EnumUtils.safeValueOfIgnoreCase(CreationScope.class, scope);

        if (!scopeValue.isPresent()) {
            final ErrorMessageBean errors = new ErrorMessageBean(
                    i18nHelper.getText("raven-parameterized-tests.api.empty-list-scope-error"));
            return errorResponse(BAD_REQUEST, errors.toJson());
        }

        ServiceResultBean<?> result =
                paramTestListService.getListInfo(listId, scopeValue.get(), entityId);

        if (result.hasErrors()) {
            final ErrorMessageBean errors = new ErrorMessageBean(result.getErrorMessages());
            return errorResponse(result.getHttpStatusCode(), errors.toJson());
        }

        return Response.ok(result.getResult()).cacheControl(noCacheControl).build();
    }

    // The selected option ids arrive as a JSON array in the request body and are passed to the
    // service unchecked. As in getListInfo, the result is returned unconverted.
    @POST
    @Path("/optionsList")
    public Response getOptionsList(@QueryParam("entityId") Long entityId,
                                   @QueryParam("scope") String scope,
                                   List<Long> selectedOptions) {
        Optional<CreationScope> scopeValue = EnumUtils.safeValueOfIgnoreCase(CreationScope.class, scope);

        if (!scopeValue.isPresent()) {
            final ErrorMessageBean errors = new ErrorMessageBean(
                    i18nHelper.getText("raven-parameterized-tests.api.empty-list-scope-error"));
            return errorResponse(BAD_REQUEST, errors.toJson());
        }

        ServiceResultBean<?> result =
                paramTestListService.getListInfoByIds(selectedOptions, entityId, scopeValue.get());

        if (result.hasErrors()) {
            final ErrorMessageBean errors = new ErrorMessageBean(result.getErrorMessages());
            return errorResponse(result.getHttpStatusCode(), errors.toJson());
        }

        return Response.ok(result.getResult()).cacheControl(noCacheControl).build();
    }

    // This endpoint declares form-urlencoded input, overriding the class-level JSON, but every
    // value comes from the query string and the body is never read. The usage service's
    // getListUsage supplies the list, which is converted to its REST bean and returned with 200.
    @POST
    @Consumes(APPLICATION_FORM_URLENCODED)
    @Path("/referenceList")
    public Response addReferenceList(@QueryParam("entityId") Long entityId,
                                     @QueryParam("scope") String scope,
                                     @QueryParam("listId") Integer listId) {
        Optional<CreationScope> scopeValue = EnumUtils.safeValueOfIgnoreCase(CreationScope.class, scope);

        if (!scopeValue.isPresent()) {
            final ErrorMessageBean errors = new ErrorMessageBean(
                    i18nHelper.getText("raven-parameterized-tests.api.empty-list-scope-error"));
            return errorResponse(BAD_REQUEST, errors.toJson());
        }

        ServiceResultBean<ParamTestListBean> result =
                paramTestListUsageService.getListUsage(scopeValue.get(), entityId, listId);

        if (result.hasErrors()) {
            final ErrorMessageBean errors = new ErrorMessageBean(result.getErrorMessages());
            return errorResponse(result.getHttpStatusCode(), errors.toJson());
        }

        return Response.ok(result.getResult().toParamTestListRestBean()).cacheControl(noCacheControl).build();
    }

    // Follows the same steps as deleteList, but against the usage service: scope check first, then
    // any ErrorCollection is mapped through the worst reason, and 204 is returned on success.
    @DELETE
    @Path("/referenceList")
    public Response deleteReferenceList(@QueryParam("entityId") Long entityId,
                                        @QueryParam("scope") String scope,
                                        @QueryParam("listId") Integer listId) {
        Optional<CreationScope> scopeValue = EnumUtils.safeValueOfIgnoreCase(CreationScope.class, scope);

        if (!scopeValue.isPresent()) {
            final ErrorMessageBean errors = new ErrorMessageBean(
                    i18nHelper.getText("raven-parameterized-tests.api.empty-list-scope-error"));
            return errorResponse(BAD_REQUEST, errors.toJson());
        }

        ErrorCollection errors = paramTestListUsageService.deleteListUsage(scopeValue.get(), entityId, listId);

        if (errors.hasAnyErrors()) {
            ErrorMessageBean errorMessageBean = new ErrorMessageBean(errors);
            return errorResponse(getWorstReason(errors.getReasons()).getHttpStatusCode(),
                                    errorMessageBean.toJson());
        }
        else {
            return Response.noContent().cacheControl(noCacheControl).build();
        }
    }

}
