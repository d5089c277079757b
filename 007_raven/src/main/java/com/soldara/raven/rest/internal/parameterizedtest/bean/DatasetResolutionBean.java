/*
 * Pairs an entity's dataset with the dataset it resolved to, plus a message about the resolution,
 * for JSON transfer. There are no setters, so Java callers can set the fields only through the
 * three-argument constructor, while Jackson fills them through the field annotations.
 */
package com.soldara.raven.rest.internal.parameterizedtest.bean;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatasetResolutionBean {

    @JsonProperty
    private DatasetRestBean entityDataset;

    @JsonProperty
    private DatasetRestBean resolvedDataset;

    @JsonProperty
    private String resolutionMessage;

    public DatasetResolutionBean() {
        // Used in Jackson deserialization
    }

    /**
     * No argument is checked, so any of the three may be null.
     */
    public DatasetResolutionBean(DatasetRestBean entityDataset, DatasetRestBean resolvedDataset, String resolutionMessage) {
        this.entityDataset = entityDataset;
        this.resolvedDataset = resolvedDataset;
        this.resolutionMessage = resolutionMessage;
    }

    public DatasetRestBean getEntityDataset() {
        return entityDataset;
    }

    public DatasetRestBean getResolvedDataset() {
        return resolvedDataset;
    }

    public String getResolutionMessage() {
        return resolutionMessage;
    }
}
