package com.soldara.raven.rest.internal.testversion.bean;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A new test version: its name, whether it becomes the default, and the version to copy, if any.
 */
@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateVersionBean {

    @JsonProperty
    private String name;
    /**
     * Bound to the JSON name "default", a Java keyword that cannot be a field name. Reads false
     * when omitted.
     */
    @JsonProperty("default")
    private boolean isDefault;
    /**
     * An Integer, so an omitted value reads as null rather than 0.
     */
    @JsonProperty
    private Integer copyVersionId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public Integer getCopyVersionId() {
        return copyVersionId;
    }
}
