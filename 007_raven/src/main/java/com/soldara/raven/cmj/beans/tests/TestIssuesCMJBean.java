/*
 * Wraps a map from a numeric key to each test's details for JSON exchange under the type name
 * "testissues", with unknown properties ignored and a null map omitted, for both Jackson versions.
 */
package com.soldara.raven.cmj.beans.tests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.soldara.raven.DoNotObfuscate;

import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonTypeName("testissues")
@org.codehaus.jackson.annotate.JsonTypeName("testissues")
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@DoNotObfuscate
public class TestIssuesCMJBean {

    /**
     * JSON object keys are strings, so the mappers write each Long key as its decimal text and
     * parse it back into a Long on read.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Map<Long, TestDetailsCMJBean> testDetailsMap;

    public TestIssuesCMJBean() {
    }

    public TestIssuesCMJBean(Map<Long, TestDetailsCMJBean> testDetailsMap) {
        this.testDetailsMap = testDetailsMap;
    }

    public Map<Long, TestDetailsCMJBean> getTestDetailsMap() {
        return testDetailsMap;
    }
}
