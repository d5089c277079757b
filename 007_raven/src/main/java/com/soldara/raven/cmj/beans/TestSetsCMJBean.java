/*
 * Wraps a map from Long keys to lists of issue-link beans, serialized under the type name
 * "testsetissues". Null fields are left out of the JSON by both the Jackson 2 include rule and the
 * Jackson 1 serialize rule, and unknown properties are ignored on read.
 */
package com.soldara.raven.cmj.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.cmj.beans.links.RavenIssueLinkCMJBean;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonTypeName("testsetissues")
@org.codehaus.jackson.annotate.JsonTypeName("testsetissues")
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@DoNotObfuscate
public class TestSetsCMJBean {

    /**
     * JSON object keys are strings, so the Long keys are written as text and converted back to
     * Long when the bean is read.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Map<Long, List<RavenIssueLinkCMJBean>> testSetsMap;

    public TestSetsCMJBean() {
    }

    public TestSetsCMJBean(final Map<Long, List<RavenIssueLinkCMJBean>> testSetsMap) {
        this.testSetsMap = testSetsMap;
    }

    public Map<Long, List<RavenIssueLinkCMJBean>> getTestSetsMap() {
        return testSetsMap;
    }
}
