package com.soldara.raven.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.web.ExecutingHttpRequest;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A calculated custom field type whose value is worked out once per HTTP request for each field and issue:
 * the value from {@link #loadValueFromIssue} is kept in an attribute of the executing request. Outside a
 * request, the value is worked out on every call.
 */
public abstract class RequestCachedCalculatedCFType<T, S> extends CalculatedCFType<T, S> {

    /**
     * Marks a value that was loaded as null. The map returns null for "not loaded yet", so without
     * this marker a null value would be loaded again on every call.
     */
    private static final Object NO_VALUE = new Object();

    /**
     * Works out the value of the field for the issue.
     */
    public abstract T loadValueFromIssue(CustomField field, Issue issue);

    @Override
    @SuppressWarnings("unchecked")
    public T getValueFromIssue(final CustomField field, final Issue issue) {
        final HttpServletRequest request = ExecutingHttpRequest.get();
        // Without a request, or without an issue id to key the value by, nothing is cached.
        if (request == null || field == null || issue == null || issue.getId() == null) {
            return loadValueFromIssue(field, issue);
        }
        // There is one attribute per field, holding a map from issue id to value. Fields in the
        // same request never see each other's values.
        final String attribute = RequestCachedCalculatedCFType.class.getName() + ":" + field.getId();
        Map<Long, Object> values = (Map<Long, Object>) request.getAttribute(attribute);
        if (values == null) {
            values = new HashMap<>();
            request.setAttribute(attribute, values);
        }
        Object value = values.get(issue.getId());
        // Only a missing entry triggers a load. A stored null value is found here as the marker.
        if (value == null) {
            final T loaded = loadValueFromIssue(field, issue);
            value = loaded == null ? NO_VALUE : loaded;
            values.put(issue.getId(), value);
        }
        return value == NO_VALUE ? null : (T) value;
    }
}
