/*
 * Carries a precondition linked to a test run: issue id and key, summary, condition text, type,
 * rank and an option type id. The values are set once through the full constructor or filled by a
 * mapper. The bean exposes getters only.
 */
package com.soldara.raven.cmj.beans.testrun;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

@DoNotObfuscate
public class PreCondCMJ
{
    /**
     * Boxed Long, so the id can be null, unlike rank and optionTypeId.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Long issueId;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String issueKey;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String summary;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String conditions;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String type;
    /**
     * rank and optionTypeId are primitives, so a bean built by the no-argument constructor reads 0
     * for both until they are set.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int rank;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long optionTypeId;

    public PreCondCMJ()
    {

    }

    public PreCondCMJ(Long issueId, String issueKey, String summary, String conditions, String type, int rank, long optionTypeId)
    {
        this.issueId = issueId;
        this.issueKey = issueKey;
        this.summary = summary;
        this.conditions = conditions;
        this.type = type;
        this.rank = rank;
        this.optionTypeId = optionTypeId;
    }

    public Long getIssueId()
    {
        return issueId;
    }

    public String getIssueKey()
    {
        return issueKey;
    }

    public String getSummary()
    {
        return summary;
    }

    public String getConditions()
    {
        return conditions;
    }

    public String getType()
    {
        return type;
    }

    public int getRank()
    {
        return rank;
    }

    public long getOptionTypeId()
    {
        return optionTypeId;
    }
}
