// Stand-in for the Atlassian application links API (com.atlassian.applinks).
package com.atlassian.applinks.api;

/**
 * Thrown when a call to a linked application needs the user's credentials first.
 */
public class CredentialsRequiredException extends Exception {

    public CredentialsRequiredException(String message) {
        super(message);
    }
}
