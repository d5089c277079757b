// Stand-in for the Atlassian shared access layer API (com.atlassian.sal.api.net).
package com.atlassian.sal.api.net;

/**
 * The answer to a request to another application.
 */
public interface Response {

    int getStatusCode();

    String getResponseBodyAsString() throws ResponseException;

    boolean isSuccessful();
}
