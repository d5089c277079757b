// Stand-in for the Jira host API (com.atlassian.jira.issue.thumbnail).
package com.atlassian.jira.issue.thumbnail;

/**
 * A thumbnail with the URL it is served at.
 */
public interface ThumbnailedImage {

    String getImageURL();
}
