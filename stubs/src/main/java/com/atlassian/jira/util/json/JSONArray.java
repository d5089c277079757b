// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util.json;

public class JSONArray {
    private final org.json.JSONArray delegate;

    public JSONArray() {
        this(new org.json.JSONArray());
    }

    public JSONArray(String source) throws JSONException {
        this(parse(source));
    }

    JSONArray(org.json.JSONArray delegate) {
        this.delegate = delegate;
    }

    private static org.json.JSONArray parse(String source) throws JSONException {
        try {
            return new org.json.JSONArray(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public int length() {
        return delegate.length();
    }

    public Object get(int index) throws JSONException {
        try {
            Object value = delegate.get(index);
            if (value instanceof org.json.JSONObject) {
                return new JSONObject((org.json.JSONObject) value);
            }
            return value instanceof org.json.JSONArray ? new JSONArray((org.json.JSONArray) value) : value;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public String optString(int index, String defaultValue) {
        return delegate.isNull(index) ? defaultValue : delegate.optString(index, defaultValue);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
