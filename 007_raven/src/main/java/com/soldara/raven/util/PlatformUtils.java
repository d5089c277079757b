/*
 * Compares the running Jira version with a major.minor threshold, and turns version strings into
 * one integer that can be compared.
 */
package com.soldara.raven.util;

import com.atlassian.jira.util.BuildUtilsInfoImpl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public final class PlatformUtils {
    private static final Pattern VERSION_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)(\\.(\\d+))?");

    public static boolean isJiraVersionBiggerOrEqualThan(int major, int minor) {
        // Using JIRA BuildUtilsInfoImpl to get JIRA version
        BuildUtilsInfoImpl buildUtilsInfo = new BuildUtilsInfoImpl();
        // Only indexes 0 and 1 are read, so the array needs at least a major and a minor entry.
        int[] versionNumbers = buildUtilsInfo.getVersionNumbers();

        // On Jira 8.5, (8, 0) gives true, while (9, 0) and (8, 6) give false.
        return versionNumbers[0] > major || (versionNumbers[0] == major && versionNumbers[1] >= minor);
    }

    /**
     * Packs the version as major*10000 + minor*100 + patch. For example "7.13.2" gives 71302,
     * "8.5" gives 80500 and "8.5.1-m01" gives 80501, since only the leading match counts. Null,
     * text that does not match, or numbers too large for an int give 0.
     */
    public static int getVersionSignature(@Nullable String version) {
        try {
            if (version == null) {
                return 0;
            }
            Matcher matcher = VERSION_PATTERN.matcher(version);
            if (!matcher.find()) {
                return 0;
            }
            int major = Integer.parseInt(matcher.group(1)) * 10000;
            int minor = Integer.parseInt(matcher.group(2)) * 100;
            String patchPart = matcher.group(4);
            // The patch group holds digits only, so it fails to parse only on overflow. In that
            // case the result falls back to major plus minor instead of 0.
            if (patchPart != null && patchPart.length() > 0) {
                try {
                    return major + minor + Integer.parseInt(patchPart);
                } catch (NumberFormatException ignored) {
                    // do nothing
                }
            }
            return major + minor;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }


}
