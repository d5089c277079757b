package com.soldara.raven.rest.internal.customtesttype.bean;

import com.soldara.raven.DoNotObfuscate;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The option mappings that fix a context's integrity.
 */
@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class IntegrityMapBean {

    /**
     * Starts empty, so a request without an options property gives an empty list rather than null.
     */
    @JsonProperty
    private List<IntegrityOptionBean> options = new ArrayList<>();

    public List<IntegrityOptionBean> getOptions() {
        return options;
    }
}
