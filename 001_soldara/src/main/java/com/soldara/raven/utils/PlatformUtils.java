/*
 * Compares the running Jira version against a major.minor threshold, using only the first two
 * version numbers.
 */
package com.soldara.raven.utils;

import com.atlassian.jira.util.BuildUtilsInfoImpl;

public final class PlatformUtils {

    public static boolean isJiraVersionBiggerOrEqualThan(int majorBaseVersion, int minorBaseVersion) {
        int[] versions = new BuildUtilsInfoImpl().getVersionNumbers();
        // A higher major passes outright, so 9.0 passes for 8.20; with equal majors the minor
        // decides, so 8.19 fails for 8.20.
        return versions[0] > majorBaseVersion || (versions[0] == majorBaseVersion && versions[1] >= minorBaseVersion);
    }

}
