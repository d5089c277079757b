// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web.util;

public class FileNameCharacterCheckerUtil {
    private static final char[] INVALID_CHARS = {'\\', '/', '"', ':', '?', '*', '<', '|', '>'};

    public String assertFileNameDoesNotContainInvalidChars(String fileName) {
        if (fileName == null) {
            return null;
        }
        for (char c : INVALID_CHARS) {
            if (fileName.indexOf(c) >= 0) {
                return String.valueOf(c);
            }
        }
        return null;
    }
}
