/*
 * Carries a set of issue ids in JSON through Jackson, which builds the object with the empty
 * constructor and fills callingIssues from the annotated field. The other constructor stores the
 * given set as is, so later changes by the caller show through the getter.
 */
package com.soldara.raven.rest.internal.ravencustomfield.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown JSON properties are skipped instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class CallingTestIssuesInfo
{
    @JsonProperty
    private Set<Long> callingIssues;

    public CallingTestIssuesInfo()
    {
        // Jackson needs a constructor without parameters
    }

    public CallingTestIssuesInfo(Set<Long> callingIssues)
    {
        this.callingIssues = callingIssues;
    }

    public Set<Long> getCallingIssues()
    {
        return callingIssues;
    }
}
