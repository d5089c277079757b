// Stand-in for the Jira host: the MIME types of attached files.
package com.atlassian.jira.startup;

import com.atlassian.jira.util.mime.MimeManager;

import java.net.URLConnection;

/**
 * Suggests the MIME type of a file by the extension of its name (binary when the name tells none), and keeps the
 * type a browser sent unless it is missing or only says binary.
 */
public class InMemoryMimeManager implements MimeManager {

    private static final String BINARY = "application/octet-stream";

    @Override
    public String getSuggestedMimeType(String fileName) {
        String type = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName);
        return type == null ? BINARY : type;
    }

    @Override
    public String getSanitisedMimeType(String contentType, String fileName) {
        return contentType == null || contentType.isBlank() || BINARY.equals(contentType) ? getSuggestedMimeType(fileName) : contentType;
    }
}
