// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util.mime;

/**
 * Finds and cleans MIME types of files.
 */
public interface MimeManager {
    String getSuggestedMimeType(String fileName);

    String getSanitisedMimeType(String contentType, String fileName);
}
