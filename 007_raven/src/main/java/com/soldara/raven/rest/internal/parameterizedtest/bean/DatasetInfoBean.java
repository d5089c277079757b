/*
 * Carries dataset metadata to and from JSON through Jackson 1: a map from each parameter to a list
 * of strings, plus two integer sizes. Unknown JSON properties are ignored on read, so extra fields
 * sent by a client do not make deserialization fail. The empty constructor lets Jackson create the
 * instance and then fill the annotated fields.
 */
package com.soldara.raven.rest.internal.parameterizedtest.bean;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.parameterizedtest.param.ParamRestBean;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatasetInfoBean {

    /**
     * Keys are ParamRestBean objects, so lookups in this map rely on that class's equals and
     * hashCode.
     */
    @JsonProperty
    Map<ParamRestBean, List<String>> relatedTestParameters;

    @JsonProperty
    int maxParametersValueSize;

    @JsonProperty
    int maxParametersSize;

    public DatasetInfoBean() {
        //Used for json deserialization
    }

    /**
     * Stores the given map by reference without copying it, so later changes to the caller's map
     * show through here.
     */
    public DatasetInfoBean(Map<ParamRestBean, List<String>> relatedTestParameters, int maxParametersValueSize, int maxParametersSize) {
        this.relatedTestParameters = relatedTestParameters;
        this.maxParametersValueSize = maxParametersValueSize;
        this.maxParametersSize = maxParametersSize;
    }

    public Map<ParamRestBean, List<String>> getRelatedTestParameters() {
        return relatedTestParameters;
    }

    public void setRelatedTestParameters(Map<ParamRestBean, List<String>> relatedTestParameters) {
        this.relatedTestParameters = relatedTestParameters;
    }

    public int getMaxParametersValueSize() {
        return maxParametersValueSize;
    }

    public void setMaxParametersValueSize(int maxParametersValueSize) {
        this.maxParametersValueSize = maxParametersValueSize;
    }

    public int getMaxParametersSize() {
        return maxParametersSize;
    }

    public void setMaxParametersSize(int maxParametersSize) {
        this.maxParametersSize = maxParametersSize;
    }
}
