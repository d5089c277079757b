// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.rest.json).
package com.atlassian.jira.issue.fields.rest.json;

/**
 * A value as it goes into or comes out of JSON.
 */
public class JsonData {

    private final Object data;

    public JsonData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public boolean isNull() {
        return data == null;
    }

    public boolean isString() {
        return data instanceof String;
    }

    public boolean isArray() {
        return data instanceof java.util.Collection || (data != null && data.getClass().isArray());
    }

    public boolean isObject() {
        return data instanceof java.util.Map;
    }

    public String asString() {
        return isString() ? (String) data : null;
    }

    public <T> T convertValue(String fieldName, Class<T> clazz, com.atlassian.jira.util.ErrorCollection errors) {
        try {
            return new com.fasterxml.jackson.databind.ObjectMapper().convertValue(data, clazz);
        } catch (IllegalArgumentException e) {
            errors.addError(fieldName, e.getMessage());
            return null;
        }
    }
}
