/*
 * Pairs a step id with a rank, both read from JSON by Jackson through the annotated fields, with
 * unknown properties ignored.
 */
package com.soldara.raven.rest.internal.ravencustomfield.beans;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class RankedTestStep
{
    @JsonProperty
    private Integer stepId;

    @JsonProperty
    private Integer rank;

    public Integer getStepId()
    {
        return stepId;
    }

    public void setStepId(Integer stepId)
    {
        this.stepId = stepId;
    }

    public Integer getRank()
    {
        return rank;
    }

    public void setRank(Integer rank)
    {
        this.rank = rank;
    }


}
