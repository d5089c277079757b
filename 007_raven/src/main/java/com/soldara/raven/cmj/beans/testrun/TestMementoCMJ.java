/*
 * Holds a test's summary and type, a generic value, and a cucumber type and value, all as strings.
 * They are set once through the constructor or by a mapper and read through getters.
 */
package com.soldara.raven.cmj.beans.testrun;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

@DoNotObfuscate
public class TestMementoCMJ
{
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String summary;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String type;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String generic;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String cucumberType;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String cucumberValue;

    public TestMementoCMJ()
    {

    }

    /**
     * The five string parameters share one type, so only their order decides which field each one
     * fills.
     */
    public TestMementoCMJ(String summary, String type, String generic, String cucumberType, String cucumberValue)
    {
        this.summary = summary;
        this.type = type;
        this.generic = generic;
        this.cucumberType = cucumberType;
        this.cucumberValue = cucumberValue;
    }

    public String getSummary()
    {
        return summary;
    }

    public String getType()
    {
        return type;
    }

    public String getGeneric()
    {
        return generic;
    }

    public String getCucumberType()
    {
        return cucumberType;
    }

    public String getCucumberValue()
    {
        return cucumberValue;
    }
}
