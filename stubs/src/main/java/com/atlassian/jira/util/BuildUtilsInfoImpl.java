// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

import java.util.Arrays;

public class BuildUtilsInfoImpl implements BuildUtilsInfo {
    /**
     * Fixed, unlike running Jira.
     */
    private static final String VERSION = "8.20.0";

    public String getVersion() {
        return VERSION;
    }

    public int[] getVersionNumbers() {
        return Arrays.stream(VERSION.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }
}
