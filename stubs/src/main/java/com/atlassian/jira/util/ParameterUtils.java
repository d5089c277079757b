// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

import java.util.Map;

public final class ParameterUtils {
    private ParameterUtils() {
    }

    public static String getStringParam(Map params, String key) {
        Object value = params.get(key);
        if (value instanceof String[]) {
            String[] values = (String[]) value;
            return values.length == 0 ? null : values[0];
        }
        return value == null ? null : value.toString();
    }
}
