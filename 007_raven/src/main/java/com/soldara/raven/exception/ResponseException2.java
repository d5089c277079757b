package com.soldara.raven.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Carries a finished response, such as a 403 from a permission filter, up to the exception filter (or, as a
 * WebApplicationException, to Jersey, which answers with it where no exception filter is set).
 */
public class ResponseException2 extends WebApplicationException {

    private static final long serialVersionUID = 1L;

    /**
     * Transient because Response is not Serializable; after deserialization this field, and so
     * getResponse, is null.
     */
    private final transient Response response;

    public ResponseException2(Response response) {
        super(response);
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
