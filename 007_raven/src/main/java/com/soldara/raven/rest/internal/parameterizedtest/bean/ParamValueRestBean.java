package com.soldara.raven.rest.internal.parameterizedtest.bean;

import com.soldara.raven.DoNotObfuscate;

import java.util.Objects;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One value of a dataset parameter and its rank among the parameter's values.
 */
@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamValueRestBean {

    @JsonProperty
    private String value;

    /**
     * A body without a rank gives 0.
     */
    @JsonProperty
    private int rank;

    public ParamValueRestBean() {
        //Default constructor used for jackson
    }

    public ParamValueRestBean(String value, int rank) {
        this.value = value;
        this.rank = rank;
    }

    public String getValue() {
        return value;
    }

    public int getRank() {
        return rank;
    }

    /**
     * Equal only when both value and rank match, so the same text at two ranks counts as two
     * values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParamValueRestBean that = (ParamValueRestBean) o;
        return rank == that.rank && Objects.equals(value, that.value);
    }

    /**
     * Hashed on the same two fields as equals, so the bean behaves correctly as a set member or
     * map key.
     */
    @Override
    public int hashCode() {
        return Objects.hash(value, rank);
    }
}
