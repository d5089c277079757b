package com.soldara.raven.rest.internal.parameterizedtest.bean;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.parameterizedtest.list.bean.ParamListOptionBean;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * REST form of one option of a parameter list.
 */
@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamTestListOptRestBean {

    /**
     * Boxed, so an option sent without an id keeps a null id until it is converted.
     */
    @JsonProperty
    private Long id;

    @JsonProperty
    private String value;

    /**
     * A body without a rank gives 0.
     */
    @JsonProperty
    private int rank;

    public ParamTestListOptRestBean() {
        //Default constructor for jackson
    }

    /**
     * Copies the option's id, value and rank. The option must not be null.
     */
    public ParamTestListOptRestBean(ParamListOptionBean option) {
        this.id = option.getId();
        this.value = option.getValue();
        this.rank = option.getRank();
    }

    public Long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public int getRank() {
        return rank;
    }

    /**
     * A null id becomes -1 (an option not stored yet).
     */
    public ParamListOptionBean toParamTestListOptBean() {
        return new ParamListOptionBean(id == null ? -1L : id, value, rank);
    }
}
