// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util.json;

public class JSONObject {
    private final org.json.JSONObject delegate;

    public JSONObject() {
        this(new org.json.JSONObject());
    }

    public JSONObject(String source) throws JSONException {
        this(parse(source));
    }

    JSONObject(org.json.JSONObject delegate) {
        this.delegate = delegate;
    }

    private static org.json.JSONObject parse(String source) throws JSONException {
        try {
            return new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public String getString(String key) throws JSONException {
        try {
            return delegate.get(key).toString();
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        try {
            return new JSONObject(delegate.getJSONObject(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        try {
            return new JSONArray(delegate.getJSONArray(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject optJSONObject(String key) {
        org.json.JSONObject value = delegate.optJSONObject(key);
        return value == null ? null : new JSONObject(value);
    }

    public JSONArray optJSONArray(String key) {
        org.json.JSONArray value = delegate.optJSONArray(key);
        return value == null ? null : new JSONArray(value);
    }

    public long optLong(String key, long defaultValue) {
        return delegate.optLong(key, defaultValue);
    }

    public String optString(String key, String defaultValue) {
        return delegate.has(key) && !delegate.isNull(key) ? delegate.optString(key, defaultValue) : defaultValue;
    }

    public JSONObject put(String key, Object value) throws JSONException {
        try {
            delegate.put(key, value instanceof JSONObject ? ((JSONObject) value).delegate : value);
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
