// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.rest).
package com.atlassian.jira.issue.fields.rest;

import com.atlassian.jira.issue.fields.rest.json.JsonData;

/**
 * A field's value in JSON, plain and rendered.
 */
public class FieldJsonRepresentation {

    private final JsonData standardData;
    private final JsonData renderedData;

    public FieldJsonRepresentation(JsonData standardData) {
        this(standardData, null);
    }

    public FieldJsonRepresentation(JsonData standardData, JsonData renderedData) {
        this.standardData = standardData;
        this.renderedData = renderedData;
    }

    public JsonData getStandardData() {
        return standardData;
    }

    public JsonData getRenderedData() {
        return renderedData;
    }
}
