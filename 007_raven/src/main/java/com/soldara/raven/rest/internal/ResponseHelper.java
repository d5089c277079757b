package com.soldara.raven.rest.internal;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.soldara.raven.beans.ErrorCollection;
import com.soldara.raven.beans.ValidationError;

import java.util.Collection;

import javax.annotation.Nullable;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.transform;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON_TYPE;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;

/**
 * Static factory for JAX-RS responses. Every response built here carries noCacheControl.
 */
public class ResponseHelper {

    /**
     * Shared mutable instance, configured once in the static block. Changing its fields later
     * would alter every response that uses it.
     */
    public static final CacheControl noCacheControl;

    static {
        noCacheControl = new CacheControl();
        noCacheControl.setNoCache(true);
    }

    private ResponseHelper()
    {
        /* No instances required */
    }

    /**
     * Use this methods to generate your error responses. It'll provide a generic
     * JSON typed error response.
     *
     * @param status The desirable HTTP Status for the response.
     * @param message The desirable error message for your response.
     *
     * @return The JAX-RS error response.
     */
    public static Response errorResponse(Status status, String message) {
        return buildErrorResponse(status, APPLICATION_JSON_TYPE, message);
    }

    /**
     * Use this methods to generate your error responses. It'll provide a generic
     * JSON typed error response.
     *
     * @param status The desirable HTTP Status's code for the response.
     * @param message The desirable error message for your response.
     *
     * @return The JAX-RS error response.
     */
    public static Response errorResponse(int status, String message) {
        return buildErrorResponse(status, APPLICATION_JSON_TYPE, message);
    }

    /**
     * Use this method to generate your own error responses. It'll provide an error
     * response according to the provided parameters. This method is here for the
     * eventuality of you needing to generate your own response.
     *
     * @param status The desirable HTTP Status for the response.
     * @param type The media type associated with the response.
     * @param message The message to include in the entity.
     *
     * @return The JAX-RS error response.
     */
    public static Response buildErrorResponse(Status status, MediaType type, String message) {
        String errorMessage = message;

        // A null, empty or whitespace-only message is replaced, so the body is never blank.
        if (StringUtils.isBlank(message)) {
            errorMessage = "Server error occurred.";
        }

        // The int overload accepts any code, including ones that have no Status constant.
        return Response.status(status)
                .entity(errorMessage)
                .type(type)
                .cacheControl(noCacheControl)
                .build();
    }


    /**
     * Use this method to generate your own error responses. It'll provide an error
     * response according to the provided parameters. This method is here for the
     * eventuality of you needing to generate your own response.
     *
     * @param status The desirable HTTP Status's code for the response.
     * @param type The media type associated with the response.
     * @param message The message to include in the entity.
     *
     * @return The JAX-RS error response.
     */
    public static Response buildErrorResponse(int status, MediaType type, String message) {
        String errorMessage = message;

        if (StringUtils.isBlank(message)) {
            errorMessage = "Server error occurred.";
        }

        return Response.status(status)
                .entity(errorMessage)
                .type(type)
                .cacheControl(noCacheControl)
                .build();
    }

    /**
     * Creates a response representing a validation result.
     *
     * @param errors a collection of validation errors or empty if no errors found
     * @return a response
     */
    public static Response validationResponse(Collection<ValidationError> errors)
    {
        // Null and empty collections are treated alike: both give 200 with a fixed message.
        if (CollectionUtils.isEmpty(errors))
        {
            return Response.ok("No input validation errors found.").cacheControl(noCacheControl).build();
        }

        return validationErrorResponse(errors);
    }

    /**
     * Creates an error response representing validation errors.
     *
     * @param errors a collection of validations errors. Must not be {@code null} not {@code empty}
     * @return a response
     */
    public static Response validationErrorResponse(Collection<ValidationError> errors)
    {
        ErrorCollection errorCollection = new ErrorCollection();

        // All errors go into errors. errorMessages keeps only the text of errors without a field.
        // For example, [name: "required", no field: "limit reached"] gives errorMessages ["limit
        // reached"].
        errorCollection.setErrors(errors);
        errorCollection.setErrorMessages(Lists.newArrayList(transform(
                filter(errors, new Predicate<ValidationError>() {
                    @Override
                    public boolean apply(@Nullable ValidationError error)
                    {
                        return error.getField() == null;
                    }
                }),
                new Function<ValidationError, String>() {
                    @Override
                    public String apply(@Nullable ValidationError error)
                    {
                        return error.getError();
                    }
                })));

        // No media type is set here, so the runtime picks it from the resource's @Produces and the
        // request.
        return Response.status(BAD_REQUEST).entity(errorCollection).cacheControl(noCacheControl).build();
    }

    /**
     * Use this method to generate your own response. It'll provide an response
     * according to the provided parameters. This method is here for the
     * eventuality of you needing to generate your own response.
     *
     * @param status The desirable HTTP Status for the response.
     * @param type The media type associated with the response.
     * @param entity The desirable entity for your response.
     *
     * @return The JAX-RS response.
     */
    public static Response entityResponse(Status status, MediaType type, Object entity) {
        return Response.status(status)
                .entity(entity)
                .type(type)
                .cacheControl(noCacheControl)
                .build();
    }

}
