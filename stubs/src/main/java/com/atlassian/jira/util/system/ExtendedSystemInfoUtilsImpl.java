// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util.system;

import com.atlassian.jira.util.I18nHelper;

public class ExtendedSystemInfoUtilsImpl implements ExtendedSystemInfoUtils {
    private final I18nHelper i18nHelper;
    private final SystemInfoUtils systemInfoUtils = () -> System.getProperty("jira.database.type", "postgres72");

    public ExtendedSystemInfoUtilsImpl(I18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

    public SystemInfoUtils getSystemInfoUtils() {
        return systemInfoUtils;
    }
}
