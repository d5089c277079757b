// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.rest.json).
package com.atlassian.jira.issue.fields.rest.json;

/**
 * Makes JSON schemas of fields.
 */
public final class JsonTypeBuilder {

    private JsonTypeBuilder() {
    }

    public static JsonType custom(String type, String custom, Long customId) {
        return new JsonType(type, null, null, custom, customId);
    }
}
