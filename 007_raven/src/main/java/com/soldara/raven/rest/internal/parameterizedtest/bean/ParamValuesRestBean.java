/*
 * Pairs one parameter with its list of ranked values for JSON transfer. A DatasetRestBean holds a
 * list of these, one per dataset row. Two instances are equal when both the parameter and the
 * value list are equal.
 */
package com.soldara.raven.rest.internal.parameterizedtest.bean;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.parameterizedtest.param.ParamRestBean;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamValuesRestBean {

    @JsonProperty
    private ParamRestBean param;

    @JsonProperty
    private List<ParamValueRestBean> values;

    public ParamValuesRestBean(){
        //Default constructor used for jackson
    }

    public ParamValuesRestBean(ParamRestBean param, List<ParamValueRestBean> values) {
        this.param = param;
        this.values = values;
    }

    public List<ParamValueRestBean> getValues() {
        return values;
    }

    public ParamRestBean getParam() {
        return param;
    }

    public void setParam(ParamRestBean param) {
        this.param = param;
    }

    public void setValues(List<ParamValueRestBean> values) {
        this.values = values;
    }

    /**
     * Calls equals directly on this side's fields, so comparing a bean whose param or values is
     * null throws NullPointerException. The value lists must match in order, since List.equals
     * compares element by element.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParamValuesRestBean that = (ParamValuesRestBean) o;
        return param.equals(that.getParam())
                && values.equals(that.getValues());
    }
}
