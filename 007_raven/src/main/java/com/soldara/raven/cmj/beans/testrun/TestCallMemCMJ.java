/*
 * Stores one call record: its own id, a test call id, the called issue's id and an ancestor value.
 * The values are set once through the constructor or by a mapper and read through getters.
 */
package com.soldara.raven.cmj.beans.testrun;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

@DoNotObfuscate
public class TestCallMemCMJ
{
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long id;
    /**
     * testCallId and ancestor are boxed and may be null. id and calledIssueId are primitives and
     * default to 0 when not set.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Integer testCallId;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long calledIssueId;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Long ancestor;

    public TestCallMemCMJ()
    {

    }

    public TestCallMemCMJ(long id, Integer testCallId, long calledIssueId, Long ancestor)
    {
        this.id = id;
        this.testCallId = testCallId;
        this.calledIssueId = calledIssueId;
        this.ancestor = ancestor;
    }

    public long getId()
    {
        return id;
    }

    public Integer getTestCallId()
    {
        return testCallId;
    }

    public long getCalledIssueId()
    {
        return calledIssueId;
    }

    public Long getAncestor()
    {
        return ancestor;
    }
}
