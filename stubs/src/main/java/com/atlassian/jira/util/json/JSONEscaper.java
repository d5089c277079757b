// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util.json;

public final class JSONEscaper {
    private JSONEscaper() {
    }

    public static String escape(String value) {
        if (value == null) {
            return null;
        }
        String quoted = org.json.JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }
}
