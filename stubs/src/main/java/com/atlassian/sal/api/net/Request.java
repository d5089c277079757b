// Stand-in for the Atlassian shared access layer API (com.atlassian.sal.api.net).
package com.atlassian.sal.api.net;

/**
 * An HTTP request to another application.
 */
public interface Request<T extends Request<?, ?>, RESP extends Response> {

    enum MethodType {
        GET, POST, PUT, DELETE, HEAD, TRACE, OPTIONS
    }

    T setHeader(String headerName, String headerValue);

    T setRequestBody(String requestBody);

    <RET> RET executeAndReturn(ReturningResponseHandler<? super RESP, RET> responseHandler) throws ResponseException;
}
