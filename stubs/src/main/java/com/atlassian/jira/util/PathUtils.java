// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

import java.io.File;

public final class PathUtils {
    private PathUtils() {
    }

    public static String joinPaths(String... paths) {
        return String.join(File.separator, paths);
    }

    public static void ensurePathInSecureDir(String secureDir, String path) throws PathTraversalException {
        String dir = secureDir.endsWith(File.separator) ? secureDir : secureDir + File.separator;
        // Compares text only; Jira canonicalizes.
        if (!path.startsWith(dir)) {
            throw new PathTraversalException();
        }
    }
}
