// Stand-in for the Atlassian application links API (com.atlassian.applinks).
package com.atlassian.applinks.api;

/**
 * Thrown when a link's application type is not installed in the host.
 */
public class TypeNotInstalledException extends Exception {

    public TypeNotInstalledException(String message) {
        super(message);
    }
}
