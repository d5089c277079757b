package com.soldara.raven.archiving.platform;

import com.soldara.raven.util.PlatformUtils;

/**
 * Whether the running Jira archives issues (Jira 8.1 or later).
 */
public final class ArchivePlatform {

    private ArchivePlatform() {
    }

    /**
     * Checked on every call; nothing here caches the answer.
     */
    public static boolean isIssueArchivingSupported() {
        return PlatformUtils.isJiraVersionBiggerOrEqualThan(8, 1);
    }
}
