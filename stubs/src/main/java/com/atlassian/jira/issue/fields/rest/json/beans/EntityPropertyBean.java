// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.rest.json.beans).
package com.atlassian.jira.issue.fields.rest.json.beans;

/**
 * A property of an entity: key and JSON value.
 */
public class EntityPropertyBean {

    private final String key;
    private final String value;

    public EntityPropertyBean(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
