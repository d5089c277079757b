// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web.util;

/**
 * Finds the icon of a file type.
 */
public interface FileIconUtil {
    FileIconBean.FileIcon getFileIcon(String fileName, String mimeType);
}
