// Stand-in for the Atlassian shared access layer API (com.atlassian.sal.api.net).
package com.atlassian.sal.api.net;

/**
 * Turns the answer to a request into a value.
 */
public interface ReturningResponseHandler<T extends Response, R> {

    R handle(T response) throws ResponseException;
}
