/*
 * Pairs a cucumber definition wiki field with the list of precondition results for Jackson, which
 * skips unknown JSON properties when reading.
 */
package com.soldara.raven.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.user.TestRunPreConditionMementoBean;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class CucumberDefinitionResultBean {

    /**
     * Serialized under the JSON name cucumberDefinition rather than the field name testDefinition.
     */
    @JsonProperty("cucumberDefinition")
    private WikiFieldBean testDefinition;

    @JsonProperty
    private List<TestRunPreConditionMementoBean> preConditionResults;

    public CucumberDefinitionResultBean(final WikiFieldBean testDefinition,
                                        final List<TestRunPreConditionMementoBean> preConditionResults) {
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
