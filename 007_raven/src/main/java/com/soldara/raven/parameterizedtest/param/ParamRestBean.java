package com.soldara.raven.parameterizedtest.param;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamTypeInfoRestBean;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A dataset parameter in REST form: id (-1 when not stored), name, rank, whether it takes part in
 * combinations, and its type information.
 */
@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamRestBean {

    /**
     * When JSON omits fields, Jackson leaves the defaults: id 0 rather than -1, rank 0,
     * combinatorial false and info null. Unknown fields are ignored.
     */
    @JsonProperty
    private long id;

    @JsonProperty
    private String name;

    @JsonProperty
    private int rank;

    @JsonProperty
    private boolean combinatorial;

    @JsonProperty
    private ParamTypeInfoRestBean info;

    /**
     * Jackson needs the no-argument constructor to build the bean.
     */
    public ParamRestBean() {
        //Used in Jackson deserialization.
    }

    public ParamRestBean(long id, String name, int rank, boolean combinatorial, ParamTypeInfoRestBean info) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.combinatorial = combinatorial;
        this.info = info;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getRank() {
        return rank;
    }

    public boolean isCombinatorial() {
        return combinatorial;
    }

    public ParamTypeInfoRestBean getInfo() {
        return info;
    }
}
