package com.soldara.raven.rest.internal.beans;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A project component offered in the issue search filters.
 */
@DoNotObfuscate
public class ComponentBean {

    /**
     * The field names are the JSON keys the filter pickers read, so renaming one changes the
     * response.
     */
    @JsonProperty
    private Long componentId;

    @JsonProperty
    private String componentName;

    public ComponentBean(Long componentId, String componentName) {
        this.componentId = componentId;
        this.componentName = componentName;
    }

    public Long getComponentId() {
        return componentId;
    }

    public String getComponentName() {
        return componentName;
    }
}
