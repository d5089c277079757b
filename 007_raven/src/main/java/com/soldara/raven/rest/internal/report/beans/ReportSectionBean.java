package com.soldara.raven.rest.internal.report.beans;

import com.atlassian.jira.jql.util.JqlStringSupport;
import com.soldara.raven.DoNotObfuscate;

import java.util.List;
import java.util.stream.Collectors;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A section of a report: the issues whose field has one of the given values.
 */
@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportSectionBean {

    @JsonProperty
    private String field;
    @JsonProperty
    private List<String> values;

    /**
     * No-argument constructor for Jackson, which then sets the annotated fields.
     */
    public ReportSectionBean() {
    }

    public ReportSectionBean(String field, List<String> values) {
        this.field = field;
        this.values = values;
    }

    public String getField() {
        return field;
    }

    public List<String> getValues() {
        return values;
    }

    /**
     * The section as a JQL clause, e.g. {@code status in ("Open", "Done")}.
     */
    public String toJql(JqlStringSupport jqlStringSupport) {
        // Only the values are JQL-encoded. The field name is inserted as given, so it must already
        // be valid JQL. Null values throws, and empty values gives "field in ()".
        return field + " in (" + values.stream().map(jqlStringSupport::encodeStringValue)
                .collect(Collectors.joining(", ")) + ")";
    }
}
