package com.soldara.raven.exception;

import javax.ws.rs.core.Response;

/**
 * Carries a finished response, such as a 403 from a permission filter, up to the exception filter.
 */
public class ResponseException2 extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final transient Response response;

    public ResponseException2(Response response) {
        super(String.valueOf(response == null ? null : response.getStatus()));
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
