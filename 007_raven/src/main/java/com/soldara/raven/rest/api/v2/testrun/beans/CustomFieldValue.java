package com.soldara.raven.rest.api.v2.testrun.beans;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The new value of one test run custom field, as sent in the request body.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class CustomFieldValue {

    /**
     * Typed as Object because the JSON type depends on the field. Jackson yields a String, number,
     * Boolean, List, Map or null.
     */
    @JsonProperty
    private Object value;

    public Object getValue() {
        return value;
    }
}
