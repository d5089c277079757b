package com.soldara.raven.rest.internal.chart;

import com.soldara.raven.rest.internal.ResponseHelper;

import javax.ws.rs.core.Response;

/**
 * A request parameter that cannot be resolved, carrying the HTTP status and message to answer
 * with.
 */
public class ChartPriorityException extends Exception {

    /**
     * Public and final so handlers can read the status and message directly.
     */
    public final Response.Status status;
    public final String errorMessage;

    public ChartPriorityException(Response.Status status, String errorMessage) {
        super(errorMessage);
        this.status = status;
        this.errorMessage = errorMessage;
    }

    /**
     * Builds the error answer from the constructor's status and message; toResponse gives the same
     * response.
     */
    public Response getResponse() {
        return ResponseHelper.errorResponse(status, errorMessage);
    }

    public Response toResponse() {
        return getResponse();
    }
}
