// Stand-in for the Atlassian core utilities (com.atlassian.core.util).
package com.atlassian.core.util;

public class InvalidDurationException extends Exception {

    public InvalidDurationException(String message) {
        super(message);
    }
}
