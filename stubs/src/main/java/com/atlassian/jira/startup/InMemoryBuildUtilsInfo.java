// Stand-in for the Jira host: the version of the launched host.
package com.atlassian.jira.startup;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.BuildUtilsInfoImpl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The version is the application property {@code jira.version}, else the version the host's own build info
 * reports. The version numbers are its major, minor and patch numbers, a missing one read as 0.
 */
public class InMemoryBuildUtilsInfo implements BuildUtilsInfo {

    public static final String VERSION = "jira.version";
    private static final Pattern VERSION_NUMBERS = Pattern.compile("^(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");

    private final ApplicationProperties applicationProperties;

    public InMemoryBuildUtilsInfo(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public String getVersion() {
        String version = applicationProperties.getDefaultBackedString(VERSION);
        return version != null && !version.trim().isEmpty() ? version.trim() : new BuildUtilsInfoImpl().getVersion();
    }

    @Override
    public int[] getVersionNumbers() {
        String version = getVersion();
        Matcher matcher = VERSION_NUMBERS.matcher(version);
        if (!matcher.find()) {
            throw new IllegalStateException("Not a version: " + version);
        }
        int[] numbers = new int[3];
        for (int i = 0; i < numbers.length; i++) {
            String number = matcher.group(i + 1);
            numbers[i] = number == null ? 0 : Integer.parseInt(number);
        }
        return numbers;
    }
}
