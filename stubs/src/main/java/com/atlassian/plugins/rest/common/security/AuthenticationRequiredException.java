// Stand-in for the Atlassian REST plug-in API (com.atlassian.plugins.rest.common).
package com.atlassian.plugins.rest.common.security;

/**
 * Thrown when a resource needs a logged-in user and there is none.
 */
public class AuthenticationRequiredException extends SecurityException {

    public AuthenticationRequiredException() {
        super("Client must be authenticated to access this resource.");
    }
}
