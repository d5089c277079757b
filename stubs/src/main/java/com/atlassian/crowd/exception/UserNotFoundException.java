// Stand-in for the Atlassian Crowd API (com.atlassian.crowd).
package com.atlassian.crowd.exception;

public class UserNotFoundException extends Exception {

    public UserNotFoundException(String userName) {
        super(userName);
    }
}
