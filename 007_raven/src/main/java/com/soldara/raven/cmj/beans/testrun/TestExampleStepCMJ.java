/*
 * Records one step of an example run: id, type, rank, keyword, name, duration, log text and status
 * name. The values come from the full constructor or from a mapper through the no-argument one.
 * The bean exposes them only through getters.
 */
package com.soldara.raven.cmj.beans.testrun;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

@DoNotObfuscate
public class TestExampleStepCMJ
{
    /**
     * id and rank are ints and duration is a long, so each reads 0 when the no-argument
     * constructor is used and the input does not set it.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int id;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String type;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int rank;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String keyword;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String name;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long duration;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String log;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String statusName;

    public TestExampleStepCMJ()
    {

    }

    /**
     * The parameter order is id, type, rank, keyword, name, duration, log, statusName. Swapping
     * two string arguments compiles without error but stores the text in the wrong fields.
     */
    public TestExampleStepCMJ(int id, String type, int rank, String keyword, String name, long duration, String log, String statusName)
    {
        this.id = id;
        this.type = type;
        this.rank = rank;
        this.keyword = keyword;
        this.name = name;
        this.duration = duration;
        this.log = log;
        this.statusName = statusName;
    }

    public int getId()
    {
        return id;
    }

    public String getType()
    {
        return type;
    }

    public int getRank()
    {
        return rank;
    }

    public String getKeyword()
    {
        return keyword;
    }

    public String getName()
    {
        return name;
    }

    public long getDuration()
    {
        return duration;
    }

    public String getLog()
    {
        return log;
    }

    public String getStatusName()
    {
        return statusName;
    }
}
