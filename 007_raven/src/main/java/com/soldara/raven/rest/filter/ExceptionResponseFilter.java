/*
 * Turns any exception raised while handling a REST request into a JSON error response, after the
 * resource or a request filter has thrown. Jersey passes each response through filter, which looks
 * at the mapped throwable and, unless it is an authentication failure, replaces the response with
 * one built by toResponse. toResponse picks a builder by exception type: exceptions that already
 * carry a Response pass through, JSON and input errors become 400, data access errors and anything
 * else become 500. Every builder logs the exception and wraps a message in ErrorMessageBean, using
 * the current user's I18nHelper for any fallback text.
 */
package com.soldara.raven.rest.filter;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugins.rest.common.security.AuthenticationRequiredException;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.soldara.raven.exception.ExtensionException;
import com.soldara.raven.exception.InvalidInputException2;
import com.soldara.raven.exception.ResponseException2;
import com.soldara.raven.exception.ServiceException2;
import com.soldara.raven.rest.api.beans.ErrorMessageBean;
import com.soldara.raven.rest.internal.ResponseHelper;

import java.io.EOFException;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionResponseFilter implements ContainerResponseFilter, ResourceFilter {
    private static final Logger log = LoggerFactory.getLogger(ExceptionResponseFilter.class);

    @Override
    public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {
        Optional<Throwable> mappedExceptionOptional = Optional.ofNullable(response.getMappedThrowable());

        // An AuthenticationRequiredException keeps the response Jersey already mapped for it; a
        // null mapped throwable means the request succeeded and the response is returned
        // untouched.
        if (mappedExceptionOptional.isPresent() && !(mappedExceptionOptional.get() instanceof AuthenticationRequiredException))
            response.setResponse(toResponse(mappedExceptionOptional.get()));

        return response;
    }

    private Response toResponse(Throwable exception) {
        // ResponseException2 already holds a complete Response, such as the 403 that
        // PermissionChecks builds, so it is returned as is. The checks run in order and the first
        // match wins, so these pass-through cases must stay ahead of the generic 400 and 500
        // branches.
        if (exception instanceof ResponseException2) return ((ResponseException2)exception).getResponse();
        // As does the WebApplicationException of a request filter (the licence filter's 401).
        if (exception instanceof WebApplicationException) return ((WebApplicationException) exception).getResponse();

        if (exception instanceof JsonMappingException) return mappingErrorResponse((JsonMappingException)exception);
        if (isParseError(exception) || isInvalidInput(exception)) return badRequestResponse(exception);
        if (exception instanceof ServiceException2) return badRequestResponse(exception);
        if (exception instanceof DataAccessException) return dataAccessResponse(exception);
        
        return internalErrorResponse(exception);
    }

    private boolean isParseError(Throwable exception) {
        return (exception instanceof JsonParseException) || (exception instanceof EOFException);
    }

    private boolean isInvalidInput(Throwable exception) {
        return (exception instanceof InvalidInputException2) || (exception instanceof ExtensionException);
    }

    private Response mappingErrorResponse(JsonMappingException exception) {
        log.error("An exception occurred while handling a REST API request:", exception);

        // Joins the field names along the JSON path of the failing property; a failure inside a
        // "steps" object at its "data" field gives "steps -> data".
        String fieldHierarchy = exception.getPath().stream()
                .map(JsonMappingException.Reference::getFieldName)
                .collect(Collectors.joining(" -> "));

        I18nHelper i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
        String msg = i18n.getText("view-issue-test-section.steps.error.instantiatingBean", fieldHierarchy);

        ErrorMessageBean errorMessage = new ErrorMessageBean(msg);
        return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST , errorMessage.toJson());
    }

    private Response badRequestResponse(Throwable exception) {
        log.error("An exception occurred while handling a REST API request:", exception);
        // Falls back to the localised exception text built from toString when the exception has no
        // message, for example an EOFException thrown with no detail.
        ErrorMessageBean errorMessage = new ErrorMessageBean(
                Optional.ofNullable(exception.getMessage())
                        .orElseGet(() -> exceptionMessage(exception))
        );
        return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage.toJson());
    }

    private Response dataAccessResponse(Throwable exception) {
        log.error("An exception occurred while handling a REST API request:", exception);
        // Reports the cause of the cause, which holds the underlying database error. If either
        // level is missing, the Optional becomes empty and the generic localised text is used. For
        // example, a DataAccessException whose cause has no cause of its own gets the generic
        // text.
        ErrorMessageBean errorMessage = new ErrorMessageBean(
                Optional.ofNullable(exception.getCause())
                        .map(Throwable::getCause)
                        .map(Throwable::toString)
                        .orElseGet(this::genericErrorMessage)
        );
        return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, errorMessage.toJson());
    }

    private Response internalErrorResponse(Throwable exception) {
        log.error("An exception occurred while handling a REST API request:", exception);
        ErrorMessageBean errorMessage = new ErrorMessageBean(
                Optional.ofNullable(exception.getMessage())
                        .orElseGet(() -> exceptionMessage(exception))
        );
        return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, errorMessage.toJson());
    }

    /**
     * Formats the exception's toString into a localised message; only used when getMessage
     * returned null.
     */
    private String exceptionMessage(Throwable exception) {
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper()
                .getText("view-issue-test-section.steps.error.exception", exception.toString());
    }

    /**
     * Uses the same message key as exceptionMessage but passes no argument.
     */
    private String genericErrorMessage() {
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper()
                .getText("view-issue-test-section.steps.error.exception");
    }

    /**
     * Only the response phase is used; returning null for the request filter means this class does
     * nothing before the resource runs.
     */
    @Override
    public ContainerRequestFilter getRequestFilter() {
        return null;
    }

    @Override
    public ContainerResponseFilter getResponseFilter() {
        return this;
    }
}
