package com.soldara.raven.rest.internal.customtesttype.bean;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A new option of a custom test type field in a context, with its kind.
 */
@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateCustomTestTypeBean {

    @JsonProperty
    private String customTestType;
    /**
     * A primitive, so a request without contextId gives 0 rather than null.
     */
    @JsonProperty
    private long contextId;
    @JsonProperty
    private String option;
    @JsonProperty
    private String kind;

    public String getCustomTestType() {
        return customTestType;
    }

    public long getContextId() {
        return contextId;
    }

    public String getOption() {
        return option;
    }

    public String getKind() {
        return kind;
    }
}
