/*
 * Carries a test type as three strings: the option id, the option's display value and the name of
 * its test kind. forValue builds one from a Jira custom field Option, and equality and hashing
 * cover only the value and the type.
 */
package com.soldara.raven.cmj.beans.projectsettings;

import com.atlassian.jira.issue.customfields.option.Option;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.model.TestType;

import java.util.Objects;

@DoNotObfuscate
public class TestTypeCMJBean
{

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String optionId;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String value;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String type;

    public TestTypeCMJBean()
    {
    }

    public TestTypeCMJBean(final String value, final String type, final String optionId)
    {
        this.value = value;
        this.type = type;
        this.optionId = optionId;
    }

    /**
     * Derives the type from the option id through TestType, so an id it does not resolve
     * fails here.
     */
    public static TestTypeCMJBean forValue(Option customFieldOptions)
    {
        TestType type = TestType.forValue(customFieldOptions.getOptionId());
        // The option id is kept as text through String.valueOf. An id of 10100 is stored as
        // "10100". The type is the name of the resolved TestType's test kind, not the option
        // value.
        return new TestTypeCMJBean(customFieldOptions.getValue(), type.getTestKind().getName(), String.valueOf(customFieldOptions.getOptionId()));
    }

    public String getValue()
    {
        return value;
    }

    public String getType()
    {
        return type;
    }

    public String getOptionId()
    {
        return optionId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        TestTypeCMJBean that = (TestTypeCMJBean) o;

        // optionId is left out, so two beans with the same value and type are equal even if their
        // option ids differ.
        return Objects.equals(value, that.value) &&
                Objects.equals(type, that.type);
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so equal beans always give the same hash.
        return Objects.hash(value, type);
    }
}
