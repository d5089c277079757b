package com.soldara.raven.rest.internal.test.beans;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Wiki texts to render, with the issue (by key or id) and sub-entity they belong to and the form
 * token of attachments being uploaded.
 */
@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestDetailsInputTransportBean {

    /**
     * Jackson sets the annotated fields directly, without setters. Absent properties stay null and
     * unknown ones are ignored.
     */
    @JsonProperty
    private String[] textInput;
    @JsonProperty
    private String issueKey;
    /**
     * Boxed, so a missing entityId or subEntityId is null rather than 0; check before unboxing.
     */
    @JsonProperty
    private Long entityId;
    @JsonProperty
    private Long subEntityId;
    @JsonProperty
    private String formToken;

    public String[] getTextInput() {
        return textInput;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Long getSubEntityId() {
        return subEntityId;
    }

    public String getFormToken() {
        return formToken;
    }
}
