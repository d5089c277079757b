package com.soldara.raven.rest.api.beans;

import com.atlassian.jira.util.ErrorCollection;
import com.google.gson.Gson;
import com.soldara.raven.DoNotObfuscate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A bean that conveys error messages. It is not marked as an XML root element.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class ErrorMessageBean {

    /**
     * Excluded from JSON so the shared serializer is never written out.
     */
    @JsonIgnore
    private static final Gson GSON = new Gson();

    @JsonProperty
    private String error;

    public ErrorMessageBean() { }

    public ErrorMessageBean(String error) {
        this.error = error;
    }
    /**
     * Instantiates a new error message bean with the content found in the specified errorCollection.
     *
     * @param errorCollection
     *            an ErrorCollection containing the errors
     */
    public ErrorMessageBean(ErrorCollection errorCollection) {
        // A null or error-free collection leaves an empty list, so error becomes "".
        List<String> errors = new ArrayList<>();
        if (errorCollection != null && errorCollection.hasAnyErrors()) {
            if (CollectionUtils.isNotEmpty(errorCollection.getErrorMessages())) {
                errors.addAll(errorCollection.getErrorMessages());
            }
            if (MapUtils.isNotEmpty(errorCollection.getErrors())) {
                // Field errors become "field: message" and follow the general messages, e.g. "Bad
                // input;summary: required".
                errorCollection.getErrors().forEach((k, v) -> errors.add(k + ": " + v));
            }
        }
        this.error = StringUtils.join(errors, ';');
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @JsonIgnore
    public String toJson() {
        return GSON.toJson(this);
    }
}
