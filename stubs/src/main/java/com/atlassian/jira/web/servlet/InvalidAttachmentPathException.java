// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web.servlet;

public class InvalidAttachmentPathException extends RuntimeException {
    public InvalidAttachmentPathException() {
    }
}
