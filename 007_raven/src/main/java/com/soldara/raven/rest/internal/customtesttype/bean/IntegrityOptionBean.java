package com.soldara.raven.rest.internal.customtesttype.bean;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Maps the issues of an option (none for issues without one) to a new option.
 */
@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class IntegrityOptionBean {

    /**
     * Boxed, so either id is null when the request leaves it out. There are no setters, and
     * Jackson writes the fields directly.
     */
    @JsonProperty
    private Long previousId;
    @JsonProperty
    private Long newId;

    public Long getPreviousId() {
        return previousId;
    }

    public Long getNewId() {
        return newId;
    }
}
