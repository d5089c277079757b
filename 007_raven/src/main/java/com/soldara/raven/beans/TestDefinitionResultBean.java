/*
 * Pairs a wiki-formatted test definition with its pre-condition results for JSON output through
 * Jackson; unknown properties are ignored when reading JSON.
 */
package com.soldara.raven.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.user.TestRunPreConditionMementoBean;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Test Definition Bean exposing only the test definition and the
 * pre-condition results.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class TestDefinitionResultBean {

    @JsonProperty(value = "testDefinition")
    private WikiFieldBean testDefinition;

    @JsonProperty
    private List<TestRunPreConditionMementoBean> preConditionResults;

    /**
     * Both references are stored as passed, so later changes to the list show through the getter.
     */
    public TestDefinitionResultBean(WikiFieldBean testDefinition, List<TestRunPreConditionMementoBean> preConditionResults) {
        this.testDefinition = testDefinition;
        this.preConditionResults = preConditionResults;
    }

    public WikiFieldBean getTestDefinition() {
        return testDefinition;
    }

    public List<TestRunPreConditionMementoBean> getPreConditionResults() {
        return preConditionResults;
    }
}
