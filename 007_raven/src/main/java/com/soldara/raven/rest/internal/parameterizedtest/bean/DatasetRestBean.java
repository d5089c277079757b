package com.soldara.raven.rest.internal.parameterizedtest.bean;

import com.soldara.raven.DoNotObfuscate;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A dataset as the REST API sends and receives it: its parameters, each with its values.
 */
@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatasetRestBean {

    /**
     * Starts empty, so a body without params gives an empty list. An explicit JSON null or
     * setParams(null) can still make it null.
     */
    @JsonProperty
    private List<ParamValuesRestBean> params = new ArrayList<>();

    public DatasetRestBean() {
        //Default constructor used for jackson
    }

    /**
     * The list is kept as given, not copied.
     */
    public DatasetRestBean(List<ParamValuesRestBean> params) {
        this.params = params;
    }

    public List<ParamValuesRestBean> getParams() {
        return params;
    }

    public void setParams(List<ParamValuesRestBean> params) {
        this.params = params;
    }
}
